/*
 * Stand-in for the maker's private utility library com.utility (not served by any registry):
 * checks and requests of the location and draw-over-other-apps permissions.
 */
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class RuntimePermissions {

    public static final int REQUEST_CODE_LOCATION = 1004;
    public static final int REQUEST_CODE_OVERLAY = 1103;

    private RuntimePermissions() {
    }

    public static boolean checkAccessLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for location access; the answer arrives in the activity's
     * onRequestPermissionsResult with request code 1004, fine location first. A context that
     * is not an activity cannot show the request, so nothing happens then.
     */
    public static void requestLocationPermission(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_CODE_LOCATION);
    }

    /** Whether the app may draw over other apps; always true below API 23. */
    public static boolean checkOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen for this app's draw-over-other-apps permission. From an activity
     * it is started for a result with request code 1103; from another context as a new task.
     */
    public static void requestOverlayPermission(Context context) {
        requestOverlayPermission(context, REQUEST_CODE_OVERLAY);
    }

    /** The same, with the activity's result under the given request code. */
    public static void requestOverlayPermission(Context context, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
