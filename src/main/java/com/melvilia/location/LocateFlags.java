package com.melvilia.location;

/**
 * Static fields shared by every handler in the process.
 */
class LocateFlags {
    /*
        * isLocating
        * isLocating is the flag indicating whether a new location is actively calculated.
        */
    public static boolean isLocating = false;
    /*
    * isMapLoading
    * indicates whether a new map is currently loaded
    */
    public static boolean isMapLoading = false;
}
