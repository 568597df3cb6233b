/*
 * Gson target for the whole reply.
 */
package com.go.weather.gowidget.weatherwidget.models.address;

import java.util.ArrayList;

/**
 * The geocoder reply. results is empty, never null, when the reply has none.
 */
public class CurrentLocation {
    private ArrayList<AddressLocation> results = new ArrayList<>();

    public ArrayList<AddressLocation> getResults() {
        // An explicit "results": null in the JSON overwrites the initial list, so the getter puts
        // an empty one back.
        if (results == null) {
            results = new ArrayList<>();
        }
        return results;
    }
}
