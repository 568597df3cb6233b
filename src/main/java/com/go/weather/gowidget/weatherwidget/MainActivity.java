/*
 * Runs the app's main weather screen. It builds a pager of saved addresses, shows a splash that
 * waits for an open-app interstitial, and then starts location detection, the lock-screen service
 * and several prompts. onCreate registers five broadcast receivers and an EventBus subscription,
 * which onDestroy releases. Every reload path refills addressList from stored addresses and calls
 * ensureAdItem so one ad entry sits last, then either rebuilds the pager or notifies the adapter.
 * A location arrives either as a LocationService broadcast in locationReceiver or as an IP lookup
 * answered through onSuccess and onError. Back navigation pops fragments, closes the drawer, or
 * runs the rate, exit-interstitial and exit-dialog sequence.
 */
package com.go.weather.gowidget.weatherwidget;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.go.weather.gowidget.weatherwidget.activities.BaseActivity;
import com.go.weather.gowidget.weatherwidget.activities.MyLocationActivity;
import com.go.weather.gowidget.weatherwidget.activities.radar.RadarActivity;
import com.go.weather.gowidget.weatherwidget.adapter.WeatherPagerAdapter;
import com.go.weather.gowidget.weatherwidget.video.VideoBackground;
import com.go.weather.gowidget.weatherwidget.custom.CustomViewPager;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.Preference;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.IpLocationHelper;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.AutoStartChecker;
import com.go.weather.gowidget.weatherwidget.utils.BackgroundUtils;
import com.go.weather.gowidget.weatherwidget.utils.ExternalLinks;
import com.go.weather.gowidget.weatherwidget.utils.GeoPlaceStore;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.fragments.DailyFragment;
import com.go.weather.gowidget.weatherwidget.fragments.HourlyFragment;
import com.go.weather.gowidget.weatherwidget.fragments.HourlyWeatherFragment;
import com.go.weather.gowidget.weatherwidget.fragments.NavigationDrawerFragment;
import com.go.weather.gowidget.weatherwidget.models.Event;
import com.go.weather.gowidget.weatherwidget.models.FamousCity;
import com.go.weather.gowidget.weatherwidget.models.LiveBackgroundRes;
import com.go.weather.gowidget.weatherwidget.models.LocationNetwork;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.LocationService;
import com.go.weather.gowidget.weatherwidget.service.OngoingNotificationService;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.go.weather.gowidget.weatherwidget.weather.customview.InfinitePagerHandler;
import com.go.weather.gowidget.weatherwidget.weather.indicator.CirclePageIndicator;
import com.go.weather.gowidget.weatherwidget.weather.listeners.DebouncedClickListener;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnResultListener;
import com.go.weather.gowidget.weatherwidget.widget_guide.AppWidgetSettingActivity;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weatherapp.lib.RateDialog;
import com.weatherapp.lib.WeatherLib;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnResultListener {
    /**
     * Assigned in initViews from the fragment with id navigation_drawer. It is static and several
     * callers check it for null before use, so code that runs before initViews must do the same.
     */
    public static NavigationDrawerFragment navigationDrawer;
    private CirclePageIndicator pageIndicator;
    private View splashView;
    private CustomViewPager pager;
    private Toolbar toolbar;
    private LinearLayout titleLayout, locationLayout, lockHomeLayout;
    private RelativeLayout optionHomeLayout, videoLayout;
    private TextView titleText, lockText;
    private ImageView homeImage, locationImage, giftImage, lockImage;
    /**
     * Wraps the pager, adapter and addressList, and receives page events from the indicator.
     * setupPager creates a new one on every call.
     */
    private InfinitePagerHandler pageChangeListener;
    private WeatherPagerAdapter pagerAdapter;
    /**
     * Holds the stored addresses followed by exactly one ad entry, kept last by ensureAdItem.
     * setupPager hands this list to the adapter and the page handler. Most refresh paths clear and
     * refill it in place before notifyAddressesChanged, while reloadAddresses swaps in a new list
     * and rebuilds the pager.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * firstSettings mirrors the persisted KEY_FIRT_SETTINGS flag; once the GPS settings dialog has
     * been offered it is written back as false so the startup offer is made only once.
     */
    private boolean currentLocationEnabled, lockScreenEnabled, firstSettings;
    /**
     * In static-background mode this holds a drawable id; in live mode setBackgroundByName stores
     * getColorBackgroundRes() here and it is passed to setBackgroundColor, so its meaning depends
     * on WeatherFormatter.isLiveBackgroundEnabled().
     */
    private int backgroundRes;
    /**
     * Remembers the last title passed to setTitle so handleBack and goBack can restore it when the
     * home screen returns.
     */
    private String titleString;
    private android.support.v7.app.AlertDialog exitDialog;

    private ConnectivityManager connectivityManager;
    private android.support.v7.app.AlertDialog networkErrorDialog;
    private InterstitialAd interstitialAd;
    /**
     * Read from the launch intent in initViews; while hasWidgetExtra is true, pager rebuilds and
     * location results jump to the address named by widgetLocationKey.
     */
    private boolean hasWidgetExtra;
    private String widgetLocationKey;
    /**
     * Kept so onTick can cancel the countdown before finishing the splash early.
     */
    private CountDownTimer splashTimer;
    private IpLocationHelper ipLocationHelper;
    private ProgressDialog progressDialog;
    private com.afollestad.materialdialogs.MaterialDialog proVersionDialog;
    private com.afollestad.materialdialogs.MaterialDialog interstitialDialog;
    /**
     * Set by a tap on the location icon and consumed where a location result moves the pager to
     * page 1; cleared on the GPS low-accuracy cancel and on a permission denial so later results
     * leave the page alone.
     */
    private boolean pendingLocationRequest = false;
    /**
     * Used without a null check by the lock icon handler, the turn-off dialog and the 1102 result
     * branch, so it has to be set through setLockScreenListener before those run.
     */
    private OnResultListener lockScreenListener;
    /**
     * Each counter tracks retries for one ad kind and goes back to 0 on success or after the last
     * retry; adShowCount instead counts fragment pops in handleBack to pace showAdIfReady.
     */
    private int giftAdRetryCount = 0, bannerAdRetryCount = 0, bannerPageRetryCount = 0, exitBannerRetryCount = 0,
            interstitialRetryCount = 0, adShowCount = 0;
    /**
     * Set only by showNetworkError; nothing here sets it back to false, and while true it
     * suppresses the rate dialog on exit and is passed to the radar screen.
     */
    public boolean networkFailed = false;
    public boolean openAppSettingsFlag = false;
    /**
     * True between onStop and the next onResume; onSplashFinished checks it so an interstitial is
     * not shown while the app is hidden.
     */
    public volatile boolean inBackground = false;
    /**
     * Set by localeReceiver; onRestoreInstanceState reads it to relaunch the activity in a fresh
     * task.
     */
    public volatile boolean restartNeeded = false;
    /**
     * Cleared in onDestroy; the IP-location callbacks check it so a result arriving after
     * destruction does not touch views.
     */
    public volatile boolean isAlive = true;
    /**
     * Set when showAdIfReady shows the interstitial; handleBackPressed then skips the exit
     * interstitial and goes straight to the exit dialog.
     */
    public volatile boolean exitAdShown = false;
    /**
     * Set when the splash hands off to the interstitial; the ad's onAdClosed() sees it and runs
     * initAfterAd, so startup work waits until the ad is dismissed.
     */
    private volatile boolean afterSplashAdPending = false;
    /**
     * Set when back press shows the interstitial; onAdOpened() then builds the exit dialog so it
     * is already waiting when the ad closes.
     */
    private volatile boolean exitAdPending = false;
    /**
     * Drives the 100 ms polling in exitCheckRunnable; it is set to null once the rate dialog is
     * dismissed and the activity finishes.
     */
    private Handler delayHandler = new Handler();
    /**
     * Video resource chosen by the last setBackgroundByName call; updateBackground and goBack
     * replay it when the home screen returns in live mode.
     */
    private int videoBackgroundRes = 0;
    /**
     * Lets setBackgroundByName skip restarting the video when the same background name arrives
     * again; starts null so the first name always switches.
     */
    private String lastBackgroundName = null;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;
    public HourlyFragment hourlyFragment;
    public DailyFragment dailyFragment;
    public HourlyWeatherFragment hourlyWeatherFragment;
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    /**
     * Passed to the auto-start settings flow; once that dialog reports an action, the toolbar
     * warning is hidden and the drawer's auto-start entry is asked to hide itself if it is unused.
     */
    public com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback autoStartDialogListener = (dialog, action)->{
        ivWarningAutoStartManager.setVisibility(View.GONE);
        if(navigationDrawer!=null){
            navigationDrawer.hideAutoStartManagerIfUnused();
        }
    };
    private VideoBackground videoBackground;

    /**
     * Minimum time the splash image stays up; startSplashTimer adds 5000 ms on top unless
     * FeatureFlags.IS_DEBUG.
     */
    private static int splashDelayMs = 2000;

    /**
     * Overwritten by every onCreate; getInstance returns it.
     */
    public static MainActivity instance;

    /**
     * Created lazily in showTitleMarquee and reused so the pending marquee switch can be
     * cancelled.
     */
    Handler handler;

    /**
     * Returns the activity last stored in onCreate; if none has been created yet, a plain instance
     * built with the constructor is stored and returned instead.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Stores the callback told about lock-screen on/off changes made from this screen.
     */
    public void setLockScreenListener(OnResultListener onResultListener) {
        this.lockScreenListener = onResultListener;
    }

    /**
     * Startup order matters: views must exist before ButterKnife.bind and initViews, initViews
     * must run before startSplashTimer because the timer uses splashView and mProgressLoading, and
     * the open-app interstitial load starts before the timer so its first tick can see it.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        // Passing null instead of savedInstance means FragmentActivity does not restore saved
        // fragments, so every creation starts from a clean fragment state.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        RateDialog.language = AppContextHelper.getLocale(getResources()).getLanguage();

        BaseApplication.mainActivityCreated = true;

        UtilsLib.preventCrashError(this);

        ipLocationHelper = new IpLocationHelper(this);

        // Read before initViews because initAfterAd and the 115 result branch use it to decide
        // whether to offer the GPS settings dialog.
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // All five receivers registered here are unregistered in onDestroy; the two lists have to
        // change together.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.go.weather.gowidget.weatherwidgetBROADCAST_LOCATION_SERVICE_ACTION"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.go.weather.gowidget.weatherwidget.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Assigned before initViews so code reached through getInstance during view setup sees
        // this activity.
        instance = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        initViews();

        checkAutoStartManager();

        // Calling run() rather than start() executes the lambda on the calling main thread, so the
        // interstitial request is issued before the splash timer starts.
        new Thread(() -> showOpenAppAd()).run();
        startSplashTimer();
        handleWidgetSettingsIntent();
        loadFamousCities();
        // After 2 seconds the weather library is registered and the banner, page, exit-dialog and
        // gift ads begin loading, which keeps those loads clear of the splash start.
        new Handler().postDelayed(() -> showInterstitialAfterSplash(), 2000);
        scheduleOldHourlyDataCleanup();

        // Matched by unregister in onDestroy; onMessageEvent receives Event values on the main
        // thread.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // With no connection at launch, showNetworkError marks the session as failed, which hides
        // the rate option and puts the adapter in edit mode.
        if (!UtilsLib.isNetworkConnect(this)) {
            showNetworkError();
        }
    }

    private void showOpenAppAd() {
        loadInterstitial(getString(R.string.interstitial_open_app));
    }

    private void showInterstitialAfterSplash() {
        registerWeatherLib();
        loadAllAds();
    }

    /**
     * Maps app-wide events to screen actions: toggle the dark overlay, recreate the activity,
     * toggle the drawer through goBack, or recheck the auto-start warning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        }else if (event == Event.RECREATE_APP) {
            recreate();
        }else if(event==Event.OPEN_NAV_MENU){
            goBack();
        }else if(event == Event.CHECK_AUTO_START_MANAGER){
            checkAutoStartManager();
        }
    }

    /**
     * Shows a warning only when at least one of ongoing notification, lock screen, daily
     * notification or weather news is enabled. The warning appears either as the toolbar icon or
     * as a drawer entry, chosen by AutoStartChecker.canShowWarningIcon. With all four features
     * off, both forms are hidden.
     */
    public void checkAutoStartManager(){
        if(!WeatherFormatter.isOngoingNotificationEnabled(getContext()) && !WeatherFormatter.isLockScreenEnabled(getContext()) && !WeatherFormatter.isDailyNotificationEnabled(getContext())&&!WeatherFormatter.isWeatherNewsEnabled(getContext())){
            DebugLog.loge("RETURN when do not any background running function have enabled");
            if(ivWarningAutoStartManager!=null)ivWarningAutoStartManager.setVisibility(View.GONE);
            if(navigationDrawer!=null)navigationDrawer.hideAutoStartManagerIfUnused();
            return;
        }
        // An icon that is already visible stays as it is, so repeated events do not toggle it or
        // move the warning into the drawer.
        if(ivWarningAutoStartManager!=null && ivWarningAutoStartManager.getVisibility()==View.VISIBLE){
            return;
        }
        // Below this point ivWarningAutoStartManager is used without a null check, so this method
        // must not be reached before ButterKnife.bind.
        if (AutoStartChecker.shouldCheckAutoStart(getContext())) {
            DebugLog.loge("shouldShowEnableAutoStart");
            if(AutoStartChecker.canShowWarningIcon(getContext())){
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            }else{
                if(navigationDrawer!=null)navigationDrawer.showAutoStartManager();
            }
        }else{
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if(navigationDrawer!=null)navigationDrawer.hideAutoStartManagerIfUnused();
        }
    }

    /**
     * Runs once per launch after the splash, either directly or after the open-app ad closes.
     * Location work needs a connection, but the lock-screen service, the settings-open check, the
     * pro-version counter and the news-permission prompt run even when offline.
     */
    private void initAfterAd() {
        if (WeatherFormatter.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // GPS is offered only on the first run with permission; later launches with GPS
                // off start LocationService anyway.
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", firstSettings, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        // scheduleAppSettingsOpen has to run before scheduleThirdAd because it sets
        // openAppSettingsFlag, which makes scheduleThirdAd skip the pro-version counter.
        updateLockScreenService();
        scheduleAppSettingsOpen();
        scheduleThirdAd();
        showNewsPermissionDialog(true);
    }

    private void onSplashFinished() {
        // initAfterAd runs here only when the activity is in the background or no ad is ready.
        // Otherwise the ad is shown and initAfterAd is deferred to the listener's onAdClosed() callback
        // through afterSplashAdPending.
        if (inBackground || interstitialAd == null || !interstitialAd.isLoaded()) {
            initAfterAd();
            mProgressLoading.setVisibility(View.GONE);
        } else {
            afterSplashAdPending = true;
            interstitialAd.show();
        }

        // Hidden in both branches so the ad or the pager is what remains on screen.
        splashView.setVisibility(View.GONE);
    }

    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);

        // With splashDelayMs at 2000 the countdown lasts 7000 ms in release builds and 2000 ms in
        // debug builds, ticking every 100 ms.
        long totalMs = splashDelayMs + (FeatureFlags.IS_DEBUG ? 0 : 5000);
        splashTimer = new CountDownTimer(totalMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ends the splash early when no interstitial exists, or when interstitialAd.isLoaded() is
                // true while BaseApplication.isMainResumed() holds. The timer is cancelled first so
                // onFinish cannot run onSplashFinished a second time.
                if (interstitialAd == null || (interstitialAd != null && interstitialAd.isLoaded() && BaseApplication.isMainResumed())) {
                    splashTimer.cancel();
                    onSplashFinished();
                    return;
                }

                // totalMs - millisUntilFinished is the elapsed time. With 7000 ms total and
                // millisUntilFinished = 4900, 2100 ms have passed, so the splash image is hidden.
                // mProgressLoading stays visible until onSplashFinished.
                if (totalMs - millisUntilFinished >= splashDelayMs) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Reached only when no tick ended the splash early, meaning an ad exists but was
                // not loaded while resumed within the whole countdown.
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    /**
     * Opens the widget settings screen when the launch intent asks for it; the extra is removed
     * afterwards so calling this again on the same intent does not reopen the screen.
     */
    public void handleWidgetSettingsIntent() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS"))
        {
            startActivity(new Intent(getContext(), AppWidgetSettingActivity.class));
            // removeExtra changes the activity's own intent, so a later getIntent() no longer sees
            // the request.
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * The flag is set synchronously so scheduleThirdAd can read it; the drawer opens 200 ms later
     * through goBack, which opens it when the back stack is empty.
     */
    public void scheduleAppSettingsOpen() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettingsFlag = true;
        }

        new Handler().postDelayed(() -> openSettingsIfRequested(), 200);
    }

    private void openSettingsIfRequested() {
        if (openAppSettingsFlag) {
            goBack();
        }
    }

    /**
     * The exit interstitial is offered only if it is loaded and no interstitial was shown earlier
     * by showAdIfReady; exitAdPending makes onAdOpened() build the exit dialog behind the ad.
     */
    public void handleBackPressed() {
        if (interstitialAd != null && interstitialAd.isLoaded() && !exitAdShown) {
            exitAdPending = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Persists how often the news overlay prompt was cancelled; the count only grows.
     */
    private void incrementCancelOverlayCount() {
        int count = SharedPreference.getInt(this, "com.go.weather.gowidget.weatherwidgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1;
        SharedPreference.setInt(this, "com.go.weather.gowidget.weatherwidgetCOUNT_CANCEL_OVERLAY_PERMISSION", count);
    }

    /**
     * True once the user has cancelled the overlay prompt at least twice; showNewsPermissionDialog
     * uses it to turn news off instead of asking again.
     */
    private boolean shouldShowOverlayPrompt() {
        return SharedPreference.getInt(this, "com.go.weather.gowidget.weatherwidgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    /**
     * Stops when news is off, the overlay permission is already granted, or the prompt is already
     * showing. Example: after two cancels the counter is 2, so the next call with canShow true
     * disables news and shows nothing, while canShow false still shows the dialog.
     */
    public void showNewsPermissionDialog(boolean canShow) {
        if (!NewsWidgetHelper.isNewsEnabled(getContext()) || WeatherFormatter.canDrawOverlays(this)) {
            return;
        }

        if (interstitialDialog != null && interstitialDialog.isShowing()) {
            return;
        }

        // Disabling news here makes the first check return early on every later call, so the
        // prompt stops appearing.
        if (shouldShowOverlayPrompt() && canShow) {
            NewsWidgetHelper.setNewsEnabled(getContext(), false);
            return;
        }

        // The dialog is stored in interstitialDialog so the isShowing guard above can find it.
        interstitialDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, action)->{onNewsPermissionCancelled(dialog, action);})
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, action)->{onNewsPermissionGranted(dialog, action);})
                .build();

        interstitialDialog.show();
    }

    private void onNewsPermissionCancelled(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        incrementCancelOverlayCount();
    }

    /**
     * Only requests the overlay permission; news stays enabled and the next call reads
     * canDrawOverlays again.
     */
    private void onNewsPermissionGranted(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Builds the open-app interstitial through BackgroundUtils and keeps it in interstitialAd. The
     * splash timer, onSplashFinished and the back-press flow all read that field.
     */
    private void loadInterstitial(final String adsId) {
        // Returning here leaves interstitialAd as it was, null at startup, so the splash timer
        // ends on its first tick.
        if (!FeatureFlags.IS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }

        interstitialAd = BackgroundUtils.loadInterstitialAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // With retries off, a failure nulls the ad at once so the splash timer stops
                // waiting for it on the next tick.
                if (!WeatherFormatter.isAdRetryEnabled()) {
                    interstitialAd = null;
                    return;
                }

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + interstitialRetryCount + "\n---");
                // Each failure moves to the next ad unit: the first failure loads the retry_1 id,
                // the second loads retry_2, and the third sets the ad to null and resets the
                // counter. Every retry replaces interstitialAd with a new, unloaded object, so the
                // splash keeps waiting until its countdown ends or a load succeeds.
                if (interstitialRetryCount < 2) {
                    interstitialRetryCount++;
                    if (interstitialRetryCount == 1) { //Re-loading interstitial ad_1
                        loadInterstitial(getString(R.string.interstitial_open_app_retry_1));
                    } else if (interstitialRetryCount == 2) { //Re-loading interstitial ad
                        loadInterstitial(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    interstitialAd = null;
                    interstitialRetryCount = 0;
                }
            }

            // Only the back-press flow sets exitAdPending, so an interstitial opened from the
            // splash or from showAdIfReady does not build the exit dialog.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (exitAdPending) {
                    exitAdPending = false;
                    showExitDialog();
                }
            }

            // Only the splash hand-off sets afterSplashAdPending, so startup work runs exactly
            // once, after the first ad is dismissed.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (afterSplashAdPending) {
                    afterSplashAdPending = false;
                    mProgressLoading.setVisibility(View.GONE);
                    initAfterAd();
                }
            }
        });
    }

    /**
     * Deferred by 3 seconds so removing old hourly records does not compete with startup work.
     */
    private void scheduleOldHourlyDataCleanup() {
        new Handler().postDelayed(()->{clearOldHourlyData();}, 3000);
    }

    private void clearOldHourlyData() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * Skipped in debug builds and when the app was opened for its settings; otherwise the launch
     * counter runs after 500 ms.
     */
    private void scheduleThirdAd() {
        if (FeatureFlags.IS_DEBUG || openAppSettingsFlag) return;

        new Handler().postDelayed(()->{countLaunchesForPro();}, 500);
    }

    /**
     * Counts launches after the splash until the user answers the pro-version dialog with OK or No
     * thanks; the Later button leaves counting on.
     */
    private void countLaunchesForPro() {
        if (SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
            return;
        }

        int launches = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1;
        SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", launches);

        // Example: the dialog shows on the 3rd counted launch, then the counter jumps to 5, so the
        // next launches count 6 to 9 and the dialog returns at 10, 15, 20 and so on.
        if (launches > 0 && (launches == 3 || launches % 5 == 0)) {
            if (launches == 3) {
                // Jumping to 5 means the count never lands on 5 through the increment, so the
                // first multiple of 5 that shows the dialog is 10.
                SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
            }

            showProVersionDialog();
        }
    }

    /**
     * The field guard limits the dialog to one creation per activity instance, even if a later
     * launch count qualifies again.
     */
    public void showProVersionDialog() {
        if (proVersionDialog != null) return;

        proVersionDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, action)->{onGetProVersionConfirmed(dialog, action);})
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, action)->{onGetProVersionDeclined(dialog, action);})
                .build();

        // Show failures, for example when the window is no longer valid, are printed instead of
        // crashing.
        try {
            proVersionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onGetProVersionConfirmed(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        ExternalLinks.openFullVersion(getContext());
    }

    private void onGetProVersionDeclined(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    /**
     * The low-accuracy dialog is only advice: LocationService starts regardless of the answer, and
     * the method always returns true.
     */
    public boolean startLocationService() {
        if (!isLocationModeEnabled() && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }

        // Results come back through the broadcast handled by locationReceiver.
        startService(new Intent(this, LocationService.class));
        return true;
    }

    /**
     * On KitKat and later this is true only in high-accuracy mode; if the setting cannot be read,
     * mode stays LOCATION_MODE_OFF and the result is false.
     */
    public boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // The != OFF test adds nothing to the == HIGH_ACCURACY test; battery-saving and
            // device-only modes both return false.
            return (mode != Settings.Secure.LOCATION_MODE_OFF && mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            // Before KitKat, any non-empty list of allowed providers counts as enabled.
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Not cancelable, so the user must choose; Settings leads to the request 116 branch of
     * onActivityResult, and Cancel clears the pending tap and progress.
     */
    private void showGpsLowAccuracyDialog() {
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext());
        builder.content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel).onNegative((dialog, action)->{onGpsLowAccuracyCancelled(dialog, action);})
                .positiveText(R.string.settings).onPositive((dialog, action)->{openLocationSourceSettings(dialog, action);});
        builder.build().show();
    }

    /**
     * Cancelling drops the pending location tap so a later result does not jump the pager, and
     * removes the detecting progress dialog.
     */
    private void onGpsLowAccuracyCancelled(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        pendingLocationRequest = false;
        dismissProgress();
    }

    /**
     * The return is handled under request code 116, which restarts detection or falls back to IP
     * lookup.
     */
    private void openLocationSourceSettings(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationSettingsIntent, 116);
    }

    /**
     * Re-attaches banners after resume, after a banner load or after back navigation; each step
     * checks its target so it is harmless before the pager or fragments exist.
     */
    private void refreshViews() {
        if (pagerAdapter != null && pager != null) {
            pagerAdapter.showAdLayoutAt(pager.getCurrentItem());
        }

        if (dailyFragment != null) {
            dailyFragment.showBannerAd();
        }

        if (hourlyFragment != null) {
            hourlyFragment.showBannerAd();
        }

        if(hourlyWeatherFragment!= null){
            hourlyWeatherFragment.updateBannerVisibility();
        }
    }

    /**
     * Resumes the live video only in live-background mode, where initViews created
     * videoBackground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (WeatherFormatter.isLiveBackgroundEnabled()) {
            videoBackground.resume();
        }

        inBackground = false;
        // markMainResumed and clearMainResumed bracket the resumed period; the splash timer reads this
        // state through isMainResumed.
        BaseApplication.markMainResumed();
        refreshLockImage();
        refreshViews();
        if (pagerAdapter != null) {
            // The current page is refreshed on every resume so data changed in other screens shows
            // up.
            pagerAdapter.updateFragmentAt(pager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with markMainResumed in onResume so the splash timer does not show an ad while
        // the activity is paused.
        BaseApplication.clearMainResumed();
        if (WeatherFormatter.isLiveBackgroundEnabled()) {
            videoBackground.pause();
        }
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so onSplashFinished, if reached while stopped, skips the
        // interstitial and runs startup work directly.
        inBackground = true;
        WeatherFormatter.setSettingsScreenOpen(this, false);
        super.onStop();
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
     * list must match the registrations in onCreate.
     */
    @Override
    protected void onDestroy() {
        isAlive = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        BaseApplication.mainActivityCreated = false;
        super.onDestroy();
    }

    /**
     * After a locale change, the activity is relaunched with NEW_TASK, CLEAR_TOP and CLEAR_TASK so
     * the whole stack is rebuilt in the new language, and this instance finishes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (restartNeeded) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called on the main thread from the delayed startup post. Each Thread is invoked with run(),
     * so the three loads happen one after another on that same thread.
     */
    private void loadAllAds() {
        if (!FeatureFlags.IS_ENABLED) return;

        // The banner, page and exit loads each keep their result in a WeatherRegistry field that
        // other screens read.
        new Thread(()->{loadBannerAd();})
                .run();
        new Thread(()->{loadMediumPageAd();})
                .run();
        new Thread(()->{loadExitDialogAd();})
                .run();
        // The gift icon appears once the gift interstitial has loaded.
        showGiftAd();
    }

    private void loadBannerAd() {
        loadBannerAdsNamed(getContext().getResources().getString(R.string.banner_ads));
    }

    private void loadMediumPageAd() {
        loadMediumAdsPage(getString(R.string.banner_medium_ads_page));
    }

    private void loadExitDialogAd() {
        loadExitBannerAd(getString(R.string.banner_medium_exit_dialog));
    }

    /**
     * Stores the banner in WeatherRegistry.bannerAdView. The view is hidden on failure and shown
     * on load, and refreshViews then places it on the current page and fragments.
     */
    private void loadBannerAdsNamed(final String adsId) {
        WeatherRegistry.bannerAdView = BackgroundUtils.loadBannerAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (WeatherRegistry.bannerAdView != null) {
                    WeatherRegistry.bannerAdView.setVisibility(View.GONE);
                }

                if (!WeatherFormatter.isAdRetryEnabled()) {
                    return;
                }

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerAdRetryCount + "\n---");
                if (bannerAdRetryCount < 2) {
                    // The failed view is removed from its parent before the retry replaces the
                    // field, so the new banner can be attached without conflict.
                    if (WeatherRegistry.bannerAdView != null && WeatherRegistry.bannerAdView.getParent() != null) {
                        ((ViewGroup) WeatherRegistry.bannerAdView.getParent()).removeView(WeatherRegistry.bannerAdView);
                    }
                    bannerAdRetryCount++;
                    if (bannerAdRetryCount == 1) { //Re-loading banner ad_1
                        loadBannerAdsNamed(getString(R.string.banner_ads_retry_1));
                    } else if (bannerAdRetryCount == 2) { //Re-loading banner ad
                        loadBannerAdsNamed(getString(R.string.banner_ads_retry_2));
                    }
                } else {
                    bannerAdRetryCount = 0;
                }
            }

            // A success resets the retry counter so a later failure gets two fresh retries.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerAdRetryCount = 0;
                WeatherRegistry.bannerAdView.setVisibility(View.VISIBLE);
                refreshViews();
            }
        });
    }

    /**
     * Same retry sequence as the banner, for the medium ad shown on a pager page: ids go base,
     * retry_1, retry_2, then stop with the counter reset.
     */
    private void loadMediumAdsPage(final String adsId) {
        WeatherRegistry.mediumPageAdView = BackgroundUtils.loadMediumBannerAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Unlike the banner path, the view is hidden here without a null check, so the
                // field must have been assigned by the time a failure is reported.
                WeatherRegistry.mediumPageAdView.setVisibility(View.GONE);
                if (!WeatherFormatter.isAdRetryEnabled()) {
                    return;
                }

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                if (bannerPageRetryCount < 2) {
                    if (WeatherRegistry.mediumPageAdView != null && WeatherRegistry.mediumPageAdView.getParent() != null) {
                        ((ViewGroup) WeatherRegistry.mediumPageAdView.getParent()).removeView(WeatherRegistry.mediumPageAdView);
                    }
                    bannerPageRetryCount++;
                    if (bannerPageRetryCount == 1) { //Re-loading banner ad_1
                        loadMediumAdsPage(getString(R.string.banner_medium_ads_page_retry_1));
                    } else if (bannerPageRetryCount == 2) { //Re-loading banner ad
                        loadMediumAdsPage(getString(R.string.banner_medium_ads_page_retry_2));
                    }
                } else {
                    bannerPageRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerPageRetryCount = 0;
                WeatherRegistry.mediumPageAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the banner ad shown in the exit dialog.
     */
    private void loadExitBannerAd(final String adsId) {
        if (FeatureFlags.IS_ENABLED) {
            // The loaded view is placed into the exit dialog's container by showExitDialog, so it
            // must be ready before the user backs out.
            WeatherRegistry.exitDialogAdView = BackgroundUtils.loadMediumBannerAd(this, adsId, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherRegistry.exitDialogAdView != null) {
                        WeatherRegistry.exitDialogAdView.setVisibility(View.VISIBLE);
                    }

                    exitBannerRetryCount = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherRegistry.exitDialogAdView != null) {
                        WeatherRegistry.exitDialogAdView.setVisibility(View.GONE);
                    }

                    if (!WeatherFormatter.isAdRetryEnabled()) {
                        return;
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + exitBannerRetryCount + "\n---");
                    if (exitBannerRetryCount < 2) {
                        if (WeatherRegistry.exitDialogAdView != null && WeatherRegistry.exitDialogAdView.getParent() != null) {
                            ((ViewGroup) WeatherRegistry.exitDialogAdView.getParent()).removeView(WeatherRegistry.exitDialogAdView);
                        }

                        exitBannerRetryCount++;
                        if (exitBannerRetryCount == 1) { //Re-loading banner ad_1
                            loadExitBannerAd(getString(R.string.banner_medium_exit_dialog_retry_1));
                        } else if (exitBannerRetryCount == 2) { //Re-loading banner ad
                            loadExitBannerAd(getString(R.string.banner_medium_exit_dialog_retry_2));
                        }
                    } else {
                        exitBannerRetryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Creates a fresh interstitial in WeatherRegistry for the gift icon each time it is called;
     * the icon is visible only while an ad is loaded.
     */
    private void showGiftAd() {
        // The gift icon stays hidden until a load succeeds; the listener's onAdLoaded() callback makes it
        // visible.
        giftImage.setVisibility(View.GONE);
        if (!FeatureFlags.IS_ENABLED || !UtilsLib.isNetworkConnect(this)) {
            return;
        }

        // Any earlier gift interstitial is replaced, so showInterstitialAd always works with the
        // most recent one.
        WeatherRegistry.interstitialAd = BackgroundUtils.createInterstitialAd(getContext());
        WeatherRegistry.interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftImage.setVisibility(View.GONE);
                giftAdRetryCount = 0;
                // After onAdClosed() the ad is reloaded and the counter reset, so the icon can come back
                // for the next showing.
                WeatherRegistry.interstitialAd.loadAd(BackgroundUtils.buildAdRequest(getContext()));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                giftImage.setVisibility(View.GONE);
                // Retries use the same request up to three times, so a run makes four load
                // attempts; after the fourth failure the counter is reset and loading stops until
                // showGiftAd is called again.
                if (giftAdRetryCount < 3) {
                    WeatherRegistry.interstitialAd.loadAd(BackgroundUtils.buildAdRequest(getContext()));
                    giftAdRetryCount++;
                } else {
                    giftAdRetryCount = 0;
                }
            }
        });
    }

    /**
     * Checks whether the GPS provider is enabled.
     */
    public boolean isGpsEnabled() {
        // Checks only the GPS provider, so network-only location counts as disabled.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Asks the user to open the location settings and turn on GPS.
     */
    private void showGpsSettingsDialog() {
        // Built with MainActivity.this because it is also opened from listeners where this means
        // something else.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When the user tapped the location icon, declining GPS falls back to the IP
                // lookup; otherwise LocationService starts anyway.
                if (pendingLocationRequest) {
                    requestLocationIfNeeded(true);
                } else {
                    startService(new Intent(MainActivity.this, LocationService.class));
                }

                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Two request codes are handled and any others are ignored; an empty grantResults array counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        switch (requestCode) {
            case 1004:
                // When granted, GPS off leads to the settings dialog and marks the first-settings
                // prompt as used, while GPS on starts the service; a denial falls back to the IP
                // lookup.
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    pendingLocationRequest = false;
                    requestLocationIfNeeded(true);
                }

                break;
            // For a READ_PHONE_STATE denial, the toast appears only when the system would still
            // show a rationale, that is when the user has not chosen to stop being asked.
            case 1010:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!permissionGranted) {
                    boolean shouldShowRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
                    if (shouldShowRationale) {
                        UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                    }
                }
                break;
        }
    }

    /**
     * Opens Wi-Fi settings under request 115 only when there is no connected active network;
     * returns true when it did so and false when already connected.
     */
    public boolean openWifiSettingsIfNeeded() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(settingsIntent, 115);
            return true;
        }

        return false;
    }

    /**
     * Brings ServiceLockScreen in line with the stored KEY_LOCK_SCREEN preference on every
     * startup.
     */
    private void updateLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Registration failures are printed and ignored so ad loading still proceeds.
     */
    private void registerWeatherLib() {
        try {
            WeatherLib.register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any existing progress dialog is dismissed first, so only one is tracked. The dialog cannot
     * be cancelled by the user and stays until dismissProgress runs.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgress();

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from initViews before setupPager, so the first pager build already has the stored
     * addresses plus the ad entry.
     */
    private void initLocation() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        // Even with no stored addresses the list then holds one ad entry, which lets setupPager
        // read element 0.
        ensureAdItem(addressList);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (WeatherFormatter.isNetworkConnected(this)) {
            if (currentLocationEnabled) {
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                boolean addressMissing = currentAddress == null || currentAddress.getGeometry() == null;
                if (addressMissing) {
                    requestLocationIfNeeded(true);
                }
            }
        } else {
            // Offline at startup shows the network settings dialog; no location request is
            // attempted.
            showNetworkSettingsDialog();
        }
    }

    /**
     * Starts an IP-based location lookup whose answer arrives in onSuccess or onError under
     * RequestType.CURRENT_LOCATION_IP.
     */
    private void requestLocationIfNeeded(boolean showLoading) {
        // A lookup already in progress is not duplicated, and no progress dialog is added.
        if (ipLocationHelper.isRequesting()) {
            return;
        }

        // Requires a connection and the current-location preference; otherwise nothing happens and
        // no progress dialog appears.
        boolean requestLocation = WeatherFormatter.isNetworkConnected(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestLocation) {
            DebugLog.loge("requestLocationIP");
            if (showLoading) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocationHelper.requestLocation(getContext());
        }
    }

    /**
     * Each call builds a new dialog and overwrites networkErrorDialog; only the latest one can be
     * dismissed by networkReceiver or the 115 result.
     */
    private void showNetworkSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int wich) {
                openWifiSettingsIfNeeded();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int wich) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        // Kept in the field so regaining connectivity can close it automatically.
        networkErrorDialog = builder.create();
        networkErrorDialog.show();
    }

    /**
     * Rebuilds the adapter, indicator and page handler from the current addressList. Any exception
     * is swallowed, which can leave the pager partly configured.
     */
    private void setupPager() {
        try {
            // A new adapter is made on every call, so callers that only changed list contents use
            // notifyAddressesChanged instead when an adapter exists.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            pager.setAdapter(pagerAdapter);

            pageIndicator.setViewPager(pager);
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(5 * density);
            // The indicator forwards page events to this handler, which passes them on to the
            // delegate that resets scroll positions of the selected page.
            pageChangeListener = new InfinitePagerHandler(pager, pagerAdapter, addressList);
            final ViewPager.OnPageChangeListener delegateListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (pagerAdapter != null) {
                        pagerAdapter.resetScrollPositionsAt(position);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            pageChangeListener.setPageChangeListener(delegateListener);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // Page 0 serves as padding, so with at least two entries page 1 shows the first
            // address. Example: [Hanoi, Ad] opens on Hanoi at page 1.
            if (addressList.size() >= 2) {
                pager.setCurrentItem(1);
            }

            // Element 0 is either the first stored address or, with none stored, the ad entry,
            // whose label then becomes the title.
            setTitle(addressList.get(0).getFormatted_address());

            // With only the ad entry there is no page 1, so page 0 is bound directly.
            if (addressList.size() == 1) {
                pagerAdapter.bindAddressAt(0);
            }

            // On every page change the home background returns to the partly-cloudy color and the
            // live video is hidden until setBackgroundByName shows it again.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    int colorDefault = android.support.v4.content.ContextCompat.getColor(MainActivity.this, R.color
                            .color_bg_partly_cloudy_day);
                    homeImage.setBackgroundColor(colorDefault);
                    videoLayout.clearAnimation();
                    videoLayout.setVisibility(View.GONE);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Jumps to the first address whose formatted name matches, ignoring case; no match leaves the
     * page unchanged.
     */
    private void selectAddressByName(String addressName) {
        if (pager == null) {
            return;
        }

        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getFormatted_address().equalsIgnoreCase(addressName)) {
                // Page index is list index plus one because of the padding page. Example: [Hanoi,
                // Paris, Ad] with "paris" selects page 2.
                pager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    /**
     * Unlike the in-place refresh paths, this builds a new list and replaces the field before
     * setupPager, so the new adapter receives the new list.
     */
    public void reloadAddresses() {
        ArrayList<Address> addressList = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addressList);
        // The local variable shadows the field; this assignment is what publishes the rebuilt
        // list.
        this.addressList = addressList;
        setupPager();
        if (hasWidgetExtra) {
            selectAddressByName(widgetLocationKey);
        }
    }

    /**
     * Builds the pager first, then looks up toolbar, drawer and home views, chooses a live or
     * static background, and wires the click handlers.
     */
    private void initViews() {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        initLocation();
        widgetLocationKey = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        setupPager();
        // The widget's address is selected after 1 second, giving the pager time to settle before
        // the jump.
        new Handler().postDelayed(()->{selectWidgetLocation();}, 1000);

        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        final DrawerLayout drawLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final View navigationDrawerView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        videoLayout = (RelativeLayout) findViewById(R.id.rll_video);
        // Live mode starts the video and paints both layers the partly-cloudy color; otherwise the
        // static bg1 image is loaded into homeImage.
        if (WeatherFormatter.isLiveBackgroundEnabled()) {
            VideoView videoView = (VideoView) findViewById(R.id.videoViewHome);
            videoLayout = (RelativeLayout) findViewById(R.id.rll_video);
            videoBackground = new VideoBackground(videoView, getPackageName());
            videoBackground.start();
            int color = android.support.v4.content.ContextCompat.getColor(this, R.color.color_bg_partly_cloudy_day);
            homeImage.setBackgroundColor(color);
            videoLayout.setBackgroundColor(color);
            videoLayout.setVisibility(View.VISIBLE);
        } else {
            WeatherFormatter.loadBackground(this, R.drawable.bg1, homeImage);
        }

        // Starts hidden; checkAutoStartManager, called right after initViews, decides whether to
        // show it.
        ivWarningAutoStartManager.setVisibility(View.GONE);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setSettingsListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        assert navigationDrawerView != null;
        // The drawer takes 80 percent of the screen width, for example 864 px on a 1080 px wide
        // display.
        navigationDrawerView.getLayoutParams().width = width * 8 / 10;

        if (currentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        splashView.setVisibility(View.VISIBLE);
        navigationDrawer.setUp(R.id.navigation_drawer, drawLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // While the drawer is open the pager is made unclickable so taps do not reach the page
        // behind it.
        drawLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {

            }
        });

        toolbar.setNavigationOnClickListener(v->onHomeNavClicked(v));
        // The debounced listener ignores rapid repeat taps. Taps while the drawer is open are
        // ignored too.
        titleLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }

                if (WeatherFormatter.isNetworkConnected(MainActivity.this)) {
                    Intent myLocation = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocation, 110);
                    // The drawer stays locked closed while MyLocationActivity is open; the back
                    // handlers unlock it later.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }

            }
        });
        assert locationLayout != null;
        // Click handlers are plain method references so each action also has a named method.
        locationImage.setOnClickListener(v->onLocationClicked(v));
        giftImage.setOnClickListener(v->onGiftClicked(v));
        lockHomeLayout.setOnClickListener(v->onLockClicked(v));
        refreshLockImage();
        updateDarkBackground();
    }

    /**
     * Delayed target of initViews; jumps to the address the widget was launched for.
     */
    private void selectWidgetLocation() {
        if (hasWidgetExtra) {
            selectAddressByName(widgetLocationKey);
        }
    }

    private void onHomeNavClicked(View view) {
        goBack();
    }

    /**
     * Starts an on-demand detection. Each step that cannot proceed shows its own prompt: network
     * settings, the permission request, or the GPS dialog.
     */
    private void onLocationClicked(View view) {
        // Clearing the widget flag keeps later location results from jumping back to the widget's
        // address after the user asked for the current location.
        hasWidgetExtra = false;
        pendingLocationRequest = true;

        if (WeatherFormatter.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (isGpsEnabled()) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                    startLocationService();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    private void onGiftClicked(View view) {
        if (WeatherFormatter.isNetworkConnected(getContext())) {
            showInterstitialAd();
        } else {
            openWifiSettingsIfNeeded();
        }
    }

    /**
     * Toggles the lock screen: turning on needs the overlay permission, and turning off goes
     * through a confirmation dialog.
     */
    private void onLockClicked(View view) {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        // Resets the shared adsLoaded flag on every lock icon tap, whichever way the toggle goes.
        WeatherRegistry.adsLoaded = false;

        if (!lockScreenEnabled) {
            // With the permission already granted, the lock screen is enabled immediately: the
            // preference is saved, the icon and listener are updated, the service starts and the
            // auto-start warning is rechecked.
            if (WeatherFormatter.canDrawOverlays(this)) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockScreenListener.onResult(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                checkAutoStartManager();
            } else {
                // Without the permission it is only requested here; the 1102 branch of
                // onActivityResult performs the same enabling steps once the permission is
                // present.
                WeatherFormatter.requestOverlayPermission(this);
            }
        }else{
            showTurnOffLockDialog();
        }
    }

    /**
     * Shows the dark overlay image when KEY_DARK_BACKGROUND_ENABLE is set; the default is false.
     */
    public void updateDarkBackground() {
        if(!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)){
            ivDarkBackground.setVisibility(View.GONE);
        }else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public TextView getLockText() {
        return lockText;
    }

    /**
     * A tap on the warning row opens the auto-start settings flow, and autoStartDialogListener
     * hides the warning afterwards.
     */
    @OnClick(R.id.ll_warning_auto_start_manager)
    void showDialogAutoStartManager(){
        AutoStartChecker.openAutoStartSettings(getContext(), autoStartDialogListener);
    }

    /**
     * The empty handler makes the icon and text clickable, so a tap on them is consumed there and
     * does not reach the row's handler.
     */
    @OnClick({R.id.iv_warning_auto_start_manager, R.id.tv_warning_auto_start_manager})
    void fakeClick(){}

    /**
     * The up arrow follows the same path as back: pop a fragment, close the drawer, or run the
     * exit sequence.
     */
    @Override
    public boolean onSupportNavigateUp() {
        handleBack();
        return super.onSupportNavigateUp();
    }

    /**
     * Turning off needs confirmation; Turn off clears the preference, updates the icon and
     * listener, stops the service and rechecks the auto-start warning.
     */
    private void showTurnOffLockDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockScreenListener.onResult(false, "LOCK_HOME");
                stopLockScreenService();
                checkAutoStartManager();
            }
        });

        // Keep leaves everything as it is, and because the dialog is not cancelable a button must
        // be pressed.
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Re-reads the preference so the icon reflects changes made while another screen was on top.
     */
    private void refreshLockImage() {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Unlike setLocationLocked, the argument here says whether the areas are clickable.
     */
    public void setTitleClickable(boolean isClickable) {
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }

    public void setNavigationIconDrawable(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Also remembers the title so it can be restored when returning from a fragment screen.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        showTitleMarquee();
        titleString = title;
    }

    /**
     * The title first shows with a trailing ellipsis; after 3 seconds it switches to a scrolling
     * marquee.
     */
    public void showTitleMarquee(){
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if(handler==null)handler = new Handler();
        // Removing the pending runnable restarts the 3-second wait on each new title, so a quick
        // second title does not switch early.
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * A marquee scrolls only for a single-line view that is selected, which initViews set on
     * titleText.
     */
    Runnable marqueeRunnable = ()->{
        titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee repeat indefinitely.
        titleText.setMarqueeRepeatLimit(-1);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
    };

    /**
     * Hides the location icon, pager and home options behind a plain background, used when a
     * full-screen fragment covers the home content.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackgroundResource(int backgroundResourceId) {
        homeImage.setBackgroundResource(backgroundResourceId);
        locationImage.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the home background after a fragment closes: the search background when isSearch is
     * true, otherwise the stored image or, in live mode, the replayed video with backgroundRes
     * used as a color.
     */
    public void updateBackground(boolean isSearch) {
        if (!isSearch) {
            if (!WeatherFormatter.isLiveBackgroundEnabled()) {
                if (backgroundRes != 0) {
                    homeImage.setBackgroundResource(backgroundRes);
                } else {
                    homeImage.setBackgroundResource(R.drawable.bg1);
                }
            } else {
                videoBackground.play(videoBackgroundRes);
                // In live mode backgroundRes holds a color value from setBackgroundByName, which
                // is why it is passed to setBackgroundColor here.
                videoLayout.setBackgroundColor(backgroundRes);
                homeImage.setBackgroundColor(backgroundRes);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * In static mode the name maps to an image resource. In live mode a null lookup changes
     * nothing, and otherwise the color and video are applied.
     */
    public void setBackgroundByName(String backgroundName) {
        if (!WeatherFormatter.isLiveBackgroundEnabled()) {
            backgroundRes = WeatherFormatter.getBackgroundResource(backgroundName);
            // The static image is set as the image content of homeImage, while updateBackground
            // restores it as the background, so both layers may show.
            homeImage.setImageResource(backgroundRes);
        } else {
            LiveBackgroundRes liveBackgroundRes = WeatherFormatter.getLiveBackground(backgroundName, this);
            if (liveBackgroundRes == null) {
                return;
            }

            // The video is switched only when the name changes. Example: "rain" then "rain"
            // switches once and only reapplies color afterwards, while "DEFAULT_BACKGROUND" hides
            // the video instead of switching it.
            if (!TextUtils.equals(lastBackgroundName, backgroundName)) {
                lastBackgroundName = backgroundName;
                if (TextUtils.equals(backgroundName, "DEFAULT_BACKGROUND")) {
                    backgroundRes = liveBackgroundRes.getColorBackgroundRes();
                    homeImage.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                    videoLayout.setVisibility(View.GONE);
                } else {
                    backgroundRes = liveBackgroundRes.getColorBackgroundRes();
                    homeImage.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                    videoLayout.setVisibility(View.VISIBLE);
                    videoBackgroundRes = liveBackgroundRes.getVideoBackgroundRes();
                    videoBackground.switchVideo(videoBackgroundRes);
                }
            }  else {
                // For a repeated name the layout is made visible again, because page changes hide
                // it without clearing lastBackgroundName.
                videoLayout.setVisibility(View.VISIBLE);
                backgroundRes = liveBackgroundRes.getColorBackgroundRes();
                homeImage.setBackgroundColor(backgroundRes);
                videoLayout.setBackgroundColor(backgroundRes);
            }
        }
    }

    /**
     * Each request code is handled in its own if, independent of the others: 115 is the Wi-Fi
     * settings return, 110 MyLocationActivity, 116 location settings, 1102 the overlay permission
     * and 888 the radar screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // The Wi-Fi settings return is handled for any result code, since the settings screen
        // gives no result of its own.
        if (115 == requestCode) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherFormatter.isNetworkConnected(this)) {

                if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                    networkErrorDialog.dismiss();
                }

                // The GPS dialog is offered only while firstSettings is still true, matching the
                // one-time startup prompt in initAfterAd.
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentLocation && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }

                /*
                 * If current location is not found => get current location
                 */
                if ((currentAddress == null || currentAddress.getGeometry() == null) && currentLocation) {
                    if (WeatherFormatter.isLocationEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        startLocationService();
                    } else {
                        requestLocationIfNeeded(true);
                    }
                } else {
                    // When a current address is present, the visible page is simply rebound with
                    // the now-available network.
                    if (pagerAdapter != null) {
                        pagerAdapter.bindAddressAt(pager.getCurrentItem());
                    }
                }

            } else {
                showNetworkSettingsDialog();
            }
        }

        // Handle result from My Location Activity
        if (RESULT_OK == resultCode && 110 == requestCode) {
            // With RESULT_OK, data is read without a null check, so MyLocationActivity must return
            // an intent.
            updateLocationView();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressList();
                setupPager();

                WeatherFormatter.notifyAddressListChanged(getContext());
            }

            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        // For any result from location settings, GPS on restarts detection with a progress dialog
        // and GPS off falls back to the IP lookup.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationIfNeeded(true);
            }
        }

        // Checks canDrawOverlays again rather than trusting the result code, so the state follows
        // what the user actually granted.
        if (requestCode == 1102) {
            if (!WeatherFormatter.canDrawOverlays(this)) {
                lockScreenListener.onResult(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockScreenListener.onResult(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                checkAutoStartManager();
            }

            refreshLockImage();
        }

        // The radar screen may report a changed list and a chosen address; the list is rebuilt
        // before selecting so the name can be found.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddressList();
                    setupPager();
                    WeatherFormatter.notifyAddressListChanged(getContext());
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }

        // super is called last, after all branches, so any fragment results are delivered after
        // this screen has updated.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refills addressList in place from ApplicationModules and makes sure the ad entry is last. A
     * current-location entry still lacking geometry starts the IP lookup.
     */
    private void refreshAddressList() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));

        ensureAdItem(addressList);

        if (!addressList.isEmpty()) {
            // Only index 0 is checked, so a current-location entry elsewhere in the list does not
            // trigger a lookup.
            boolean isCurrentLocation = addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null;
            if (isCurrentLocation) {
                requestLocationIfNeeded(true);
            }
        }

        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call repeatedly: the field is cleared after dismissal, and errors from a detached
     * window are printed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback when the IP lookup fails: rebuilds the pager from the list kept by Preference,
     * which may be empty, leaving only the ad entry.
     */
    private void loadCachedAddresses() {
        try {
            dismissProgress();

            addressList.clear();
            // A null list from Preference is skipped, so addressList ends up holding just the ad
            // entry.
            if (Preference.getAddressList(this) != null) {
                addressList.addAll(Preference.getAddressList(this));
            }

            ensureAdItem(addressList);
            setupPager();
        } catch (Exception e) {
        }
    }

    /**
     * A Volley transport failure marks the network as failed and removes any detecting progress
     * dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        showNetworkError();
        dismissProgress();
    }

    /**
     * Reacts only to failed IP-location requests while the activity is alive; if no saved current
     * address with geometry exists, the pager falls back to cached addresses and the error text is
     * toasted.
     */
    @Override
    public void onError(RequestType type, int status, String error) {
        super.onError(type, status, error);

        if (type.equals(RequestType.CURRENT_LOCATION_IP) && isAlive) {
            showNetworkError();
            dismissProgress();

            com.google.gson.reflect.TypeToken<Address> addressObjectType = new com.google.gson.reflect.TypeToken<Address>() {
            };
            Address objectAddressPref = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressObjectType.getType(), getContext());
            // A saved address with coordinates is kept on screen as it is, so a failed refresh
            // does not replace it.
            if (objectAddressPref == null || objectAddressPref.getGeometry() == null) {
                loadCachedAddresses();
                UtilsLib.showToast(this, error);
            }
        }
    }

    /**
     * Handles the IP-location answer: builds or updates the current address, saves it, refreshes
     * the list and pager, and moves to page 1 when the user asked or the pager rests on page 0.
     * Answers without "country_code", or any exception on the way, end in showNetworkError.
     */
    @Override
    public void onSuccess(RequestType type, String data, String extra) {
        super.onSuccess(type, data, extra);

        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP) && isAlive && data.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(data);
                Address address = ApplicationModules.getCurrentAddress(getContext());
                if (address == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }

                String formatted_address;
                try {
                    // City and country are joined with a comma and no space, for example "Paris"
                    // and "France" give "Paris,France".
                    formatted_address = locationNetwork.getCity() + "," + locationNetwork.getCountry();
                    address.setFormatted_address(formatted_address);
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                } catch (Exception e) {
                    if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                        address.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }

                // The null check runs before saveObjectSPR below, so the ongoing notification is
                // shown from here only when no current address existed before this answer.
                if (WeatherFormatter.isOngoingNotificationEnabled(this)) {
                    if (ApplicationModules.getCurrentAddress(this) == null) {
                        NotificationScheduler.showOngoingNotification(this);
                    }
                }

                // Saved before WeatherFormatter.onAddressChanged and before the list reload, so
                // both read the new address.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                WeatherFormatter.onAddressChanged(getContext());

                if (WeatherFormatter.isOngoingNotificationEnabled(getContext()) && (!WeatherFormatter.isNullOrEmpty(addressList) || addressList.get(0).isAdView())) {
                    OngoingNotificationService.start(getContext(), new Intent());
                }

                // The list is reloaded after saving, so the current address appears in it when
                // ApplicationModules includes it.
                addressList.clear();
                addressList.addAll(ApplicationModules.getAddressList(getContext()));

                ensureAdItem(addressList);

                dismissProgress();
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyAddressesChanged();
                }

                // pendingLocationRequest is consumed here, so the jump to the first address
                // happens once per location tap. A first run also jumps: its pager still rests on
                // page 0, which has become the padding copy of the ad page.
                if (pager != null && addressList.size() >= 2 && (pendingLocationRequest || pager.getCurrentItem() == 0)) {
                    pendingLocationRequest = false;
                    pager.setCurrentItem(1);
                }

                //Update view current page after change address
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.bindAddressAt(1);
                }

                if (hasWidgetExtra) {
                    selectAddressByName(widgetLocationKey);
                }

                GeoPlaceStore.saveCountry(this, locationNetwork.getCountry());
            } else {
                showNetworkError();
            }
        } catch (Exception e) {
            dismissProgress();
            showNetworkError();
        }
    }

    /**
     * Parses in two steps, first the text into a JsonObject and then that into LocationNetwork;
     * malformed input prints a trace and returns null.
     */
    private LocationNetwork parseLocationNetwork(String json) {
        LocationNetwork locationNetwork = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            com.google.gson.JsonObject data = gson.fromJson(json, com.google.gson.JsonObject.class);
            com.google.gson.reflect.TypeToken<LocationNetwork> locationNetworkObjectType = new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            };
            // Fields of the JSON object are mapped onto LocationNetwork by Gson's normal name
            // matching.
            locationNetwork = gson.fromJson(data, locationNetworkObjectType.getType());
            return locationNetwork;
        } catch (Exception e) {
            e.printStackTrace();
            return locationNetwork;
        }
    }

    /**
     * Replaces the fragment container content, optionally adding the change to the back stack so
     * handleBack and goBack can pop it. Exceptions are swallowed, including the
     * IllegalStateException thrown by commit after state is saved.
     */
    public void showFragment(android.support.v4.app.Fragment fragment, boolean isStackChange) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            if (isStackChange) {
                ft.addToBackStack(null);
            }

            ft.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Called on each fragment pop from handleBack; the interstitial is shown on counts 0, 3, 6 and
     * so on, when loaded.
     */
    private void showAdIfReady() {
        if (!FeatureFlags.IS_ENABLED) {
            return;
        }

        // Example: the first pop sees count 0 and shows the ad, pops at 1 and 2 skip it, and the
        // pop at 3 shows it again. The count grows even when no ad is loaded.
        if (adShowCount == 0 || (adShowCount % 3 == 0)) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                exitAdShown = true;
            }
        }

        adShowCount++;
    }

    /**
     * Synchronized so overlapping calls run one at a time; it shares handleBack's behaviour.
     */
    @Override
    public synchronized void finishOnce() {
        handleBack();
    }

    /**
     * Back handling in priority order: ignore while the loading overlay shows, pop a fragment and
     * restore the home screen, close an open drawer, or start the exit sequence. Exceptions are
     * printed.
     */
    public void handleBack() {
        try {
            // Back is blocked during the splash hand-off so the user cannot leave before startup
            // work is done.
            if(mProgressLoading!=null && mProgressLoading.getVisibility()==View.VISIBLE){
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                // The fragment fields are cleared so refreshViews no longer calls banner methods
                // on popped fragments.
                try {
                    dailyFragment = null;
                    hourlyFragment = null;
                    hourlyWeatherFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                WeatherFormatter.setSettingsScreenOpen(this, false);
                showAdIfReady();
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_UNLOCKED);
                updateBackground(false);
                setTitle(titleString);
                setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationView();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setLocationLocked(false);
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // The rate dialog is skipped once the network has failed; RateDialog.show reports
                // whether it appeared.
                boolean rateDialogShown = networkFailed ? false : RateDialog.show(this, 1, WeatherRegistry.supportEmail, getString(R.string.app_name));
                if (!rateDialogShown) {
                    // EXIT_APP_SEL is the never-show-again checkbox from the exit dialog; when
                    // true, back finishes directly with no interstitial or dialog.
                    SharedPreferences pref = getSharedPreferences("com.weatherapp.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
                    boolean neverShowAgain = pref.getBoolean("EXIT_APP_SEL", false);
                    if (!neverShowAgain) {
                        handleBackPressed();
                    } else {
                        finish();
                    }
                } else {
                    // With the rate dialog up, exit waits for it to be dismissed through the
                    // polling runnable.
                    scheduleExit();
                }
            }

            // Runs for every branch, so banners are re-attached after the home screen returns.
            refreshViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first check runs after 100 ms, and exitCheckRunnable then repeats itself.
     */
    private void scheduleExit() {
        delayHandler.postDelayed(exitCheckRunnable, 100);
    }

    /**
     * Polls every 100 ms until RateDialog reports dismissal, then resets that flag for the next
     * time and finishes the activity.
     */
    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (RateDialog.isDismissed()) {
                RateDialog.setDismissed(false);
                delayHandler.removeCallbacks(exitCheckRunnable);
                // Both the runnable and its handler are released once exit is decided, so nothing
                // keeps polling.
                exitCheckRunnable = null;
                delayHandler = null;
                finish();
            } else {
                delayHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Re-enables the title area and shows the location icon only while the current-location
     * preference is on.
     */
    private void updateLocationView() {
        titleLayout.setEnabled(true);
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocation) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * display exit application dialog
     */
    private void showExitDialog() {
        try {
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);

            alertDialogBuilder.setTitle(R.string.msg_exit_app);

            LayoutInflater inflater = this.getLayoutInflater();
            View content = inflater.inflate(R.layout.dialog_exit_app, null);

            RelativeLayout banner_container = (RelativeLayout) content.findViewById(R.id.ll_ads_container_exit);
            CheckBox cb_never_show_again = (CheckBox) content.findViewById(R.id.cb_never_show_again);
            // Attaches the preloaded exit-dialog banner from WeatherRegistry into the dialog's
            // container.
            BackgroundUtils.loadAd(banner_container, WeatherRegistry.exitDialogAdView);

            // The choice is saved as soon as the box is toggled, even if the user then presses No.
            cb_never_show_again.setOnCheckedChangeListener((compoundButton, isChecked)->{saveNeverShowAgain(compoundButton, isChecked);});

            alertDialogBuilder.setView(content);

            // set positive button: Yes message
            alertDialogBuilder.setPositiveButton(R.string.btn_yes, (dialog, id)->{confirmExit(dialog, id);});

            // set negative button: No message
            alertDialogBuilder.setNegativeButton(R.string.btn_no, (dialog, id)->{MainActivity.cancelDialog(dialog, id);});

            // create alert dialog
            exitDialog = alertDialogBuilder.create();

            // show alert
            exitDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Saved with apply(), so the write completes in the background while the dialog stays
     * responsive.
     */
    private void saveNeverShowAgain(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences pref = getSharedPreferences("com.weatherapp.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("EXIT_APP_SEL", isChecked);
        editor.apply();
    }

    /**
     * Dismisses first and finishes 150 ms later, so the dialog window closes before the activity
     * does.
     */
    private void confirmExit(DialogInterface dialog, int id) {
        exitDialog.dismiss();
        scheduleFinish();
    }

    /**
     * Static because it only needs the dialog it is given.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * display interstitial ads
     */
    public void showInterstitialAd() {
        // The gift interstitial is shown when loaded; otherwise a new one is requested so the gift
        // icon can reappear.
        if (WeatherRegistry.interstitialAd != null && WeatherRegistry.interstitialAd.isLoaded()) {
            WeatherRegistry.interstitialAd.show();
        } else {
            showGiftAd();
        }
    }

    /**
     * Delays finish by 150 ms after the exit dialog is dismissed.
     */
    private void scheduleFinish() {
        new Handler().postDelayed(()->{finishActivity();}, 150);
    }

    private void finishActivity() {
        finish();
    }

    // Pops the fragment back stack, or toggles the navigation drawer when the stack is empty
    public void goBack() {
        // popBackStack is asynchronous, so the count read below is still the count before this
        // pop.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                if (!WeatherFormatter.isLiveBackgroundEnabled()) {
                    homeImage.setBackgroundResource(backgroundRes);
                } else {
                    videoBackground.play(videoBackgroundRes);
                    homeImage.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                }

                WeatherFormatter.setSettingsScreenOpen(this, false);
                // Example: with 2 entries the count still reads 2, one fragment remains after the
                // pop, and the back icon is kept; with 1 entry the home screen, title, drawer and
                // menu icon are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    updateBackground(false);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationView();
                    setTitle(titleString);
                    setLocationLocked(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 0 opens MyLocationActivity when online, or the network dialog when offline; item 1
     * jumps to page 1, the first address; other positions do nothing here.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherFormatter.isNetworkConnected(this)) {
                    Intent myLocation = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(myLocation, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }

                break;
            // Page 1 holds the first address because page 0 is padding.
            case 1:
                pager.setCurrentItem(1);
                break;
            default:

                break;
        }
    }

    /**
     * Uses request code 110, so onActivityResult refreshes the list and selection exactly as for
     * the title tap.
     */
    public void openMyLocation(){
        Intent myLocation = new Intent(this, MyLocationActivity.class);
        startActivityForResult(myLocation, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * True makes the title and location areas non-clickable, and false makes them clickable.
     */
    public void setLocationLocked(boolean locked) {
        if (locked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * With the DETECT_LOCATION extra, the IP lookup takes over; any other broadcast means stored
     * addresses changed, so the list is refilled, the pager updated and page 1 rebound.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // intent and extras are both null-checked because a broadcast may carry no extras.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationIfNeeded(true);
            } else {
                dismissProgress();
                List<Address> addressList = ApplicationModules.getAddressList(context);
                MainActivity.this.addressList.clear();
                MainActivity.this.addressList.addAll(addressList);
                ensureAdItem(MainActivity.this.addressList);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyAddressesChanged();
                }

                // As on the IP path, pendingLocationRequest is cleared here, so only the broadcast
                // answering the user's tap returns to page 1.
                if (pager != null && MainActivity.this.addressList.size() >= 2 && pendingLocationRequest) {
                    pendingLocationRequest = false;
                    pager.setCurrentItem(1);
                }

                //Update view current page after change address
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.bindAddressAt(1);
                }
            }
        }
    };

    /**
     * Makes sure exactly one ad entry ends the list: the first ad entry found is moved to the end,
     * or a new one is appended if none exists. Example: [Ad, Hanoi] becomes [Hanoi, Ad], and
     * [Hanoi] becomes [Hanoi, new Ad].
     */
    private void ensureAdItem(ArrayList<Address> addressList) {
        try {
            // A null argument is replaced by a local list only, so the caller's reference stays
            // null and sees no change.
            if (addressList == null) {
                addressList = new ArrayList<>();
            }

            Address adItem = null;

            for (int i = 0; i < addressList.size(); i++) {
                Address address = addressList.get(i);
                if (address.isAdView()) {
                    addressList.remove(i);
                    adItem = address;
                    break;
                }
            }

            // Only the first ad entry is moved, so a list that already holds two keeps the second
            // one in place.
            if (adItem != null) {
                addressList.add(adItem);
            } else {
                addressList.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Only the icon is updated; the preference and service are handled by whoever reported the
     * change.
     */
    @Override
    public void onResult(boolean isLocked, String data) {
        if (isLocked) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * The restart waits until onRestoreInstanceState sees the flag, rather than happening when the
     * broadcast arrives.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartNeeded = true;
        }
    };

    /**
     * Fired when the lock screen changes state elsewhere; the home icon and the drawer switch are
     * synced from the stored preference.
     */
    private BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }

            if (navigationDrawer != null) {
                navigationDrawer.refreshLockScreenSwitch();
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives every minute and only reaches receivers registered at runtime,
     * which is why it is registered in onCreate.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherRegistry.lifecycleNotifier.onTimeTick();
        }
    };

    /**
     * CONNECTIVITY_ACTION is sticky, so registering in onCreate delivers the current state right
     * away and this also runs once at startup. Connected: the network dialog closes and either an
     * IP lookup starts or the pager is rebuilt. Disconnected: progress is dismissed and a toast
     * appears.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = false;
            try {
                isConnected = WeatherFormatter.isNetworkConnected(MainActivity.this);
            } catch (Exception ignored) {
            }
            try {
                if (isConnected) {
                    if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                        networkErrorDialog.dismiss();
                    }

                    boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                    // A missing current address with the preference on triggers detection;
                    // otherwise reloadAddresses rebuilds the pager and reapplies any widget
                    // selection.
                    if (currentAddress == null && currentLocation) {
                        requestLocationIfNeeded(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    dismissProgress();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Opens the radar for the address on screen. It needs a connection and at least one stored
     * address, and it does nothing before the pager adapter exists.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }

        if (WeatherFormatter.isNullOrEmpty(ApplicationModules.getAddressList(this))) {
            UtilsLib.showToast(this, R.string.lbl_location_not_found);
            return;
        }

        if (pagerAdapter == null) return;

        try {
            // getDataPosition maps the pager page, which includes the padding page, to an index in
            // addressList.
            int dataPosition = pagerAdapter.getDataPosition(pager.getCurrentItem());
            Address address = addressList.get(dataPosition);
            // When the ad entry is on screen, the first real address is used instead, provided the
            // list has at least two entries.
            if (address.isAdView() && addressList.size() >= 2) {
                address = addressList.get(0);
            }

            if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                if (address == null) {
                    address = new Address();
                }

                // An address with no coordinates gets latitude 0.0 and longitude 0.0 so the radar
                // screen always receives a geometry.
                Location location = new Location(0.0, 0.0);
                address.setGeometry(new Geometry(location));
            }

            String addressId = ApplicationModules.getAddressId(address);
            Intent radar = new Intent(getContext(), RadarActivity.class);
            radar.putExtra("ADDRESS_ID", addressId);
            radar.putExtra("HIDE_RATE", networkFailed);
            radar.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request 888 lets the radar screen report a chosen address and list changes back to
            // onActivityResult.
            startActivityForResult(radar, 888);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Marks the session as failed: the rate option is hidden in the drawer and the exit path, and
     * the adapter switches to edit mode.
     */
    public void showNetworkError() {
        networkFailed = true;

        if (navigationDrawer != null) {
            navigationDrawer.setRateHidden(true);
        }

        if (pagerAdapter != null) {
            pagerAdapter.setEditMode(true);
        }
    }

    /**
     * Loads famous cities on an io thread and observes on the main thread; the result is ignored
     * and errors are only logged. The returned Disposable is dropped, which the CheckResult
     * suppression allows.
     */
    @SuppressLint("CheckResult")
    public void loadFamousCities() {
        Observable.create(emitter->{loadFamousCitiesInBackground(emitter);})
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result->{ignoreResult((Boolean) result);}, throwable->{logError(throwable);});
    }

    private static void ignoreResult(Boolean result) {
    }

    private static void logError(Throwable e) {
        DebugLog.loge(e.getMessage());
    }

    /**
     * Runs on the io scheduler; the asset is parsed and stored only when no famous cities exist
     * yet, so later launches skip the asset read.
     */
    private void loadFamousCitiesInBackground(ObservableEmitter emitter) {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
            // Both null and empty lists trigger the asset import.
            if (famousCities == null || famousCities.isEmpty()) {
                String data = WeatherFormatter.readAssetText(this, "Famous_Cities");
                GeoPlaceStore.saveFamousCities(this, data);
            }

            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }
}
