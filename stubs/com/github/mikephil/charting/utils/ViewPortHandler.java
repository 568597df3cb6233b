/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * the chart's drawing area. The stand-in keeps nothing in it; LineChart hands a plain instance to
 * value formatters.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
