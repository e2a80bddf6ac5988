package com.melvilia.location;

/**
 * Plain holder for one position result. Fields are set by callers without checks.
 */
class LocationState {
    final LocationHandler locationHandler;

    LocationState(LocationHandler locationHandler) {
        this.locationHandler = locationHandler;
    }

    float longitude;
    float latitude;
    int floor;
    int status;
}
