/*
 * Stand-in for Google Play services' availability check (the Play services app on the device):
 * this stand-in is always present and up to date, so every check answers ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * This always answers SUCCESS, while the real check can also answer codes such as
     * SERVICE_MISSING or SERVICE_VERSION_UPDATE_REQUIRED.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
