/*
 * Reports a view together with its new boolean state after a toggle.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

import android.view.View;

public interface OnViewToggleListener {
    void onViewToggled(View view, boolean newState);
}
