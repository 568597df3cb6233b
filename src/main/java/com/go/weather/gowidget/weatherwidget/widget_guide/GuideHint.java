/*
 * Plain holder of a guide hint's step number, title and sort order in public, mutable fields.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

public class GuideHint {
    public String title;
    public int sortOrder;
    public int stepNumber;

    public GuideHint(int stepNumber, String title, int sortOrder) {
        this.stepNumber = stepNumber;
        this.sortOrder = sortOrder;
        this.title = title;
    }
}
