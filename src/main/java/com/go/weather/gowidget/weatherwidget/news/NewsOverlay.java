/*
 * show takes the first entry of ApplicationModules.getAddressList and hides any earlier overlay.
 * It then builds a new one on the application context and adds its view to the WindowManager. Only
 * after addView succeeds does the overlay become current and start loadWeather. loadWeather shows
 * cached weather and may send a NOTIFI_WEATHER WeatherRequest with this overlay as its callback.
 * The static current field is the only shared state; the close button, a tap and NewsManager.stop
 * all remove the window through hide, which clears current first.
 */
package com.go.weather.gowidget.weatherwidget.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.network.WeatherRequest;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.utility.DebugLog;

import java.util.List;

/**
 * The daily weather news: a small window over other apps (TYPE_APPLICATION_OVERLAY from O on,
 * TYPE_PHONE before) with today's weather for the first address. It shows the cached weather at
 * once and fetches it anew when that is missing or older than 15 minutes. Tapping it opens the
 * app; its close button removes it. One overlay at a time, added and removed on the main thread;
 * the caller checks the overlay permission.
 */
public class NewsOverlay implements WeatherCallback {
    /**
     * The overlay on screen, or null. It is static so hide can be reached without an instance, as
     * NewsManager.stop does.
     */
    private static NewsOverlay current;

    /**
     * The wrapped application context, used for views, strings, the cache and starting
     * MainActivity.
     */
    private final Context context;
    private final WindowManager windowManager;
    private final View view;
    private final Address address;

    private NewsOverlay(Context context, Address address) {
        this.context = context;
        this.address = address;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With a null parent, the root's own layout attributes are not applied; size and position
        // come from layoutParams instead.
        view = LayoutInflater.from(context).inflate(R.layout.layout_news_overlay, null);
        // hide removes whichever overlay is current, which is this one for as long as it is shown.
        view.findViewById(R.id.tv_news_close).setOnClickListener(v -> hide());
        // A tap on the bar opens the app and then removes the overlay.
        view.findViewById(R.id.ll_news_overlay).setOnClickListener(v -> openApp());
    }

    /**
     * Shows the overlay in place of one already shown. Nothing is shown without a saved address.
     */
    public static void show(Context context) {
        // Only the first entry is used, whatever kind of entry it is.
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(0);
        // Removing the earlier window before adding the new one keeps at most one overlay on
        // screen.
        hide();
        // The application context is used because the window outlives the job or component that
        // called show.
        NewsOverlay overlay = new NewsOverlay(AppContextHelper.wrap(context.getApplicationContext()), address);
        try {
            overlay.windowManager.addView(overlay.view, layoutParams());
        } catch (RuntimeException e) {
            // Refused without the overlay permission.
            DebugLog.loge(e);
            return;
        }
        // Setting current only after a successful add means a refused window leaves nothing for
        // hide to remove.
        current = overlay;
        // current already points here, so a reply arriving later passes the current == this check
        // in onSuccess.
        overlay.loadWeather();
    }

    /**
     * Removes the overlay if one is shown.
     */
    static void hide() {
        // Calling hide when nothing is shown does nothing, so close, tap and stop may all call it.
        if (current != null) {
            NewsOverlay overlay = current;
            // current is cleared before removeView, so a reply still in flight for this overlay
            // will not redraw the removed view.
            current = null;
            overlay.windowManager.removeView(overlay.view);
        }
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams layoutParams() {
        // From O on, TYPE_APPLICATION_OVERLAY is the only overlay type the platform accepts for
        // apps; older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so the keys and the touches outside it stay with the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // The bar spans the full width at the top of the screen and is as tall as its content.
        params.gravity = Gravity.TOP;
        return params;
    }

    private void openApp() {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP brings
        // back an existing MainActivity in that task instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        hide();
    }

    private void loadWeather() {
        ((TextView) view.findViewById(R.id.tv_news_address)).setText(address.getFormatted_address());
        // The cache key comes from getAddressId, the same key onSuccess saves under, so a fetched
        // reply is found here next time.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        showWeather(weather);
        // 15 minutes is 900000 ms. Weather stamped 10 minutes ago is only shown, while weather
        // stamped 20 minutes ago is shown and then fetched again. Without coordinates or a
        // connection, the cached weather stays as it is.
        if ((weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 15 * 60 * 1000)
                && address.getGeometry() != null && address.getGeometry().getLocation() != null
                && WeatherFormatter.isNetworkConnected(context)) {
            // Time 0 asks for the forecast from now; the request answers this overlay's onSuccess
            // and onError.
            new WeatherRequest(RequestType.NOTIFI_WEATHER, this).requestWeather(
                    address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
        }
    }

    /**
     * Without weather the temperature shows "--" and the rest stays empty.
     */
    private void showWeather(WeatherEntity weather) {
        TextView temperature = view.findViewById(R.id.tv_news_temperature);
        TextView summary = view.findViewById(R.id.tv_news_summary);
        TextView highLow = view.findViewById(R.id.tv_news_high_low);
        ImageView icon = view.findViewById(R.id.iv_news_weather);
        // The other views keep the text the layout gives them.
        if (weather == null || weather.getCurrently() == null) {
            temperature.setText("--");
            return;
        }
        Currently currently = weather.getCurrently();
        temperature.setText(formatTemperature(currently.getTemperature()));
        summary.setText(WeatherFormatter.getSummaryText(currently.getSummary(), context));
        icon.setImageResource(WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon(), false));
        // A reply for the current conditions only has no days.
        if (weather.getDaily() != null && weather.getDaily().getData() != null && !weather.getDaily().getData().isEmpty()) {
            // Index 0 is today, per Daily.
            DataDay today = weather.getDaily().getData().get(0);
            // The string resource takes the high first and the low second.
            highLow.setText(context.getString(R.string.news_overlay_high_low,
                    formatTemperature(today.getTemperatureMax()), formatTemperature(today.getTemperatureMin())));
        }
    }

    /**
     * Values arrive in °F.
     */
    private String formatTemperature(double fahrenheit) {
        // Math.round rounds halves up, so 71.5 gives "72°F". The setting is read on every call, so
        // a change shows on the next draw.
        if (WeatherFormatter.isFahrenheit(context)) {
            return Math.round(fahrenheit) + "\u00B0F";
        }
        // The value is converted first and then rounded, so rounding happens only once.
        return Math.round(WeatherFormatter.fahrenheitToCelsius(fahrenheit)) + "\u00B0C";
    }

    /**
     * The reply is shown only while this overlay is still the one on screen; it is cached either
     * way.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // An unparsable reply is dropped; the overlay keeps what it shows and nothing is cached.
        WeatherEntity weather = WeatherFormatter.parseWeather(response);
        if (weather == null) {
            return;
        }
        // The new time stamp makes a loadWeather within the next 15 minutes use this cached copy
        // instead of fetching again.
        weather.setUpdatedTime(System.currentTimeMillis());
        weather.setAddressFormatted(address.getFormatted_address());
        // The reply is saved even if the overlay was closed in the meantime.
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
        // A reply to an overlay that was hidden or replaced must not draw into its detached view.
        if (current == this) {
            showWeather(weather);
        }
    }

    /**
     * The overlay keeps what it shows.
     */
    @Override
    public void onError(RequestType requestType, int code, String message) {
    }
}
