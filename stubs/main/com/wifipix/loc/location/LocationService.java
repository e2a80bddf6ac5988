package com.wifipix.loc.location;

/**
 * Stand-in for the service type of another indoor location SDK (wifipix). QKLocMgr imports it
 * and keeps a field of it, but never calls it, so it is empty.
 */
public class LocationService {
}
