/*
 * Stand-in for Google Play services' connection result: the outcome of a check or connection,
 * an error code where SUCCESS (0) means everything is fine.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
