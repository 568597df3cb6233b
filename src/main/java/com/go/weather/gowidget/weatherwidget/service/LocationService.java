/*
 * Finds the device's current location through the Google Play services fused provider, turns it
 * into an address, saves that address and announces it to the rest of the app. A start connects
 * the client. Its onConnected callback asks for one high-accuracy fix and schedules a 180-second
 * recheck. Each fix goes first to FetchAddressIntentService, and when that returns nothing usable
 * the coordinates go to a web geocoding request, which is parsed off the main thread. lastLocation
 * and fetchPending are shared across these callbacks, and the 30-second fix timeout is cancelled
 * by a fix or by any failure broadcast. Success and failure use the same broadcast action, and
 * only the failure carries DETECT_LOCATION false.
 */
package com.go.weather.gowidget.weatherwidget.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.AddressRequest;
import com.go.weather.gowidget.weatherwidget.network.GeoUrls;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.utils.GeoPlaceStore;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.Event;
import com.go.weather.gowidget.weatherwidget.models.GeoPlace;
import com.go.weather.gowidget.weatherwidget.models.address.AddressLocation;
import com.go.weather.gowidget.weatherwidget.models.address.Components;
import com.go.weather.gowidget.weatherwidget.models.address.CurrentLocation;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.google.gson.JsonObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * The service is its own listener for the client connection, the fused fix, Volley errors and the
 * app's request callbacks, so every step of the chain ends in a method of this class.
 */
public class LocationService extends Service implements Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        WeatherCallback {

    /**
     * Runs both delayed runnables, the interval tick and the fix timeout, and onDestroy removes
     * both from it.
     */
    private Handler handler = new Handler();
    private Context context;
    protected Location lastLocation;
    /**
     * Set when an address fetch is requested and cleared only when the receiver gets a result, so
     * onConnected can send an unanswered fetch again.
     */
    protected boolean fetchPending = false;
    private GoogleApiClient googleClient;

    /**
     * Built in onCreate with a Handler on the creating thread, so onReceiveResult runs on that
     * thread.
     */
    private AddressResultReceiver resultReceiver;

    private Runnable intervalRunnable = this::onIntervalTick;

    /**
     * How long a start waits for a fix before it answers with the last fix, or with failure when
     * there never was one.
     */
    private static final long FIX_TIMEOUT_MS = 30000L;
    private Runnable fixTimeoutRunnable = this::onFixTimeout;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resultReceiver = new AddressResultReceiver(new Handler());
        buildGoogleClient();
        registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * When Play services are not available the client stays null and startLocationUpdates connects
     * nothing. With no fix ever stored, the 30-second timeout then ends in the failure broadcast.
     */
    protected synchronized void buildGoogleClient() {
        try {
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                googleClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            broadcastLocationFailure();
        }
    }

    private void startLocationUpdates() {
        // Disconnecting first makes every start a fresh connection, so onConnected runs again and
        // sends a new one-shot request.
        stopLocationUpdates();
        if (googleClient == null) {
            buildGoogleClient();
        }

        // In case the googleClient is still null
        if (googleClient != null) {
            googleClient.connect();
        }
    }

