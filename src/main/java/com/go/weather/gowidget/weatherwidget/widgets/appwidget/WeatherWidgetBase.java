/*
 * Drives a family of home-screen weather widgets, leaving concrete subclasses to supply the
 * layout, row count, list service and per-widget rendering through the abstract methods. The
 * system calls onUpdate, which loads the address count and the unit and time-format preferences
 * into the fields and then calls updateWidget for each id. Size changes store the reported maximum
 * height per row count in shared preferences, and the height checks later read it back. Clicks
 * come back as broadcasts built by createActionIntent, which onReceive routes to paging, refresh,
 * list-page, calendar, alarm or settings handling. Refreshes go through WidgetService.
 */
package com.go.weather.gowidget.weatherwidget.widgets.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.SettingActivity;
import com.go.weather.gowidget.weatherwidget.custom.BlurDrawable;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.AutoStartChecker;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.IconResolver;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.Event;
import com.go.weather.gowidget.weatherwidget.models.WindSpeed;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.service.WidgetService;
import com.go.weather.gowidget.weatherwidget.widgets.AddressLoader;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetHelper;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetSettings;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentDailyService;
import com.go.weather.gowidget.weatherwidget.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Subclasses must call refreshPreferences, directly or through onUpdate, before the text builders
 * here read tempUnit or timeFormat.
 */
