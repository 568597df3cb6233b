/*
 * Serves one of two Object lists to a ListView, chosen once at construction from the tag. Each
 * item is cast to DataDay or DataHour to match, so the chosen list must hold only that type.
 * getView reuses a row view, fills its seven views from the item, and sets a click listener that
 * opens WeatherDetailDialogs. For an hour, the dialog's moon phase comes from the day in days that
 * contains it, falling back to the value passed to setMoonPhase.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.fragments.WeatherDetailDialogs;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;

import java.util.ArrayList;

/**
 * The rows of the detail lists: days (DataDay items, with WeatherRegistry.dayFragmentTag) or hours
 * (DataHour items, with any other tag). Times are shown at the place's offset (milliseconds). A row
 * tap opens that day's or hour's detail dialog.
 */
public class WeatherListAdapter extends BaseAdapter {
    /**
     * Item times are unix seconds, so one day is 86400 of them.
     */
    private static final long DAY_SECONDS = 24 * 60 * 60;

    private final Context context;
    private final ArrayList<Object> hours;
    private final ArrayList<Object> days;
    private final String timezone;
    private final int offset;
    private final boolean dayList;
    private final boolean fahrenheit;
    private final boolean is12HourFormat;
    /**
     * The moon phase shown for an hour that falls in none of the given days.
     */
    private String moonPhase;
    private final WeatherDetailDialogs detailDialogs = new WeatherDetailDialogs();

    public WeatherListAdapter(Context context, ArrayList<Object> hours, ArrayList<Object> days, String timezone,
                              int offset, String tag, boolean fahrenheit, boolean is12HourFormat) {
        this.context = context;
        this.hours = hours;
        this.days = days;
        this.timezone = timezone;
        this.offset = offset;
        // A null tag or any other tag gives the hour list, because equals returns false for it.
        this.dayList = WeatherRegistry.dayFragmentTag.equals(tag);
        this.fahrenheit = fahrenheit;
        this.is12HourFormat = is12HourFormat;
    }

    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    private ArrayList<Object> rows() {
        return dayList ? days : hours;
    }

    @Override
    public int getCount() {
        // A null list for the chosen mode counts as empty. Because of this, getItem is never
        // reached with a null list.
        return rows() == null ? 0 : rows().size();
    }

    @Override
    public Object getItem(int position) {
        return rows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // convertView comes from this same adapter, whose mode never changes, so a reused view
        // always has the matching layout.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(dayList ? R.layout.item_list_day : R.layout.item_list_hour,
                    parent, false);
        }
        TextView timeText = view.findViewById(R.id.tv_list_time);
        TextView dateText = view.findViewById(R.id.tv_list_date);
        ImageView iconImage = view.findViewById(R.id.iv_list_icon);
        TextView summaryText = view.findViewById(R.id.tv_list_summary);
        TextView temperatureText = view.findViewById(R.id.tv_list_temperature);
        TextView rainText = view.findViewById(R.id.tv_list_rain);
        TextView windText = view.findViewById(R.id.tv_list_wind);

        final DataDay day = dayList ? (DataDay) getItem(position) : null;
        final DataHour hour = dayList ? null : (DataHour) getItem(position);
        // Converts seconds to milliseconds; for example, 1,700,000,000 becomes 1,700,000,000,000.
        // The long literal keeps the product a long even if the time is an int.
        long millis = (dayList ? day.getTime() : hour.getTime()) * 1000L;
        dateText.setText(DateFormatter.formatDate(context, millis, offset));
        if (dayList) {
            // The "EEEE" pattern gives the full weekday name, such as "Monday".
            timeText.setText(DateFormatter.formatTime(context, millis, offset, "EEEE"));
            iconImage.setImageResource(WeatherFormatter.getWeatherIcon(day.getIcon()));
            summaryText.setText(WeatherFormatter.getSummaryText(day.getSummary(), context));
            // Shows the maximum first, then the minimum, e.g. "78° / 61°".
            temperatureText.setText(formatTemperature(day.getTemperatureMax()) + " / " + formatTemperature(day.getTemperatureMin()));
            rainText.setText(formatProbability(day.getPrecipProbability()));
            windText.setText(WeatherFormatter.getWindSpeedText(context, day.getWindSpeed()));
        } else {
            // The hour rows use "hh:mm a" (e.g. "03:00 PM") or "HH:mm" (e.g. "15:00"), unlike the
            // shorter hourly columns.
            timeText.setText(DateFormatter.formatTime(context, millis, offset, is12HourFormat ? "hh:mm a" : "HH:mm"));
            iconImage.setImageResource(WeatherFormatter.getWeatherIcon(hour.getIcon()));
            summaryText.setText(WeatherFormatter.getSummaryText(hour.getSummary(), context));
            temperatureText.setText(formatTemperature(hour.getTemperature()));
            rainText.setText(formatProbability(hour.getPrecipProbability()));
            windText.setText(WeatherFormatter.getWindSpeedText(context, hour.getWindSpeed()));
        }
        // Exactly one of day and hour is non-null, according to the mode. Both are final so the
        // lambda can capture them. A day passes its own moon phase; an hour looks its phase up.
        view.setOnClickListener(v -> {
            if (day != null) {
                detailDialogs.showHourlyItemDialog(context, day, null, offset, timezone, day.getMoonPhase());
            } else {
                detailDialogs.showHourlyItemDialog(context, null, hour, offset, timezone, moonPhaseOf(hour));
            }
        });
        return view;
    }

    /**
     * Values arrive in Fahrenheit.
     */
    private String formatTemperature(double temperature) {
        // For example, 70 °F shows as "70°", or as "21°" in Celsius (21.1 rounded).
        long value = fahrenheit ? Math.round(temperature) : Math.round(WeatherFormatter.fahrenheitToCelsius(temperature));
        return value + "\u00B0";
    }

    /**
     * The probability arrives as a fraction text, "0.35" showing as "35%".
     */
    private String formatProbability(String probability) {
        try {
            // The cast truncates, so "0.356" shows as "35%". A null value gives "0%", and so does
            // an unreadable one such as "abc".
            return (int) (Float.parseFloat(probability == null ? "0" : probability) * 100) + "%";
        } catch (NumberFormatException e) {
            return "0%";
        }
    }

    /**
     * The moon phase of the day the hour falls in.
     */
    private String moonPhaseOf(DataHour hour) {
        // Each day covers the half-open range [time, time + 86400) in seconds. For a day starting
        // at 1,700,000,000, an hour at 1,700,003,600 matches, while one at 1,700,086,400 belongs
        // to the next day. The first matching day wins. With no match, or a null days list, the
        // field set by setMoonPhase is returned, which stays null until it is set.
        if (days != null) {
            for (Object item : days) {
                DataDay day = (DataDay) item;
                if (hour.getTime() >= day.getTime() && hour.getTime() < day.getTime() + DAY_SECONDS) {
                    return day.getMoonPhase();
                }
            }
        }
        return moonPhase;
    }
}
