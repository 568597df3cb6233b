/*
 * Gson target for one geocoder result. address_components starts empty when the reply omits it,
 * but an explicit JSON null leaves it null.
 */
package com.go.weather.gowidget.weatherwidget.models.address;

import java.util.ArrayList;

/**
 * One result of the geocoder reply.
 */
public class AddressLocation {
    public String formatted_address;
    public ArrayList<Components> address_components = new ArrayList<>();

    public String getFormatted_address() {
        return formatted_address;
    }
}
