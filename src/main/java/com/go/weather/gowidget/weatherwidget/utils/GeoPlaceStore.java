/*
 * Keeps small place data in shared preferences through PreferenceHelper, with lists stored as Gson
 * JSON read back by TypeToken. Saving a place is a read-modify-write of the whole list: read, drop
 * entries with equal coordinate strings, append, write back. The two place methods are
 * synchronized on the class, so concurrent saves cannot drop each other's entry. Famous cities are
 * written under ApplicationModules' key rather than one of this class's keys.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.FamousCity;
import com.go.weather.gowidget.weatherwidget.models.GeoPlace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored place data: the places already resolved, keyed by their rounded coordinates (so a fix
 * can be named again without a geocoder), the famous cities list and the country of the IP
 * location.
 */
public class GeoPlaceStore {
    private static final String KEY_GEO_PLACES = "KEY_GEO_PLACES";
    private static final String KEY_COUNTRY = "KEY_COUNTRY";

    /**
     * Returns a new empty list when nothing is stored, so saveGeoPlace can append without a null
     * check. The cast is unchecked; the TypeToken is what makes the stored JSON come back as
     * GeoPlace elements.
     */
    private static List<GeoPlace> getGeoPlaces(Context context) {
        List<GeoPlace> places = (List<GeoPlace>) PreferenceHelper.getObjectSPR(KEY_GEO_PLACES,
                new TypeToken<ArrayList<GeoPlace>>() {
                }.getType(), context);
        return places == null ? new ArrayList<GeoPlace>() : places;
    }

    /**
     * Stores the place, replacing one stored with the same coordinates.
     */
    public static synchronized void saveGeoPlace(Context context, GeoPlace geoPlace) {
        List<GeoPlace> places = getGeoPlaces(context);
        // Walking backwards means removing index i never shifts an entry not yet visited, and
        // every duplicate is dropped, not only the first.
        for (int i = places.size() - 1; i >= 0; i--) {
            // Coordinates are compared as strings, so "10.5" and "10.50" are different keys.
            // Savers and readers must format them the same way.
            if (places.get(i).latitude.equals(geoPlace.latitude) && places.get(i).longitude.equals(geoPlace.longitude)) {
                places.remove(i);
            }
        }
        // Appended at the end, so the stored list keeps save order and a re-saved place moves to
        // the back.
        places.add(geoPlace);
        PreferenceHelper.saveObjectSPR(places, KEY_GEO_PLACES, context);
    }

    /**
     * The place stored with these coordinates (formatted as they were saved), or null.
     */
    public static synchronized GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        for (GeoPlace place : getGeoPlaces(context)) {
            if (place.latitude.equals(latitude) && place.longitude.equals(longitude)) {
                return place;
            }
        }
        return null;
    }

    /**
     * Parses the Famous_Cities asset text, a JSON array of FamousCity objects, and stores the list
     * where ApplicationModules.getFamousCities reads it.
     */
    public static void saveFamousCities(Context context, String data) {
        // Nothing is caught here: text Gson cannot read throws out to the caller and nothing is
        // stored.
        List<FamousCity> cities = new Gson().fromJson(data, new TypeToken<ArrayList<FamousCity>>() {
        }.getType());
        PreferenceHelper.saveObjectSPR(cities, ApplicationModules.KEY_FAMOUS_CITIES, context);
    }

    public static void saveCountry(Context context, String country) {
        // Written as a plain string under KEY_COUNTRY, replacing any earlier value.
        PreferenceHelper.saveStringSPR(KEY_COUNTRY, country, context);
    }
}
