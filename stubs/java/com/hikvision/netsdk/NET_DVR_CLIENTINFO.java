/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: what a
 * real play asks for: the channel (counted from the device's start channel) and the link mode,
 * whose high bit asks for the sub stream.
 */
package com.hikvision.netsdk;

public class NET_DVR_CLIENTINFO {
	public int lChannel;
	public int lLinkMode;
	public String sMultiCastIP;
}
