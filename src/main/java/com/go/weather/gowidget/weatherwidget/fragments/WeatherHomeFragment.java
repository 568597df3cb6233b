/*
 * Shows the weather for one saved address inside a page of the main activity, or an ad page when
 * the address is flagged as an ad view. loadAddress chooses between cached data and a network
 * request through WeatherRequest. onSuccess parses the reply, caches it and passes it to updateUI,
 * which fills the text views, rebuilds the hourly and daily lists and charts, and starts the radar
 * page. The radar WebView is tracked by the pageLoading and pageLoaded flags, which the
 * WebViewClient callbacks, refreshRadar, showRadarError and the release methods all read and
 * reset. The unit and format callbacks redraw only the affected views, from the fields updateUI
 * stored; before updateUI runs, those fields hold fresh default Currently and DataDay objects.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.adapter.BarChartAdapter;
import com.go.weather.gowidget.weatherwidget.adapter.DailyForecastAdapter;
import com.go.weather.gowidget.weatherwidget.adapter.HourlyForecastAdapter;
import com.go.weather.gowidget.weatherwidget.custom.ChartValueFormatter;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.Preference;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherRequest;
import com.go.weather.gowidget.weatherwidget.utils.BackgroundUtils;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.ExternalLinks;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.ScreenUtils;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.BarChartItem;
import com.go.weather.gowidget.weatherwidget.models.Precipitation;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.radar.overlay.RadarOverlay;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.go.weather.gowidget.weatherwidget.weather.listeners.Marker;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewSelectedListener;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewToggleListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class WeatherHomeFragment extends WeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnViewSelectedListener, OnViewToggleListener, Marker {
	/**
	 * Width in dp of one hourly item, used for the hourly list's minimum width in 12-hour format.
	 * The field is static, so onCreate of any instance overwrites it for all of them.
	 */
	public static int hourlyItemDp = 70;
	private View rootView;
	private ScrollView weatherScroll;
	private ScrollView adsScroll;
	private  Address address = new Address();
	private TextView hourTypeText;
	private TextView dateText;
	private TextView hourText;
	private TextView temperatureText;
	private TextView temperatureUnitText;
	private TextView maxTemperatureText;
	private TextView minTemperatureText;
	private TextView windText;
	private TextView summaryText;
	private ImageView precipTypeIcon;
	private ImageView rateIcon;
	private ImageView shareIcon;
	private TextView humidityText;
	private TextView precipitationText;
	private TextView apparentTempText;
	private TextView sunriseText;
	private TextView dewPointText;
	private TextView cloudCoverText;
	private TextView rainProbabilityText;
    private TextView pressureText;
	private TextView sunsetText;
	private ImageView weatherIcon;
	private TextView uvIndexText;
	private LinearLayout nativeAdLayout, nativeAdBottomLayout,adBottomLayout,nativeHomeLayout;
	private RelativeLayout adsLayout;
	private LinearLayout weatherLayout;
	private TextView moonPhaseText;
	private ImageView moonPhaseImage;
	private RecyclerView hourlyRecycler;
	private RecyclerView dailyRecycler;
	private RecyclerView dailyChartRecycler;
	private HourlyForecastAdapter hourlyAdapter;
	private DailyForecastAdapter dailyAdapter;
	private WeatherEntity weatherEntity;
	private LineChart hourlyChart;
	private String timezone;
	/**
	 * Offset of the shown location from UTC in milliseconds. updateUI sets it from the entity's
	 * offset in hours, then replaces it while daylight saving is in force. Every date and time
	 * label is formatted with it.
	 */
	private int timezoneOffsetMillis = 0;
	private Currently currently = new Currently();
	private DataDay today = new DataDay();
	private ArrayList<DataHour> hourlyData = new ArrayList<>();
	private ArrayList<DataDay> dailyData = new ArrayList<>();
	private WeatherRequest weatherRequester;
	/**
	 * Set in onDestroyView and cleared in onResume. While it is true, loadRadarPage returns at
	 * once, so a delayed radar load posted before the view went away does nothing.
	 */
	private volatile boolean paused = false;
	/**
	 * pageLoading is true from onPageStarted until onPageFinished or an error. pageLoaded is true
	 * from onPageFinished until showRadarError or releaseRadar clears it. refreshRadar posts a new
	 * load only when both are false.
	 */
	private volatile boolean pageLoading = false;
	private volatile boolean pageLoaded;
	private boolean rateHidden = false;
	/**
	 * When true, updateUI also stores each entity it shows under a fixed preference key. Only
	 * loadAddress sets it.
	 */
	private boolean addToDatabase;
	private WeatherDetailDialogs detailPopup;
	private LinearLayout clickLocationLayout,weatherDetailLayout,currentlyDetailLayout;
	private SwipeRefreshLayout swipeRefresh;
	private View radarContainer;
	private ProgressBar radarProgress;
	private WebView radarWebView;
	private ImageView fakeRadarImage;
	private TextView radarOverlayText;
	private ImageView radarAddressButton;
	private TextView weatherDetailText;
	private TextView currentlyDetailText;
	private TextView chanceOfRainText;
	private LinearLayout adsTwoLayout;
	private Handler handler;
	/**
	 * Kept in a field so updateUI can remove and re-add the same instance, which leaves one
	 * registration however often the weather is redrawn.
	 */
	private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateSwipeRefreshOnScroll();
	/**
	 * Shows the static radar image and hides the progress bar. If a page load has started but not
	 * finished, it also clears pageLoading and releases the WebView. cancelRadarRefresh removes it
	 * from the handler.
	 */
	private Runnable radarRefreshTask = new Runnable() {
		@Override
		public void run() {
			try{
				fakeRadarImage.setVisibility(View.VISIBLE);
				radarProgress.setVisibility(View.GONE);
				// Both flags are checked together: a finished page or an idle WebView is left
				// alone.
				if(!pageLoaded && pageLoading && radarWebView != null) {
					pageLoading = false;
					releaseRadar(radarWebView);
				}

			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * The flag is stored under "Load" and the address under "Address". onCreateView reads back
	 * only "Address"; the addToDatabase field is set through loadAddress.
	 */
	public static WeatherHomeFragment newInstance(Address address, boolean addToDatabase) {
		WeatherHomeFragment fragment = new WeatherHomeFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("Load", addToDatabase);
		bundle.putSerializable("Address", address);
		fragment.setArguments(bundle);
		return fragment;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens wider than 1080 by ScreenUtils.getScreenWidth get 50 dp per hourly item, others
		// get 65 dp. For example, a width of 1440 gives 50. Without an activity the value is 65.
		if(getActivity() != null&& ScreenUtils.getScreenWidth(getActivity())>1080){
			hourlyItemDp=50;
		}else{
			hourlyItemDp=65;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		try{
			// If the cast fails or there is no context, rateHidden stays false and the rate icon
			// stays visible.
			rateHidden = ((MainActivity) Objects.requireNonNull(getContext())).networkFailed;
		}catch (Exception e){}
		// bindViews applies rateHidden to the rate icon, so it must run after the line above and
		// before any method that uses the view fields.
		bindViews();
		// The lock text is hidden once more than three addresses are saved. With three or fewer,
		// or with no list, it is shown. loadAddress repeats the same rule.
		if(Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3){
			mainActivity.getLockText().setVisibility(View.GONE);
		}else {
			mainActivity.getLockText().setVisibility(View.VISIBLE);
		}
		assert getArguments() != null;
		// Only the address is restored from the arguments. The weather itself arrives later
		// through loadAddress.
		address = (Address) getArguments().getSerializable("Address");

		// The requester reports back to this fragment through onSuccess and onError.
		weatherRequester = new WeatherRequest(this);
		pageLoading = false;
		return rootView;
	}

	/**
	 * An ad-view address shows the ad page. Otherwise cached weather is drawn at once and
	 * refreshed from the network when older than 30 minutes; with nothing cached, a network load
	 * starts. mainActivity must be set before this is called.
	 */
	public void loadAddress(Address address, boolean addToDatabase){

		this.address = address;
		this.addToDatabase = addToDatabase;
		boolean addressIsADs = this.address.isAdView();
		assert mainActivity != null;
		if(Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3){
			mainActivity.getLockText().setVisibility(View.GONE);
		}else {
			mainActivity.getLockText().setVisibility(View.VISIBLE);
		}
		// A current-location address with no name gets the localized current-location label. The
		// title, the logs and the pages opened from here then use that label.
		if((address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) && address.isCurrentAddress){
			address.setFormatted_address(getString((R.string.txt_current_location)));
		}
		mainActivity.setTitle(address.getFormatted_address());

		if(addressIsADs){
			//show ads
			weatherLayout.setVisibility(View.GONE);
			adsLayout.setVisibility(View.VISIBLE);
			// The ad page always opens scrolled to its top.
			adsScroll.fullScroll(ScrollView.FOCUS_UP);
			mainActivity.setBackgroundByName("ADD_LOCATION_BACKGROUND");
		} else {
			//show weather home
			weatherLayout.setVisibility(View.VISIBLE);
			adsLayout.setVisibility(View.GONE);
			// An address without geometry shows the weather layout with whatever the views already
			// hold.
			if(address != null && address.getGeometry() != null ){

				// The cache is keyed by ApplicationModules.getAddressId, the same key onSuccess
				// uses when it saves.
				WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
				if(weatherEntity != null){
					mainActivity.setBackgroundByName(weatherEntity.getCurrently().getIcon());
					// Example: data saved 45 minutes ago gives 2,700,000 ms, above the 1,800,000
					// ms limit, so a request starts. The cached entity is still drawn right away
					// and is replaced when onSuccess arrives.
					long timeDiff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
					// refresh data if > 30 min
					if(timeDiff > 30 * 60 * 1000){
						loadWeatherData();
					}
					updateUI(weatherEntity);
				} else {
					loadWeatherData();
				}
			}
		}
	}

	/**
	 * For an ad address, it fills the medium and banner containers of the ad page and scrolls it
	 * to the top. For a weather address, it fills only the bottom banner container.
	 */
	public void showAdLayout(){
		if(address.isAdView()){
			weatherLayout.setVisibility(View.GONE);
			adsLayout.setVisibility(View.VISIBLE);
			BackgroundUtils.loadAd(nativeHomeLayout, WeatherRegistry.mediumPageAdView);
			BackgroundUtils.loadAd(adsTwoLayout, WeatherRegistry.bannerAdView);
			adsScroll.fullScroll(ScrollView.FOCUS_UP);
		}else {
			BackgroundUtils.loadAd(adBottomLayout, WeatherRegistry.bannerAdView);
		}
	}

	/**
	 * Before bindViews runs, the icon is null and the call changes nothing, not even the field.
	 */
	public void setRateHidden(boolean status){
		if (rateIcon != null) {
			this.rateHidden = status;
			if (status) {
				rateIcon.setVisibility(View.GONE);
			} else {
				rateIcon.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Does nothing when getContext() is null or the address has no coordinates. When offline, it shows a
	 * toast and the default background instead of requesting.
	 */
	private void loadWeatherData(){
		if(getContext() == null) {
			return;
		}

		// An address without coordinates has nothing to request, so the spinner and title are left
		// as they are.
		if(address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null){
			return;
		}

		double longitude = address.getGeometry().getLocation().getLng();
		double latitude = address.getGeometry().getLocation().getLat();
		DebugLog.logd("\nlatitude, longitude: " + latitude + "," + longitude);

		try{
			// Cached data younger than 15 minutes is used instead of a request. It is drawn only
			// when this fragment has not shown any entity yet.
			WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
			if(weather != null && (System.currentTimeMillis() - weather.getUpdatedTime()) < 15 * 60 * 1000){
				DebugLog.logd("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
				if(weatherEntity == null) {
					updateUI(weather);
				}
				// Stops the pull-to-refresh spinner started in onRefresh, because no request will
				// reach onSuccess.
				swipeRefresh.setRefreshing(false);
				mainActivity.setTitleClickable(true);
			} else {
				if(WeatherFormatter.isNetworkConnected(getContext())){
					WeatherFormatter.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
					// The reply arrives in onSuccess or onError, and both dismiss the progress
					// dialog shown above.
					weatherRequester.requestWeather(latitude, longitude, 0L);
				} else {
					// Offline, the background falls back to the default and the current views are
					// kept.
					mainActivity.setBackgroundByName("DEFAULT_BACKGROUND");
					swipeRefresh.setRefreshing(false);
					UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
				}
			}
		}catch (Exception e){
		}

	}

	/**
	 * Entry point for pull-to-refresh. Whether a request is made depends on the 15-minute cache
	 * rule in loadWeatherData.
	 */
	@Override
	public void onRefresh() {
		swipeRefresh.setRefreshing(true);
		loadWeatherData();
		mainActivity.setTitleClickable(true);
	}

	/**
	 * Looks up every view, sets listeners and sets initial visibility. onCreateView calls it once,
	 * and the other methods assume these fields are set.
	 */
	public void bindViews(){
		radarContainer =  rootView.findViewById(R.id.fl_container_radar);
		clickLocationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
		clickLocationLayout.setOnClickListener(view -> onLocationClick(view));
		nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
		adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
		nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
		adBottomLayout =(LinearLayout)rootView. findViewById(R.id.ll_AdView_Botton);
		nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
		weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
		adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
		weatherLayout.setVisibility(View.VISIBLE);
		radarWebView = (WebView) rootView.findViewById(R.id.web_radar_address);
		fakeRadarImage =(ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
		radarProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
		radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
		hourlyChart = (LineChart)rootView.findViewById(R.id.line_chart_hourly);
		dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
		radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);
		currentlyDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
		weatherDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
		weatherLayout.setVisibility(View.VISIBLE);
		// The currently-detail link starts hidden and the weather-detail link starts visible.
		// updateUI recomputes both from text truncation.
		currentlyDetailLayout.setVisibility(View.GONE);
		weatherDetailLayout.setVisibility(View.VISIBLE);
		currentlyDetailText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
		weatherDetailText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
		chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.red_strip);
		weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
		adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
		assert mainActivity != null;
		hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
		dateText = (TextView) rootView.findViewById(R.id.tvDate);
		hourText = (TextView) rootView.findViewById(R.id.tvHour);
		temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
		temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
		maxTemperatureText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
		minTemperatureText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
		windText = (TextView) rootView.findViewById(R.id.tvWind);
		rainProbabilityText = (TextView) rootView.findViewById(R.id.tv_rain_probability);
		summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
		precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
		rateIcon = (ImageView) rootView.findViewById(R.id.iv_rate_home);
		shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);
		humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
		precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
		apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
		sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
		dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
		cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
		uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
		pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
		sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
		weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
		moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
		moonPhaseImage = (ImageView) rootView.findViewById(R.id.iv_moon_phases);
		dailyRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
		hourlyRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
		TextView hourForecastText = (TextView) rootView.findViewById(R.id.llMoreHour);
		TextView dayForecastText = (TextView) rootView.findViewById(R.id.llMoreDay);
		nativeAdLayout.setVisibility(View.GONE);
		nativeAdBottomLayout.setVisibility(View.GONE);
		adBottomLayout.setVisibility(View.GONE);
		radarProgress.setVisibility(View.GONE);
		radarWebView.setBackgroundColor(Color.TRANSPARENT);
		// Below API 21, or when radar is disabled, the radar container is removed from the layout.
		// refreshRadar checks the same conditions before loading.
		if("com.go.weather.gowidget.weatherwidget".startsWith("com.weather.forecast.hourlyweather") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || WeatherFormatter.isRadarDisabled()) {
			radarContainer.setVisibility(View.GONE);
		}
		hourForecastText.setOnClickListener(this);
		dayForecastText.setOnClickListener(this);
		hourlyRecycler.setOnClickListener(this);
		dailyRecycler.setOnClickListener(this);
		radarAddressButton.setOnClickListener(this);
		radarOverlayText.setOnClickListener(this);
		currentlyDetailText.setOnClickListener(this);
		weatherDetailText.setOnClickListener(this);

		// The scrolls are posted, so they run after layout. No weather entity is held yet, so the
		// radar call at most hides its progress bar.
		resetScrollPositions();

		// Pull-to-refresh is enabled only while the weather scroll is at its top, so dragging
		// inside scrolled content does not start a refresh.
		weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> updateSwipeRefreshEnabled());

		shareIcon.setOnClickListener(view -> onShareClick(view));
		rateIcon.setOnClickListener(view -> onRateClick(view));
		// Applies the value read from the activity in onCreateView, now that the icon exists.
		setRateHidden(rateHidden);

	}

	private void onLocationClick(View view){
		mainActivity.openMyLocation();
	}

	/**
	 * A scrollY of 0 means the content is at its top. Any other offset disables the swipe gesture.
	 */
	private void updateSwipeRefreshEnabled(){
		if(weatherScroll.getScrollY() == 0) {
			swipeRefresh.setEnabled(true);
		}else {
			swipeRefresh.setEnabled(false);
		}
	}

	private void onShareClick(View view){
		ExternalLinks.shareApp(getActivity());
	}

	private void onRateClick(View view){
		WeatherFormatter.rateApp(getContext());
	}

	/**
	 * 12-hour labels get 16 dp on each side and 24-hour labels get 7 dp. setupHourlyChart calls
	 * this every time, so a time format change takes effect on the next redraw.
	 */
	public void updateChartMargins(){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
		if(is12HourFormat()){
			params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
			params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
		}else {
			params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
			params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
		}
		hourlyChart.setLayoutParams(params);
	}

	/**
	 * Handles every request reply. It always dismisses the dialog and stops the spinner. For
	 * weather replies, it also parses, stamps, draws, caches and may refresh the notification,
	 * then passes the reply on to the superclass.
	 */
	@Override
	public void onSuccess(RequestType requestType, String response, String extra){
		Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
		WeatherFormatter.dismissProgressDialog();
		swipeRefresh.setRefreshing(false);
		if(requestType.equals( RequestType.WEATHER_REQUEST)) {
			weatherRequester.setLoading(false);
			// A reply that does not parse into an entity leaves the screen and the cache
			// unchanged.
			WeatherEntity weather = WeatherFormatter.parseWeather(response);
			if(weather != null){
				weather.setAddressFormatted(address.getFormatted_address());
				// loadAddress and loadWeatherData compare this stamp against their 30-minute and
				// 15-minute limits.
				weather.setUpdatedTime(System.currentTimeMillis());
				updateUI(weather);

				if(address != null) {
					ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
					// The ongoing notification is refreshed for the current-location address. For
					// other addresses, it is refreshed only when the first-address option is on
					// and this address has the same formatted name as the first saved one.
					if(WeatherFormatter.isOngoingNotificationEnabled(context)) {
						if (address.isCurrentAddress) {
							NotificationScheduler.showOngoingNotification(context);
						} else {
							List<Address> addresses = ApplicationModules.getAddressList(context);
							if(WeatherFormatter.isNotificationForFirstAddress(context) && !WeatherFormatter.isNullOrEmpty(addresses) && address.getFormatted_address().equals( addresses.get(0).getFormatted_address())) {
								NotificationScheduler.showOngoingNotification(context);
							}
						}
					}
				}

				WeatherFormatter.notifyWeatherChanged(getContext());
			}
			
			swipeRefresh.setRefreshing(false);
			mainActivity.setTitleClickable(true);

			// Starts the radar only when no page is loaded or loading.
			if(!pageLoaded && !pageLoading) {
				refreshRadar();
			}

		}
		super.onSuccess(requestType, response, extra);
	}

	/**
	 * A null weatherScroll means bindViews has not run yet. Otherwise both scrolls are posted to
	 * run after the pending layout pass.
	 */
	public void resetScrollPositions() {
		if (weatherScroll != null) {
			weatherScroll.post(() -> scrollWeatherToTop());
			adsScroll.post(() -> scrollAdsToTop());
			refreshRadar();
		}
	}


	private void scrollWeatherToTop() {
		weatherScroll.fullScroll(ScrollView.FOCUS_UP);
	}

	private void scrollAdsToTop() {
		adsScroll.fullScroll(ScrollView.FOCUS_UP);
	}

	@SuppressLint("DefaultLocale")
	private void updateUI(WeatherEntity weather ) {
		if(weather == null) {
			return;
		}

		DebugLog.logd("updateUI");
		weatherEntity = weather;
		try {
			// offset is given in hours
			timezoneOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
		}catch (NumberFormatException e){

		}
		if(addToDatabase){
			PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getContext());
		}
		// During daylight saving time, the offset is replaced by the zone's raw offset plus its
		// DST savings. The device zone is used for the current-location address, and the entity's
		// zone for others. For example, a raw offset of −18,000,000 plus 3,600,000 gives
		// −14,400,000. Outside DST, the parsed offset stays.
		if(address.isCurrentAddress){
			int rawOffset = TimeZone.getDefault().getRawOffset();
			if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
				rawOffset = rawOffset + TimeZone.getDefault().getDSTSavings();
				if(timezoneOffsetMillis != rawOffset){
					timezoneOffsetMillis = rawOffset;
				}
			}
		} else {
			TimeZone weatherTimeZone = TimeZone.getTimeZone(weather.getTimezone());

			int rawOffset = weatherTimeZone.getRawOffset();
			if (weatherTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
				rawOffset = rawOffset + weatherTimeZone.getDSTSavings();
				if(timezoneOffsetMillis != rawOffset){
					timezoneOffsetMillis = rawOffset;
				}
			}
		}

		currently = weather.getCurrently();
		timezone = weather.getTimezone();

		int icon = WeatherFormatter.getWeatherIcon(currently.getIcon());
		// A summary containing "Humid" swaps in the humidity drawable, which is used for both the
		// weather icon and the precipitation icon.
		if(currently.getSummary().contains("Humid")){
			icon = R.drawable.humidity;
		}
		dateText.setText( DateFormatter.formatDate(getContext(), timezoneOffsetMillis));
		// Entity times are in seconds, hence the * 1000L. updateCurrentTime below overwrites this
		// label with the present time.
		hourText.setText(DateFormatter.formatTime(getContext(), currently.getTime() * 1000L, timezoneOffsetMillis, "HH:mm"));
		summaryText.setText(WeatherFormatter.getSummaryText(currently.getSummary(), getContext()));

		hourlyData = weather.getHourly().getData();
		dailyData = weather.getDaily().getData();
		// The first daily entry is taken as today. An empty daily list throws here, before any of
		// the views below are filled.
		today = dailyData.get(0);

		if(!is12HourFormat()) {
			sunriseText.setText(DateFormatter.formatTime(getContext(), weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffsetMillis, "HH:mm"));
			sunsetText.setText(DateFormatter.formatTime(getContext(), weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffsetMillis, "HH:mm"));
		} else {
			// In 12-hour format every period is removed, so a locale that writes "a.m." shows
			// "am".
			sunriseText.setText(DateFormatter.formatTime(getContext(), weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffsetMillis, "hh:mm a").replaceAll("\\.", ""));
			sunsetText.setText(DateFormatter.formatTime(getContext(), weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffsetMillis, "hh:mm a").replaceAll("\\.", ""));
		}

		updateCurrentTime();
		if(isFahrenheit()) {
			temperatureText.setText (String.format("%d",Math.round(currently.getTemperature())));
			minTemperatureText.setText(String.format("%d", Math.round(today.getTemperatureMin())));
			maxTemperatureText.setText(String.format("%d",Math.round(today.getTemperatureMax())));
			temperatureUnitText.setText("F");
		} else {
			// Celsius values from 1 to 9 get a leading zero, so 5 shows as "05". Zero, negatives
			// and values of 10 or more print as they are.
			if((Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10)&(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0)){
				temperatureText.setText(String.format("0%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
			}else {
				temperatureText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
			}

			minTemperatureText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMin()))));
			maxTemperatureText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMax()))));
			temperatureUnitText.setText("C");
		}

		weatherIcon.setImageResource(icon);

		// Cloud cover and humidity are fractions: 0.634 gives 63%.
		cloudCoverText.setText(String.format("%d%%", Math.round(currently.getCloudCover()*100.0)));
		humidityText.setText(String.format("%d%%", Math.round(currently.getHumidity()*100.0)));

		// The moon phase is stored as text and parsed here. A value that is not a number throws
		// and stops the rest of this method.
		moonPhaseText.setText(WeatherFormatter.getMoonPhaseText((Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())), getContext()));
		moonPhaseImage.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

		// The UV number is truncated, so 6.8 shows as 6, while the label is computed from the full
		// 6.8.
		int uvIndex = (int)currently.getUvIndex();
        String uvText = WeatherFormatter.getUvIndexText(getContext(), currently.getUvIndex());
        uvIndexText.setText(uvIndex + " ("+uvText+")");

		// Builds text like "(label) 40%" from the precipitation type label and a probability
		// fraction of 0.4. A null probability counts as 0, and an unparsable one also prints 0.
		// Both the rain labels get the same text.
		StringBuilder chancesOfRainText = new StringBuilder();
		chancesOfRainText.append("(").append(WeatherFormatter.getPrecipTypeText(getContext(), currently.getPrecipType())).append(")");
		try {
			chancesOfRainText.append(" ").append((int)(Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
		}catch (NumberFormatException e){
			chancesOfRainText.append(" ").append(0);
		}

		chancesOfRainText.append("%");
		chanceOfRainText.setText(chancesOfRainText.toString().trim());
		rainProbabilityText.setText(chancesOfRainText.toString().trim());

		// Prints up to six decimals with no trailing zeros: 0.25 prints as 0.25 and 2.0 as 2.
		DecimalFormat format = new DecimalFormat("#0.######");
		if(isFahrenheit()){
			dewPointText.setText(String.format("%d", Math.round(currently.getDewPoint())));
			apparentTempText.setText(String.format("%d",Math.round(currently.getApparentTemperature())));
		}else {
			dewPointText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint()))));
			apparentTempText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature()))));
		}
		updateWindSpeed();

		// Millimetres are the default when no unit is saved. The stored intensity is converted for
		// mm and shown unchanged for inches.
		if(SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())){
			precipitationText.setText(String.valueOf(format.format(WeatherFormatter.convertToMm(currently.getPrecipIntensity()))+" "+getContext().getString(R.string.unit_mm)));
		}else {
			precipitationText.setText(String.format("%s %s", String.valueOf(format.format(currently.getPrecipIntensity())), getContext().getString(R.string.unit_in)));
		}

        pressureText.setText(WeatherFormatter.formatPressure(getContext(), currently.getPressure()));

		// Both adapters are rebuilt, which also redraws the hourly and daily charts.
		setupHourlyAdapter();
		setupDailyAdapter();

		precipTypeIcon.setImageResource(icon);
		mainActivity.setBackgroundByName(currently.getIcon());
		// One listener, however often the weather is redrawn.
		weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		refreshRadar();

		// Truncation can be measured only after layout, so both checks run from posted tasks. The
		// weather-detail link is hidden first and shown again only if a label is cut off.
		summaryText.post(()->updateDetailCurrentlyVisibility());
		showWeatherDetailDelayed();
	}

	private void updateSwipeRefreshOnScroll(){
		if(weatherScroll.getScrollY() == 0) {
			swipeRefresh.setEnabled(true);
		}else {
			swipeRefresh.setEnabled(false);
		}
	}

	/**
	 * Shows the currently-detail link when the summary, wind or rain text is cut off, so the full
	 * values stay reachable through the dialog.
	 */
	private void  updateDetailCurrentlyVisibility() {
		if (WeatherFormatter.isTextTruncated(summaryText) || WeatherFormatter.isTextTruncated(windText) || WeatherFormatter.isTextTruncated(rainProbabilityText)) {
			currentlyDetailLayout.setVisibility(View.VISIBLE);
		} else {
			currentlyDetailLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Hiding first means an earlier truncation result never carries over to the new text.
	 */
	private void showWeatherDetailDelayed() {
		weatherDetailLayout.setVisibility(View.GONE);
		new Handler().post(() -> showWeatherDetailIfNeeded());
	}
	/**
	 * This method only ever shows the link; showWeatherDetailDelayed hides it before posting this.
	 */
	private void showWeatherDetailIfNeeded() {
		if (WeatherFormatter.isTextTruncated(humidityText) ||
				WeatherFormatter.isTextTruncated(chanceOfRainText) ||
				WeatherFormatter.isTextTruncated(moonPhaseText) ||
				WeatherFormatter.isTextTruncated(precipitationText) ||
				WeatherFormatter.isTextTruncated(apparentTempText) ||
				WeatherFormatter.isTextTruncated(sunriseText) ||
				WeatherFormatter.isTextTruncated(dewPointText) ||
				WeatherFormatter.isTextTruncated(cloudCoverText) ||
				WeatherFormatter.isTextTruncated(uvIndexText) ||
				WeatherFormatter.isTextTruncated(pressureText) ||
				WeatherFormatter.isTextTruncated(sunsetText)) {
			weatherDetailLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The speed unit is applied inside WeatherFormatter, so onWindSpeedUnitChanged only has to
	 * call this again.
	 */
	private void updateWindSpeed(){	
		if(currently == null){
			return;
		}
		windText.setText(WeatherFormatter.getWindDirection(currently.getWindBearing(), getContext()) + " " + WeatherFormatter.getWindSpeedText(getContext(), currently.getWindSpeed()));
	}

	/**
	 * Handles three states. With nothing loaded or loading, a load is posted 2 seconds later if
	 * the device is online and weather is held. With a page loaded, the WebView is shown and
	 * resumed. While a page is loading, the WebView stays hidden until onPageFinished shows it.
	 */
	public void refreshRadar() {
		if(WeatherFormatter.isRadarDisabled()) return;
		if("com.go.weather.gowidget.weatherwidget".startsWith("com.weather.forecast.hourlyweather") || address.isAdView() || WeatherFormatter.isRadarDisabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

	    if(!pageLoaded && !pageLoading) {
            // Offline or with no data, only the progress bar is hidden. A later updateUI,
            // onSuccess or onResume tries again.
            if(UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
                new Handler().postDelayed(() -> loadRadarPage(), 2000);
            }else {
                radarProgress.setVisibility(View.GONE);
            }
        }else if (pageLoaded) {
	        radarWebView.setVisibility(View.VISIBLE);
	        radarWebView.onResume();
	    }else {
            radarWebView.setVisibility(View.GONE);
        }
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadRadarPage(){
		try {
			// onDestroyView sets paused, so a load posted before the view was destroyed stops here
			// and does not touch the released WebView.
			if(paused) {
				return;
			}
			// The coordinates come from the weather entity, not from the address. A missing or
			// unparsable value lands in the catch, and no page is loaded.
			double latitude = Double.parseDouble(weatherEntity.getLatitude());
			double longitude = Double.parseDouble(weatherEntity.getLongitude());
			radarWebView.getSettings().setJavaScriptEnabled(true);
			radarWebView.getSettings().setAppCacheEnabled(true);
			// The URL is the base string resource followed by the latitude, then "&lng=" and the
			// longitude.
			radarWebView.loadUrl(context.getString(R.string.radar_page_base) + latitude + "&lng=" + longitude);
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsTimeout() {
                    showRadarError();
                    return super.onJsTimeout();
                }
            });
			radarWebView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
			        if (radarProgress!=null) {
                        radarProgress.setVisibility(View.VISIBLE);
                    }
                    // Marks the load as running, so refreshRadar neither posts another load nor
                    // shows the WebView until the load ends.
                    pageLoading =true;
			    }

                @Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
                    pageLoaded = true;
                    pageLoading = false;

					if(radarProgress!=null){
						radarProgress.setVisibility(View.GONE);
					}
					if(radarWebView != null) {
                        radarWebView.setVisibility(View.VISIBLE);
                    }

					// If the network dropped during the load, the finished page is hidden again
					// but still counts as loaded.
					if(!UtilsLib.isNetworkConnect(getContext())) {
                        if(radarWebView!=null){
                            radarWebView.setVisibility(View.GONE);
                        }
                    }

					// The overlay is applied 2500 ms after the page finishes and its units 1000 ms
					// after that.
					new Handler().postDelayed(() -> applyOverlayScript(), 2500);
				}

                private void applyOverlayScript() {
                    RadarOverlay.applyOverlay(context, radarWebView, RadarOverlay.defaultOverlay);
                    new Handler().postDelayed(() -> applyMetricScript(), 1000);
                }

                private void applyMetricScript() {
                    RadarOverlay.applyMetric(context, radarWebView, RadarOverlay.defaultOverlay);
                }

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);
                    showRadarError();
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					super.onReceivedHttpError(view, request, errorResponse);
                    showRadarError();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try{
			radarWebView.onResume();
		}catch (Exception e){

		}
	}

    /**
     * Clears both flags, so the next refreshRadar posts a fresh load instead of showing a broken
     * page.
     */
    private void showRadarError() {
	    try {
            DebugLog.loge("");
            radarWebView.setVisibility(View.GONE);
            radarProgress.setVisibility(View.GONE);
            pageLoading =false;
            pageLoaded = false;
        }catch (Exception e){
	        DebugLog.loge(e);
        }
    }

    /**
     * Called from onDestroyView. Ad pages are skipped. For other pages, the WebView is stopped and
     * destroyed and both flags are cleared, so a new view starts from the idle state.
     */
    private void releaseRadar() {
	    try {
            if (address.isAdView()) return;
            DebugLog.loge("\naddress: " + address.getFormatted_address());
            pageLoaded = false;
            pageLoading = false;

            if (radarWebView != null) {
                radarWebView.stopLoading();
                radarWebView.destroy();
            }

            if (radarProgress!=null) {
                radarProgress.setVisibility(View.GONE);
            }
        }catch (Exception e){
	        e.printStackTrace();
        }
	}


	/**
	 * Creates the handler on first use, then removes any radarRefreshTask still pending on it.
	 */
	private void cancelRadarRefresh() {
		if(handler == null) handler = new Handler();
		handler.removeCallbacks(radarRefreshTask);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With radar disabled, no page was ever loaded, so there is nothing to release.
		if(!WeatherFormatter.isRadarDisabled()) {
			releaseRadar(radarWebView);
		}
	}


	/**
	 * Empties the given WebView and destroys it. It loads an empty URL, clears its tag, history
	 * and child views, and clears the cache including disk files. The WebView must not be used
	 * afterwards.
	 */
	private void releaseRadar(WebView webView) {
		if(webView != null){
			webView.loadUrl("");
			webView.stopLoading();
			webView.setTag(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.clearCache(true);
			webView.destroy();
		}
	}

    /**
     * Turns each day into a bar item holding its low, high and spread, then gives every item the
     * same scale. Example: maxima 20, 25 and 18 with minima 10, 12 and 9 give a scale from 18 to
     * 25 and a progressMax of |25 − 18| + 2 = 9.
     */
    public void updateDailyChart() {
        if (weatherEntity == null
                || weatherEntity.getDaily() == null
                || weatherEntity.getDaily().getData().isEmpty()) return;
        int minTemperature = 0;
        int maxTemperature = 0;
        int maxDiff =0;

        ArrayList<BarChartItem> chartItems = new ArrayList<>();
        int pos = 0;
        for (DataDay dataDay : weatherEntity.getDaily().getData()){

            double max = dataDay.getTemperatureMax();
            double min = dataDay.getTemperatureMin();

            // The stored temperatures are Fahrenheit; Celsius is computed before rounding.
            if(!isFahrenheit()) {
                max = WeatherFormatter.fahrenheitToCelsius(max);
                min = WeatherFormatter.fahrenheitToCelsius(min);
            }
            double roundMax = Math.round(max);
            double roundMin = Math.round(min);
            if(pos == 0){
                // The first day seeds both bounds from its maximum, so the scale covers the daily
                // highs only.
                minTemperature = maxTemperature = (int)roundMax;
            }

            int diff = (int) Math.abs(roundMax - roundMin);
            if(maxDiff < diff){
                maxDiff = diff;
            }
            if(maxTemperature < roundMax){
                maxTemperature = (int)roundMax;
            }
            if(minTemperature > roundMax){
                minTemperature = (int)roundMax;
            }
            // Each item receives the spread, the low and the high, all in the shown unit.
            BarChartItem item = new BarChartItem(diff, (int)roundMin, (int)roundMax);


            chartItems.add(item);
            pos++;
        }

        // The +2 keeps progressMax at 2 or more, even when every maximum is equal.
        int max = Math.abs(maxTemperature - minTemperature) + 2;
        for (int i = 0; i < chartItems.size(); i++){
            chartItems.get(i).progressMax = max;
            chartItems.get(i).min = minTemperature;
            chartItems.get(i).max = maxTemperature;
        }
        setDailyChartItems(chartItems);
    }

    /**
     * Sets a new adapter and horizontal layout manager on each call. From API 24, the minimum
     * width is 56 dp per daily entry, so 8 days give 448 dp.
     */
    public void setDailyChartItems(ArrayList<BarChartItem> items) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), items);
        RecyclerView.LayoutManager horizontalLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(horizontalLayout);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * The list from createTemperatureObservable goes to createTemperatureObserver. There onNext draws
     * the chart, while onError(Throwable) and onComplete do nothing, so a failure leaves the previous chart.
     */
    public void loadHourlyTemperatures() {
        // The list is built on an RxJava io thread and drawn on the Android main thread, where the
        // view calls must run.
        createTemperatureObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(createTemperatureObserver());
    }

    /**
     * Pads the axis 2 degrees above the warmest hour and 5 below the coldest. For example, hours
     * from 12 to 20 give an axis from 7 to 22. A sorted copy is used so the caller's list, which
     * sets the chart's x order, keeps its order.
     */
    private void setYAxisRange(ArrayList<Integer> temps, com.github.mikephil.charting.components.YAxis leftAxis) {
		ArrayList<Integer> sortedTemps = new ArrayList<>(temps);
		Collections.sort(sortedTemps);
		if (!sortedTemps.isEmpty()) {
			float maxYLimit = sortedTemps.get(sortedTemps.size() - 1) + 2;
			float minYLimit = sortedTemps.get(0) - 5;
			leftAxis.setAxisMaximum(maxYLimit);
			leftAxis.setAxisMinimum(minYLimit);
		}
	}

	/**
	 * A null chart or an empty list leaves the chart as it was. Touch, zoom, grid, legend,
	 * description and x axis are all turned off, so the chart only draws the line.
	 */
	public void setupHourlyChart(ArrayList<Integer> temps) {
        if (hourlyChart != null) {
            if (temps.isEmpty()) return;
            updateChartMargins();
            hourlyChart.getDescription().setEnabled(false);
            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);
            hourlyChart.setDrawGridBackground(false);
            hourlyChart.setDragDecelerationEnabled(false);
            updateLineChartData(temps);
            hourlyChart.getLegend().setEnabled(false);
            com.github.mikephil.charting.components.XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setAxisLineColor(Color.TRANSPARENT);
            hourlyChart.getXAxis().setEnabled(false);
        }
	}

    /**
     * Entry i has x = i and y = that hour's temperature. An existing data set only gets its values
     * replaced, which keeps its style; a new set is built and styled only when the chart has none.
     */
    public void updateLineChartData(ArrayList<Integer> temps) {
        com.github.mikephil.charting.components.YAxis leftAxis = hourlyChart.getAxisLeft();
        setYAxisRange(temps, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);
        ArrayList<com.github.mikephil.charting.data.Entry> entries = new ArrayList<>();
        for (int i = 0; i < temps.size(); i++) {
            entries.add(new com.github.mikephil.charting.data.Entry(i, temps.get(i), null));
        }
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(entries);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#e6424d"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueFormatter(new ChartValueFormatter(getContext()));
            // From API 18 the area under the line is filled with the fade_white drawable; older
            // versions use plain white.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                dataSet.setFillDrawable(drawable);
            } else {
                dataSet.setFillColor(Color.WHITE);
            }
            ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet); // add the datasets
            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }
        hourlyChart.invalidate();
    }

	/**
	 * Cold observable: each subscription calls emitHourlyTemperatures once.
	 */
	public Observable<ArrayList<Integer>> createTemperatureObservable() {
		return Observable.create((ObservableOnSubscribe<ArrayList<Integer>>) e -> emitHourlyTemperatures(e));
	}

	/**
	 * Emits one list with one rounded temperature per hour of the held entity, in the shown unit,
	 * then completes. With no entity or no hours, the list is empty and setupHourlyChart ignores
	 * it. Nothing is emitted once the subscriber has disposed.
	 */
	private void emitHourlyTemperatures(ObservableEmitter<ArrayList<Integer>> e) {
		ArrayList<Integer> hourlyTemps = new ArrayList<>();
		if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
			for (DataHour hour : weatherEntity.getHourly().getData()) {
				int temp = (int) Math.round(hour.getTemperature());
				if (!isFahrenheit()) {
					temp = (int) Math.round(WeatherFormatter.fahrenheitToCelsius(hour.getTemperature()));
				}
				hourlyTemps.add(temp);
			}
		}
		if (!e.isDisposed()) {
			e.onNext(hourlyTemps);
			e.onComplete();
		}
	}

    public io.reactivex.Observer<ArrayList<Integer>> createTemperatureObserver() {
		return new io.reactivex.Observer<ArrayList<Integer>>() {
			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable d) {

			}

			@Override
			public void onNext(ArrayList<Integer> hourlyTemps) {
                showHourlyChart(hourlyTemps);
			}

            public void showHourlyChart(ArrayList<Integer> hourlyTemps) {
                setupHourlyChart(hourlyTemps);
            }

            @Override
			public void onError(Throwable e) {

			}

			@Override
			public void onComplete() {

			}
		};
	}

    /**
     * Rebuilds the adapter on every call. From API 24, the minimum width is hourlyAdapter.getItemCount()
     * times hourlyItemDp in 12-hour format, or times 50 dp in 24-hour format.
     */
    public void setupHourlyAdapter(){
		try{
			// The adapter reads the offset, the unit and the time format now. Each change callback
			// therefore calls this method again to get a new adapter.
			hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, timezoneOffsetMillis, isFahrenheit(), is12HourFormat(), this, this);
			RecyclerView.LayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			hourlyRecycler.setLayoutManager(horizontalLayoutManager);
			hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
			hourlyRecycler.setAdapter(hourlyAdapter);
			// Starts the hourly chart build, which finishes later on the main thread.
			loadHourlyTemperatures();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				if(is12HourFormat()){
					// Example: 48 hourly items at 65 dp give a minimum of 3120 dp, converted to
					// pixels.
					hourlyRecycler.setMinimumWidth(hourlyAdapter.getItemCount() *UtilsLib.convertDPtoPixel(getContext(), hourlyItemDp));
				}else {
					hourlyRecycler.setMinimumWidth(hourlyAdapter.getItemCount() * UtilsLib.convertDPtoPixel(getContext(), 50));
				}
			}
		}catch (Exception e){
			DebugLog.loge(e);
		}
	}

	/**
	 * Rebuilds the daily list, passing the zone string instead of the millisecond offset, and then
	 * the daily bar chart. From API 24, its minimum width is 56 dp per day. Exceptions are logged
	 * and leave the old list in place.
	 */
	public void setupDailyAdapter(){
		try{
			dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
			RecyclerView.LayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			dailyRecycler.setLayoutManager(horizontalLayoutManager);
			dailyRecycler.setItemAnimator(new DefaultItemAnimator());
			dailyRecycler.setAdapter(dailyAdapter);
			updateDailyChart();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
			}
		}catch (Exception e){
			DebugLog.loge(e);
		}
	}

	/**
	 * Redraws each temperature label from the stored currently and today values, with the same
	 * leading-zero rule as updateUI. It then rebuilds both lists and charts. When a radar page is
	 * loaded, it passes the temperature overlay type to RadarOverlay.applyMetric.
	 */
	@Override
	public void onTemperatureUnitChanged() {
		super.onTemperatureUnitChanged();
		if(isFahrenheit()){
			apparentTempText.setText(""+Math.round(currently.getApparentTemperature()));
			temperatureText.setText("" + Math.round(currently.getTemperature()));
			minTemperatureText.setText(""+Math.round(today.getTemperatureMin()));
			maxTemperatureText.setText(""+Math.round(today.getTemperatureMax()));
			temperatureUnitText.setText("F");
			dewPointText.setText("" + Math.round(currently.getDewPoint()));
		} else {
			dewPointText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint())));
			apparentTempText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature())));
			minTemperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMin())));
			maxTemperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMax())));
			temperatureUnitText.setText("C");
			if((Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10L)&(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0)){
				temperatureText.setText("0" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
			}else {
				temperatureText.setText("" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
			}
		}
		setupHourlyAdapter();
		setupDailyAdapter();
		if(radarWebView != null && pageLoaded){
			RadarOverlay.applyMetric(context, radarWebView, RadarOverlay.OverlayType.TEMPERATURE.toString());
		}

	}

	/**
	 * Redraws the wind label. When a radar page is loaded, it passes the wind overlay type to
	 * RadarOverlay.applyMetric.
	 */
	@Override
	public void onWindSpeedUnitChanged() {
		super.onWindSpeedUnitChanged();
		updateWindSpeed();
		if(radarWebView != null && pageLoaded){
			RadarOverlay.applyMetric(context, radarWebView, RadarOverlay.OverlayType.WIND.toString());
		}
	}

	@Override
	public void onTimeFormatChanged() {
		super.onTimeFormatChanged();
		// timezone stays null until updateUI has run, so nothing is redrawn before data arrives.
		if (timezone != null) {

            if(!is12HourFormat()) {
				sunriseText.setText(DateFormatter.formatTime(getContext(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffsetMillis, "HH:mm"));
				sunsetText.setText(DateFormatter.formatTime(getContext(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffsetMillis, "HH:mm"));
			} else {
				sunriseText.setText(DateFormatter.formatTime(getContext(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffsetMillis, "hh:mm a"));
				sunsetText.setText(DateFormatter.formatTime(getContext(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffsetMillis, "hh:mm a"));
			}

			updateCurrentTime();
			setupHourlyAdapter();
		}
	}
	/**
	 * The date is recomputed from the present moment and the stored offset, not from the entity.
	 */
	@Override
	public void onDateFormatChanged() {
	    super.onDateFormatChanged();
		dateText.setText( DateFormatter.formatDate(getContext(), timezoneOffsetMillis));
	}

	@Override
	public void onPrecipitationUnitChanged() {
		super.onPrecipitationUnitChanged();
		DecimalFormat format = new DecimalFormat("#0.######");
        // Uses the same unit choice and formatting as updateUI.
        if(SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())){
            precipitationText.setText(String.valueOf(format.format(WeatherFormatter.convertToMm(currently.getPrecipIntensity()))+" "+getContext().getString(R.string.unit_mm)));
        }else {
            precipitationText.setText(String.format("%s %s", String.valueOf(format.format(currently.getPrecipIntensity())), getContext().getString(R.string.unit_in)));
        }
	}

	@Override
	public void onPressureUnitChanged() {
		super.onPressureUnitChanged();

        pressureText.setText(WeatherFormatter.formatPressure(getContext(), currently.getPressure()));
	}

	/**
	 * Error code -101 keeps the current background; any other code resets it to the default. An
	 * empty message shows no toast. Other request types only get the dialog and spinner cleanup
	 * before reaching the superclass.
	 */
	@Override
	public void onError(RequestType type, int code, String error) {
		WeatherFormatter.dismissProgressDialog();
		swipeRefresh.setRefreshing(false);
		Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
		if(type.equals( RequestType.WEATHER_REQUEST)) {
			weatherRequester.setLoading(false);
			mainActivity.setTitleClickable(true);
			if(code!=-101) {
				mainActivity.setBackgroundByName("DEFAULT_BACKGROUND");
			}
			swipeRefresh.setRefreshing(false);
			if(!error.isEmpty()){
				showToast(error);
			}
		}
		super.onError(type, code, error);

	}

	/**
	 * A network-level failure always resets the background and stops the spinner.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		mainActivity.setBackgroundByName("DEFAULT_BACKGROUND");
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * The more-day and more-hour links open the daily or hourly page with the stored lists, zone,
	 * offset and name, and lock the drawer closed; with no data loaded, they do nothing. The
	 * detail links open dialogs from one WeatherDetailDialogs created on first use. Both radar
	 * views ask the activity to open the radar.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.llMoreDay:
				if(dailyData.size() == 0){
					return;
				}
				mainActivity.dailyFragment = new DailyFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("KEY_DAY", dailyData);
				bundle.putString("KEY_TIMEZONE", timezone);
				bundle.putInt("KEY_OFFSET", timezoneOffsetMillis);
				bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
				mainActivity.dailyFragment.setArguments(bundle);
				NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mainActivity.showFragment(mainActivity.dailyFragment, true);
				break;
			case R.id.llMoreHour:
				if(hourlyData.size() == 0){
					return;
				}
				mainActivity.hourlyFragment = new HourlyFragment();
				Bundle bundle1 = new Bundle();
				bundle1.putSerializable("KEY_HOURLY", hourlyData);
				bundle1.putSerializable("KEY_DAY", dailyData);
				bundle1.putString("KEY_TIMEZONE", timezone);
				bundle1.putInt("KEY_OFFSET", timezoneOffsetMillis);
				bundle1.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
				mainActivity.hourlyFragment.setArguments(bundle1);
				NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mainActivity.showFragment(mainActivity.hourlyFragment, true);
				break;
			case R.id.tv_detail_currently:
				if (detailPopup == null) {
					detailPopup = new WeatherDetailDialogs();
				}
				detailPopup.showCurrentlyDialog(getContext(), currently, timezoneOffsetMillis, today);
				break;
			case R.id.tv_detail_weather_detail:
				if (detailPopup == null) {
					detailPopup = new WeatherDetailDialogs();
				}
				detailPopup.showWeatherDetailDialog(getContext(), weatherEntity, currently, timezoneOffsetMillis);
				break;
            case R.id.btn_radar_address:
            case R.id.tv_overlay_web_radar:
				if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
			default:

				break;
		}
	}


	/**
	 * paused is cleared first, so a radar load posted by refreshRadar can run.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if(radarWebView != null) {
			refreshRadar();
		}
	}

	/**
	 * paused is set before the radar is released, so delayed loads that fire afterwards return
	 * early.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		paused = true;
		if(!WeatherFormatter.isRadarDisabled()) {
			cancelRadarRefresh();
			releaseRadar();
		}
	}

	/**
	 * Taps from the adapters on a day or hour row open the full daily or hourly page, as the more
	 * links do, but without their empty-data check.
	 */
	@Override
	public void onViewToggled(View view, boolean newState) {
		switch (view.getId()){
			case R.id.ll_day:
				mainActivity.dailyFragment = new DailyFragment();
				Bundle bundle1 = new Bundle();
				bundle1.putSerializable("KEY_DAY", dailyData);
				bundle1.putString("KEY_TIMEZONE", timezone);
				bundle1.putInt("KEY_OFFSET", timezoneOffsetMillis);
				bundle1.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
				mainActivity.dailyFragment.setArguments(bundle1);
				NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mainActivity.showFragment(mainActivity.dailyFragment, true);
				break;
			case R.id.ll_hour:
				mainActivity.hourlyFragment = new HourlyFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("KEY_HOURLY", hourlyData);
				bundle.putSerializable("KEY_DAY", dailyData);
				bundle.putString("KEY_TIMEZONE", timezone);
				bundle.putInt("KEY_OFFSET", timezoneOffsetMillis);
				bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
				mainActivity.hourlyFragment.setArguments(bundle);
				NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mainActivity.showFragment(mainActivity.hourlyFragment, true);
				break;
		}
	}

	/**
	 * Tapping a day name opens the hourly page for that day, with the address coordinates, the
	 * zone string, the day's time and the day's data. Any failure, such as a bad position or
	 * missing geometry, is logged and nothing opens.
	 */
	@Override
	public void onViewSelected(View view, int position, boolean newState) {
		switch (view.getId()){
			case R.id.tv_day_of_week:
				try{
					if(weatherEntity != null){
						String formattedAddress = address.getFormatted_address();
						double latitude = address.getGeometry().getLocation().getLat();
						double longitude = address.getGeometry().getLocation().getLng();
						long time = weatherEntity.getDaily().getData().get(position).getTime();
						mainActivity.hourlyWeatherFragment = HourlyWeatherFragment.newInstance(formattedAddress, timezone, latitude, longitude, time);
						mainActivity.hourlyWeatherFragment.setDayData(weatherEntity.getDaily().getData().get(position));
						mainActivity.hourlyWeatherFragment.setUseCurrentAddress(address.isCurrentAddress);
						NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
						mainActivity.showFragment(mainActivity.hourlyWeatherFragment, true);
					}
				}catch (Exception e){
					DebugLog.loge(e);
				}
				break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Formats the present moment, not the time in the data, with the location offset. In 12-hour
	 * format the period goes in its own label; in 24-hour format that label is emptied.
	 */
	@Override
	public void updateCurrentTime() {
        try {
            if (!is12HourFormat()) {
                hourText.setText(DateFormatter.formatCurrentTime(getContext(), timezoneOffsetMillis, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatter.formatCurrentTime(getContext(), timezoneOffsetMillis, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatCurrentTime(getContext(), timezoneOffsetMillis, "a"));
            }
        }catch (Exception e){
            DebugLog.loge(e);
        }
	}
}
