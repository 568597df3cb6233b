/*
 * Persists widget display and tap-behaviour preferences through SharedPreference, with each setter
 * and getter pair sharing one literal key, so renaming a key in only one method silently breaks
 * that pairing; getters return a fixed default until the matching setter has run.
 */
package com.go.weather.gowidget.weatherwidget.widgets;

import android.content.Context;

import com.utility.SharedPreference;

public class WidgetSettings {

	public static void setWidgetOpacity(Context context, float opacity) {
		SharedPreference.setFloat(context, "TRANSPARENT_WIDGET_OPACITY", opacity);
	}
	
	/**
	 * Returns 0.05f until setWidgetOpacity stores a value.
	 */
	public static float getWidgetOpacity(Context context) {
		return SharedPreference.getFloat(context, "TRANSPARENT_WIDGET_OPACITY", 0.05f);
	}
	
	public static void setShowSettingOnWidget(Context context, boolean show) {
		SharedPreference.setBoolean(context, "SHOW_SETTING_ON_WIDGET", show);
	}
	
	/**
	 * Defaults to true, so settings show on the widget until turned off.
	 */
	public static boolean getShowSettingOnWidget(Context context) {
		return SharedPreference.getBoolean(context, "SHOW_SETTING_ON_WIDGET", true);
	}
	
	public static void setOpenCalendarWhenClickDate(Context context, boolean isOpenCalendarApp) {
		SharedPreference.setBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", isOpenCalendarApp);
	}
	
	/**
	 * Defaults to false until enabled by setOpenCalendarWhenClickDate.
	 */
	public static boolean getOpenCalendarWhenClickDate(Context context) {
		return SharedPreference.getBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", false);
	}
	
	public static void setOpenAlarmWhenClickTime(Context context, boolean isOpenAlarmApp) {
		SharedPreference.setBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", isOpenAlarmApp);
	}
	
	/**
	 * Defaults to false until enabled by setOpenAlarmWhenClickTime.
	 */
	public static boolean getOpenAlarmWhenClickTime(Context context) {
		return SharedPreference.getBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", false);
	}
}
