/*
 * Shows one day's hourly forecast for the location given in the fragment arguments. onCreate reads
 * those arguments and creates a WeatherRequest. onCreateView builds the list only when an address
 * name was supplied, then loadHourlyWeather either uses the cached entity for that day and cache
 * key or starts a network request. Cached and fetched data both go through showWeather, which
 * works out the time offset, refills hourlyData and binds a fresh WeatherListAdapter. onSuccess
 * also stores fetched data under the same key, and the shared awaitingData and hourlyData fields
 * decide when the empty-state banner is loaded.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.adapter.WeatherListAdapter;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherRequest;
import com.go.weather.gowidget.weatherwidget.utils.BackgroundUtils;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends WeatherFragment {

    private ListView hourlyList;
    private View progressBar;

    private View rootView;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;


    private LinearLayout emptyBannerLayout;
    private LinearLayout bottomBannerLayout;
    private ImageView darkBackgroundImage;

    /* Variables */
    private double latitude;
    private double longitude;
    /**
     * Day timestamp in seconds: it is multiplied by 1000 before date formatting and passed
     * unchanged to the cache lookup and the hourly request.
     */
    private long time;
    private String addressName;
    private String timeZone;
    /**
     * Offset in milliseconds, 0 until showWeather parses the entity's offset, so the first title
     * set in initViews is formatted with no offset.
     */
    private int timeOffset = 0;

    private WeatherRequest weatherRequester;
    private WeatherListAdapter adapter;
    private boolean useCurrentAddress = false;

    private DataDay dayData;
    private boolean awaitingData = true;
    /**
     * This one list object is handed to every adapter; setHourlyData changes its contents in place
     * rather than replacing it.
     */
    private ArrayList<Object> hourlyData = new ArrayList<>();

    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    /**
     * Used only for the moon phase, which is applied in showWeather, so it must be set before data
     * is shown to have any effect.
     */
    public void setDayData(DataDay dayData) {
        this.dayData = dayData;
    }

    /**
     * The keys written here must match those read in onCreate; "address_name" is the key whose
     * presence onCreate checks.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timeZone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);

        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Without "address_name" no fields are read and weatherRequester stays null; addressName
        // then stays null as well, so onCreateView takes the superclass path and loadHourlyWeather
        // is never reached.
        if (bundle != null && bundle.containsKey("address_name")) {
            this.addressName = bundle.getString("address_name");
            this.timeZone = bundle.getString("timeZone");
            this.latitude = bundle.getDouble("latitude");
            this.longitude = bundle.getDouble("longitude");
            this.time = bundle.getLong("time");
            weatherRequester = new WeatherRequest(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hourly layout, views and data load depend on the arguments read in onCreate; without
        // an address the superclass view is returned instead.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyWeather();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bottomBannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        emptyBannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        darkBackgroundImage = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        updateBannerVisibility();
        progressBar.setVisibility(View.VISIBLE);

        addressText.setText(addressName);
        // timeOffset is still 0 at this point, and this title uses the app's date format;
        // showWeather later rewrites it with the parsed offset.
        timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatDate(context, (time * 1000), timeOffset, WeatherFormatter.getDateFormat(getContext())));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // The preference defaults to false, so the dark overlay is hidden unless that setting was
        // switched on.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackgroundImage.setVisibility(View.GONE);
        } else {
            darkBackgroundImage.setVisibility(View.VISIBLE);
        }
    }

    public void loadHourlyWeather() {
        // Cache key is the address name, or "CURRENT_ADDRESS" when useCurrentAddress is set. It
        // must match the key used when saving in onSuccess. setUseCurrentAddress must be
        // called before onCreateView for it to take effect.
        String cacheId = addressName;
        if (useCurrentAddress)
            cacheId = "CURRENT_ADDRESS";
        WeatherEntity hourlyWeather = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time, cacheId);
        // Cached data wins. With no network, only a toast is shown and the spinner hidden.
        // Otherwise the response arrives in onSuccess.
        if (hourlyWeather != null) {
            awaitingData = false;
            progressBar.setVisibility(View.GONE);
            showWeather(hourlyWeather);
        } else if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        } else
            weatherRequester.requestHourlyWeather(latitude, longitude, time);
    }

    public void updateBannerVisibility() {
        BackgroundUtils.loadAd(bottomBannerLayout, WeatherRegistry.bannerAdView);
        // awaitingData starts true, so the call from initViews adds only the bottom banner. The
        // empty-state banner appears only after a load has produced no rows.
        if (!awaitingData && hourlyData.isEmpty()) {
            BackgroundUtils.loadAd(emptyBannerLayout, WeatherRegistry.bannerAdView);
        }
    }

    /**
     * A null list leaves the previous rows in place, so an entity without hourly rows keeps
     * whatever was shown before.
     */
    private void setHourlyData(List<DataHour> hourData) {
        if (hourData != null) {
            hourlyData.clear();
            hourlyData.addAll(hourData);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        awaitingData = false;
        if (weatherEntity != null) {
            try {
                // The offset arrives as hours in text; for example "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms and "-7" gives -25,200,000 ms. Text that cannot be parsed keeps
                // the previous timeOffset.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
            timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatDate(getActivity(), time * 1000, timeOffset));

            setHourlyData(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();

            // A new adapter is built on each call, so it takes the current temperature unit and
            // time format settings along with the new offset.
            adapter = new WeatherListAdapter(getActivity(), hourlyData, null, weatherEntity.getTimezone(), timeOffset, WeatherRegistry.hourFragmentTag, isFahrenheit(), is12HourFormat());
            if (dayData != null)
                adapter.setMoonPhase(dayData.getMoonPhase());
            hourlyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // An empty result hides the list and switches the background. awaitingData is already
            // false, so the empty-state banner is added.
            if (hourlyData.size() == 0) {
                hourlyList.setVisibility(View.GONE);
                mainActivity.setHomeBackgroundResource(R.drawable.bg_search_location);
                updateBannerVisibility();
            } else {
                hourlyList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        progressBar.setVisibility(View.GONE);
        // This is cleared before the request type is checked, so any successful response counts as
        // loaded for the banner rule.
        awaitingData = false;
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setLoading(false);
            WeatherEntity weatherEntity = WeatherFormatter.parseWeather(response);
            if (weatherEntity != null) {
                try {
                    // Responses without a currently block are neither shown nor cached; the
                    // spinner is already hidden, so the screen stays without rows.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String cacheId = addressName;
                        if (useCurrentAddress)
                            cacheId = "CURRENT_ADDRESS";
                        // Saved with the callback's extra value and the same cacheId rule that
                        // loadHourlyWeather reads with; if the two keys differ, later loads miss
                        // the cache.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), extra, cacheId, weatherEntity);
                    }
                } catch (Exception e) {
                    // Errors from showing or saving are only logged, so a failed save still leaves
                    // the data on screen.
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int responseCode, String message) {
        super.onError(requestType, responseCode, message);
        // Only the spinner is hidden; no rows and no empty-state banner are added on error.
        progressBar.setVisibility(View.GONE);
    }
}
