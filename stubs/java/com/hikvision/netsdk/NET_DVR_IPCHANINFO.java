/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: one IP
 * channel of the device's configuration.
 */
package com.hikvision.netsdk;

public class NET_DVR_IPCHANINFO {
	public byte byEnable;
	public byte byIPID;
}
