/*
 * Tracks one beacon's signal samples, keeping the three latest and a running integer average that
 * restarts after 1300 ms without a sample.
 */
package com.melvilia.location;

import java.util.ArrayList;
import java.util.List;

class SignalTracker {
	final LocationWifiBLEHandler handler;
	String address;
	String uuid;
	private long lastSeen;
	int major;
	int minor;
	int sampleCount;
	int average;
	List samples;

	public SignalTracker(LocationWifiBLEHandler parent, String address, BeaconInfo beacon) {
		handler = parent;
		lastSeen = 0;
		sampleCount = 0;
		average = 0;

		this.address = address;
		uuid = beacon.getUuidString();
		major = beacon.getMajor();
		minor = beacon.getMinor();
		samples = new ArrayList();
	}

	final void addSample(int value) {
		// The first call always restarts, since lastSeen starts at 0; so does any gap of 1300 ms
		// or more since the previous sample.
		if (!isRecent()) {
			average = 0;
			sampleCount = 0;
		}

		samples.add(value);
		lastSeen = System.currentTimeMillis();

		if (samples.size() > 3) {
			samples.remove(0);
		}

		// use cumulative moving average for first three samples
		sampleCount++;

		// From the fourth sample on, both terms are divided separately: average -60 and value -70
		// give -45 + -17 = -62.
		if (sampleCount < 4) {
			average = ((sampleCount - 1) * average + value) / sampleCount;
		} else {
			// a modified moving average for further samples
			average = (3 * average) / 4 + value / 4;
		}

	}

	final boolean isRecent() {
		return System.currentTimeMillis() - lastSeen < 1300;
	}

	final int getAverage() {
		return average;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
