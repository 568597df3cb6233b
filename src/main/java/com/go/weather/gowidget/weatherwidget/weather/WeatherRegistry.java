/*
 * Process-wide static state shared by screens: ad handles, an ads-loaded flag, fragment tags, a
 * contact string, a session counter and five notifier instances. The nested source classes are the
 * only code here that touches the notifiers. Each one forwards a listener to a single notifier's
 * addListener or removeListener. All fields are public, static and unsynchronized, so any code in
 * the process can read or replace them.
 */
package com.go.weather.gowidget.weatherwidget.weather;

import com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload.DataLoadNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload.OnDataLoadedListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle.LifecycleListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle.LifecycleNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh.OnRefreshListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh.RefreshNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.state.OnStateChangeListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.state.StateNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.tick.OnTickListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.tick.TickNotifier;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class WeatherRegistry {
    /**
     * False when the class loads; nothing in this class sets it.
     */
    public static boolean adsLoaded;
    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";
    /**
     * The ad fields start null, so callers must check for null until something assigns them.
     */
    public static InterstitialAd interstitialAd;
    public static AdView bannerAdView;
    public static AdView exitDialogAdView;
    public static AdView mediumPageAdView;
    public static AdView radarAdView;
    public static String supportEmail = "support@contact.example";
    /**
     * Starts at 0 each time the class is initialized in a process; nothing here increments it.
     */
    public static int sessionCount = 0;

    /**
     * The notifiers are created during class initialization, so the register methods below find a
     * notifier unless a field is later set to null.
     */
    public static LifecycleNotifier lifecycleNotifier = new LifecycleNotifier();
    public static TickNotifier temperatureUnitNotifier = new TickNotifier();
    public static RefreshNotifier windSpeedUnitNotifier = new RefreshNotifier();
    public static StateNotifier pressureUnitNotifier = new StateNotifier();
    public static DataLoadNotifier precipitationUnitNotifier = new DataLoadNotifier();

    /**
     * The sources screens register with. Each hands its listeners to one notifier, so every event
     * reaches one listener type: ForecastSource the wind speed unit (windSpeedUnitNotifier),
     * HourlySource the temperature unit (temperatureUnitNotifier), CurrentWeatherSource the clock
     * tick and the time and date formats (lifecycleNotifier), AlertSource the pressure unit
     * (pressureUnitNotifier) and AirQualitySource the precipitation unit
     * (precipitationUnitNotifier). The notifier is read at each call, so a replaced notifier is
     * used from then on.
     */
    public static final class ForecastSource {
        public static void register(OnRefreshListener listener) {
            windSpeedUnitNotifier.addListener(listener);
        }

        public static void unregister(OnRefreshListener listener) {
            windSpeedUnitNotifier.removeListener(listener);
        }
    }

    public static final class HourlySource {
        public static void register(OnTickListener listener) {
            temperatureUnitNotifier.addListener(listener);
        }

        public static void unregister(OnTickListener listener) {
            temperatureUnitNotifier.removeListener(listener);
        }
    }

    public static final class CurrentWeatherSource {
        /**
         * LifecycleNotifier keeps a plain list, so registering the same listener twice makes it
         * receive each event twice.
         */
        public static void register(LifecycleListener listener) {
            lifecycleNotifier.addListener(listener);
        }

        /**
         * Removes one occurrence only; a listener that was never registered is ignored.
         */
        public static void unregister(LifecycleListener listener) {
            lifecycleNotifier.removeListener(listener);
        }
    }

    public static final class AlertSource {
        public static void register(OnStateChangeListener listener) {
            pressureUnitNotifier.addListener(listener);
        }

        public static void unregister(OnStateChangeListener listener) {
            pressureUnitNotifier.removeListener(listener);
        }
    }

    public static final class AirQualitySource {
        public static void register(OnDataLoadedListener listener) {
            precipitationUnitNotifier.addListener(listener);
        }

        public static void unregister(OnDataLoadedListener listener) {
            precipitationUnitNotifier.removeListener(listener);
        }
    }
}
