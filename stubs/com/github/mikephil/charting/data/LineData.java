/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * the data sets a LineChart draws. Ranges are worked out when drawing, so nothing is cached here.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /**
     * Empty in this stub, while MPAndroidChart's version recomputes the data's minimum and maximum
     * values here.
     */
    public void notifyDataChanged() {
        // Nothing is cached: the chart reads the entries each time it draws.
    }

    public void setHighlightEnabled(boolean enabled) {
        // No highlights are drawn and touch is not handled.
    }
}
