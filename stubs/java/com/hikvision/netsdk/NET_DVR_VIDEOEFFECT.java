/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: a
 * channel's picture settings, each from 0 to 10.
 */
package com.hikvision.netsdk;

public class NET_DVR_VIDEOEFFECT {
	public int iBrightValue;
	public int iContrastValue;
	public int iSaturationValue;
	public int iHueValue;
}
