/*
 * Builds and shows three full-width, centred pop-up dialogs of weather details: current conditions
 * with the day's min and max, a fuller current-conditions panel with sunrise, sunset and moon
 * phase, and a panel for one forecast day or hour. Each show method inflates its layout once,
 * keeps the child views in fields, and on every later call detaches the cached view from its old
 * parent, refills the text from the model objects and wraps it in a new Dialog. Model temperatures
 * are treated as Fahrenheit and converted with WeatherFormatter unless the stored Fahrenheit flag
 * is set. Wind, pressure and precipitation units come from SharedPreference strings compared with
 * enum names. isFahrenheit and is12HourFormat read their flags through PreferenceHelper and are
 * used by all three show methods.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.Precipitation;
import com.go.weather.gowidget.weatherwidget.models.Pressure;
import com.go.weather.gowidget.weatherwidget.models.WindSpeed;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * Keeps one cached view tree per dialog kind, so one instance reuses its inflated layouts across
 * calls. The fields for a dialog are null until the first call of the matching show method, and
 * only those methods read them.
 */
public class WeatherDetailDialogs {

    /**
     * Root of dialog_detail_currently, inflated on the first showCurrentlyDialog call. The
     * TextView and ImageView fields below are looked up from it at the same moment and reused on
     * later calls.
     */
    private View currentlyView;

    private TextView currentlyDateText;
    private TextView currentlyHourText;
    private TextView currentlyTemperatureText;
    private TextView currentlyTemperatureUnitText;
    private TextView currentlyMaxTemperatureText;
    private TextView currentlyMinTemperatureText;
    private TextView currentlyWindText;
    private TextView currentlyRainProbabilityText;
    private TextView currentlySummaryText;
    private ImageView currentlySummaryIcon;
    private ImageView closeButton;
    private View currentlyContainerView;

    /**
     * Root of dialog_weather_detail for showWeatherDetailDialog, cached the same way. The child
     * views below are found once, when it is inflated.
     */
    private View detailView;
    private TextView humidityText;
    private TextView rainChanceText;
    private TextView precipitationText;
    private TextView apparentTemperatureText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView moonPhaseText;
    private ImageView weatherIcon;
    private ImageView moonPhaseIcon;
    private ImageView dialogCloseButton;

    /**
     * Root of dialog_weather_detail_item for showHourlyItemDialog. The package-private fields that
     * follow are its children, found once on inflation and rewritten by both the daily and the
     * hourly branch.
     */
    private View hourlyItemView;
    TextView itemTemperatureUnitText;
    TextView itemSummaryText;
    TextView itemTimeText, itemDateText, itemHumidityText, itemRainChanceText, itemPrecipitationText, itemWindSpeedText;
    TextView itemApparentTemperatureText, itemDewPointText, itemCloudCoverText, itemPressureText, itemTemperatureText;
    TextView itemMinTemperatureText, itemMaxTemperatureText, itemWindDirectionText, itemOzoneText, itemDayText;
    TextView itemUvIndexText, itemMoonPhaseText;
    ImageView  itemWeatherIcon;
    LinearLayout itemTemperatureLayout;
    LinearLayout itemMinMaxTemperatureLayout;
    View itemCloseIcon;

