/*
 * Lazily creates one shared, stateless checker that asks ContextCompat whether fine location is
 * granted.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Tells whether the app may read the device location.
 */
public class PermissionHelper {
    private static PermissionHelper instance;

    /**
     * Synchronized so two threads calling first at once cannot each build an instance. The object
     * holds no state, so one instance serves every context.
     */
    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * True when fine location access is granted (the permission the app asks for first).
     */
    public boolean isPermissionGranted(Context context) {
        // A device that granted only coarse location gets false here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
