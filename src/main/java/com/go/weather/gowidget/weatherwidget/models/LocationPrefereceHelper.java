/*
 * Saves and reads one int under the key "POSITION" through PreferenceHelper. Since instances hold
 * no state, every instance sees the same stored value.
 */
package com.go.weather.gowidget.weatherwidget.models;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;

public class LocationPrefereceHelper {

	public void setLocationPosition(int index, Context context) {
		PreferenceHelper.saveIntSPR("POSITION", index, context);
	}

	public int getLocationPosition(Context context) {
		return PreferenceHelper.getIntSPR("POSITION",context);
	}

}
