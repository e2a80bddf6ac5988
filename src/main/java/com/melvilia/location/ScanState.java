package com.melvilia.location;

/**
 * Holds a name and a count for one handler; starts with no name and a zero count.
 */
class ScanState {
	String name;
	int count;
	final LocationWifiBLEHandler handler;
	
	public ScanState(LocationWifiBLEHandler parent) {

		handler = parent;
		count = 0;
		name = null;
	}
}
