package com.melvilia.location;

/**
 * One scan for the native calculation: "bssid,average" pairs joined by ';' and their count.
 */
class ScanState {
	String scanInfo;
	int count;
	final LocationWifiBLEHandler handler;
	
	public ScanState(LocationWifiBLEHandler parent) {

		handler = parent;
		count = 0;
		scanInfo = null;
	}
}
