/*
 * An hourly entry that inherits every Currently field, so code taking a Currently also accepts it.
 */
package com.go.weather.gowidget.weatherwidget.models.weather;

/**
 * One entry of hourly.data: the fields of Currently, plus ozone.
 */
@SuppressWarnings("serial")
public class DataHour extends Currently {
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
