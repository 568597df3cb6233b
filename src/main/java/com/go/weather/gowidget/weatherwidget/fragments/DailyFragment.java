/*
 * Builds the daily forecast screen from the fragment arguments. initViews sets the toolbar as the
 * action bar and loads the banner ad. It then reads the day list, timezone, offset and address,
 * copies the days into the list the adapter shows, and sets the visibility of the list and the
 * dark overlay. The unit-change callbacks rebuild the adapter from the same items, timezone and
 * offset with the current unit flags. Arguments must be set before the view is created, and the
 * host must be an AppCompatActivity for the toolbar casts.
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

import com.go.weather.gowidget.weatherwidget.FeatureFlags;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.adapter.WeatherListAdapter;
import com.go.weather.gowidget.weatherwidget.utils.BackgroundUtils;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.utility.SharedPreference;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class DailyFragment extends WeatherFragment {

    private WeatherListAdapter adapter;
    /**
     * Rows handed to the adapter, filled from days by copyDaysToList.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private View rootView;
    private Toolbar toolbar;
    private TextView addressText;
    private String addressName;
    private ListView listView;
    private String timezone;
    private ImageView darkBackground;
    private int offset = 0;
    private LinearLayout bannerLayout;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Counts each view creation, so a fragment whose view is built again adds to it again.
        WeatherRegistry.sessionCount++;
        initViews();
        return rootView;
    }

    private void copyDaysToList() {
        // Clearing first keeps repeated calls from stacking duplicate days.
        items.clear();
        items.addAll(days);
        if (FeatureFlags.IS_ENABLED) {
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground=(ImageView) rootView.findViewById(R.id.iv_dark_background);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // bannerLayout has just been looked up, so the ad can be attached before the arguments are
        // read.
        showBannerAd();
        Bundle data = getArguments();
        // The list is the Serializable stored under KEY_DAY; this unchecked cast is why the class
        // suppresses the warning.
        days = (ArrayList<DataDay>) data.getSerializable("KEY_DAY");
        offset = data.getInt("KEY_OFFSET");
        timezone = data.getString("KEY_TIMEZONE");
        addressName = data.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);

        // The copy runs before the adapter is built, so the adapter receives the filled rows.
        copyDaysToList();

            // Daily mode passes null as the first list and the day rows as the second, tagged with
            // dayFragmentTag. The unit flags are read only once here, which is why the unit
            // callbacks build a new adapter.
            adapter = new WeatherListAdapter(getActivity(), null, items, timezone, offset, WeatherRegistry.dayFragmentTag, isFahrenheit(), is12HourFormat());

        listView.setAdapter(adapter);

        // With no days the list is hidden and the home background of mainActivity switches to the
        // search-location image.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setHomeBackgroundResource(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();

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
        BackgroundUtils.loadAd(bannerLayout, WeatherRegistry.bannerAdView);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), null, items, timezone, offset, WeatherRegistry.dayFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        // Same rebuild as onTemperatureUnitChanged.
        adapter = new WeatherListAdapter(getActivity(), null, items, timezone, offset, WeatherRegistry.dayFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
