/*
 * Implements the charting library's IValueFormatter, which asks for one label per drawn point.
 * Only the value is used, and Math.round rounds halves up, so 2.5 gives "3°" and -0.5 gives "0°".
 */
package com.go.weather.gowidget.weatherwidget.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels each point of the hourly temperature chart with its whole degrees, e.g. 21.6 as "22°".
 * The values already are in the unit the user chose.
 */
public class ChartValueFormatter implements IValueFormatter {

    private final Context context;

    public ChartValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return Math.round(value) + "\u00b0";
    }
}
