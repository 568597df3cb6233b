/*
 * Turns a Location from the intent into an address string and returns it through the
 * ResultReceiver passed in the same intent. It asks the platform Geocoder for one result.
 * Depending on the full-address setting it sends either the last two address lines or all lines,
 * joined with commas. Both forms are cached, keyed by coordinates rounded to four decimals. When
 * geocoding fails or finds nothing, fallbackLookup answers from that cache, and result code 1
 * means nothing was found.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.go.weather.gowidget.weatherwidget.utils.GeoPlaceStore;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService
{

    /**
     * Set from the intent before any result is sent; sendResult uses it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService()
    {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        try
        {
            Location location = intent.getParcelableExtra("com.go.weather.gowidget.weatherwidget.LOCATION_DATA_EXTRA");

            try
            {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                resultReceiver = intent.getParcelableExtra("com.go.weather.gowidget.weatherwidget.RECEIVER");

                // Stays null when the geocoder throws, for example on a network failure or
                // coordinates out of range, which sends control to the fallback.
                List<android.location.Address> addresses = null;
                try
                {
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1);
                }
                catch (IOException | IllegalArgumentException ioException)
                {
                }

                // "#.####" keeps at most four decimals and drops trailing zeros: 10.123456 becomes
                // "10.1235" and 10.5 stays "10.5". The fallback builds keys the same way, so the
                // lookups match.
                DecimalFormat df = new DecimalFormat("#.####");

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0)
                {
                    fallbackLookup(location);
                }
                else
                {
                    android.location.Address address = addresses.get(0);

                    ArrayList<String> addressDetails = new ArrayList<>();
                    ArrayList<String> summaryAddress = new ArrayList<>();

                    try
                    {
                        // getMaxAddressLineIndex is inclusive, hence <=. It is -1 when there are
                        // no lines, so the loop adds nothing.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                        {
                            addressDetails.add(address.getAddressLine(i));
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                    // Example: the lines [street, city, country] give the short form "city,
                    // country". With two or fewer lines the summary list stays empty.
                    if (addressDetails.size() > 2)
                    {
                        summaryAddress.add(addressDetails.get(addressDetails.size() - 2));
                        summaryAddress.add(addressDetails.get(addressDetails.size() - 1));
                    }

                    String fullAddress = TextUtils.join(", ", addressDetails);
                    String shortAddress = TextUtils.join(", ", summaryAddress);

                    if (!WeatherFormatter.isFullAddress(this))
                    {
                        sendResult(0, shortAddress);
                    }
                    else
                    {
                        sendResult(0, fullAddress);
                    }

                    // The cache entry is saved after the result is sent, so a later geocoding
                    // failure at the same rounded point can still be answered.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = fullAddress;
                    geoPlace.short_address_name = shortAddress;
                    GeoPlaceStore.saveGeoPlace(this, geoPlace);
                }

            }
            catch (Exception e)
            {
                // Any failure while geocoding or sending falls back to the cache. If location is
                // null, both attempts throw and the outer catch ends the call with nothing sent.
                fallbackLookup(location);
            }

        }
        catch (Exception e)
        {

        }
    }

    private void fallbackLookup(Location location)
    {
        DecimalFormat df = new DecimalFormat("#.####");
        String lat = df.format(location.getLatitude());
        String lng = df.format(location.getLongitude());

        GeoPlace geoPlace = GeoPlaceStore.getGeoPlace(this, lat, lng);

        if (geoPlace != null)
        {
            if (!WeatherFormatter.isFullAddress(this))
            {
                sendResult(0, geoPlace.short_address_name);
            }
            else
            {
                sendResult(0, geoPlace.full_address_name);
            }
        }
        else
        {
            // Code 1 comes with a fixed message; every success result uses 0.
            sendResult(1, "No address found");
        }
    }

    private void sendResult(int resultCode, String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("com.go.weather.gowidget.weatherwidget.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
