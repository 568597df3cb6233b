/*
 * Refreshes weather for one widget address inside a JobIntentService job. onHandleWork reads the
 * address id from the intent, calls refresh, then waits on the volatile refreshing flag for up to
 * 120 s. refresh either ends early, asks for an IP-based location when a current-location address
 * has no geometry, or requests weather. onSuccess routes each response to an RxJava chain that
 * parses and saves it on an io thread and reports back on the main thread. Location results loop
 * back into refresh, and finishing goes through onRefreshFinished, which clears the flag and
 * updates WidgetHelper and the widgets.
 */
package com.go.weather.gowidget.weatherwidget.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.IpLocationHelper;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.network.WeatherRequest;
import com.go.weather.gowidget.weatherwidget.utils.PermissionHelper;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.LocationNetwork;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetHelper;
import com.google.gson.JsonObject;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends JobIntentService implements WeatherCallback {

    public WidgetService() {
    }

    public static void start(Context context, Intent intent) {
        // Job id 114 is used for all work of this class, as JobIntentService expects one fixed id
        // per service class.
        enqueueWork(context, WidgetService.class, 114, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationHelper = new IpLocationHelper(this);
        weatherFetcher = new WeatherRequest(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An intent without extras is ignored; refreshing stays false, so the job ends at once.
        if (intent.getExtras() == null) {
            return;
        }
        try {
            refreshStartTime = System.currentTimeMillis();
            Bundle extras = intent.getExtras();

            if (extras.containsKey("com.go.weather.gowidget.weatherwidgetWIDGET_REFRESH")) {
                // addressId is also the key for the WidgetHelper success and failure reports; if
                // no address is found for it, refresh still runs with null and finishes after 1.5
                // s.
                addressId = extras.getString("ADDRESS_ID");
                address = ApplicationModules.getAddressByName(context, addressId);
                if (addressId != null) {
                    refresh(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Keep the job alive until the refresh finishes or times out
        while (refreshing) {
            // 120000 ms is two minutes; onRefreshFinished clears refreshing, which ends this loop.
            if (System.currentTimeMillis() - refreshStartTime >= 120000L) {
                DebugLog.loge("TIME_OUT");
                onRefreshFinished();
            }
        }
    }

    private Context context;
    private String addressId = "";
    private WeatherRequest weatherFetcher;
    private IpLocationHelper locationHelper;
    /**
     * Address loaded in onHandleWork; fetchWeatherInBackground and onRefreshFinished take the
     * storage id from this field, not from the address passed to refresh.
     */
    private Address address;
    private Handler handler = new Handler();

    /**
     * Written on the main thread and polled by the onHandleWork thread, hence volatile.
     */
    private volatile boolean refreshing = false;
    private long refreshStartTime = 0;

    private void onRefreshFinished() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            refreshing = false;
            // The id comes from the field address; then every widget is redrawn.
            WidgetHelper.finishRefresh(ApplicationModules.getAddressId(address));
            WeatherFormatter.updateWidgets(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh(Address address) {
        // Set first so the wait loop holds for every branch below, including the early exits that
        // finish later.
        refreshing = true;
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            // No network or a null address: the refresh ends 1.5 s later without any request.
            handler.postDelayed(this::onRefreshFinished, 1500);
            return;
        }
        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());

        if (!WeatherFormatter.canRefreshWeather(context)) {
            onRefreshFinished();
            return;
        }

        if (PermissionHelper.getInstance().isPermissionGranted(context) && WeatherFormatter.isLocationEnabled(context)) {
            try {
                // Runs only with permission granted and location on; startService exceptions are
                // caught, so the weather refresh still continues.
                context.startService(new Intent(context, LocationService.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A current-location address with no coordinates yet is first located by IP; the answer
        // returns through onSuccess with type CURRENT_LOCATION_IP.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            handler.post(this::requestCurrentLocation);
        } else {
            double currentLatitude = address.getGeometry().getLocation().getLat();
            double currentLongitude = address.getGeometry().getLocation().getLng();

            WeatherEntity weatherData = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));

            // If either coordinate is exactly 0, nothing is scheduled, so refreshing stays true
            // until the 120 s timeout in onHandleWork ends it.
            if (currentLatitude != 0 && currentLongitude != 0) {
                // Cached data younger than 1800000 ms (30 min) is kept; data 10 minutes old
                // finishes after 3 s with no request.
                if (weatherData != null && System.currentTimeMillis() - weatherData.getUpdatedTime() < 30 * 60 * 1000) {
                    handler.postDelayed(this::onRefreshFinished, 3000);
                    return;
                }
                weatherFetcher.setAddressName(address.getFormatted_address());
                handler.post(() -> requestWeather(currentLatitude, currentLongitude));
            }
        }
    }

    private void requestCurrentLocation() {
        locationHelper.requestLocation(context);
    }

    private void requestWeather(double latitude, double longitude) {
        weatherFetcher.requestWeather(latitude, longitude, 0);
    }

    @SuppressLint("CheckResult")
    private void fetchWeatherAsync(String response) {
        // Parsing and saving run on an io thread; the result or error is delivered on the main
        // thread, where the Handler posts also run.
        Observable.create(emitter
                -> fetchWeatherInBackground(response, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Object>) result
                        -> onWeatherFetched(result), (io.reactivex.functions.Consumer<Throwable>) error
                        -> onWeatherError(error));
    }

    private void fetchWeatherInBackground(String response, ObservableEmitter emitter) {
        try {
            WeatherEntity weatherEntity = WeatherFormatter.parseWeather(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                // Emits true once the parsed data is saved with the current time, or false when
                // parsing gives null; both paths then complete.
                emitter.onNext(true);
            } else {
                emitter.onNext(false);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }

        emitter.onComplete();
    }

    private void onWeatherFetched(Object result) {
        boolean success = (boolean) result;
        if (success) {
            // Success or failure is reported for addressId, and the refresh finishes 1 s later.
            WidgetHelper.onRefreshSuccess(addressId);
        } else {
            WidgetHelper.onRefreshFailed(addressId);
        }

        handler.postDelayed(this::onRefreshFinished, 1000);
    }

    private void onWeatherError(Throwable error) {
        WidgetHelper.onRefreshFailed(addressId);
        handler.postDelayed(this::onRefreshFinished, 1000);
    }

    @SuppressLint("CheckResult")
    private void locateByIpAsync(String response) {
        Observable.create(emitter
                -> fetchLocationInBackground(response, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Object>) result
                        -> onLocationFetched(result), (io.reactivex.functions.Consumer<Throwable>) error
                        -> onLocationError(error));
    }

    private void fetchLocationInBackground(String response, ObservableEmitter emitter) {
        try {
            LocationNetwork myLocation = parseLocation(response);

            Address currentAddress = new Address();
            currentAddress.isCurrentAddress = true;
            try {
                // A null city becomes empty text: city null and country Country give ",Country".
                String city = myLocation.getCity() == null ? "" : myLocation.getCity();
                currentAddress.setFormatted_address(String.format("%s,%s", city, myLocation.getCountry()));
                currentAddress.setGeometry(new Geometry(new Location(myLocation.getLatitude(), myLocation.getLongitude())));

                // Save to preferences
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);

            } catch (Exception e) {
                // Any failure above, such as a null parse result, gives the address a fallback
                // name; if setGeometry did not run, geometry stays null and onLocationFetched
                // treats the lookup as failed.
                currentAddress.setFormatted_address(context.getString(R.string.txt_current_location));
            }
            emitter.onNext(currentAddress);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private void onLocationFetched(Object result) {
        Address address = (Address) result;
        // No geometry means the IP lookup gave no coordinates, so the refresh is marked failed.
        if (address.getGeometry() == null) {
            retryRefresh();
            return;
        }

        WeatherFormatter.updateWidgets(context);
        // Runs refresh again with the located address, which now has geometry and goes to the
        // weather branch; refreshing is still true, so the wait loop keeps holding.
        refresh(address);
    }

    private void onLocationError(Throwable error) {
        retryRefresh();
    }

    private void retryRefresh() {
        // Reports failure for addressId and ends the refresh 1 s later; no new request is made.
        WidgetHelper.onRefreshFailed(addressId);
        handler.postDelayed(this::onRefreshFinished, 1000);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Responses that arrive after the refresh has finished, for example after the timeout, are
        // dropped.
        if (!refreshing) {
            return;
        }

        // Other request types do nothing here, and the refresh then ends through the timeout.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            fetchWeatherAsync(response);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            locateByIpAsync(response);
        }
    }

    private LocationNetwork parseLocation(String json) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            // The response is parsed into a JsonObject and then mapped to LocationNetwork; any
            // parse error yields null, which fetchLocationInBackground handles with its fallback
            // name.
            return gson.fromJson(jsonObject, new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int status, String message) {
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        // Failed requests of any type take the same path: failure is reported and the refresh
        // finishes after 1 s.
        retryRefresh();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
