/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: the
 * quality and size asked of a captured picture.
 */
package com.hikvision.netsdk;

public class NET_DVR_JPEGPARA {
	public short wPicQuality;
	public short wPicSize;
}