    private void stopLocationUpdates() {
        if (googleClient != null && googleClient.isConnected()) {
            googleClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocationUpdates();
        // Removing before posting keeps a single pending timeout, so repeated starts move the
        // deadline to 30 seconds after the latest start instead of stacking.
        handler.removeCallbacks(fixTimeoutRunnable);
        handler.postDelayed(fixTimeoutRunnable, FIX_TIMEOUT_MS);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(providersReceiver);
        stopLocationUpdates();
        if (handler != null) {
            handler.removeCallbacks(intervalRunnable);
            handler.removeCallbacks(fixTimeoutRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (context == null) return;
        try {
            if (hasLocationPermission(context)) {
                // The recheck is scheduled on every connection that has permission, which keeps
                // the 180-second loop going.
                scheduleIntervalUpdate();

                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(180000L);
                request.setFastestInterval(30000L);

                // With one update per request, later fixes come only from a reconnect by the
                // interval tick or by the providers receiver.
                request.setNumUpdates(1);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, request, this);
            } else {
                DebugLog.loge("Location permission not granted");
                broadcastLocationFailure();
            }

            // A fetch still waiting for its result is sent again after the reconnect, using the
            // stored lastLocation.
            if (fetchPending) {
                requestAddressFetch();
            }
        } catch (Exception ignore) {

        }
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        int fineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either fine or coarse is enough; with neither there is no permission.
        return fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting leads to onConnected again, which issues a new request.
        googleClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Disconnects before reporting, so a later start begins from a clean client.
        stopLocationUpdates();
        broadcastLocationFailure();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {

            DebugLog.logd("\n----" + "\nlatitude: " + location.getLatitude() +
                    "\nlongitude: " + location.getLongitude() + "\n----");
            this.lastLocation = location;
            // A fix cancels the timeout, so onFixTimeout runs only when no fix came within 30
            // seconds of the latest start.
            handler.removeCallbacks(fixTimeoutRunnable);
            requestAddressFetch();
        }
    }

    private void scheduleIntervalUpdate() {
        if (handler == null) {
            handler = new Handler();
        }
        // Remove then post, so only one tick is pending at a time.
        handler.removeCallbacks(intervalRunnable);
        handler.postDelayed(intervalRunnable, 180000L);
    }

    private void onIntervalTick() {
        // With the screen off only the next check is scheduled, 180 seconds later, and no location
        // work is done.
        boolean isScreenOn = WeatherFormatter.isScreenOn(this);
        if (isScreenOn) {
            DebugLog.logd("Screen is ON -> update location");
            startLocationUpdates();
        } else {
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            scheduleIntervalUpdate();
        }
    }

    /**
     * No fix came since the start: the last fix is resolved again, or, without any fix, the
     * failure broadcast lets the receiver fall back to the IP location.
     */
    private void onFixTimeout() {
        if (lastLocation == null) {
            broadcastLocationFailure();
        } else {
            retryAddressFetch();
        }
    }

    private void retryAddressFetch() {

        // Without any stored fix there is nothing to resolve, so nothing is sent.
        if (lastLocation != null) {
            requestAddressFetch();
        }
    }

    public boolean isGpsEnabled() {
        boolean gpsEnabled = false;
        try {
            // Any exception leaves the result false.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        return gpsEnabled;
    }

    BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the providers change, GPS on restarts the updates and GPS off resolves the last
            // fix again.
            boolean isEnabled = isGpsEnabled();
            if (isEnabled) {
                startLocationUpdates();
            } else {
                retryAddressFetch();
            }
        }
    };

    private void requestAddressFor(double latitude, double longitude) {
        try {
            // When offline, nothing is requested and the failure broadcast is sent.
            if (WeatherFormatter.isNetworkConnected(this)) {

                // The answer comes back through onSuccess, onError or onErrorResponse.
                String requestUrl = GeoUrls.getAddressUrl(latitude, longitude);
                AddressRequest request = new AddressRequest();
                request.execute(requestUrl, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            } else {
                broadcastLocationFailure();
            }
        } catch (Exception e){
            broadcastLocationFailure();
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationFailure();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onSuccess(RequestType requestType, String json, String tag) {
        // A null or empty response ends in the failure broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS && (json == null || json.isEmpty())) {
            broadcastLocationFailure();
        } else if (requestType == RequestType.ADDRESS_DETAILS) {
            // resolveAddress runs on the io scheduler and the subscriber on the main thread. The
            // success value is thrown away, and any error ends in the failure broadcast.
            Observable.create(emitter -> resolveAddress(json, emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> discardResult(result), e -> onAddressError(e));
        }
    }

    /**
     * An empty or unparsable response takes the else branch, handing the emitter a
     * NullPointerException so the failure path runs.
     */
    private void resolveAddress(String json, ObservableEmitter emitter) {
        // Null when the JSON cannot be parsed.
        CurrentLocation currentLocation = parseCurrentLocation(json);
        if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
            try {
                String address = currentLocation.getResults().get(0).getFormatted_address();
                String shortAddress = formatAddressComponents(currentLocation.getResults().get(0));
                // The user setting picks which text is saved and broadcast, while the GeoPlace
                // below keeps both forms.
                if (!WeatherFormatter.isFullAddress(context)) {
                    address = shortAddress;
                }

                // save the address to shared preference
                Address currentAddress = new Address();
                // The coordinates come from lastLocation, not from the geocoding response.
                Geometry geometry = new Geometry(new com.go.weather.gowidget.weatherwidget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                currentAddress.setFormatted_address(address);
                currentAddress.setGeometry(geometry);
                currentAddress.isCurrentAddress = true;
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                notifyLocationChanged();

                // add to BROADCAST
                sendBroadcast(new Intent("com.go.weather.gowidget.weatherwidgetBROADCAST_LOCATION_SERVICE_ACTION"));

                // "#.####" keeps at most four decimals and drops trailing zeros: 10.123456 gives
                // "10.1235" and 10.5 gives "10.5".
                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                String latitude = decimalFormat.format(lastLocation.getLatitude());
                String longitude = decimalFormat.format(lastLocation.getLongitude());
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = latitude;
                geoPlace.longitude = longitude;
                geoPlace.full_address_name = address;
                geoPlace.short_address_name = shortAddress;

                GeoPlaceStore.saveGeoPlace(this, geoPlace);
                emitter.onNext(true);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                emitter.onError(ex);
            }

        } else {
            emitter.onError(new NullPointerException(""));
        }
        // After onNext this completes the stream. After onError, RxJava's emitter ignores it.
        emitter.onComplete();
    }

    private void onAddressError(Throwable throwable) {
        broadcastLocationFailure();
    }

    /**
     * Construct a String using the address components of the given AddressLocation
     */
    private String formatAddressComponents(AddressLocation address) {
        // A null input gives an empty short address.
        if (address == null) {
            return "";
        }
        try {
            StringBuilder addressTextBuilder = new StringBuilder();
            ArrayList<Components> components = address.address_components;
            // Builds "region, country". For example, a component "California" typed
            // administrative_area_level_1 followed by "United States" typed country gives
            // "California, United States". The comma is added only before the country and only
            // when text is already there, so with neither type present the result is empty.
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    addressTextBuilder.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    if (addressTextBuilder.length() > 0) addressTextBuilder.append(", ");
                    addressTextBuilder.append(components.get(i).long_name);
                }
            }


            return addressTextBuilder.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return address.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String message) {

        // Errors for other request types are ignored here.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationFailure();
        }
    }

    private void broadcastLocationFailure() {

        // add to BROADCAST
        // DETECT_LOCATION = false  -> detect location fail
        handler.removeCallbacks(fixTimeoutRunnable);
        final Intent intent = new Intent("com.go.weather.gowidget.weatherwidgetBROADCAST_LOCATION_SERVICE_ACTION");
        // The success broadcasts use the same action without this extra.
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    private CurrentLocation parseCurrentLocation(String json) {
        CurrentLocation location = null;
        try {
            Gson gson = new Gson();
            // The JSON is parsed twice: first into a JsonObject, then mapped onto CurrentLocation.
            // A failure at either step leaves null.
            JsonObject jsonObj = gson.fromJson(json, JsonObject.class);
            Type type = new TypeToken<CurrentLocation>() {
            }.getType();
            location = gson.fromJson(jsonObj, type);
        } catch (Exception ignore) {

        }
        return location;
    }

    public void requestAddressFetch() {
        // The flag stays set until AddressResultReceiver gets a result.
        fetchPending = true;
        startFetchService();
    }

    /**
     * Hands lastLocation and resultReceiver to FetchAddressIntentService, and the answer arrives
     * in AddressResultReceiver.onReceiveResult. If the service cannot be started the error is
     * swallowed and fetchPending stays set.
     */
    protected void startFetchService() {
        try {
            // Create an intent for passing to the intent service responsible for fetching the address.
            Intent intent = new Intent(LocationService.this, FetchAddressIntentService.class);

            // Pass the result receiver as an extra to the service.
            intent.putExtra("com.go.weather.gowidget.weatherwidget.RECEIVER", resultReceiver);

            // Pass the location data as an extra to the service.
            intent.putExtra("com.go.weather.gowidget.weatherwidget.LOCATION_DATA_EXTRA", lastLocation);

            // Start the service.
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Receives the result of FetchAddressIntentService and either saves it or falls back to the
     * web geocoding request.
     */
    class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Cleared before anything else, so an early return below still counts as answered.
            fetchPending = false;
            String resultAddress = resultData.getString("com.go.weather.gowidget.weatherwidget.RESULT_DATA_KEY");

            // save the address to shared preference
            if (lastLocation == null) {
                // Without a fix there are no coordinates to store with the address, so the result
                // is dropped.
                return;
            }

            // Only result code 0 with non-empty text is used directly. Empty text or any other
            // code sends the coordinates to web geocoding.
            if (resultCode == 0) {
                if (resultAddress != null && !resultAddress.isEmpty()) {
                    Address address = new Address();
                    address.setFormatted_address(resultAddress);
                    address.isCurrentAddress = true;
                    Geometry geometry = new Geometry(new com.go.weather.gowidget.weatherwidget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    address.setGeometry(geometry);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                    // add to BROADCAST
                    final Intent intent = new Intent("com.go.weather.gowidget.weatherwidgetBROADCAST_LOCATION_SERVICE_ACTION");
                    sendBroadcast(intent);
                    notifyLocationChanged();
                } else {
                    requestAddressFor(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            } else {
                DebugLog.loge("ERROR: " + resultAddress);
                requestAddressFor(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

    public void notifyLocationChanged() {
        // Both address paths end here after saving the address.
        WeatherFormatter.onAddressChanged(context);

        // update ongoing notification
        if (WeatherFormatter.isOngoingNotificationEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.start(context, new Intent());
        }

        // Subscribers on the default EventBus learn that the current address changed.
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

    /**
     * The subscriber's success handler, which ignores the emitted value.
     */
    private static void discardResult(Object result) {

    }
}
