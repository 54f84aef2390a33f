package com.solteno;

/**
 * Result of GetLocationByCoordinates.
 */
public interface IGetLocationByCoordinates {
    void onLocationFound(String address, double lat, double lon);

    void onNoLocation();
}
