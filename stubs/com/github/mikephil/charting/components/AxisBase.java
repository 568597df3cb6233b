/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * an axis. Grid and axis lines are never drawn, so their settings are accepted and ignored; a set
 * minimum or maximum is kept, and LineChart scales its lines to the left axis' range.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    private float axisMinimum;
    private float axisMaximum;
    private boolean axisMinCustom;
    private boolean axisMaxCustom;

    public void setDrawGridLines(boolean enabled) {
        // No grid lines are drawn.
    }

    public void setDrawAxisLine(boolean enabled) {
        // No axis line is drawn.
    }

    public void setAxisLineColor(int color) {
        // No axis line is drawn.
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
        axisMinCustom = true;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
        axisMaxCustom = true;
    }

    /**
     * Returns 0 until a minimum is set, while MPAndroidChart reports the value it computed from
     * the data; getAxisMaximum behaves the same way.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** True once setAxisMinimum was called. */
    public boolean isAxisMinCustom() {
        return axisMinCustom;
    }

    /** True once setAxisMaximum was called. */
    public boolean isAxisMaxCustom() {
        return axisMaxCustom;
    }
}
