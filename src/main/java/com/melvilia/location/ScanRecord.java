package com.melvilia.location;

import java.util.ArrayList;
import java.util.List;

public class ScanRecord {
	public String name;
	public String address;

	public List samples = null;
	public int level;

	public ScanRecord(String n, String addr, int l) {
		name = new String(n);
		address = new String(addr);
		level = l;
		
		samples = new ArrayList();
	}

	public int getAverage() {
		int average = 0;

		// Mean of the last three samples at most, truncated by integer division.
		for (Integer sample : (List<Integer>) samples) {
			average += sample;
		}
		// Throws ArithmeticException if no sample has been added yet.
		return average / samples.size();
	}

	public void addSample(int value) {
		samples.add(value);

		// sliding window method
		if (samples.size() > 3) {
			samples.remove(0);
		}

	}
	
	public int getLevel(){
		return level;
	}
}