public abstract class WeatherWidgetBase extends AppWidgetProvider {
	protected String tempUnit = "C";
	protected String timeFormat = "12h";
	protected int addressCount = 0;
	/**
	 * Created lazily on the first click action handled in onReceive and then reused for next and
	 * previous paging.
	 */
	protected AddressLoader pager;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// The same check runs when the first widget is added and when the last one is removed, so
		// both changes can prompt the auto-start check.
		if (AutoStartChecker.shouldCheckAutoStart(context)) {
			EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
		}
	}


	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (AutoStartChecker.shouldCheckAutoStart(context)) {
			EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		Context localizedContext = AppContextHelper.wrap(context);
		// The value is unboxed with a cast, so the options bundle must carry this key with an
		// Integer value.
		Object maxHeightObject = newOptions.get("appWidgetMaxHeight");
		int maxHeight = (int) maxHeightObject;

		// Each row count has its own key and threshold. For example, a two-row widget reporting
		// 230 stores 230 under the two-row key and is marked large, since 230 >= 224. Row counts
		// outside 1 to 4 store nothing and leave the large flag as it was.
		if (getRowCount() == 1) {
			SharedPreference.setInt(localizedContext, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
			if (maxHeight >= 100) {
				WidgetHelper.setLargeWidget(localizedContext, true);
			} else {
				WidgetHelper.setLargeWidget(localizedContext, false);
			}
		} else if (getRowCount() == 2) {
			SharedPreference.setInt(localizedContext, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
			if (maxHeight >= 224) {
				WidgetHelper.setLargeWidget(localizedContext, true);
			} else {
				WidgetHelper.setLargeWidget(localizedContext, false);
			}
		} else if (getRowCount() == 3) {
			SharedPreference.setInt(localizedContext, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
			if (maxHeight >= 345) {
				WidgetHelper.setLargeWidget(localizedContext, true);
			} else {
				WidgetHelper.setLargeWidget(localizedContext, false);
			}
		} else {
			if (getRowCount() == 4) {
				SharedPreference.setInt(localizedContext, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
				if (maxHeight >= 468) {
					WidgetHelper.setLargeWidget(localizedContext, true);
				} else {
					WidgetHelper.setLargeWidget(localizedContext, false);
				}
			}
		}
		// Runs after the height and large flag are saved, so widgets redrawn here already see the
		// new size.
		WeatherFormatter.updateWidgets(localizedContext);
		DebugLog.loge("\n" + "---------------"
				+ "\n" + "Row: " + getRowCount()
				+ "\n" + "maxHeight: " + maxHeight
				+ "\n" + "---------------");
	}

	/**
	 * Uses lower thresholds than fitsMinHeight: 89, 198, 308 and 417 for one to four rows. The
	 * model prefix check forces true only for one- and two-row widgets. With no stored height the
	 * default of 1 gives false, and so does any other row count.
	 */
	protected boolean isLargeWidget(Context context) {
		boolean isModelSmG950f = false;
		boolean result = false;
		String deviceName = Build.MODEL;
		int rowCount = getRowCount();
		if (rowCount == 1) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
			result = (deviceName.startsWith("SM-G950F")) || (maxHeight >= 89);
		} else if (getRowCount() == 2) {
			isModelSmG950f = deviceName.startsWith("SM-G950F");
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
			result = (isModelSmG950f) || (maxHeight >= 198);
		} else if (getRowCount() == 3) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
			result = (maxHeight >= 308);
		} else if (getRowCount() == 4) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
			result = (maxHeight >= 417);
		}

		return result;
	}

	/**
	 * Same thresholds that onAppWidgetOptionsChanged uses for the large flag. For example, a
	 * stored two-row height of 230 passes here but fails fitsFullHeight, which needs 270.
	 */
	protected boolean fitsMinHeight(Context context) {
		boolean result = false;
		int rowCount = getRowCount();
		if (rowCount == 1) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
			result = maxHeight >= 100;
		} else if (getRowCount() == 2) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
			result = maxHeight >= 224;
		} else if (getRowCount() == 3) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
			result = maxHeight >= 345;
		} else {
			if (getRowCount() == 4) {
				int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
				result = maxHeight >= 468;
			}
		}
		return result;
	}

	/**
	 * Strictest of the three height checks: 125, 270, 415 and 560 for one to four rows. It returns
	 * false when no height is stored or when the row count is outside 1 to 4.
	 */
	protected boolean fitsFullHeight(Context context) {
		boolean result = false;

		int rowCount = getRowCount();

		if (rowCount == 1) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
			result = maxHeight >= 125;
		} else if (getRowCount() == 2) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
			result = maxHeight >= 270;
		} else if (getRowCount() == 3) {
			int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
			result = maxHeight >= 415;
		} else {
			if (getRowCount() == 4) {
				int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
				result = maxHeight >= 560;
			}
		}
		return result;
	}

	/**
	 * Adds the short weekday in front only when the localized date does not already begin with it,
	 * which avoids a doubled weekday such as "Mon, Mon ...".
	 */
	protected String getDateLine(Context context, String timeZoneId) {
		StringBuilder builder = new StringBuilder();

		String weekDay = WeatherFormatter.formatDate(System.currentTimeMillis(), "EEE");
		String date = DateFormatter.formatLocalized(context, System.currentTimeMillis(), timeZoneId);

		if (!date.startsWith(weekDay)) {
			builder.append(weekDay);
			builder.append(", ");
		}

		builder.append(date);

		return builder.toString().trim();
	}

	/**
	 * Reads the stored unit again for each branch, with km/h as the default. A stored value
	 * matching none of the four known units falls through to the raw speed, rounded with no
	 * conversion and labelled with the distance_mi string.
	 */
	protected String getWindText(Context context, double windSpeed) {
		StringBuilder builder = new StringBuilder();
		if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
			builder.append(String.valueOf(Math.round(WeatherFormatter.convertToKmh(windSpeed))));
			builder.append(" ");
			builder.append(context.getString(R.string.distance_km));
		} else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
			builder.append(String.valueOf(Math.round(WeatherFormatter.convertToMs(windSpeed))));
			builder.append(" ");
			builder.append(context.getString(R.string.distance_ms));
		} else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
			builder.append(String.valueOf(Math.round(WeatherFormatter.convertToKnot(windSpeed))));
			builder.append(" ");
			builder.append(context.getString(R.string.distance_knot));
		} else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
			builder.append(String.valueOf(Math.round(WeatherFormatter.convertToFts(windSpeed))));
			builder.append(" ");
			builder.append(context.getString(R.string.distance_fts));
		} else {
			builder.append(String.valueOf(Math.round(windSpeed)));
			builder.append(" ");
			builder.append(context.getString(R.string.distance_mi));
		}

		return builder.toString().trim();
	}

	/**
	 * The match is case-sensitive, and any description containing "Humid" replaces the
	 * icon-derived resource with the humidity drawable.
	 */
	protected int getIconRes(String description, String icon) {
		int iconRes = WeatherFormatter.getWeatherIcon(icon);
		if (description.contains("Humid")) {
			iconRes = R.drawable.humidity;
		}
		return iconRes;
	}

	protected void refreshIfStale(Context context, Address address, WeatherEntity weatherEntity) {
		if ((context == null) || (address == null) || (weatherEntity == null)) {
			return;
		}
		if ((WidgetHelper.canAutoRefresh(ApplicationModules.getAddressId(address))) && (UtilsLib.isNetworkConnect(context))) {
			long age = Math.abs(System.currentTimeMillis() - weatherEntity.getUpdatedTime());
			// 1,800,000 ms is 30 minutes. Math.abs also treats an update time in the future as
			// stale once it is that far off. The check runs only while canAutoRefresh allows it for
			// the address and the network is up.
			if (age >= 1800000L) {
				requestRefresh(context, address);
			}
		}
	}

	/**
	 * When the dark background setting is on, it replaces whatever background the icon resolved
	 * to.
	 */
	protected int getBackgroundRes(Context context, String icon) {
		int iconRes = IconResolver.resolveBackground(icon);
		boolean darkEnabled = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);

		if (darkEnabled) {
			iconRes = R.drawable.dark_widget_bg;
		}
		return iconRes;
	}

	/**
	 * Returns milliseconds. The entity's hour offset string is scaled, so "5.5" gives 19,800,000.
	 * Only while the relevant zone is in daylight time is that replaced by raw offset plus DST
	 * savings. The relevant zone is the device default for the current address and the entity's
	 * timezone otherwise. A bad or missing offset, or any other exception, is logged and yields 0.
	 */
	protected int getUtcOffset(Address address, WeatherEntity weatherEntity) {
		try {
			int result = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);

			if (address.isCurrentAddress) {
				int rawOffset = TimeZone.getDefault().getRawOffset();
				boolean isDaylight = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());

				if (isDaylight) {
					rawOffset += TimeZone.getDefault().getDSTSavings();
					if (result != rawOffset) {
						result = rawOffset;
					}
				}
			} else {
				// TimeZone.getTimeZone falls back to GMT for an unknown id, and GMT has no
				// daylight time, so the parsed offset is kept in that case.
				TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
				int rawOffset = tz.getRawOffset();
				boolean isDaylight = tz.inDaylightTime(Calendar.getInstance().getTime());

				if (isDaylight) {
					rawOffset += tz.getDSTSavings();
					if (result != rawOffset) {
						result = rawOffset;
					}
				}
			}
			return result;

		} catch (Exception ex) {
			DebugLog.loge(ex);
		}

		return 0;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Nothing is drawn until the app reports itself initialized. The later steps depend on the
		// address list and preferences being available.
		if (!WeatherFormatter.isAppInitialized(context)) return;

		context = AppContextHelper.wrap(context);

		addressCount = ApplicationModules.getAddressList(context).size();

		// Must run before the loop so every updateWidget call sees the current unit and time
		// format.
		refreshPreferences(context);

		for (int appWidgetId : appWidgetIds) {
			DebugLog.logd("appWidgetId: " + appWidgetId);

			// Each widget is updated in its own try block, so one failing id does not stop the
			// rest.
			try {
				updateWidget(context, appWidgetManager, appWidgetId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * The address must be non-null, because its formatted address is read for the settings intent.
	 * The next, previous and refresh buttons broadcast back to this provider class with the widget
	 * id, and onReceive handles them.
	 */
	protected void bindClickIntents(Context context, RemoteViews views, int appWidgetId, Address address) {
		PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.go.weather.gowidget.weatherwidgetWIDGET_NEXT");
		PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.go.weather.gowidget.weatherwidgetWIDGET_PREVIOUS");
		PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.go.weather.gowidget.weatherwidgetWIDGET_REFRESH");
		// Uses id 11 and the action "fake", which matches none of the branches in onReceive, so a
		// tap on the spinning refresh icon does nothing.
		PendingIntent buttonIntent = createActionIntent(context, 11, "fake");

		views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
		views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
		views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
		views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buttonIntent);

		PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.go.weather.gowidget.weatherwidget.WIDGET_HOURLY_NEXT");
		PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.go.weather.gowidget.weatherwidget.WIDGET_DAILY_NEXT");

		// List rows fill in these templates, so a tap on an hourly or daily row arrives in
		// onReceive as the matching NEXT action for this widget.
		views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
		views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

		bindDateAndHourClicks(context, views, appWidgetId);

		Intent intent = new Intent(context, SettingActivity.class);
		// Setting the action to the widget id makes each widget's activity intent distinct,
		// because intent comparison for PendingIntents looks at the action but not the extras.
		intent.setAction(String.valueOf(appWidgetId));
		intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent settingsIntent = new Intent(context, MainActivity.class);
		settingsIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		views.setOnClickPendingIntent(R.id.iv_widget_setting, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		if (WidgetSettings.getShowSettingOnWidget(context)) views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
		else views.setViewVisibility(R.id.iv_widget_setting, View.GONE);
	}

	private void bindDateAndHourClicks(Context context, RemoteViews views, int appWidgetId) {
		PendingIntent calendarIntent = createActionIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
		PendingIntent alarmIntent = createActionIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");

		views.setOnClickPendingIntent(R.id.tv_widget_date, calendarIntent);
		views.setOnClickPendingIntent(R.id.tv_widget_hour, alarmIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling super first lets the standard widget broadcasts still reach onUpdate, onEnabled,
		// onDisabled and onAppWidgetOptionsChanged.
		super.onReceive(context, intent);
		int appWidgetId;
		String action;

		if ((intent != null) && (intent.getExtras() != null)) {
			Bundle bundle = intent.getExtras();

			action = "";
			// Intents without the custom action extra keep an empty action and fall through every
			// branch below. The widget id stays INVALID_APPWIDGET_ID unless the standard
			// "appWidgetId" extra is present, and createActionIntent always sets it.
			appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			if (bundle.containsKey("com.go.weather.gowidget.weatherwidgetWIDGET_ACTION")) {
				action = bundle.getString("com.go.weather.gowidget.weatherwidgetWIDGET_ACTION", "");
			}

			if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			}

			if (!action.isEmpty()) {
				DebugLog.loge("[" + appWidgetId + "]: " + action);

				if (pager == null) pager = new AddressLoader();

				if (action.equals("com.go.weather.gowidget.weatherwidgetWIDGET_NEXT")) pager.showNext(context, appWidgetId, getServiceClass());
				if (action.equals("com.go.weather.gowidget.weatherwidgetWIDGET_PREVIOUS")) {
					pager.showPrevious(context, appWidgetId, getServiceClass());
				}

				if (action.equals("com.go.weather.gowidget.weatherwidgetWIDGET_REFRESH")) {
					String currentAddressName = WidgetHelper.getWidgetAddressName(context, appWidgetId);
					WidgetHelper.saveCurrentAddressName(currentAddressName);
					DebugLog.loge("address_id: " + currentAddressName);

					// The address is looked up by the name stored for this widget. If none
					// matches, nothing is refreshed and the icon is left as it is.
					Address address = ApplicationModules.getAddressByName(context, currentAddressName);
					if (address != null) {
						WidgetHelper.saveWidgetAddress(appWidgetId, ApplicationModules.getAddressId(address));
						requestRefresh(context, address);
						// Runs after requestRefresh, so the icon reflects whether the service has
						// marked this widget as refreshing.
						updateRefreshState(context, appWidgetId);
					}
				}

				if (action.equals("com.go.weather.gowidget.weatherwidget.WIDGET_HOURLY_NEXT")) {
					// The id is recorded in a shared set before the list data is invalidated, so
					// the list factory can see which widget asked to move to its next page.
					WidgetHelper.hourlyWidgetIds.add(String.valueOf(appWidgetId));
					WeatherFormatter.notifyDataChanged(context, appWidgetId);
				}

				if (action.equals("com.go.weather.gowidget.weatherwidget.WIDGET_DAILY_NEXT")) {
					WidgetHelper.pageChangeRequests.add(String.valueOf(appWidgetId));
					WeatherFormatter.notifyDataChanged(context, appWidgetId);
				}

				if (action.equals("WIDGET_OPEN_CALENDAR")) {
					// A widget setting decides whether a tap on the date opens the calendar or
					// this widget's settings. The alarm branch below does the same for a tap on
					// the time.
					if (WidgetSettings.getOpenCalendarWhenClickDate(context)) {
						WeatherFormatter.openCalendar(context);
					} else {
						openSettings(context, appWidgetId);
					}
				}

				if (action.equals("WIDGET_OPEN_ALARM")) {
					if (WidgetSettings.getOpenAlarmWhenClickTime(context)) {
						WeatherFormatter.openAlarm(context);
					} else {
						openSettings(context, appWidgetId);
					}
				}

			}
		}
	}

	private void openSettings(Context context, int appWidgetId){
		try {
			String currentAddressName = WidgetHelper.getWidgetAddressName(context, appWidgetId);
			Intent settingIntent = new Intent(context, SettingActivity.class);
			settingIntent.setAction(String.valueOf(appWidgetId));

			settingIntent.putExtra("KEY_LOCATION_WIDGET", currentAddressName);
			// NEW_TASK is required because a receiver context, not an activity, starts this. Any
			// failure to start is only printed.
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			context.startActivity(settingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Placeholder shown when a widget has no location. An empty icon string is passed to resolve
	 * the background, so only the dark background setting can change it. A tap opens settings with
	 * the widget id rather than an address.
	 */
	public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

		views.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));

		views.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));

		views.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundRes(context, ""));

		// Depends on timeFormat, which refreshPreferences must have set: "12h" gives a format such
		// as 07:05 PM, and anything else gives 19:05.
		if (timeFormat.equals("12h"))
			views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
		else
			views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

		bindDateAndHourClicks(context, views, appWidgetId);

		Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(appWidgetId));
		intent.putExtra("appWidgetId", appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		return views;
	}

	/**
	 * Same placeholder as buildEmptyViews but on the transparent layout, where the background
	 * comes from a bitmap built with the user's opacity in place of a drawable resource.
	 */
	public RemoteViews buildTransparentEmptyViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);

		views.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));

		views.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));

		if (timeFormat.equals("12h"))
			views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
		else
			views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

		bindDateAndHourClicks(context, views, appWidgetId);


		applyBackgroundAlpha(context, views, appWidgetId, WidgetSettings.getWidgetOpacity(context));

		Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(appWidgetId));
		intent.putExtra("appWidgetId", appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		return views;
	}

	public abstract int getLayoutId(Context context);

	public abstract Class getServiceClass();

	/**
	 * Both lists get the transparent daily and hourly services whatever the subclass. The hourly
	 * and daily actions from bindClickIntents drive their paging.
	 */
	@TargetApi(14)
	protected void bindListAdapters(Context context, RemoteViews views, int appWidgetId) {
		Intent dailyIntent = new Intent(context, WidgetTransparentDailyService.class);
		dailyIntent.putExtra("appWidgetId", appWidgetId);
		// Writing the intent, extras included, into its data URI makes each widget's adapter
		// intent distinct, because intent equality ignores extras. Without it, widgets could share
		// one list factory.
		dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));

		views.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);

		views.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

		Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
		hourlyIntent.putExtra("appWidgetId", appWidgetId);
		hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));

		views.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);

		views.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
	}

	/**
	 * The alpha is a 0 to 1 fraction scaled to 0 to 255, so 0.5 becomes Math.round(127.5) = 128.
	 * Both gradient stops use the same color, which gives a solid fill. The blur is drawn back
	 * onto the same bitmap that is then set on the view. Only missing-resource errors are caught.
	 */
	protected void applyBackgroundAlpha(Context context, RemoteViews views, int appWidgetId, float alpha) {
		try {
			Drawable bgDrawable = createGradient(context, R.color.dark, R.color.dark);
			bgDrawable.setAlpha(Math.round(alpha * 255f));
			Bitmap drawableBitmap = BlurDrawable.toBitmap(bgDrawable);
			Canvas canvas = new Canvas(drawableBitmap);
			BlurDrawable blurDrawable = new BlurDrawable(drawableBitmap);
			blurDrawable.setBlurRadius(50f);
			blurDrawable.draw(canvas);
			views.setImageViewBitmap(R.id.iv_background_widget, drawableBitmap);
		} catch (Resources.NotFoundException ex) {
			DebugLog.loge(ex);
		}
	}

	private GradientDrawable createGradient(Context context, int startColorId, int endColorId) {
		return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ContextCompat.getColor(context, startColorId), ContextCompat.getColor(context, endColorId)});
	}

	/**
	 * Fills the fields from the stored preferences: "12h" or "24h" for time and "F" or "C" for
	 * temperature.
	 */
	protected void refreshPreferences(Context context) {
		boolean is12HourFormat = WeatherFormatter.is12HourFormat(context);

		if (is12HourFormat) timeFormat = "12h";
		else timeFormat = "24h";

		boolean isFahrenheit = WeatherFormatter.isFahrenheit(context);

		if (isFahrenheit) tempUnit = "F";
		else tempUnit = "C";
	}


	public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

	/**
	 * All these PendingIntents share request code 0, so the action, built as the action name plus
	 * the widget id, keeps them apart. For example, WIDGET_NEXT for widget 42 gets its own intent.
	 * FLAG_UPDATE_CURRENT refreshes the extras, and onReceive reads the action from the extra, not
	 * from the intent action.
	 */
	protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
		Intent intent = new Intent(context, getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("appWidgetId", appWidgetId);
		intent.putExtra("com.go.weather.gowidget.weatherwidgetWIDGET_ACTION", action);
		intent.setAction(action + String.valueOf(appWidgetId));

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The service receives the refresh marker and the address id as extras. A failure to start it
	 * is logged, not thrown.
	 */
	protected void requestRefresh(Context context, Address address) {
		try {
			String addressId = ApplicationModules.getAddressId(address);
			DebugLog.loge("");
			Intent serviceIntent = new Intent(context, WidgetService.class);
			serviceIntent.putExtra("com.go.weather.gowidget.weatherwidgetWIDGET_REFRESH", "com.go.weather.gowidget.weatherwidgetWIDGET_REFRESH");
			serviceIntent.putExtra("ADDRESS_ID",addressId);
			WidgetService.start(context, serviceIntent);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	public abstract int getRowCount();

	/**
	 * A partial update changes only the two refresh icons' visibility and leaves the rest of the
	 * widget as last drawn. The icons swap depending on whether the widget is marked as
	 * refreshing.
	 */
	protected void updateRefreshState(Context context, int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
		if (WidgetHelper.isWidgetRefreshing(appWidgetId)) {
			remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
		}
		AppWidgetManager.getInstance(context.getApplicationContext()).partiallyUpdateAppWidget(appWidgetId, remoteViews);
	}
}
