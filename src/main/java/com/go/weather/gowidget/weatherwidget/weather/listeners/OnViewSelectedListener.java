/*
 * Reports a view, its position and its new boolean state in one call.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

import android.view.View;

public interface OnViewSelectedListener {
    void onViewSelected(View view, int position, boolean newState);
}
