package com.melvilia.location;

/**
 * A walk animation for LocationHandler's message 1201: the current location moves by (stepX,
 * stepY) once per message until stepsDone reaches stepCount. Fields are set by callers without
 * checks.
 */
class LocationState {
    final LocationHandler locationHandler;

    LocationState(LocationHandler locationHandler) {
        this.locationHandler = locationHandler;
    }

    float stepY;
    float stepX;
    int stepsDone;
    int stepCount;
}
