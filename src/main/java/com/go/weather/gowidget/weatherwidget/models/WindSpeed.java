/*
 * Lists five wind speed units, each with a string value equal to its constant name.
 */
package com.go.weather.gowidget.weatherwidget.models;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {

    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    private WindSpeed(String val) {
        this.value = val;
    }
    
    /**
     * Labels come from WeatherFormatter.getUnitLabel in declaration order, so entry i matches
     * values()[i], from Mph at 0 to Fts at 4.
     */
    public static List<String> getList(Context context) {
        List<String> strings = new ArrayList();

        for (WindSpeed p : values()) {
            strings.add(WeatherFormatter.getUnitLabel(context, p));
        }

        return strings;
    }
}
