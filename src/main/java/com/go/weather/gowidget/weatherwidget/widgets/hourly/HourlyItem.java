/*
 * A plain holder with public fields. HourlyFactory.toHourlyItem fills time, icon and temperature
 * for an hourly row, and unset fields keep Java's defaults of 0 and null.
 */
package com.go.weather.gowidget.weatherwidget.widgets.hourly;

/**
 * One cell of a widget's hourly or daily list: the time (ms), the weather icon name and the
 * temperatures in Fahrenheit (temperature for an hour, min and max for a day).
 */
public class HourlyItem {
    public long time;
    public String icon;
    public double temperature;
    public double temperatureMin;
    public double temperatureMax;
}
