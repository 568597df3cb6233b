/*
 * Lists daily forecasts in a RecyclerView. Each row shows the short weekday name, a summary icon,
 * a precipitation icon and the precipitation chance as a whole percentage. Day times are formatted
 * in the time zone given at construction. Tapping the weekday label reports the row's position to
 * the optional listener, with false as the third argument.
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
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewSelectedListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private OnViewSelectedListener listener;
    /**
     * Passed to WeatherFormatter.formatDate with every day's timestamp, so all rows use the same
     * zone.
     */
    private String timeZone;

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public ImageView rainIcon;
        public TextView rainProbabilityText;
        public ImageView summaryIcon;
        public TextView dayOfWeekText;

        public DailyViewHolder(View itemView) {
            super(itemView);
            this.dayOfWeekText = (TextView) itemView.findViewById(R.id.tv_day_of_week);
            this.summaryIcon = (ImageView) itemView.findViewById(R.id.iv_summary);
            this.rainProbabilityText = (TextView) itemView.findViewById(R.id.tv_hourly_rain_probability);
            this.rainIcon = (ImageView) itemView.findViewById(R.id.iv_hourly_rain_probability);
        }
    }

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, OnViewSelectedListener listener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.listener = listener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, final int position) {
        DataDay dataDay = this.days.get(position);
        // Day times are in seconds and are multiplied by 1000L to get milliseconds. The long
        // literal keeps the product in long arithmetic.
        String dayOfWeek = WeatherFormatter.formatDate(dataDay.getTime() * 1000L, this.timeZone, "EEE");
        holder.dayOfWeekText.setText(dayOfWeek);
        holder.summaryIcon.setImageResource(WeatherFormatter.getWeatherIcon(dataDay.getSummary(), dataDay.getIcon(), true));
        StringBuilder rainProbabilityText = new StringBuilder();
        try {
            // The probability is a fraction string. A null value counts as "0", and the int cast
            // truncates, so "0.5" gives 50 and "0.567" gives 56.
            rainProbabilityText.append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100.0f));
        } catch (NumberFormatException e) {
            rainProbabilityText.append("0");
        }
        rainProbabilityText.append("%");
        holder.rainIcon.setImageResource(WeatherFormatter.getPrecipIconRes(dataDay.getPrecipType()));
        holder.rainProbabilityText.setText(rainProbabilityText.toString());
        // Only the weekday label is clickable. The captured position is the one from this bind,
        // and a null listener makes taps do nothing.
        holder.dayOfWeekText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DailyForecastAdapter.this.listener != null) {
                    DailyForecastAdapter.this.listener.onViewSelected(view, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }
}