    /**
     * Shows current conditions with the date, clock time, rounded temperature, the min and max
     * from dataDay, the rain chance and the wind. timeZone goes straight to DateFormatter for the
     * date and time. Any exception while filling the view or building the dialog is caught and
     * printed, so a null summary or a null dataDay means no dialog appears rather than a crash.
     */
    public void showCurrentlyDialog(Context context, Currently currently, int timeZone, DataDay dataDay) {
        // The layout is inflated with a null parent, so its root layout params are not applied.
        // The inflation and all findViewById lookups happen only on the first call.
        if (currentlyView == null) {
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            currentlyDateText = currentlyView.findViewById(R.id.tvDate);
            currentlyHourText = currentlyView.findViewById(R.id.tvHour);
            currentlyTemperatureText = currentlyView.findViewById(R.id.tvTemperature);
            currentlyTemperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
            currentlyMaxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            currentlyMinTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            currentlyRainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            currentlyWindText = currentlyView.findViewById(R.id.tvWind);
            currentlySummaryText = currentlyView.findViewById(R.id.tvSummary);
            currentlySummaryIcon = currentlyView.findViewById(R.id.iv_summary);
            closeButton = currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainerView = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        int imageId;
        try {
            // A View can have only one parent, and the cached view may still sit inside the
            // previous dialog's content frame. Removing it first lets setContentView below add it
            // again instead of throwing IllegalStateException.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }
            // The icon comes from the icon code, but a summary containing the case-sensitive text
            // Humid overrides it with the humidity drawable. A null summary throws here and ends
            // in the outer catch.
            imageId = WeatherFormatter.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                imageId = R.drawable.humidity;
            }
            currentlySummaryIcon.setImageResource(imageId);
            // formatDate and formatTime here take no timestamp, only the offset (plus a pattern
            // for the time), unlike the timestamped calls in the other two methods.
            currentlyDateText.setText(DateFormatter.formatDate(context, timeZone));
            // is12HourFormat is false unless the stored flag reads true, so a 24-hour clock such
            // as 14:05 is the default. The 12-hour pattern gives text in the 02:05 PM style.
            if (!is12HourFormat(context)) {
                currentlyHourText.setText(DateFormatter.formatTime(timeZone, "HH:mm"));
            } else {
                currentlyHourText.setText(DateFormatter.formatTime(timeZone, "hh:mm a"));
            }
            currentlySummaryText.setText(WeatherFormatter.getSummaryText(currently.getSummary(), context));
            // Model temperatures are taken as Fahrenheit. They are only rounded when the
            // Fahrenheit flag is on, and otherwise passed through fahrenheitToCelsius before
            // rounding.
            if (isFahrenheit(context)) {
                currentlyTemperatureText.setText("" + Math.round(currently.getTemperature()));
                currentlyMinTemperatureText.setText("" + Math.round(dataDay.getTemperatureMin()));
                currentlyMaxTemperatureText.setText("" + Math.round(dataDay.getTemperatureMax()));
                currentlyTemperatureUnitText.setText("F");
            } else {
                // Only the main Celsius reading gets a leading zero, and only when it rounds to 1
                // through 9. A value rounding to 7 shows 07, while 0, 10 and -3 show as 0, 10 and
                // -3. The min and max lines below never get one.
                boolean needsLeadingZero = Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0;
                if (needsLeadingZero) {
                    currentlyTemperatureText.setText("0" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    currentlyTemperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
                }
                currentlyMinTemperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMin())));
                currentlyMaxTemperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMax())));
                currentlyTemperatureUnitText.setText("C");
            }
            StringBuilder rain = new StringBuilder();
            rain.append("(").append(WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType())).append(")");
            try {
                // The probability arrives as a string fraction. "0.35" gives 35, and the int cast
                // truncates, so "0.289" gives 28. Null counts as "0", and text that fails to parse
                // falls back to "0", so the line always reads "(type) N%".
                rain.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                // The space was already appended before parseFloat threw, so the fallback still
                // reads with a space before the 0.
                rain.append("0");
            }
            rain.append("%");
            currentlyRainProbabilityText.setText(rain.toString().trim());

            StringBuilder wind = new StringBuilder();
            // WIND_SPEED_UNIT defaults to the Kmh name, so an unset preference converts with
            // convertToKmh. Each branch re-reads the preference and compares it with one enum
            // name. A stored value matching none of Kmh, Ms, Knot or Fts falls to the last branch,
            // which shows the raw speed rounded, with the distance_mi label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())){
                // Math.round of the converted double gives a whole number, so 12.5 shows as 13 and
                // 12.4 as 12.
                wind.append(String.valueOf(Math.round(WeatherFormatter.convertToKmh(currently.getWindSpeed()))));
                wind.append(" ");
                wind.append(context.getString(R.string.distance_km));
            }else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())){
                wind.append(String.valueOf(Math.round(WeatherFormatter.convertToMs(currently.getWindSpeed()))));
                wind.append(" ");
                wind.append(context.getString(R.string.distance_ms));
            }else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())){
                wind.append(String.valueOf(Math.round(WeatherFormatter.convertToKnot(currently.getWindSpeed()))));
                wind.append(" ");
                wind.append(context.getString(R.string.distance_knot));
            }else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())){
                wind.append(String.valueOf(Math.round(WeatherFormatter.convertToFts(currently.getWindSpeed()))));
                wind.append(" ");
                wind.append(context.getString(R.string.distance_fts));
            }else {
                wind.append(String.valueOf(Math.round(currently.getWindSpeed())));
                wind.append(" ");
                wind.append(context.getString(R.string.distance_mi));
            }

            // The compass text from getWindDirection comes first, then a space, then the rounded
            // speed and its unit string.
            currentlyWindText.setText(WeatherFormatter.getWindDirection(currently.getWindBearing(), context) + " " + wind);

            // A new Dialog is made on every call while the content view is reused.
            // requestWindowFeature must come before setContentView, or the framework throws.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();
            // The size is changed after show(). The live window's attributes are copied and
            // written back with only width, height and gravity replaced, so the dialog spans the
            // screen width, is as tall as its content and sits centred.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // The listener is replaced on each call, so the cached close button dismisses the
            // dialog created by this call. A failing dismiss is logged rather than thrown.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the fuller current-conditions panel. Icon, cloud cover, humidity, dew point,
     * feels-like temperature, precipitation, pressure, UV index and rain chance come from
     * currently, while sunrise, sunset and moon phase come from the first entry of
     * forecastWeather's daily data. Any exception before the dialog is shown is logged, so an
     * empty daily list or a bad moon phase leaves no dialog on screen.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity forecastWeather, Currently currently, int timeZoneOffset) {
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            humidityText = detailView.findViewById(R.id.tvHumidity);
            rainChanceText = detailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = detailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = detailView.findViewById(R.id.tvWillHome);
            sunriseText = detailView.findViewById(R.id.tvSunrise);
            dewPointText = detailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = detailView.findViewById(R.id.tvCloudCover);
            uvIndexText = detailView.findViewById(R.id.tv_uv_index);
            pressureText = detailView.findViewById(R.id.tvPressure);
            sunsetText = detailView.findViewById(R.id.tvSunset);
            moonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = detailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = detailView.findViewById(R.id.iv_moon_phases);
            dialogCloseButton = detailView.findViewById(R.id.iv_close_dialog);
        }
        int imageId;
        try {
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }
            imageId = WeatherFormatter.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                imageId = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions scaled to whole percent. For example 0.456
            // becomes 45.6, rounds to 46 and shows as 46% with no space; the item dialog puts a
            // space before %.
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
            weatherIcon.setImageResource(imageId);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            // Dew point and apparent temperature follow the same Fahrenheit-or-convert rule as the
            // main reading, with no leading zero.
            if (isFahrenheit(context)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }
            // #0.###### prints at least one integer digit and up to six decimals, dropping
            // trailing zeros. So 0.25 shows as 0.25, 3.0 as 3 and 0.0000004 as 0.
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");

            // PRECIPITATION_UNIT defaults to the mm name. Only an exact mm match converts with
            // convertToMm; any other stored value shows the raw intensity with the inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(decimalFormat.format(WeatherFormatter.convertToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // PRESSURE_UNIT defaults to the mbar name. mmHg and inHg convert before rounding, so
            // an inHg result of 29.92 shows as 30. hPa and every other value, mbar included, show
            // the raw pressure rounded and differ only in the unit label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            // The int cast truncates the number while the description gets the full value. So 5.8
            // shows as 5, followed by the text getUvIndexText gives for 5.8.
            int uv = (int) currently.getUvIndex();
            String desc = WeatherFormatter.getUvIndexText(context, currently.getUvIndex());
            uvIndexText.setText(uv + " (" + desc + ")");
            StringBuilder rain = new StringBuilder();
            rain.append("(").append(WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType())).append(")");
            try {
                // Same probability parsing and fallback as in showCurrentlyDialog.
                rain.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                rain.append("0");
            }
            rain.append("%");

            rainChanceText.setText(rain.toString().trim());
            if (!is12HourFormat(context)) {
                // Sunrise and sunset are Unix seconds multiplied by 1000L into milliseconds; the
                // long literal keeps the product in long arithmetic. get(0) needs at least one
                // daily entry, otherwise the outer catch takes the IndexOutOfBoundsException and
                // no dialog is shown.
                sunriseText.setText(DateFormatter.formatTime(context, forecastWeather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(context, forecastWeather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(context, forecastWeather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(context, forecastWeather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }

            // The moon phase is stored as text and parsed to a double twice, once for the label
            // and once for the icon. A null value or non-numeric text throws here, before the
            // dialog is built.
            moonPhaseText.setText(WeatherFormatter.getMoonPhaseText(Double.parseDouble(forecastWeather.getDaily().getData().get(0).getMoonPhase()), context));
            moonPhaseIcon.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(forecastWeather.getDaily().getData().get(0).getMoonPhase())));

            // Dialog creation, sizing and the close listener mirror showCurrentlyDialog, here
            // using the cached dialogCloseButton.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows one forecast entry in the item layout. It takes the daily branch when daily is
     * non-null and the hourly branch when only hourly is given. When both are null it sets only
     * the fallback cloudy icon, leaving every text view as the last call or the inflated layout
     * left it. timeZoneOffset drives the time and hourly date, zoneID the daily date, and
     * moonPhaseToday the hourly moon phase. No catch surrounds this method, so exceptions from
     * parsing, null summaries or formatting reach the caller.
     */
    public void showHourlyItemDialog(Context context, DataDay daily, DataHour hourly, int timeZoneOffset, String zoneID, String moonPhaseToday) {
        if (hourlyItemView == null) {
            hourlyItemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = hourlyItemView.findViewById(R.id.tv_summary_item);
            itemTimeText = hourlyItemView.findViewById(R.id.tvTimeHour);

            itemDateText = hourlyItemView.findViewById(R.id.tvDateHourly);
            itemHumidityText = hourlyItemView.findViewById(R.id.tvHumidity);
            itemRainChanceText = hourlyItemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = hourlyItemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeedText = hourlyItemView.findViewById(R.id.tvWidSpeed);
            itemApparentTemperatureText = hourlyItemView.findViewById(R.id.tvWillChill);
            itemDewPointText = hourlyItemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = hourlyItemView.findViewById(R.id.tvCloudCover);
            itemPressureText = hourlyItemView.findViewById(R.id.tvPressure);
            itemWeatherIcon = hourlyItemView.findViewById(R.id.ivWeather);
            itemTemperatureText = hourlyItemView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = hourlyItemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = hourlyItemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = hourlyItemView.findViewById(R.id.tvWindDrect);
            itemDayText = hourlyItemView.findViewById(R.id.tvDay);
            itemTemperatureUnitText = hourlyItemView.findViewById(R.id.tvTypeTemperature);
            itemTemperatureLayout = hourlyItemView.findViewById(R.id.llTemperature);
            itemMinMaxTemperatureLayout = hourlyItemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = hourlyItemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = hourlyItemView.findViewById(R.id.tv_uv_index);
            itemMoonPhaseText = hourlyItemView.findViewById(R.id.tv_moon_phases);
            itemCloseIcon = hourlyItemView.findViewById(R.id.iv_close_dialog);
        }
        int icon;
        // #0.##### prints up to five decimals, one fewer than the detail dialog, so 0.123456 shows
        // as 0.12346.
        DecimalFormat decimalFormat = new DecimalFormat("#0.#####");
        // daily is tested first, so a call that passes both a day and an hour shows the day.
        if (daily != null) {
            // The day layout hides the single temperature row and shows the min/max row.
            // itemDayText is made visible here but is set to empty text further down.
            itemDayText.setVisibility(View.VISIBLE);
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxTemperatureLayout.setVisibility(View.VISIBLE);

            if (isFahrenheit(context)) {
                // For a day, the feels-like value uses the day's apparent maximum, converted like
                // the other temperatures when the Fahrenheit flag is off.
                itemApparentTemperatureText.setText(String.valueOf(Math.round(daily.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(daily.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(daily.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(daily.getTemperatureMin())));
            } else {
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(daily.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(daily.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(daily.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(daily.getTemperatureMin()))));
            }

            // Precipitation, pressure and wind use the same preference names, defaults and
            // fallbacks as the other two dialogs, applied to the day's values.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherFormatter.convertToMm(daily.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(daily.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToMmHg(daily.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToInHg(daily.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(daily.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(daily.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToKmh(daily.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToMs(daily.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToKnot(daily.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToFts(daily.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(daily.getWindSpeed())+ " " + context.getString(R.string.distance_mi));
            }

            // UV again truncates the shown number but describes the unrounded value.
            int uv = (int) daily.getUvIndex();
            String desc = WeatherFormatter.getUvIndexText(context, daily.getUvIndex());
            itemUvIndexText.setText(uv + " (" + desc + ")");

            // Percentages in this dialog carry a space before %, so 0.3 cloud cover shows as 30 %.
            itemCloudCoverText.setText(String.valueOf(Math.round(daily.getCloudCover()*100.0)) + " %");

            // daily.getTime is in seconds. The day's date is formatted with the zone ID, while the
            // hourly branch formats its date with the numeric offset.
            String weatherDate = DateFormatter.formatLocalized(context, daily.getTime() * 1000L, zoneID);
            itemSummaryText.setText(WeatherFormatter.getSummaryText(daily.getSummary(), context));
            itemDayText.setText("");
            itemDateText.setText(weatherDate);
            // The daily time uses the pattern from DateFormatter.getTimePattern, not the 12-hour
            // preference that the hourly branch reads.
            itemTimeText.setText(DateFormatter.formatTime(context, daily.getTime()*1000L, timeZoneOffset, DateFormatter.getTimePattern(context)));
            itemHumidityText.setText(String.valueOf(Math.round(daily.getHumidity() * 100.0)) + " %");
            // This text is hidden explicitly because the hourly branch makes it visible again and
            // the view is reused between calls.
            itemTemperatureText.setVisibility(View.GONE);
            itemWindDirectionText.setText(WeatherFormatter.getWindDirection(daily.getWindBearing(), context));
            // Parsing the day's own moon phase text throws on null or non-numeric values, and
            // nothing in this method catches it.
            itemMoonPhaseText.setText(WeatherFormatter.getMoonPhaseText(Double.parseDouble(daily.getMoonPhase()), context));
            StringBuilder rain = new StringBuilder();
            rain.append("(").append(WeatherFormatter.getPrecipTypeText(context, daily.getPrecipType())).append(")");
            try {
                rain.append(" ").append((int) (Float.parseFloat(daily.getPrecipProbability() == null ? "0" : daily.getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                rain.append("0");
            }
            rain.append("%");
            itemRainChanceText.setText(rain.toString().trim());
            // Ozone is concatenated unrounded, in whatever string form the getter's value has,
            // followed by the Dobson unit.
            itemOzoneText.setText(daily.getOzone() + " " + context.getString(R.string.unit_dobson));

            icon = WeatherFormatter.getWeatherIcon(daily.getIcon());
            // Same Humid override of the icon as in the other dialogs, applied to the day's
            // summary.
            if (daily.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
        } else if (hourly != null) {

            // The hour layout reverses the visibility the day branch set. The cached view then
            // shows the single temperature with its unit and hides the day label and the min/max
            // row.
            itemDayText.setVisibility(View.GONE);
            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            itemMinMaxTemperatureLayout.setVisibility(View.GONE);

            // Unlike showCurrentlyDialog, the hourly Celsius reading gets no leading zero, so a
            // value rounding to 7 shows 7.
            if (isFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(hourly.getDewPoint())));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(hourly.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(hourly.getTemperature())));
                itemTemperatureUnitText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourly.getDewPoint()))));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourly.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourly.getTemperature()))));
                itemTemperatureUnitText.setText("C");
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToMmHg(hourly.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToInHg(hourly.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(hourly.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(hourly.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherFormatter.convertToMm(hourly.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(hourly.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToKmh(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToMs(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToKnot(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())){
                itemWindSpeedText.setText(Math.round(WeatherFormatter.convertToFts(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(hourly.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uv = (int) hourly.getUvIndex();
            String desc = WeatherFormatter.getUvIndexText(context, hourly.getUvIndex());
            itemUvIndexText.setText(uv + " (" + desc + ")");

            // The hour's time follows the 12-hour flag, while the day branch uses DateFormatter's
            // own pattern.
            if (!is12HourFormat(context)) {
                itemTimeText.setText(DateFormatter.formatTime(context, hourly.getTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                itemTimeText.setText(DateFormatter.formatTime(context, hourly.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }

            itemSummaryText.setText(WeatherFormatter.getSummaryText(hourly.getSummary(), context));
            // Here the date comes from the hour's timestamp and the numeric offset rather than the
            // zone ID.
            itemDateText.setText(DateFormatter.formatDate(context, hourly.getTime() * 1000L, timeZoneOffset));
            itemCloudCoverText.setText(String.valueOf(Math.round(hourly.getCloudCover()*100.0))+ " %");
            itemHumidityText.setText(String.valueOf(Math.round(hourly.getHumidity() * 100.0) + " %"));
            itemWindDirectionText.setText(WeatherFormatter.getWindDirection(hourly.getWindBearing(), context));
            // Hourly entries take their moon phase from the moonPhaseToday argument. A null string
            // throws NullPointerException and non-numeric text throws NumberFormatException, out
            // of this method.
            itemMoonPhaseText.setText(WeatherFormatter.getMoonPhaseText(Double.parseDouble(moonPhaseToday), context));
            StringBuilder rain = new StringBuilder();
            rain.append("(").append(WeatherFormatter.getPrecipTypeText(context, hourly.getPrecipType())).append(")");
            try {
                rain.append(" ").append((int) (Float.parseFloat(hourly.getPrecipProbability() == null ? "0" : hourly.getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                rain.append("0");
            }
            rain.append("%");
            itemRainChanceText.setText(rain.toString().trim());
            itemOzoneText.setText(hourly.getOzone() + " " + context.getString(R.string.unit_dobson));

            icon = WeatherFormatter.getWeatherIcon(hourly.getIcon());
            if (hourly.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }

        } else {
            // With neither a day nor an hour, only the icon is set.
            icon = R.drawable.ic_cloudy_max;
        }
        itemWeatherIcon.setImageResource(icon);
        // Here the cached view is detached from its previous parent after all fields are filled,
        // not at the start as in the other two methods. It still has to happen before
        // setContentView.
        if (hourlyItemView.getParent() != null) ((ViewGroup) hourlyItemView.getParent()).removeAllViews();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyItemView);
        dialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        // The lambda captures this call's dialog, replacing the listener left on the shared close
        // icon by the previous call.
        itemCloseIcon.setOnClickListener(v -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for the text true in any letter case. A null value or any
     * other text means Celsius.
     */
    public boolean isFahrenheit(Context context){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Read the same way: only a stored true selects the hh:mm a pattern, so 24-hour HH:mm is the
     * fallback.
     */
    public boolean is12HourFormat(Context context){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
