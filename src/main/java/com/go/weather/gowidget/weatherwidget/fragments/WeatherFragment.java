package com.go.weather.gowidget.weatherwidget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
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

/**
 * This is a base for weather screens. The listener methods are empty hooks for subclasses to
 * override.
 */
public class WeatherFragment extends i implements p.a_2, WeatherCallback, OnRefreshListener,
        OnDataLoadedListener,
        OnStateChangeListener,
        OnTickListener,
        LifecycleListener
{

    public MainActivity mainActivity;
    public Context context;
    private FragmentHolder weatherManager;

    public WeatherFragment() {
        // The instance is read once at construction, so a later MainActivity instance is not
        // picked up here.
        mainActivity = MainActivity.getInstance();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // context stays null until this runs, so k() and the preference helpers depend on it.
        context = m();
        weatherManager = new FragmentHolder(this);
        // Registers with five sources. Each must be matched by an unregister in y() or the
        // registry keeps this fragment.
        WeatherRegistry.ForecastSource.register(this);
        WeatherRegistry.HourlySource.register(this);
        WeatherRegistry.CurrentWeatherSource.register(this);
        WeatherRegistry.AlertSource.register(this);
        WeatherRegistry.AirQualitySource.register(this);
    }

    @Override
    public void y() {
        // Unregisters before calling super, in the same set of sources registered in a(Bundle).
        WeatherRegistry.ForecastSource.unregister(this);
        WeatherRegistry.HourlySource.unregister(this);
        WeatherRegistry.CurrentWeatherSource.unregister(this);
        WeatherRegistry.AlertSource.unregister(this);
        WeatherRegistry.AirQualitySource.unregister(this);
        super.y();
    }

    @Override
    public Context k(){
        return context;
    }

    public boolean is12HourFormat(){
        // parseBoolean is true only for "true", ignoring case. A missing or other value reads as
        // false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", k()));
    }

    public boolean isFahrenheit(){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", k()));
    }

    @Override
    public void onRefreshRequested() {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void a(u error) {

    }

    @Override
    public void onStateChanged() {

    }

    @Override
    public void onTick() {

    }

    @Override
    public void onLifecycleEvent() {

    }

    @Override
    public void onUpdateStarted() {

    }

    @Override
    public void onUpdateFinished() {

    }

    public void showToast(String message){
        // "" + message turns null into the text "null". The toast uses the MainActivity instance,
        // not the context field.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWeatherFetched(RequestType type, int source, String data) {

    }

    @Override
    public void onLocationUpdated(RequestType requestType, String locationId, String locationName) {

    }
}
