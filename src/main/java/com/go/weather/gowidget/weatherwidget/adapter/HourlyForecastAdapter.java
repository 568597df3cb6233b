/*
 * Binds DataHour items into fixed-width RecyclerView columns. The width is set once per inflated
 * view in onCreateViewHolder from is12HourFormat, so a change of format needs a new adapter. Each
 * bind formats the time at the place's offset, converts the temperature to Celsius unless
 * Fahrenheit is chosen, parses the rain chance, and sets a click listener that forwards to the
 * toggle listener.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.fragments.WeatherHomeFragment;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.listeners.Marker;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewToggleListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * One column per DataHour for the horizontal hourly lists: local time, weather icon,
 * temperature in the chosen unit and rain chance. Columns are WeatherHomeFragment.hourlyItemDp
 * wide in 12-hour format and 50 dp in 24-hour format, the widths the home page sizes its list and
 * chart by. A tap on a column is passed to the toggle listener, which may be null.
 */
public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourlyViewHolder> {
    private Context context;
    private ArrayList<DataHour> hours;
    private int offsetMillis;
    private boolean fahrenheit;
    private boolean is12HourFormat;
    private OnViewToggleListener listener;
    private Marker owner;

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageView summaryIcon;
        public TextView temperatureText;
        public ImageView rainIcon;
        public TextView rainProbabilityText;

        public HourlyViewHolder(View itemView) {
            super(itemView);
            this.timeText = (TextView) itemView.findViewById(R.id.tv_hourly_time);
            this.summaryIcon = (ImageView) itemView.findViewById(R.id.iv_summary);
            this.temperatureText = (TextView) itemView.findViewById(R.id.tv_hourly_temperature);
            this.rainIcon = (ImageView) itemView.findViewById(R.id.iv_hourly_rain_probability);
            this.rainProbabilityText = (TextView) itemView.findViewById(R.id.tv_hourly_rain_probability);
        }
    }

    /**
     * offsetMillis is the place's offset from UTC; owner is the screen the list belongs to.
     */
    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis, boolean fahrenheit,
                                 boolean is12HourFormat, OnViewToggleListener listener, Marker owner) {
        this.context = context;
        // A null list is replaced by an empty one, so getItemCount returns 0 instead of failing.
        this.hours = hours == null ? new ArrayList<DataHour>() : hours;
        this.offsetMillis = offsetMillis;
        this.fahrenheit = fahrenheit;
        this.is12HourFormat = is12HourFormat;
        this.listener = listener;
        this.owner = owner;
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_hourly, parent, false);
        // This overwrites the layout's own width. The dp value is converted to pixels so the
        // column matches the width the home page sizes its chart by.
        itemView.getLayoutParams().width = UtilsLib.convertDPtoPixel(this.context, this.is12HourFormat ? WeatherHomeFragment.hourlyItemDp : 50);
        return new HourlyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, int position) {
        DataHour dataHour = this.hours.get(position);
        // Times arrive in seconds; "h a" gives e.g. "3 PM", "HH:mm" gives "15:00".
        String time = DateFormatter.formatTime(this.context, dataHour.getTime() * 1000L, this.offsetMillis, this.is12HourFormat ? "h a" : "HH:mm");
        // Every dot is removed, so a meridiem written as "3 p.m." shows as "3 pm".
        holder.timeText.setText(time.replaceAll("\\.", ""));
        holder.summaryIcon.setImageResource(WeatherFormatter.getWeatherIcon(dataHour.getIcon()));
        // Temperatures arrive in Fahrenheit. For example, 71.6 shows as "72°" in Fahrenheit, or as
        // "22°" in Celsius after conversion (22.0).
        double temperature = this.fahrenheit ? dataHour.getTemperature() : WeatherFormatter.fahrenheitToCelsius(dataHour.getTemperature());
        holder.temperatureText.setText(Math.round(temperature) + "\u00b0");
        holder.rainIcon.setImageResource(WeatherFormatter.getPrecipIconRes(dataHour.getPrecipType()));
        int rainProbability;
        try {
            // A fraction such as "0.35" shown as a whole percent; a missing or unreadable value
            // shows 0%.
            rainProbability = (int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100.0f);
        } catch (NumberFormatException e) {
            rainProbability = 0;
        }
        holder.rainProbabilityText.setText(rainProbability + "%");
        // Each bind installs a new listener, replacing the one on a recycled view. It passes the
        // column view and true, not the position.
        holder.itemView.setOnClickListener(view -> {
            if (this.listener != null) {
                this.listener.onViewToggled(view, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.hours.size();
    }
}
