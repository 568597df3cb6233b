/*
 * A base weather fragment that registers itself with five weather sources for the length of its
 * life and answers their callbacks. onCreate stores the activity as context, creates a
 * FragmentHolder and registers with the sources, and onDestroy undoes the registration.
 * is12HourFormat and isFahrenheit read string preferences through the stored context, so they need
 * onCreate to have run first. The unit, time, refresh and network callbacks have empty bodies, so
 * these events do nothing at this level.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.go.weather.gowidget.weatherwidget.weather.listeners.FragmentHolder;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload.OnDataLoadedListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle.LifecycleListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh.OnRefreshListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.state.OnStateChangeListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.tick.OnTickListener;

public class WeatherFragment extends Fragment implements Response.ErrorListener, WeatherCallback, OnRefreshListener,
        OnDataLoadedListener,
        OnStateChangeListener,
        OnTickListener,
        LifecycleListener
{

    public MainActivity mainActivity;
    public Context context;
    private FragmentHolder fragmentHolder;

    public WeatherFragment() {
        // Taken from the static MainActivity instance at construction time, before the fragment is
        // attached, so it is whatever that instance is at that moment.
        mainActivity = MainActivity.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context stays null until this runs, so getContext() and the preference helpers depend on it.
        context = getActivity();
        fragmentHolder = new FragmentHolder(this);
        // Registers with five sources. Each must be matched by an unregister in onDestroy() or the
        // registry keeps this fragment.
        WeatherRegistry.ForecastSource.register(this);
        WeatherRegistry.HourlySource.register(this);
        WeatherRegistry.CurrentWeatherSource.register(this);
        WeatherRegistry.AlertSource.register(this);
        WeatherRegistry.AirQualitySource.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before calling super, in the same set of sources registered in onCreate(Bundle).
        WeatherRegistry.ForecastSource.unregister(this);
        WeatherRegistry.HourlySource.unregister(this);
        WeatherRegistry.CurrentWeatherSource.unregister(this);
        WeatherRegistry.AlertSource.unregister(this);
        WeatherRegistry.AirQualitySource.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the field stored in onCreate instead of asking the framework, so after onDestroy it
     * still returns that activity, since nothing clears it.
     */
    @Override
    public Context getContext(){
        return context;
    }

    public boolean is12HourFormat(){
        // Boolean.parseBoolean returns true only for the text "true" in any letter case, so null
        // or any other stored text gives false, which means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit(){
        // Uses the same parsing rule, so a missing or unreadable preference gives false, which
        // means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    /**
     * The unit and format callbacks below are empty, so changes delivered through them do not
     * redraw anything at this level.
     */
    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    /**
     * Volley errors are ignored here, and no message is shown.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onPressureUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void updateCurrentTime() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onDateFormatChanged() {

    }

    public void showToast(String message){
        // Concatenating with "" turns a null message into the text "null" before it reaches the
        // Toast. The Toast uses the MainActivity instance rather than this fragment's context
        // field.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

    }
}
