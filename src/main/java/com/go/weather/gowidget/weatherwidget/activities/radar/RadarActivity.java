/*
 * Shows a radar map in a WebView centred on one saved address, and lets the user step between
 * addresses, pick an overlay type and leave through buttons or a drawer. A RadarLocationPresenter
 * is built in onCreate from the address id in the intent and reports selections to
 * onAddressSelected. The first selection loads the whole page, and later ones only recentre it by
 * injected JavaScript. Overlay and unit changes go to RadarOverlay against the same WebView. One
 * Handler carries both the 90-second load timeout and the delayed recentring after the first page
 * finish, and onDestroy clears everything pending on it.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.go.weather.gowidget.weatherwidget.FeatureFlags;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.MyLocationActivity;
import com.go.weather.gowidget.weatherwidget.activities.radar.dropmenu.RadarDropMenuView;
import com.go.weather.gowidget.weatherwidget.base.BaseActivity;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.utils.BackgroundUtils;
import com.go.weather.gowidget.weatherwidget.utils.navigation.NavigationItem;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.radar.overlay.RadarOverlay;
import com.go.weather.gowidget.weatherwidget.fragments.NavigationMenuRadar;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Radar screen: a WebView map centred on the selected address, with an overlay picker, address
 * stepping and a navigation drawer. Every normal exit goes through finishWithResult, which hands the
 * current address back to the caller.
 */
public class RadarActivity extends BaseActivity implements RadarView
{
	@BindView(R.id.tv_address_radar)
	TextView tvAddressRadar;
	@BindView(R.id.tv_type_radar)
	TextView tvTypeRadar;
	@BindView(R.id.iv_drop_menu)
	ImageView ivDropMenu;
	@BindView(R.id.iv_close_radar)
	ImageView ivCloseRadar;
	@BindView(R.id.web_view_radar)
	WebView webViewRadar;
	@BindView(R.id.tv_progress)
	TextView tvProgress;
	@BindView(R.id.rl_progress)
	RelativeLayout rlProgress;
	@BindView(R.id.fr_drop_menu_radar)
	FrameLayout frDropMenuRadar;
	@BindView(R.id.ll_ads_radar)
	LinearLayout llAdsRadar;
	@BindView(R.id.drawer_layout_radar)
	DrawerLayout drawerLayoutRadar;
	@BindView(R.id.iv_previous_radar)
	ImageView ivPreviousRadar;
	@BindView(R.id.iv_next_radar)
	ImageView ivNextRadar;

	/**
	 * Set to this in onCreate and used as the Context for the presenter, preferences and toasts.
	 */
	private Context context;
	/**
	 * Starts as the ADDRESS_ID extra, or null when that extra is absent, and is passed to the
	 * presenter. It is then overwritten by each selection and by the HOME menu item.
	 */
	private String addressId;
	/**
	 * Tracks whether the overlay drop menu is shown. toggleDropMenu flips it, and both a type pick
	 * and a reload lower it before hiding the menu.
	 */
	private boolean dropMenuOpen = false;
	/**
	 * False until the first onPageFinished. It decides whether a selection loads the full page or
	 * only recentres it, and it makes the post-load recentring run only once.
	 */
	private boolean initialLoadDone = false;
	/**
	 * Read from the HIDE_RATE extra and only handed to the navigation menu fragment.
	 */
	private boolean hideRate = false;
	/**
	 * Raised when MyLocationActivity reports a changed list, so that finishWithResult adds the
	 * change flag.
	 */
	private boolean addressListChanged = false;

	private RadarLocationPresenter presenter;
	/**
	 * Created lazily by resetLoadingTimeout or onPageFinished. It is shared by the timeout task
	 * and the delayed recentring tasks.
	 */
	private Handler handler;

