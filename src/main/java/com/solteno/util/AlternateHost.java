package com.solteno.util;

import android.location.Location;

import org.json.JSONObject;

/**
 * One company server from GetAlternateConnections: {"IdAlternateHost": int, "IsEnabled": bool,
 * "ConnectionUrl": "host:port", "Latitude": double, "Longitude": double, "Radius": metres}.
 * It serves the circle of Radius metres around Latitude/Longitude.
 */
public class AlternateHost {
    public int IdAlternateHost;
    public boolean IsEnabled;
    public String ConnectionUrl;
    private final double latitude;
    private final double longitude;
    private final double radius;

    public AlternateHost(JSONObject json) {
        IdAlternateHost = json.optInt("IdAlternateHost", 0);
        IsEnabled = json.optBoolean("IsEnabled", false);
        ConnectionUrl = json.optString("ConnectionUrl", "");
        latitude = json.optDouble("Latitude", 0);
        longitude = json.optDouble("Longitude", 0);
        radius = json.optDouble("Radius", 0);
    }

    public boolean isLocationInRange(Location location) {
        Location centre = new Location("alternateHost");
        centre.setLatitude(latitude);
        centre.setLongitude(longitude);
        return location.distanceTo(centre) <= radius;
    }
}
