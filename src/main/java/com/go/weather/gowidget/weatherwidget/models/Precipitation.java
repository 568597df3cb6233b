/*
 * Lists two precipitation units, each with a string value equal to its constant name.
 */
package com.go.weather.gowidget.weatherwidget.models;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {

    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    private Precipitation(String val) {
        this.value = val;
    }

    /**
     * Labels come from WeatherFormatter.getUnitLabel in declaration order, so entry i of the list
     * matches values()[i], with mm at 0 and in at 1.
     */
    public static List<String> getList(Context context) {
        List<String> strings = new ArrayList();

        for (Precipitation p : values()) {
            strings.add(WeatherFormatter.getUnitLabel(context, p));
        }

        return strings;
    }
}
