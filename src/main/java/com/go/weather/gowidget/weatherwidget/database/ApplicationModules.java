/*
 * Combines static address helpers, which read and write through PreferenceHelper under fixed keys,
 * with instance methods on a lazily created singleton for the weather caches. getAddressList
 * builds a new list on each call, so edits to it are not stored; addAddress writes its change back
 * with saveAddresses. Full weather is stored under KEY_WEATHER_ plus the id from getAddressId.
 * Hourly weather lives in its own preferences file, keyed by the id, an underscore and the day's
 * start time, and clearOldDataOfHourlyWeather parses that time back out to expire entries.
 */
package com.go.weather.gowidget.weatherwidget.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.go.weather.gowidget.weatherwidget.models.FamousCity;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's store: the saved addresses (the current address, when there is one, first), and the
 * weather cached per address id. Everything lives in SharedPreferences as Gson JSON.
 */
public class ApplicationModules {
    static final String KEY_CURRENT_ADDRESS = "KEY_OBJECT_ADDRESS";
    static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";
    public static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";
    private static final String KEY_WEATHER = "KEY_WEATHER_";
    private static final String HOURLY_WEATHER_PREFERENCES = "hourly_weather";
    /**
     * A fixed id that does not depend on the current address's formatted address.
     */
    private static final String CURRENT_ADDRESS_ID = "CURRENT_ADDRESS";
    private static final long ONE_DAY_SECONDS = 24 * 60 * 60;

    private static ApplicationModules instance;

    /**
     * Only the weather methods are instance methods; synchronization keeps two first callers from
     * creating two instances.
     */
    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current address (if any) followed by the saved ones; never null.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        Address current = getCurrentAddress(context);
        if (current != null) {
            addresses.add(current);
        }
        addresses.addAll(getSavedAddresses(context));
        return addresses;
    }

    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR(KEY_CURRENT_ADDRESS, Address.class, context);
        if (address != null) {
            // The flag is set on every load, so getAddressId gives the current address its fixed
            // id.
            address.isCurrentAddress = true;
        }
        return address;
    }

    static List<Address> getSavedAddresses(Context context) {
        List<Address> saved = (List<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // A missing list becomes an empty ArrayList, which callers such as addAddress can append
        // to.
        return saved == null ? new ArrayList<Address>() : saved;
    }

    static void saveAddresses(Context context, List<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Appends the address to the saved list unless one with the same formatted address is saved;
     * returns whether it was added.
     */
    public static boolean addAddress(Context context, Address address) {
        // Compares only with saved addresses, not with the current one. An address whose formatted
        // address is null never counts as a duplicate and is always added.
        List<Address> saved = getSavedAddresses(context);
        for (Address item : saved) {
            if (address.getFormatted_address() != null
                    && address.getFormatted_address().equals(item.getFormatted_address())) {
                return false;
            }
        }
        saved.add(address);
        saveAddresses(context, saved);
        return true;
    }

    /**
     * The key of an address's cached weather: "CURRENT_ADDRESS" for the current address, else its
     * formatted address.
     */
    public static String getAddressId(Address address) {
        // For example, the current address gives the key "KEY_WEATHER_CURRENT_ADDRESS", and a
        // saved "Paris, France" gives "KEY_WEATHER_Paris, France".
        if (address.isCurrentAddress) {
            return CURRENT_ADDRESS_ID;
        }
        return address.getFormatted_address() == null ? "" : address.getFormatted_address();
    }

    /**
     * The address whose id or formatted address is name, or null.
     */
    public static Address getAddressByName(Context context, String name) {
        // The first match in list order wins, so the current address is checked before the saved
        // ones. name must be non-null, because name.equals is called whenever the id differs.
        for (Address address : getAddressList(context)) {
            if (getAddressId(address).equals(name) || name.equals(address.getFormatted_address())) {
                return address;
            }
        }
        return null;
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR(KEY_WEATHER + addressId, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weather) {
        PreferenceHelper.saveObjectSPR(weather, KEY_WEATHER + addressId, context);
    }

    private SharedPreferences hourlyPreferences(Context context) {
        return context.getSharedPreferences(HOURLY_WEATHER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The hours of the day that starts at time (unix seconds) for the address id, or null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, long time, String addressId) {
        // For example, id "CURRENT_ADDRESS" and time 1700000000 give the key
        // "CURRENT_ADDRESS_1700000000". If nothing is cached under it, null is returned.
        String json = hourlyPreferences(context).getString(addressId + "_" + time, null);
        return json == null ? null : new Gson().fromJson(json, WeatherEntity.class);
    }

    /**
     * time is text here, so it matches the reader's key only when it is the decimal form of the
     * same seconds value.
     */
    public void saveHourlyWeatherData(Context context, String time, String addressId, WeatherEntity weather) {
        hourlyPreferences(context).edit().putString(addressId + "_" + time, new Gson().toJson(weather)).apply();
    }

    /**
     * Drops the cached hours of days that ended before now.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences preferences = hourlyPreferences(context);
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            try {
                // Only the text after the last underscore is parsed, so ids that contain
                // underscores still work: "CURRENT_ADDRESS_1700000000" yields 1700000000.
                long time = Long.parseLong(key.substring(key.lastIndexOf('_') + 1));
                // An entry goes once more than a day has passed since its start; a day starting at
                // 1,700,000,000 is kept until now exceeds 1,700,086,400.
                if (time + ONE_DAY_SECONDS < now) {
                    editor.remove(key);
                }
            } catch (NumberFormatException e) {
                // Keys whose tail is not a number are removed as well.
                editor.remove(key);
            }
        }
        // Removals go to the editor rather than to the map being iterated, and a single apply
        // commits them all together.
        editor.apply();
    }

    public List<FamousCity> getFamousCities(Context context) {
        // Returns whatever is stored under KEY_FAMOUS_CITIES, which is null when nothing has been
        // saved.
        return (List<FamousCity>) PreferenceHelper.getObjectSPR(KEY_FAMOUS_CITIES,
                new TypeToken<ArrayList<FamousCity>>() {
                }.getType(), context);
    }
}
