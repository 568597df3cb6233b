/*
 * Builds a two-page lock screen from one WeatherEntity. Page 0 holds a clock, current conditions,
 * an hourly strip, an unlock bar and settings and camera buttons; page 1 holds full details plus
 * hourly and daily lists. The constructor registers the adapter with three WeatherRegistry sources
 * and a minute-tick receiver. destroyItem drops the sources, but the receiver stays registered
 * until unregisterTimeTick is called. Taps go out through OnViewToggleListener and
 * OnPageActionListener. The settings dialog saves preferences, schedules or cancels the daily
 * notification and can stop ServiceLockScreen. Units and the 12h/24h format are read from
 * preferences each time a page is built.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.Precipitation;
import com.go.weather.gowidget.weatherwidget.models.Pressure;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.NotificationChecker;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.go.weather.gowidget.weatherwidget.weather.customview.UnlockBar;
import com.go.weather.gowidget.weatherwidget.weather.listeners.Marker;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnPageActionListener;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewToggleListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle.LifecycleListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh.OnRefreshListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.tick.OnTickListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Pager adapter with a fixed count of two pages, which also listens for weather-registry events.
 * Of the listener callbacks, only updateCurrentTime does work; the unit and format change
 * callbacks are empty.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements Marker, OnRefreshListener, OnTickListener, LifecycleListener
{
	private String address;
	private WeatherEntity weather;
	private LockScreenListener listener;
	private OnViewToggleListener weatherListener;
	private Context context;
	private OnPageActionListener callback;

	/**
	 * Filled by instantiateItem for position 0 and null until then; setAddress checks it before
	 * touching the page.
	 */
	PageHolder banner;
	View bannerView;
	/**
	 * Filled by instantiateItem for position 1 and null until then; setAddress and hideRateButton
	 * check it first.
	 */
	PageHolder homePage;
	View homeView;
	/**
	 * Offset of the forecast location from UTC, in milliseconds, passed to the hourly adapters and
	 * the sunrise/sunset formatting; it stays 0 when there is no weather or the offset text is not
	 * a number.
	 */
	private int timeOffset = 0;
	/**
	 * Point at the banner page's clock views, so the tick receiver can update them without a page
	 * reference; null until populateLeftPanel runs.
	 */
	private TextView timeText;
	private TextView ampmText;
	private NotificationChecker notificationChecker;
	private ViewPager pager;
	/**
	 * ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code. Each
	 * tick calls updateCurrentTime, which rewrites the clock text.
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCurrentTime();
		}
	};

	public LockScreenPagerAdapter(Service context, WeatherEntity weather, String address, OnViewToggleListener weatherListener,
								  LockScreenListener listener,
								  OnPageActionListener callback,
								  NotificationChecker checker,
								  ViewPager pager)
	{
		this.context = context;
		this.weather = weather;
		this.weatherListener = weatherListener;
		this.listener = listener;
		this.callback = callback;
		this.address = address;

		// Registration happens once, here, while destroyItem unregisters from all three sources
		// whenever either page is removed.
		WeatherRegistry.ForecastSource.register(this);
		WeatherRegistry.HourlySource.register(this);
		WeatherRegistry.CurrentWeatherSource.register(this);
		this.notificationChecker = checker;

		this.pager = pager;

		// The receiver stays registered past destroyItem; the owner must call unregisterTimeTick
		// to release it.
		this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

		if (weather != null)
		{
			try
			{
				// The offset is in hours, possibly fractional: "5.5" gives 5.5 × 60 × 60 × 1000 =
				// 19,800,000 ms, and "-3" gives -10,800,000.
				timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
	}

	/**
	 * Unregisters the minute-tick receiver. Context throws if the receiver is not registered, for
	 * example on a second call; that is caught and printed.
	 */
	public void unregisterTimeTick()
	{
		try
		{
			context.unregisterReceiver(timeTickReceiver);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(ViewGroup container, int position)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (position)
		{
			case 0:
				assert inflater != null;
				bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
				container.addView(bannerView, 0);
				banner = new PageHolder();
				populateLeftPanel(bannerView, banner);
				return bannerView;
			case 1:
				assert inflater != null;
				homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
				container.addView(homeView, 1);
				homePage = new PageHolder();
				populateHomeDetails(homeView, homePage);
				return homeView;
		}
		return null;
	}

	/**
	 * Stores the name for pages built later and pushes it into any page already built. A view
	 * field may be null when that page was built without weather, so it is looked up from the page
	 * view on demand; exceptions are logged rather than thrown.
	 */
	public void setAddress(String address)
	{
		this.address = address;
		try
		{
			DebugLog.loge(address);
			if (banner != null)
			{
				if (banner.addressText == null)
					banner.addressText = bannerView.findViewById(R.id.tv_address_lock);
				banner.addressText.setText(address);
			}

			if (homePage != null)
			{
				if (homePage.nameText == null)
					homePage.nameText = homeView.findViewById(R.id.tv_name_lock);
				homePage.nameText.setText(address);
			}
		}
		catch (Exception ex)
		{
			DebugLog.loge(ex);
		}
	}

	/**
	 * If the home page was built without weather, rateButton was never looked up; the resulting
	 * exception is caught and logged.
	 */
	public void hideRateButton()
	{
		try
		{
			if (homePage != null)
				homePage.rateButton.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			DebugLog.loge(ex);
		}
	}

	@SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
	private void populateHomeDetails(View view, PageHolder holder)
	{
		// With no weather the page is left as inflated and no holder field is set, which is why
		// setAddress looks its view up again.
		if (weather != null)
		{
			int icon = WeatherFormatter.getWeatherIcon(weather.getCurrently().getIcon());
			String checkHumidity = weather.getCurrently().getSummary();
			// Any summary containing "Humid" overrides the mapped icon with the humidity drawable,
			// for both the small and the large icon.
			if (checkHumidity.contains("Humid"))
			{
				icon = R.drawable.humidity;
			}
			boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
			boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
			// Main
			holder.bannerAdLayout = view.findViewById(R.id.ll_ads_banner_lock_screen);
			holder.nativeTopAdLayout = view.findViewById(R.id.ll_native_adview_lock_top);
			holder.nativeBottomAdLayout = view.findViewById(R.id.ll_native_adview_lock_botton);
			holder.temperatureDetailsText = view.findViewById(R.id.tv_temperature_lock_details);
			holder.typeTemperatureDetailsText = view.findViewById(R.id.tv_type_temperature_details);
			holder.temperatureMaxDetailsText = view.findViewById(R.id.tv_temperature_max_lock_details);
			holder.temperatureMinDetailsText = view.findViewById(R.id.tv_temperature_min_lock_details);
			holder.windDetailsText = view.findViewById(R.id.tv_wind_details);
			holder.windSpeedDetailsText = view.findViewById(R.id.tv_wind_speed_details);
			holder.summaryDetailsText = view.findViewById(R.id.tv_summary_details);
			holder.precipTypeIcon = view.findViewById(R.id.iv_precip_type_lock_details);
			holder.dayDetailsList = view.findViewById(R.id.rv_day_lock_details);
			holder.hourDetailsList = view.findViewById(R.id.rv_hour_lock_details);

			/*
             Content Footer
             */
			holder.nameText = view.findViewById(R.id.tv_name_lock);
			holder.humidityText = view.findViewById(R.id.tvHumidity);
			holder.precipitationText = view.findViewById(R.id.tvPrecipitation);
			holder.willHomeText = view.findViewById(R.id.tvWillHome);
			holder.sunriseText = view.findViewById(R.id.tvSunrise);
			holder.dewPointText = view.findViewById(R.id.tvDewPoint);
			holder.cloudCoverText = view.findViewById(R.id.tvCloudCover);
			holder.pressureText = view.findViewById(R.id.tvPressure);
			holder.sunsetText = view.findViewById(R.id.tvSunset);
			holder.chanceOfRainText = view.findViewById(R.id.tv_chance_of_rain);
			holder.uvIndexText = view.findViewById(R.id.tv_uv_index);
			holder.moonPhaseText = view.findViewById(R.id.tv_moon_phases);
			holder.moonPhaseIcon = view.findViewById(R.id.iv_moon_phases);
			holder.weatherIcon = view.findViewById(R.id.ivWeatherHome);
			holder.shareButton = view.findViewById(R.id.iv_share_details_lock);
			holder.rateButton = view.findViewById(R.id.iv_rate_details_lock);

			// If not exist network connection hide rate Button
			if (!UtilsLib.isNetworkConnect(context)) holder.rateButton.setVisibility(View.GONE);

			Currently currently = weather.getCurrently();
			ArrayList<DataDay> dataWeekly = weather.getDaily().getData();
			ArrayList<DataHour> dataHourly = weather.getHourly().getData();
			// Index 0 of the daily list is taken as today and supplies min/max, sunrise, sunset
			// and moon phase, so an empty daily list makes this throw.
			DataDay dataDay = weather.getDaily().getData().get(0);
			String timezone = weather.getTimezone();

			/** SET DATA */

			holder.nameText.setText(address);
			holder.nameText.setSelected(true);

			// Click Share
			holder.shareButton.setOnClickListener(this::onShareClick);
			holder.rateButton.setOnClickListener(this::onRateClick);

			// set full data home
			holder.cloudCoverText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getCloudCover() * 100.0))));
			holder.precipTypeIcon.setImageResource(icon);
			holder.weatherIcon.setImageResource(icon);
			holder.humidityText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getHumidity() * 100.0))));
			holder.summaryDetailsText.setText(WeatherFormatter.getSummaryText(currently.getSummary(), context));
			holder.windDetailsText.setText(WeatherFormatter.getWindDirection(currently.getWindBearing(), context));
			holder.uvIndexText.setText(WeatherFormatter.getUvIndexText(context, currently.getUvIndex()));

			// moon phase
			holder.moonPhaseText.setText(WeatherFormatter.getMoonPhaseText(Double.parseDouble
					(weather.getDaily().getData().get(0).getMoonPhase()), context));

			holder.moonPhaseIcon.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble
					(weather.getDaily().getData().get(0).getMoonPhase())));

			// chance of rain
			String precipType;
			String precipTypeOriginal = WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType());
			// Builds "(type) N%": for a rain type with probability "0.25" this gives "(Rain) 25%".
			// A null probability gives 0%, and unparseable text appends "0" in its place.
			StringBuilder sb = new StringBuilder();
			sb.append("(").append(precipTypeOriginal).append(")");
			try
			{
				sb.append(" ");
				float precipProbability = 0;
				if (currently.getPrecipProbability() != null)
					precipProbability = Float.parseFloat(currently.getPrecipProbability());

				int percentage = (int) (precipProbability * 100);
				sb.append(percentage);
			}
			catch (NumberFormatException e)
			{
				sb.append("0");
			}
			precipType = sb.append("%").toString().trim();
			holder.chanceOfRainText.setText(precipType);

			// sunrise and sunset time
			if (!is12H)
			{
				// Times come in epoch seconds, so × 1000L turns them into milliseconds before the
				// location offset is applied.
				holder.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).
						getSunriseTime() * 1000L, timeOffset, "HH:mm"));
				holder.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).
						getSunsetTime() * 1000L, timeOffset, "HH:mm"));
			}
			else
			{
				holder.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().
						get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
				holder.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().
						get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
			}

			// pressure
			if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
					.equals(Pressure.mmHg.toString()))
			{
				holder.pressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
			}
			else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
					.equals(Pressure.inHg.toString()))
			{
				holder.pressureText.setText(String.valueOf(Math.round(WeatherFormatter.convertToInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
			}
			else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
					.equals(Pressure.hPa.toString()))
			{
				holder.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
			}
			else
			{
				holder.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
			}

			// Shows at least one integer digit and up to six decimals with trailing zeros dropped:
			// 0.5 gives "0.5", 2.0 gives "2".
			DecimalFormat formatter = new DecimalFormat("#0.######");

			// wind speed
			holder.windSpeedDetailsText.setText(WeatherFormatter.getWindSpeedText(context, currently.getWindSpeed()));

			// precipitation
			if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
					.equals(Precipitation.mm.toString()))
			{
				holder.precipitationText.setText(String.valueOf(
						formatter.format(WeatherFormatter.convertToMm(currently.getPrecipIntensity()))
								+ " " + context.getString(R.string.unit_mm)));
			}
			else
			{
				holder.precipitationText.setText(String.format("%s %s", String.valueOf(
						formatter.format(currently.getPrecipIntensity())),
						context.getString(R.string.unit_in)));
			}

			// Source temperatures are treated as Fahrenheit: that branch rounds them directly,
			// while Celsius converts each value through fahrenheitToCelsius first.
			if (fahrenheit)
			{
				holder.willHomeText.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
				holder.typeTemperatureDetailsText.setText("f");
				holder.temperatureDetailsText.setText(String.format("%d", Math.round(currently.getTemperature())));
				holder.temperatureMinDetailsText.setText(String.format("%d", Math.round(dataDay.getTemperatureMin())));
				holder.temperatureMaxDetailsText.setText(String.format("%d", Math.round(dataDay.getTemperatureMax())));
				holder.dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
			}
			else
			{
				holder.willHomeText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature()))));
				holder.typeTemperatureDetailsText.setText("c");
				// Only rounded Celsius values from 1 to 9 get a leading zero, so 5 shows as "05";
				// 0, negatives and values of 10 or more show unpadded.
				if (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10 &
						Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0)
				{
					holder.temperatureDetailsText.setText(String.format("0%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
				}
				else
				{
					holder.temperatureDetailsText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
				}
				holder.temperatureMinDetailsText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
				holder.temperatureMaxDetailsText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				holder.dewPointText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint()))));
			}

			// The adapter gets the same offset and unit/format flags as this page, so its hourly
			// times and temperatures match the header.
			HourlyForecastAdapter hAdapter = new HourlyForecastAdapter(
					context,
					dataHourly,
					timeOffset,
					fahrenheit,
					is12H,
					null,
					this);

			LinearLayoutManager linearLayout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			holder.hourDetailsList.setLayoutManager(linearLayout);
			holder.hourDetailsList.setItemAnimator(new DefaultItemAnimator());
			holder.hourDetailsList.setAdapter(hAdapter);
			hAdapter.notifyDataSetChanged();

			// set data weekly
			DailyForecastAdapter wAdapter = new DailyForecastAdapter(
					context,
					dataWeekly,
					timezone,
					null);

			LinearLayoutManager linearLayoutDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
			holder.dayDetailsList.setLayoutManager(linearLayoutDay);
			holder.dayDetailsList.setItemAnimator(new DefaultItemAnimator());
			holder.dayDetailsList.setNestedScrollingEnabled(false);
			// The 600 minimum height is in pixels and is applied only on API 23 and later; with
			// nested scrolling off, the list scrolls along with its parent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				holder.dayDetailsList.setMinimumHeight(600);
			}
			holder.dayDetailsList.setAdapter(wAdapter);
			wAdapter.notifyDataSetChanged();

			// The listener is set last, after both lists have adapters.
			holder.hourDetailsList.setOnTouchListener((v, event) -> onHourTouch(holder, v, event));
		}
	}

	private void onShareClick(View view)
	{
		weatherListener.onViewToggled(view, true);
	}

	private void onRateClick(View view)
	{
		weatherListener.onViewToggled(view, true);
	}

	/**
	 * Tells the callback to show before passing the event to the list's own onTouchEvent. Its
	 * result is returned, so the listener consumes the event exactly when the list does.
	 */
	private boolean onHourTouch(PageHolder holder, View v, MotionEvent event)
	{
		if (callback != null)
			callback.onShow();
		return holder.hourDetailsList.onTouchEvent(event);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void populateLeftPanel(View view, PageHolder holder)
	{
		// The whole panel is built in one try with exceptions ignored, so a failure part way
		// leaves the remaining views unset and unbound without any log.
		try
		{
			boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
			boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
			holder.leftLayout = view.findViewById(R.id.ll_native_lock_left);
			holder.summaryText = view.findViewById(R.id.tv_summary_lock);
			holder.typeTemperatureText = view.findViewById(R.id.tv_type_temperate_lock);
			holder.timeHourText = view.findViewById(R.id.tv_time_hour_lock);
			holder.typeTimeText = view.findViewById(R.id.tv_type_time_lock_home);
			holder.timeDayText = view.findViewById(R.id.tv_time_day_lock);
			holder.temperatureText = view.findViewById(R.id.tv_temperature_lock);
			holder.temperatureMaxText = view.findViewById(R.id.tv_temperature_max_lock);
			holder.temperatureMinText = view.findViewById(R.id.tv_temperature_min_lock);
			holder.windSpeedText = view.findViewById(R.id.tv_wind_speed);
			holder.thumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
			holder.hourList = view.findViewById(R.id.rv_hour_weather);
			holder.settingIcon = view.findViewById(R.id.iv_setting_lock);
			holder.cameraIcon = view.findViewById(R.id.iv_camera_lock);
			holder.addressText = view.findViewById(R.id.tv_address_lock);
			holder.unlockBar = view.findViewById(R.id.iv_unlock);

			// Must be assigned before updateCurrentTime below, which does nothing while either is
			// null.
			timeText = holder.timeHourText;
			ampmText = holder.typeTimeText;

			// Unlock, settings, camera and hour-list handlers are bound even when weather is null;
			// only the data below depends on it.
			holder.unlockBar.init();
			holder.unlockBar.setOnUnlockListener(this::onUnlock);
			holder.unlockBar.setOnTouchListener(this::onUnlockTouch);

			holder.settingIcon.setOnClickListener(v -> onSettingsClick(holder, v));
			holder.cameraIcon.setOnClickListener(this::onCameraClick);

			holder.hourList.setOnTouchListener((v, event) -> onHourListTouch(holder, v, event));

			if (weather != null)
			{
				final Currently currently = weather.getCurrently();
				// Today's entry at index 0 supplies the min/max values here as well.
				final DataDay dataDay = weather.getDaily().getData().get(0);
				int icon = WeatherFormatter.getWeatherIcon(currently.getIcon());
				String checkHumidity = currently.getSummary();
				if (checkHumidity.contains("Humid"))
				{
					icon = R.drawable.humidity;
				}

				holder.unlockBar.setContentDescription("Gif");

				holder.addressText.setText(address);
				// The day label uses the device clock, not the forecast location's offset.
				holder.timeDayText.setText(WeatherFormatter.getDayText(context, System.currentTimeMillis()));
				holder.summaryText.setText(WeatherFormatter.getSummaryText(currently.getSummary(), context));
				holder.thumbnailIcon.setImageResource(icon);

				// set time and am/pm
				updateCurrentTime();
				holder.windSpeedText.setText(WeatherFormatter.getWindSpeedText(context, currently.getWindSpeed()));

				if (fahrenheit)
				{
					holder.temperatureText.setText("" + Math.round(currently.getTemperature()));
					holder.temperatureMinText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
					holder.temperatureMaxText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
					holder.typeTemperatureText.setText("f");
				}
				else
				{
					holder.typeTemperatureText.setText("c");
					// Same rule as the home page: rounded Celsius 1 to 9 gets a leading zero, for
					// example 7 shows as "07".
					if (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10 &
							Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0)
					{
						holder.temperatureText.setText("0" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
					}
					else
					{
						holder.temperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
					}
					holder.temperatureMinText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
					holder.temperatureMaxText.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
				}

				ArrayList<DataHour> dataHourly = weather.getHourly().getData();

				HourlyForecastAdapter hAdapter = new HourlyForecastAdapter(
						context,
						dataHourly,
						timeOffset,
						fahrenheit,
						is12H,
						null,
						this);

				LinearLayoutManager linearLayout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				holder.hourList.setLayoutManager(linearLayout);
				holder.hourList.setItemAnimator(new DefaultItemAnimator());
				holder.hourList.setAdapter(hAdapter);
				hAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception ignored)
		{

		}
	}

	private void onUnlock()
	{
		if (callback != null)
			callback.onRefresh();
	}

	/**
	 * Returns false so the unlock bar still handles the touch itself after the callback is told to
	 * hide.
	 */
	private boolean onUnlockTouch(View view, MotionEvent event)
	{
		callback.onHide();
		return false;
	}

	/**
	 * Reports the settings view as toggled on before opening the dialog; onSettingsDone reports it
	 * off again.
	 */
	private void onSettingsClick(PageHolder holder, View view)
	{
		weatherListener.onViewToggled(view, true);
		showSettingsDialog(holder, view);
	}

	private void onCameraClick(View view)
	{
		weatherListener.onViewToggled(view, true);
	}

	private boolean onHourListTouch(PageHolder holder, View v, MotionEvent event)
	{
		if (callback != null)
			callback.onShow();
		return holder.hourList.onTouchEvent(event);
	}

	/**
	 * Creates the dialog once per PageHolder and reuses it on later opens. The toggle states and
	 * the Done handler are set again on each open, so they reflect the current preferences.
	 */
	private void showSettingsDialog(PageHolder holder, View view)
	{
		if (holder.settingsDialog == null)
		{
			holder.settingsDialog = new Dialog(context);
			Objects.requireNonNull(holder.settingsDialog.getWindow()).setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			assert inflater != null;
			View v = inflater.inflate(R.layout.dialog_lock_screen_settings, null);

			// Runs before setContentView, because window features cannot be requested once content
			// is set.
			holder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// The context is a Service with no activity window, so the dialog needs an overlay
			// window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before that.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				holder.settingsDialog.getWindow().setType(LayoutParams.TYPE_APPLICATION_OVERLAY);
			else
				holder.settingsDialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
			holder.settingsDialog.setContentView(v);
			holder.settingsDialog.setCancelable(true);
			WeatherFormatter.resizeDialog(context, v, 90, -1);
		}
		ToggleButton toggleLockScreen = holder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
		ToggleButton toggleNotification = holder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
		TextView tvDone = holder.settingsDialog.findViewById(R.id.tvDoneLock);

		// The daily-notification flag is stored as the string "true"/"false", while the
		// lock-screen flag is a real boolean.
		toggleNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
		toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

		// With system notifications off, the notification toggle keeps its stored state but cannot
		// be changed from here.
		if (notificationChecker.areNotificationsEnabled())
			toggleNotification.setClickable(true);
		else
			toggleNotification.setClickable(false);

		tvDone.setOnClickListener(v -> onSettingsDone(holder, toggleNotification, toggleLockScreen, v));

		holder.settingsDialog.show();
	}

	/**
	 * Steps run in this order: report the view as toggled off, dismiss, broadcast unlock, then
	 * apply the choices. The notification choice is saved and scheduled only while notifications
	 * are enabled; otherwise a toast asks the user to enable them. The lock screen setting is
	 * written only when it was switched off, which also stops the service and triggers a refresh.
	 */
	private void onSettingsDone(PageHolder holder, ToggleButton toggleNotification, ToggleButton toggleLockScreen, View view)
	{
		weatherListener.onViewToggled(view, false);
		holder.settingsDialog.dismiss();
		sendUnlockBroadcast();
		if (notificationChecker.areNotificationsEnabled())
		{
			if (toggleNotification.isChecked())
			{
				NotificationScheduler.scheduleDailyNotification(context);
				PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
			}
			else
			{
				NotificationScheduler.cancelDailyNotification(context);
				PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
			}
		}
		else
		{
			Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
		}
		if (!toggleLockScreen.isChecked())
		{
			PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
			stopLockService();
			callback.onRefresh();
		}
	}

	private void stopLockService()
	{
		context.stopService(new Intent(context, ServiceLockScreen.class));
	}


	/**
	 * Sent with a custom action string within this package's naming, for receivers that listen for
	 * the unlock.
	 */
	private void sendUnlockBroadcast()
	{
		context.sendBroadcast(new Intent("com.go.weather.gowidget.weatherwidget.weather.unlock"));
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);

		WeatherRegistry.ForecastSource.unregister(this);
		WeatherRegistry.HourlySource.unregister(this);
		WeatherRegistry.CurrentWeatherSource.unregister(this);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Holds because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public void onTemperatureUnitChanged()
	{
		// Do nothing
	}


	@Override
	public void onWindSpeedUnitChanged()
	{
		// Do nothing
	}

	/**
	 * Refreshes the clock from the device time in 24h
	 * "HH:mm" or 12h "hh:mm" plus "a". The tick receiver and populateLeftPanel both call it. It
	 * does nothing until the left panel has set timeText and ampmText.
	 */
	@Override
	public void updateCurrentTime()
	{
		if (timeText != null && ampmText != null)
		{
			String time;
			String typeTime;
			try
			{
				boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
				if (!is12H)
				{
					time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
					typeTime = "";
					timeText.setText(time);
					ampmText.setText(typeTime);
				}
				else
				{
					time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
					typeTime = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
					timeText.setText(time);
					ampmText.setText(typeTime);
				}
			}
			catch (Exception e)
			{
				DebugLog.loge(e);
			}
		}
	}

	@Override
	public void onTimeFormatChanged()
	{

	}

	@Override
	public void onDateFormatChanged()
	{

	}

	public interface LockScreenListener
	{

	}

	/**
	 * One instance per page: the banner page fills only the left-panel fields, and the home page
	 * fills the main and home fields. Fields stay null when their page was built without weather
	 * or before the lookup was reached.
	 */
	private class PageHolder
	{
		// Left panel
		LinearLayout leftLayout;
		TextView summaryText;
		TextView typeTemperatureText;
		TextView timeHourText;
		TextView typeTimeText;
		TextView timeDayText;
		TextView temperatureText;
		TextView temperatureMaxText;
		TextView temperatureMinText;
		TextView windSpeedText;
		TextView addressText;
		ImageView thumbnailIcon;
		UnlockBar unlockBar;
		ImageView settingIcon;
		ImageView cameraIcon;
		RecyclerView hourList;
		// Main
		LinearLayout nativeTopAdLayout;
		LinearLayout nativeBottomAdLayout;
		LinearLayout bannerAdLayout;
		TextView temperatureDetailsText;
		TextView typeTemperatureDetailsText;
		TextView temperatureMaxDetailsText;
		TextView temperatureMinDetailsText;
		TextView windSpeedDetailsText;
		TextView windDetailsText;
		TextView summaryDetailsText;
		ImageView precipTypeIcon;
		RecyclerView dayDetailsList;
		RecyclerView hourDetailsList;
		// Home
		TextView nameText;
		TextView humidityText;
		TextView precipitationText;
		TextView willHomeText;
		TextView sunriseText;
		TextView dewPointText;
		TextView cloudCoverText;
		TextView pressureText;
		TextView sunsetText;
		TextView chanceOfRainText;
		TextView uvIndexText;
		TextView moonPhaseText;
		ImageView moonPhaseIcon;
		ImageView weatherIcon;
		ImageView shareButton;
		ImageView rateButton;
		/**
		 * Created the first time settings is opened from this page and kept for reuse; never set
		 * for the home page.
		 */
		private Dialog settingsDialog;
	}

}
