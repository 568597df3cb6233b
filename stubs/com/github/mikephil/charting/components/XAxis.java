/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * an axis of the chart; the stand-in draws no axes, LineChart only reads a left axis' range.
 */
package com.github.mikephil.charting.components;

/**
 * Has no setPosition, unlike MPAndroidChart's XAxis.
 */
public class XAxis extends AxisBase {
}
