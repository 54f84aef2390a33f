/*
 * Tracks the device position through the fused location provider and hands every non-null fix to a
 * listener and to the static GPSCoordinates store. The constructor builds the success listener,
 * the update callback and a balanced-power request, then calls getLocation. If fine-location
 * permission is granted, getLocation creates the client, asks for the last known fix and starts
 * periodic updates. Both sources end in pushLocationChange, which keeps the latest Location and
 * its coordinates for the getters. stopUsingGPS removes the update callback, and
 * getLastKnownLocation serves a one-off callback.
 */
package com.solteno;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.solteno.dialogs.HapticDialog;
import com.solteno.permission.Permission;

public class FusedLocationTracker {
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 10; // 10 sec
    Location location;
    private double latitude;
    private double longitude;
    private Permission permission;
    private String TAG = "FusedLocationTracker";

    // flag for GPS status
    private boolean canGetLocation = false;
    /**
     * Receives each fix accepted by pushLocationChange, from both the last-location query and
     * periodic updates.
     */
    private FusedLocationTrackerInterface listener;
    HapticDialog hapticDialog;
    private View backgroundView;
    private FusedLocationProviderClient mFusedLocationClient;
    private OnSuccessListener<Location> mSuccessListener;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    private final Context mContext;

    public LocationRequest getLocationRequest() {
        return mLocationRequest;
    }

    public FusedLocationTracker(Context context, FusedLocationTrackerInterface listener, View backgroundView) {
        Log.i(TAG, "FusedLocationTracker constructor");
        // The context must be an Activity, because it is cast here for the dialog; any other
        // Context type throws ClassCastException.
        hapticDialog = new HapticDialog((Activity) context);
        this.mContext = context;
        permission = new Permission(context);
        this.backgroundView = backgroundView;
        this.listener = listener;

        // Routing the last-location result through pushLocationChange filters out the null that
        // the provider gives when it has no cached fix.
        mSuccessListener = location -> pushLocationChange(location);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A batched result can carry several fixes; each is pushed in order, so the newest
                // in the batch ends up as the stored location.
                for (Location location : locationResult.getLocations()) {
                    pushLocationChange(location);
                }
            }
        };
        // setup
        mLocationRequest = LocationRequest.create();
        // With these settings updates arrive at most every 10,000 ms, are not held longer than
        // that, and only after the device has moved at least 5 meters.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setMaxWaitTime(MIN_TIME_BW_UPDATES);
        mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);

        // Tracking starts as soon as the object is built, so no separate start call is needed.
        getLocation();
    }

    /**
     * Function to get location
     */
    public Location getLocation() {
        try {
            // The client is created again on every call, and it stays null if this line throws.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            if (permission.checkFineLocationPermission()) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(mSuccessListener);
                startLocationUpdates();
            }
        } catch (Exception e) {
            // Any failure is printed and dropped, and the method still returns the stored
            // location.
            e.printStackTrace();
        }

        // It does not wait for the last-location task, so it returns the fix stored before this
        // call, which is null until one has been pushed.
        return location;
    }

    public void getLastKnownLocation(FusedLocationTrackerInterface callback) {
        // Does nothing, and never calls callback, without permission or before getLocation has created
        // the client.
        if (permission.checkFineLocationPermission() && mFusedLocationClient != null) {
            // The callback can receive null when no last location exists, and this path does not
            // update the stored fields or GPSCoordinates.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> callback.onLocationReceived(location));
        }
    }

    private void pushLocationChange(Location loc) {
        if (loc != null) {
            location = loc;
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            Log.i(TAG, "pushLocationChange: " + latitude + ", " + longitude);
            GPSCoordinates.setGpsLat(latitude);
            GPSCoordinates.setGpsLon(longitude);
            // The timestamp is the wall-clock time this fix was received, not the time carried by
            // the Location.
            GPSCoordinates.setGpsTime(System.currentTimeMillis());
            listener.onLocationReceived(location);
        }
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     */
    public void stopUsingGPS() {
        // This does nothing if getLocation never created the client.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            canGetLocation = false;
        }
    }

    /**
     * The lint warning is suppressed; the fine-location check in the condition below guards the
     * request.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (mFusedLocationClient != null && permission.checkFineLocationPermission()) {
            // Updates are delivered on the looper of the thread that calls this method.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            canGetLocation = true;
        }
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // Before any fix has been pushed, this returns 0.0.
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    public interface FusedLocationTrackerInterface {
        void onLocationReceived(Location location);
    }
}
