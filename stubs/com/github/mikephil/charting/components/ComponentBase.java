/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * the base of the chart's parts; only the enabled flag is kept.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
