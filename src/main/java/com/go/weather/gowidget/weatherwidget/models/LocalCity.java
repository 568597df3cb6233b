/*
 * A serializable city record with address, search, city and country names, coordinates and a
 * selected flag. Strings start empty and coordinates start at 0.
 */
package com.go.weather.gowidget.weatherwidget.models;

import java.io.Serializable;

@SuppressWarnings("serial")
public class LocalCity implements Serializable {

    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;

    public boolean selected = false;
}
