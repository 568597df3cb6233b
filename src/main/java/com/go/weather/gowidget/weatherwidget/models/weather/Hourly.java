/*
 * Holds the hourly entries in reply order. An explicit JSON null leaves data null.
 */
package com.go.weather.gowidget.weatherwidget.models.weather;

import java.util.ArrayList;

/**
 * The reply's hourly block.
 */
public class Hourly {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
