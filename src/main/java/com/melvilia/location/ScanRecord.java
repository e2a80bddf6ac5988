/*
 * Holds one access point's identity and frequency, with a sliding window of its three latest
 * integer samples that are averaged on demand.
 */
package com.melvilia.location;

import java.util.ArrayList;
import java.util.List;

public class ScanRecord {
	public String bssid;
	public String ssid;

	public List samples = null;
	public int frequency;

	public ScanRecord(String bssid, String ssid, int frequency) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.frequency = frequency;
		
		samples = new ArrayList();
	}

	public int getAverage() {
		int average = 0;

		for (Integer sample : (List<Integer>) samples) {
			average += sample;
		}
		// Integer division truncates, so samples 5, 6 and 8 give 19 / 3 = 6; an empty list throws
		// on division by zero.
		return average / samples.size();
	}

	public void addSample(int value) {
		samples.add(value);

		// sliding window method
		if (samples.size() > 3) {
			samples.remove(0);
		}

	}
	
	public int getFrequency(){
		return frequency;
	}
}
