/*
 * Stand-in for Google Play services' API token: names a service that a GoogleApiClient is built
 * with (for example LocationServices.API). It carries nothing but an optional name.
 */
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
