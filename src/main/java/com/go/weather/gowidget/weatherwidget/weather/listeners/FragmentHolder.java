/*
 * Keeps one WeatherFragment, passed to the constructor, in a private field.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

import com.go.weather.gowidget.weatherwidget.fragments.WeatherFragment;

public class FragmentHolder {
    private WeatherFragment fragment;

    public FragmentHolder(WeatherFragment fragment) {
        this.fragment = fragment;
    }
}
