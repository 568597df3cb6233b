/*
 * Callbacks that RadarActivity receives: drop menu type picks, navigation menu items and base view
 * hooks, plus address selection and stepping-button visibility.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar;

import com.go.weather.gowidget.weatherwidget.activities.radar.dropmenu.RadarTypeListener;
import com.go.weather.gowidget.weatherwidget.base.BaseView;
import com.go.weather.gowidget.weatherwidget.fragments.NavigationMenuRadar;
import com.go.weather.gowidget.weatherwidget.models.location.Address;

public interface RadarView extends RadarTypeListener, BaseView, NavigationMenuRadar.OnMenuItemSelectedListener {
	void onAddressSelected(Address address);
	void setNavigationButtonsVisible(boolean visible);
}
