/*
 * Groups location status values; LOCATION_OK is the only one defined.
 */
package com.garravio.mallcoo.location.util;

public class LocationEnum {
	public enum LocationStatus {
		LOCATION_OK
	}
}
