/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: takes
 * the blocks of a real play: type 1 is the stream header, type 2 stream data.
 */
package com.hikvision.netsdk;

public interface RealPlayCallBack {
	void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize);
}
