/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * what LineChart reads from a line data set to draw it. Sizes (line width, value text size) are in dp.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    /** The fill drawable, or null to fill with getFillColor(). */
    Drawable getFillDrawable();

    int getFillColor();

    float getValueTextSize();

    int getValueTextColor();

    /** The formatter for the value texts, or null when no texts are drawn. */
    IValueFormatter getValueFormatter();
}
