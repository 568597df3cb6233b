/*
 * A serializable place whose coordinates are strings defaulting to "0", plus full and short
 * address names.
 */
package com.go.weather.gowidget.weatherwidget.models;

import java.io.Serializable;

@SuppressWarnings("serial")
public class GeoPlace implements Serializable {
    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
