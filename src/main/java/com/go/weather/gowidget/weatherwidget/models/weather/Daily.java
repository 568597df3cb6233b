/*
 * Holds the day entries. An explicit JSON null replaces the empty list, which is why NewsOverlay
 * checks both null and empty.
 */
package com.go.weather.gowidget.weatherwidget.models.weather;

import java.util.ArrayList;

/**
 * The reply's daily block; index 0 is today.
 */
public class Daily {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
