/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * the chart's legend; the stand-in never draws it.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
