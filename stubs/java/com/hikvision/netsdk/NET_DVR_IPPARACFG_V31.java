/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: the IP
 * channel configuration that NET_DVR_GetDVRConfig fills in.
 */
package com.hikvision.netsdk;

public class NET_DVR_IPPARACFG_V31 {
	public NET_DVR_IPCHANINFO[] struIPChanInfo = new NET_DVR_IPCHANINFO[32];
}
