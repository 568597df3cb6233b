/*
 * Builds the hourly forecast screen. initViews reads the hourly rows, the day list, timezone,
 * offset and address from the fragment arguments, and fills the adapter's rows. It passes the
 * first day's moon phase to the adapter and hides the list when there are no hours. Unit changes
 * and every onStop rebuild the adapter from the same fields with the current unit flags. Arguments
 * must be set, the host must be an AppCompatActivity, and KEY_DAY must hold at least one entry
 * whose first item is a DataDay.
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
import com.go.weather.gowidget.weatherwidget.utils.BackgroundUtils;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.utility.SharedPreference;

import java.util.ArrayList;

public class HourlyFragment extends WeatherFragment {

    private WeatherListAdapter adapter;
    /**
     * Rows shown by the adapter, copied from hourlyItems in copyHourlyItems.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Kept as Object so it can go straight to the adapter; only the first entry is read as a
     * DataDay, for its moon phase.
     */
    private ArrayList<Object> days = new ArrayList<>();
    private ArrayList<DataHour> hourlyItems = new ArrayList<>();
    private View rootView;
    private Toolbar toolbar;
    private TextView   addressText;
    private String addressName;
    private ListView listView;
    private String timezone;
    private TextView timeText;
    private ImageView darkBackground;
    private int offset = 0;
    private LinearLayout bannerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        WeatherRegistry.sessionCount++;
        initViews();

        return rootView;
    }

    private void copyHourlyItems() {
        // A missing KEY_HOURLY leaves items untouched. On the first view items is empty, so
        // initViews then hides the list.
        if (hourlyItems == null) {
            return;
        }

        // Clearing first keeps a repeated copy from duplicating hours.
        items.clear();
        items.addAll(hourlyItems);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground=(ImageView) rootView.findViewById(R.id.iv_dark_background);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        showBannerAd();

        Bundle data = getArguments();
        hourlyItems = (ArrayList<DataHour>) data.getSerializable("KEY_HOURLY");
        days = (ArrayList<Object>) data.getSerializable("KEY_DAY");

        // The copy runs before the adapter is built, so the adapter receives the filled rows.
        copyHourlyItems();
        timezone = data.getString("KEY_TIMEZONE");
        offset = data.getInt("KEY_OFFSET");
        addressName = data.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));

            // Hourly mode passes the hour rows first and the days second, tagged with
            // hourFragmentTag. The unit flags are read only once here.
            adapter = new WeatherListAdapter(getActivity(), items, days, timezone, offset,  WeatherRegistry.hourFragmentTag, isFahrenheit(), is12HourFormat());
            adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();


        // With no hours the list is hidden and the home background of mainActivity switches to the
        // search-location image.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setHomeBackgroundResource(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        // check show bg
        updateDarkBackground();
    }

    public void updateDarkBackground(){
        // The preference defaults to false, so the overlay stays hidden until it is saved as true.
        if(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE",false)){
            darkBackground.setVisibility(View.VISIBLE);
        }else {
            darkBackground.setVisibility(View.GONE);
        }
    }

    public void showBannerAd() {
        // This needs bannerLayout, so it works only after initViews has looked that view up.
        BackgroundUtils.loadAd(bannerLayout, WeatherRegistry.bannerAdView);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // The adapter is rebuilt rather than notified because the unit flags reach it only through
        // its constructor.
        adapter = new WeatherListAdapter(getActivity(), items, days, timezone, offset, WeatherRegistry.hourFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), items, days, timezone, offset,  WeatherRegistry.hourFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is also rebuilt on every stop, not only on a temperature or wind speed unit change.
        adapter = new WeatherListAdapter(getActivity(), items, days, timezone, offset,  WeatherRegistry.hourFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
