// Stand-in for the HERE SDK's map Camera (not served here): where the map looks. setTarget moves it;
// MapRenderer saves and restores its fields as the map's view state.
package com.here.sdk.mapviewlite;

import com.here.sdk.core.GeoCoordinates;

public final class Camera {
    double targetLatitude = 0;
    double targetLongitude = 0;
    double zoomLevel = 14;
    double bearing = 0;
    double tilt = 0;

    Camera() {
    }

    public void setTarget(GeoCoordinates target) {
        targetLatitude = target.latitude;
        targetLongitude = target.longitude;
    }
}
