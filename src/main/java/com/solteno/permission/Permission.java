package com.solteno.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests. Built in field initialisers, so the constructor only
 * keeps the context; the request methods need it to be an Activity, which gets the result in
 * onRequestPermissionsResult.
 */
public class Permission {
    private static final int REQUEST_READ_PHONE_STATE = 1342;

    private final Context context;

    public Permission(Context context) {
        this.context = context;
    }

    public boolean checkFineLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean checkReadPhoneStatePermission() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    public void requestPermissionReadPhoneState() {
        requestMultiplePermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
    }

    /**
     * True when every one of the permissions is granted.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    public void requestMultiplePermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
