/*
 * Stand-in for the DVR network SDK (com.hikvision.netsdk), which no registry serves: an int
 * that a call fills in.
 */
package com.hikvision.netsdk;

public class INT_PTR {
	public int iValue;
}
