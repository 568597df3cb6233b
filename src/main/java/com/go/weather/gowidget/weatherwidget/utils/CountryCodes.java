/*
 * Two lists of country codes checked against the IP-location answer on first run. A code in
 * FAHRENHEIT_COUNTRIES starts the unit in Fahrenheit, and a code in SECONDARY_COUNTRIES, like any
 * code in neither list, keeps Celsius.
 */
package com.go.weather.gowidget.weatherwidget.utils;

/**
 * Country codes (ISO 3166 alpha-2, upper case, as the IP-location service answers them) that
 * decide the first-run temperature unit.
 */
public final class CountryCodes {

    /**
     * Countries and territories that give temperatures in Fahrenheit: the first-run screen starts
     * in Fahrenheit there.
     */
    public static final String[] FAHRENHEIT_COUNTRIES = {
            "US", "PR", "GU", "VI", "AS", "MP", "UM", "BS", "BZ", "KY", "PW", "FM", "MH", "LR"
    };

    /**
     * Countries where Fahrenheit is still heard beside Celsius; the first-run screen keeps
     * Celsius there.
     */
    public static final String[] SECONDARY_COUNTRIES = {
            "CA", "GB", "AG", "KN", "VG", "MS", "TC", "BM"
    };

    /**
     * Private, since the class holds only constants.
     */
    private CountryCodes() {
    }
}
