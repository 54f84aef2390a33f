package com.solteno;

/**
 * Last fix from FusedLocationTracker. The coordinates are handed on to SendMessageTask, which
 * routes ekstra-mode requests by them.
 */
public class GPSCoordinates {
    private static double gpsLat;
    private static double gpsLon;
    private static long gpsTime;

    public static void setGpsLat(double lat) {
        gpsLat = lat;
        SendMessageTask.locationLat = lat;
    }

    public static void setGpsLon(double lon) {
        gpsLon = lon;
        SendMessageTask.locationLon = lon;
    }

    public static void setGpsTime(long time) {
        gpsTime = time;
    }
}