	/**
	 * The last map centre, which stays 0,0 until an address is selected. Written by
	 * onAddressSelected and setMapView, and read by onReload and loadRadarPage.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;

	/**
	 * The overlay key in use. It is replaced by the stored preference in onCreate and by each drop
	 * menu pick, and setMapView reapplies it.
	 */
	private String radarType = RadarOverlay.defaultOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_radar);
		ButterKnife.bind(this);
		context = this;
		radarType = PreferenceHelper.getRadarType(context);
		// With no stored type yet, the default overlay is saved, as the drop menu does.
		if (radarType.isEmpty()) PreferenceHelper.setRadarType(context, radarType = RadarOverlay.defaultOverlay);
		// The extras must be read before the presenter is built, because the presenter takes
		// addressId.
		readIntentExtras();
		presenter = new RadarLocationPresenter(context, addressId);
		presenter.attachView(this);
		// The page itself is only loaded from onAddressSelected, so nothing is shown until the
		// presenter reports an address.
		presenter.selectSavedAddress();

		loadAds();

        tvTypeRadar.setText(RadarOverlay.getOverlayTitle(context, radarType));

        // Setup Navigation Menu
		NavigationMenuRadar fragment = NavigationMenuRadar.newInstance(hideRate);
		// The menu is added under the tag TAG_NAVIGATION_MENU into fr_navigation_menu_radar, and
		// its picks arrive at onItemSelected.
		WeatherFormatter.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", fragment, R.id.fr_navigation_menu_radar);
		fragment.setOnMenuItemSelectedListener(this);
	}

    /**
     * Both extras are optional. With no extras at all, addressId stays null and hideRate stays
     * false.
     */
    private void readIntentExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ADDRESS_ID")) {
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            }
            if (extras.containsKey("HIDE_RATE")) {
                hideRate = extras.getBoolean("HIDE_RATE");
            }
        }
    }
    
    @OnClick(R.id.btn_menu_radar)
    void onMenuClicked() {
    	drawerLayoutRadar.openDrawer(GravityCompat.START);
    }

	@OnClick(R.id.tv_address_radar)
	void onOpenMyLocation() {
		Intent intent = new Intent(context, MyLocationActivity.class);
		// Request code 110 is the only one onActivityResult handles. Any other code goes straight
		// to super.
		startActivityForResult(intent, 110);
	}

	@OnClick(R.id.iv_next_radar)
	void onNextAddress() {
		// When offline, the tap only shows a toast and the presenter is not asked to move.
		if(!UtilsLib.isNetworkConnect(context)) {
			UtilsLib.showToast(context, context.getString(R.string.network_not_found));
			return;
		}
		presenter.nextAddress();
	}

	@OnClick(R.id.iv_previous_radar)
	void onPreviousAddress() {
		if(!UtilsLib.isNetworkConnect(context)) {
			UtilsLib.showToast(context, context.getString(R.string.network_not_found));
			return;
		}
		presenter.previousAddress();
	}

    @OnClick(R.id.fab_weather_forecast)
    void onShowWeatherForecast() {
		// Same offline refusal as the stepping buttons. Online, the result carries whatever
		// addressId holds now.
		if(!UtilsLib.isNetworkConnect(context)) {
			UtilsLib.showToast(context, context.getString(R.string.network_not_found));
			return;
		}
        finishWithResult();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Recentres the already loaded map; it does not reload the page. The menu is closed, so
        // the flag is lowered for the next tap to open it.
        setMapView(latitude, longitude);
		dropMenuOpen = false;
		hideDropMenu();
    }

	@OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
		dropMenuOpen = false;
	    tvTypeRadar.setText(type.title);
    	hideDropMenu();
    	radarType = type.type;
		RadarOverlay.applyOverlay(context, webViewRadar, type.type);
    }

	@Override
	public void onTemperatureUnitChanged()
	{
		super.onTemperatureUnitChanged();
		// Each hook refreshes the metric for one overlay family only: temperature here,
		// wind/clouds/waves on the wind speed unit, pressure on the pressure unit, rain/snow on
		// the precipitation unit. They read the stored preference, not radarType.
		if(PreferenceHelper.getRadarType(context).equals(RadarOverlay.OverlayType.TEMPERATURE.toString()))
		{
			RadarOverlay.applyMetric(context, webViewRadar, RadarOverlay.OverlayType.TEMPERATURE.toString());
		}
	}

	@Override
	public void onWindSpeedUnitChanged()
	{
		super.onWindSpeedUnitChanged();
		if(PreferenceHelper.getRadarType(context).equals(RadarOverlay.OverlayType.WIND.toString())
				|| PreferenceHelper.getRadarType(context).equals(RadarOverlay.OverlayType.CLOUDS.toString())
				|| PreferenceHelper.getRadarType(context).equals(RadarOverlay.OverlayType.WAVES.toString()))
		{
			// Unlike the other hooks, this one passes the stored type itself, because three
			// overlay types share this unit.
			RadarOverlay.applyMetric(context, webViewRadar, PreferenceHelper.getRadarType(context));
		}
	}

	@Override
	public void onPressureUnitChanged()
	{
		super.onPressureUnitChanged();
		if(PreferenceHelper.getRadarType(context).equals(RadarOverlay.OverlayType.PRESSURE.toString()))
		{
			RadarOverlay.applyMetric(context, webViewRadar, RadarOverlay.OverlayType.PRESSURE.toString());

		}
	}

	@Override
	public void onPrecipitationUnitChanged()
	{
		super.onPrecipitationUnitChanged();
		if(PreferenceHelper.getRadarType(context).equals(RadarOverlay.OverlayType.RAIN_SNOW.toString()))
		{
			RadarOverlay.applyMetric(context, webViewRadar, RadarOverlay.OverlayType.RAIN_SNOW.toString());
		}
	}

	@Override
    public void onAddressSelected(Address address) {
        // addressId holds the formatted address text; that is what finishWithResult returns as
        // ADDRESS_NAME and what onActivityResult selects by name.
        addressId = address.getFormatted_address();
        tvAddressRadar.setText(address.getFormatted_address());
        tvTypeRadar.setText(RadarOverlay.getOverlayTitle(context, PreferenceHelper.getRadarType(context)));
        // loadRadarPage builds its URL from these fields, so they must be set before the branch
        // runs.
        latitude = address.getGeometry().getLocation().getLat();
        longitude = address.getGeometry().getLocation().getLng();
        // Before the first page finishes, each selection starts a fresh full load. After that, the
        // loaded map is only moved.
        if (!initialLoadDone) {
	        loadRadarPage();
        }
        else {
	        setMapView(latitude, longitude);
        }
    }

	/**
	 * Moves the loaded map by injecting a JavaScript call, then reapplies the current overlay. For
	 * example, 10.5 and 106.7 give javascript:W.maps.setView([10.5,106.7]). Double concatenation
	 * always uses a dot, so the array literal does not depend on locale. The fields are stored
	 * first, so they stay updated even if the injection throws.
	 */
	public void setMapView(double latitude, double longitude)
	{
		try {
			this.latitude = latitude;
			this.longitude = longitude;
			String currentJS = "W.maps.setView([" + latitude + "," + longitude + "])";
			webViewRadar.loadUrl("javascript:" + currentJS);
			RadarOverlay.applyOverlay(context, webViewRadar, radarType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    @Override
    public void setNavigationButtonsVisible(boolean visible) {
	    // GONE rather than INVISIBLE, so the hidden buttons take up no layout space.
	    if (visible) {
		    ivNextRadar.setVisibility(View.VISIBLE);
		    ivPreviousRadar.setVisibility(View.VISIBLE);
	    }
	    else {
		    ivNextRadar.setVisibility(View.GONE);
		    ivPreviousRadar.setVisibility(View.GONE);
	    }
    }

	@Override
	public void onItemSelected(NavigationItem item) {
		// The drawer is closed before any action, including for a null item. Items not matched
		// below only close it.
		if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
			drawerLayoutRadar.closeDrawer(GravityCompat.START);
		}

		if (item == null) {
			return;
		}

        if (item == NavigationItem.HOME) {
        	// HOME returns the presenter's first address instead of the one currently shown.
        	addressId = presenter.getFirstAddress();
            finishWithResult();
        }
        else if(item == NavigationItem.MANAGER_LOCATION) {
            Intent intent = new Intent(context, MyLocationActivity.class);
            startActivityForResult(intent, 110);
        }
        else if(item == NavigationItem.WEATHER_FORECAST) {
	        // This exit skips the network check that the forecast button makes.
	        finishWithResult();
        }
	}

    /**
     * The result is always RESULT_OK. ADDRESS_NAME can be null when no extra came in and no
     * address was ever selected. The change flag's value is its own key, and only its presence
     * matters, as in onActivityResult.
     */
    public void finishWithResult() {
		final Intent data = new Intent();
		data.putExtra("ADDRESS_NAME", addressId);
		// Check if address list has been changed?
		if (addressListChanged) {
			data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
		}
		setResult(RESULT_OK, data);
	    finish();
    }

	/**
	 * Starts the full page load and installs the clients that track it. The URL is the
	 * radar_page_base resource followed directly by the latitude. For example, 10.5 and 106.7
	 * append 10.5&lng=106.7&overlay= and then the overlay name.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadRadarPage()
	{
		// JavaScript must be enabled, or the later javascript: calls from setMapView and
		// RadarOverlay would do nothing.
		webViewRadar.getSettings().setJavaScriptEnabled(true);
		final String urlRadar = getString(R.string.radar_page_base) + this.latitude + "&lng=" + this.longitude + "&overlay=" + RadarOverlay.toOverlayName(radarType);
		webViewRadar.loadUrl(urlRadar);
		webViewRadar.setBackgroundColor(Color.TRANSPARENT);
		webViewRadar.getSettings().setGeolocationEnabled(true);
		webViewRadar.getSettings().setSupportZoom(true);
		webViewRadar.getSettings().setAllowContentAccess(true);
		try {
			// Wrapped so that a failure here does not prevent the two clients below from being
			// installed.
			webViewRadar.onResume();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		webViewRadar.setWebChromeClient(new WebChromeClient(){
			@Override
			@SuppressLint("DefaultLocale")
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					// Shows the progress as a percentage, so 42 becomes 42%. Failures while
					// setting the text are ignored.
					tvProgress.setText(String.format("%d%%", newProgress));
				}
				catch (Exception e) {
				}
			}

			@Override
			public boolean onJsTimeout() {
				// On a script timeout the map is hidden and a network toast is shown. The default
				// return value is kept.
				if (webViewRadar != null) {
					webViewRadar.setVisibility(View.GONE);
					UtilsLib.showToast(getActivityContext(), R.string.network_not_found);
				}
				return super.onJsTimeout();
			}
		});
		webViewRadar.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Each page start hides the map behind the progress panel and restarts the
				// 90-second timeout. onPageFinished reverses both.
				webViewRadar.setVisibility(View.INVISIBLE);
				rlProgress.setVisibility(View.VISIBLE);
				resetLoadingTimeout();
				DebugLog.loge("\n" + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hide the promo banner, logo and open-in-app button, then fade the page in
				view.loadUrl("javascript:(function() { document.body.style.opacity='0'; setTimeout(function(){var promoter = document.querySelector('#windy-app-promo'); if(promoter) {promoter.style.display='none'}; var logo = document.querySelector('#logo'); if(logo){logo.style.display='none';}var element = document.querySelector('#open-in-app'); if(element) {element.style.display='none';} document.body.style.opacity='1'; }, 1500);   })()");

				super.onPageFinished(view, url);
				DebugLog.loge("\n" + url);
				try {
					// handler is also created here in case no page start was seen first.
					if (handler == null) {
						handler = new Handler();
					}
					handler.removeCallbacks(timeoutTask);
				} catch (Exception e) {
				}
				if (rlProgress != null) {
					rlProgress.setVisibility(View.GONE);
					webViewRadar.setVisibility(View.VISIBLE);
				}
				// Only the first finished page schedules the delayed recentring. Later finishes
				// just reveal the map.
				if(!initialLoadDone)
				{
					initialLoadDone = true;
					handler.postDelayed(() -> reloadAfterLoad(), 2500);
				}
			}

			// Runs 2.5 s after the first page finish. A null rlProgress ends it without touching
			// the web view. For any overlay other than temperature, the temperature metric is
			// applied before the map is recentred now and again later.
			private void reloadAfterLoad()
			{
				if(rlProgress == null)
				{
					return;
				}

				if(!radarType.equalsIgnoreCase(RadarOverlay.OverlayType.TEMPERATURE.toString()))
				{
					RadarOverlay.applyMetric(context, webViewRadar, RadarOverlay.OverlayType.TEMPERATURE.toString());
				}
				setMapView(latitude, longitude);

				handler.postDelayed(() -> setMapViewOnce(), 1500);

			}
			// The second recentring runs 1.5 s after the first, which is 4 s after the first page
			// finish in total.
			private void setMapViewOnce()
			{
				setMapView(latitude, longitude);
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Resource and HTTP errors are only logged. The progress panel is left to
				// onPageFinished or the timeout.
				super.onReceivedError(view, request, error);
				DebugLog.loge("");
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				DebugLog.loge("");
			}


		});
	}
	private void toggleDropMenu() {
		// Opening the menu needs a network connection, but closing it does not. Offline with the
		// menu closed, the flag stays false.
		if(!dropMenuOpen) {
			if (!UtilsLib.isNetworkConnect(context)) {
				UtilsLib.showToast(context, context.getString(R.string.network_not_found));
				return;
			}
		}
		// Flip Flag
		dropMenuOpen ^= true;
		if (dropMenuOpen) {
			showDropMenu();
		}
		else {
			hideDropMenu();
		}
	}

	private void showDropMenu() {
		frDropMenuRadar.setVisibility(View.VISIBLE);
		ivCloseRadar.setVisibility(View.VISIBLE);
		ivDropMenu.setVisibility(View.GONE);

		if (frDropMenuRadar != null) {
			// A new RadarDropMenuView is built on each opening, with this activity as its
			// listener. hideDropMenu removes all children, so the views do not pile up.
			RadarDropMenuView dropMenuView = new RadarDropMenuView(getActivityContext(), this);
			frDropMenuRadar.addView(dropMenuView);
		}
	}

	private void hideDropMenu() {
		frDropMenuRadar.removeAllViews();
		frDropMenuRadar.setVisibility(View.GONE);
		ivCloseRadar.setVisibility(View.GONE);
		ivDropMenu.setVisibility(View.VISIBLE);
	}

	private void resetLoadingTimeout()
	{
		if (handler == null) {
			handler = new Handler();
		}
		// Removing first keeps at most one pending timeout, so the 90000 ms window restarts from
		// the latest page start.
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, 90000L);
	}

	/**
	 * Stops a load that has not finished within 90 s and hides the progress panel. It does not
	 * change the web view's visibility.
	 */
	Runnable timeoutTask = new Runnable()
	{
		@Override
		public void run() {
			if(webViewRadar != null)
			{
				webViewRadar.stopLoading();
				rlProgress.setVisibility(View.GONE);
			}
		}
	};

	public void loadAds() {
		// The ad is built only when the feature flag is on and a connection exists. It is kept in
		// the static WeatherRegistry.radarAdView slot, and the listener shows or hides it
		// depending on the load outcome.
		if (FeatureFlags.IS_ENABLED && UtilsLib.isNetworkConnect(context)) {
			WeatherRegistry.radarAdView = BackgroundUtils.createAdView(getActivityContext(), new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					if (WeatherRegistry.radarAdView != null) {
						WeatherRegistry.radarAdView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (WeatherRegistry.radarAdView != null) {
						WeatherRegistry.radarAdView.setVisibility(View.VISIBLE);
					}
				}
			});
			BackgroundUtils.loadAd(llAdsRadar, WeatherRegistry.radarAdView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the list changed, the current addressId is reselected by name and the widgets are
		// refreshed. A returned KEY_FORMATTED_ADDRESS is selected after that, so with both extras
		// present it is the last selection made.
		if(resultCode == RESULT_OK && requestCode == 110)
		{
			if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
				addressListChanged = true;
				presenter.selectAddressByName(addressId);
				WeatherFormatter.updateWidgets(this);
			}
			if(data.hasExtra("KEY_FORMATTED_ADDRESS"))
			{
				final String formatted = data.getStringExtra("KEY_FORMATTED_ADDRESS");
				presenter.selectAddressByName(formatted);
			}


		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then falls to the default when the back stack entry count is
		// positive, and only otherwise leaves through finishWithResult.
		if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
			drawerLayoutRadar.closeDrawer(GravityCompat.START);
		}
		else if( getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		}
		else
		{
			finishWithResult();
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Exceptions are ignored so super.onDestroy always runs. Pending load tasks are
			// dropped, and the web view and this screen's ad in the shared slot are released.
			presenter.detachView();
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			// The slot is cleared only when its ad view was created with this activity as its
			// context. An ad view from another context is left in place.
			if (WeatherRegistry.radarAdView != null && WeatherRegistry.radarAdView.getContext() == this) {
				WeatherRegistry.radarAdView = null;
			}
			// Loading is stopped before destroy, so no load is still running when the view is
			// released.
			webViewRadar.stopLoading();
			webViewRadar.destroy();

		}
		catch (Exception e)
		{

		}
		super.onDestroy();
	}
}
