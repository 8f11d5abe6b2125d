/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: what a
 * login tells of the device.
 */
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
	public byte byChanNum;
	public byte byStartChan;
}
