/*
 * Holds chart values. The constructor sets only progress, tempMin and tempMax, while progressMax,
 * max and min stay 0 until assigned directly.
 */
package com.go.weather.gowidget.weatherwidget.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int max = 0;
    public int min = 0;
    public int tempMin = 0;
    public int tempMax = 0;

    public BarChartItem(int progress, int tempMin, int tempMax) {
        this.progress = progress;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
    }
}
