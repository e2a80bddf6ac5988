package com.melvilia.location;

import java.util.ArrayList;
import java.util.List;

class SignalTracker {
	final LocationWifiBLEHandler handler;
	String name;
	String address;
	private long lastSeen;
	int type;
	int category;
	int sampleCount;
	int average;
	List samples;

	public SignalTracker(LocationWifiBLEHandler parent, String n, BeaconInfo b) {
		handler = parent;
		lastSeen = 0;
		sampleCount = 0;
		average = 0;

		name = new String(n);
		address = b.getUuidString();
		type = b.getMajor();
		category = b.getMinor();
		samples = new ArrayList();

		average = 0;
		sampleCount = 0;
	}

	final void addSample(int value) {
		// On the first call lastSeen is 0, so this is always false; after a 1300 ms gap the
		// average restarts.
		if (isRecent() == false) {
			average = 0;
			sampleCount = 0;
		}

		samples.add(value);
		lastSeen = System.currentTimeMillis();

		// Keeps only the last three raw values; the average below is computed separately from this
		// list.
		if (samples.size() > 3) {
			samples.remove(0);
		}

		// use cumulative moving average for first three samples
		sampleCount++;

		// Integer maths truncates toward zero. With -60 then -70 the average is -65; a fourth
		// value of -80 gives -195/4 = -48, plus -20, so -68.
		if (sampleCount < 4) {
			average = ((sampleCount - 1) * average + value) / sampleCount;
		} else {
			// a modified moving average for further samples
			average = (3 * average) / 4 + value / 4;
		}

	}

	final boolean isRecent() {
		return System.currentTimeMillis() - lastSeen < 1300 ? true : false;
	}

	final int getAverage() {
		return average;
	}

	public String getAddress() {
		return address;
	}

	public int getType() {
		return type;
	}

	public int getCategory() {
		return category;
	}
}
