package com.melvilia.location;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class GeoUtils {
	/**
	 * Converts a distance in meters to degrees of the Earth's circumference.
	 */
	static double metersToDegrees(float meters) {
	    // The divisor is Earth's circumference in meters, so 1000 m gives about 0.00898 degrees.
	    return meters / 4.007501668557849E7 * 360.0;
	}

	/**
	 * Parses a coordinate, ignoring surrounding whitespace; NaN when it is not a number.
	 */
	static double parseCoordinate(String coordinate) {
		try {
			return Double.parseDouble(coordinate.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * copy the input stream to fos
	 */
	public static boolean copyStream(InputStream is, FileOutputStream fos) {
	    // Either stream being null returns false before anything is read or written.
	    if (is == null || fos == null) {
	        return false;
	    }

	    try {
	    	int len = 0;
	    	byte[] buf = new byte[1024];
	    	// Stops when read returns -1 at end of stream.
	    	while ((len = is.read(buf)) > 0) {
	    		fos.write(buf, 0, len);
	    	}

	        fos.flush();
	        // Only the output stream is closed here; the caller still owns and closes the input
	        // stream.
	        fos.close();
	        return true;

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return false;
	}
}
