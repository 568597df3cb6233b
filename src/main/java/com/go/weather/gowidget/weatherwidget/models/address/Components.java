/*
 * Gson target for a component. types stays empty only when the key is absent from the reply.
 */
package com.go.weather.gowidget.weatherwidget.models.address;

import java.util.ArrayList;

/**
 * One entry of a geocoder result's address_components, e.g. long_name "Canada" with types
 * ["country", "political"].
 */
public class Components {
    public String long_name;
    public ArrayList<String> types = new ArrayList<>();
}
