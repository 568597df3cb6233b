package com.go.weather.gowidget.weatherwidget.weather;

import com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload.DataLoadNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle.LifecycleNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh.RefreshNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.state.StateNotifier;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.tick.TickNotifier;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Process-wide shared state held in static, non-final fields. Each notifier is created once when
 * the class loads, and any caller may replace it.
 */
public class WeatherRegistry {
    public static boolean adsLoaded;
    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";
    public static InterstitialAd interstitialAd;
    public static AdView adRequest1;
    public static AdView adRequest2;
    public static AdView adRequest3;
    public static AdView adRequest4;
    public static String supportEmail = "support@contact.example";
    /**
     * Starts at 0 for each process, because nothing here persists it.
     */
    public static int sessionCount = 0;

    public static LifecycleNotifier lifecycleNotifier = new LifecycleNotifier();
    public static TickNotifier tickNotifier = new TickNotifier();
    public static RefreshNotifier refreshNotifier = new RefreshNotifier();
    public static StateNotifier stateNotifier = new StateNotifier();
    public static DataLoadNotifier dataNotifier = new DataLoadNotifier();
}
