/*
 * Builds the app's navigation drawer, where menu rows report a chosen item to a host listener and
 * toggles switch daily and ongoing notifications, the lock-screen service, the news feature and a
 * dark widget background. Each toggle handler writes its preference and starts or cancels the
 * matching feature, and onResume and initViews read those preferences back into the toggles. The
 * ignoreCheckChange flag is shared by the lock-screen handler, the unlock receiver, the off dialog
 * and the overlay result, so that a programmatic setChecked does not rerun the handler. The
 * language row looks up a country code, first from the SIM and then by IP, falling back to "US",
 * and then shows a picker whose choice restarts MainActivity.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.FeatureFlags;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.analytics.Analytics;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.HttpRequester;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.AutoStartChecker;
import com.go.weather.gowidget.weatherwidget.utils.ExternalLinks;
import com.go.weather.gowidget.weatherwidget.utils.NotificationChecker;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.utils.navigation.NavigationItem;
import com.go.weather.gowidget.weatherwidget.models.Event;
import com.go.weather.gowidget.weatherwidget.models.Settings;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.widget_guide.AppWidgetsGuideActivity;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Row clicks reach the host only through the listener set with setOnMenuItemSelectedListener.
 * Without a listener, each row still runs its own action but no item is reported.
 */
public class NavigationMenuRadar extends WeatherFragment implements View.OnClickListener {
    /**
     * Raised just before a programmatic setChecked on toggleLockScreen. onLockScreenToggled clears
     * it on the next change event and returns without acting.
     */
    private boolean ignoreCheckChange = false; // hack cho set toggle ma khong trigger su kien
    /**
     * Stays false unless the arguments carry "hideRate" set to true.
     */
    private boolean hideRate = false;

    /**
     * Kept so showOverlayPermissionDialog can tell whether its dialog is still on screen and avoid
     * opening a second one.
     */
    private MaterialDialog permissionDialog;
    /**
     * adView is the upgrade row, which hideAdIfNeeded hides in debug builds.
     */
    private View rootView, adView;

    private OnMenuItemSelectedListener listener;

    /**
     * Created in onCreate. initViews and the notification handlers call areNotificationsEnabled on
     * it, which relies on onCreate running before onCreateView.
     */
    private NotificationChecker notificationChecker;

    /**
     * Found in initViews. onResume and the receiver update them later, so they must not be used
     * before onCreateView.
     */
    private ToggleButton
            toggleDailyNotification,
            toggleOngoingNotification,
            toggleLockScreen,
            toggleDailyWeatherNews,
            toggleDarkBackground;

    Unbinder unbinder;

    /**
     * Bound by ButterKnife in onCreateView. initViews hides this row, so the handler for
     * ll_auto_start_manager only runs if something makes the row visible again.
     */
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;

    /**
     * The "hideRate" key must match the read in onCreate(Bundle) below. It decides whether the rate row
     * is hidden.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be left null. dispatchNavigationItem checks for null before each call.
     */
    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the fragment was created without arguments, hideRate keeps its default of false and
        // the rate row stays visible.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideRate = getArguments().getBoolean("hideRate");
        }
        notificationChecker = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // ButterKnife.bind must come before initViews, because initViews uses rlAutoStartManager,
        // which is bound here.
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        try {
            // A registration failure is ignored so the view is still returned. onDestroy() below
            // unregisters it and ignores the exception thrown when the receiver was never
            // registered.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.go.weather.gowidget.weatherwidget.weather.unlock"));
        } catch (Exception ignored) {
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Re-reads the stored preferences each time the fragment resumes and overrides the states
        // set in initViews. The listeners are already attached, so a toggle whose state changes
        // here runs its handler. For example, a daily toggle that goes from off to on schedules
        // the notification again and saves "true" again.
        super.onResume();
        // The daily setting is stored as a string. Boolean.parseBoolean gives true only for "true"
        // (ignoring case) and false for anything else, including null.
        toggleDailyNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        toggleOngoingNotification.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        toggleDailyWeatherNews.setChecked(NewsWidgetHelper.isNewsEnabled(getActivity()));
        // Dark background is kept in SharedPreference rather than PreferenceHelper, and defaults
        // to false when never set.
        toggleDarkBackground.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }

    public void initViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, tv_version keeps its text from the layout and the rest of
        // initViews still runs.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llLanguageSettings = rootView.findViewById(R.id.ll_languages_settings);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        View ivAutoStartDescription = rootView.findViewById(R.id.iv_auto_start_description);

        rlAutoStartManager.setVisibility(View.GONE);

        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }

        adView = rootView.findViewById(R.id.rl_get_full_version);

        toggleLockScreen = rootView.findViewById(R.id.tg_lock_screen);
        toggleDailyNotification = rootView.findViewById(R.id.tg_alarm);
        toggleOngoingNotification = rootView.findViewById(R.id.tg_notifi_ongoing);
        toggleDailyWeatherNews = rootView.findViewById(R.id.tg_daily_weather_news);
        toggleDarkBackground = rootView.findViewById(R.id.tg_dark_background);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguageSettings.setOnClickListener(this);
        ivAutoStartDescription.setOnClickListener(this);

        // The radar row and the dark-background row are hidden here. Their handlers stay attached,
        // and onResume still sets the dark toggle's state.
        llWeatherRadar.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);
        //region Xử lý logic
        Type itemDataType = new com.google.gson.reflect.TypeToken<Settings>() {
        }.getType();

        // Reads the Settings object stored under "KEY_SETTINGS", using the Gson type token above.
        // When nothing is stored, a default Settings supplies the values for the non-remember
        // branch.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", itemDataType, getActivity());
        if (settings == null) {
            settings = new Settings();
        }
        // Chooses where the initial toggle states come from. If the value is "true", they come
        // from the individual preference keys; otherwise they come from the Settings object.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // The daily toggle accepts taps only when notifications are allowed. The ongoing state set
        // here is replaced by the block below in both branches, so only the daily toggle's
        // clickability lasts.
        if (notificationChecker.areNotificationsEnabled()) {
            toggleDailyNotification.setClickable(true);
            toggleOngoingNotification.setChecked(true);
        } else {
            toggleDailyNotification.setClickable(false);
            toggleOngoingNotification.setChecked(false);
        }

        if (isRemember) { // đang check Remember me
            boolean isDaily = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity()));
            boolean isOngoing = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity());
            boolean isLockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity());

            toggleDailyNotification.setChecked(isDaily);
            toggleOngoingNotification.setChecked(isOngoing);
            toggleLockScreen.setChecked(isLockScreen);
        } else {
            boolean isDaily = settings.isDailyNotification;
            boolean isOngoing = settings.isOngoingNotification;
            boolean isLockScreen = settings.isLockScreen;

            toggleDailyNotification.setChecked(isDaily);
            toggleOngoingNotification.setChecked(isOngoing);
            toggleLockScreen.setChecked(isLockScreen);
        }

        //endregion

        //region Xử lý Event
        toggleLockScreen.setOnCheckedChangeListener(this::onLockScreenToggled);
        // Listeners are attached only after all initial states are set, so the setChecked calls
        // above run no handlers.
        toggleDailyNotification.setOnCheckedChangeListener(this::onDailyNotificationToggled);
        toggleOngoingNotification.setOnCheckedChangeListener(this::onOngoingNotificationToggled);
        toggleDailyWeatherNews.setOnCheckedChangeListener(this::onDailyWeatherNewsToggled);
        toggleDarkBackground.setOnCheckedChangeListener(this::onDarkBackgroundToggled);
        // endregion

        // an muc nang cap neu can
        hideAdIfNeeded();
    }

    /**
     * Turning off only opens a confirmation; the service is stopped and the preference saved on
     * confirm. Turning on needs overlay permission. Without it, the permission is requested, and
     * onActivityResult(int, int, Intent) below handles request code 1102 as the overlay result.
     */
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        // Consumes one raised flag. This is how a programmatic re-check from the Keep button, or
        // an uncheck after a denied overlay request, avoids reopening the dialog or the permission
        // request.
        if (ignoreCheckChange) {
            ignoreCheckChange = false;
            return;
        }

        // The toggle already shows off when the dialog opens. The preference and the service
        // change only on Turn off, and Keep puts the toggle back on.
        if (!isChecked) {
            showLockScreenOffDialog();
        } else {
            boolean hasOverlay = WeatherFormatter.canDrawOverlays(getActivity());
            if (hasOverlay) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            } else {
                // The toggle stays checked while the permission screen is open, and nothing is
                // saved yet. onActivityResult either saves and starts the service, or unchecks the
                // toggle.
                WeatherFormatter.requestOverlayPermission(getActivity());
            }
        }
    }

    /**
     * When notifications are blocked, this only shows a toast. The toggle keeps its new state but
     * the preference is not written, so the next onResume shows the stored value again.
     */
    private void onDailyNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.scheduleDailyNotification(getActivity());
                // Saved as the strings "true" and "false" to match the parseBoolean reads in
                // onResume, initViews and the receiver.
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationScheduler.cancelDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onOngoingNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                // The analytics event is counted only when WeatherFormatter reports the ongoing
                // notification as not already enabled. Turning on a notification that is already
                // enabled is not counted again.
                if (!WeatherFormatter.isOngoingNotificationEnabled(getContext())) {
                    Analytics.trackOngoingNotificationEnabled();
                }
                NotificationScheduler.showOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationScheduler.cancelOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turning on when news is already enabled does nothing. Otherwise news is enabled first, and
     * then the overlay dialog is offered if the permission is missing, so news stays enabled even
     * if the user cancels that dialog.
     */
    private void onDailyWeatherNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) { // on
            if (!NewsWidgetHelper.isNewsEnabled(getActivity())) {
                NewsWidgetHelper.setNewsEnabled(getActivity(), true);
                if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                    showOverlayPermissionDialog();
                }
            }
        } else {
            // showTurnOffNewsDialog sets the toggle back to checked, which calls this handler
            // again with isChecked true. News is still enabled at that point, so that second pass
            // does nothing.
            if (NewsWidgetHelper.isNewsEnabled(getActivity())) {
                // hien thi dialog confirm turn off news.
                showTurnOffNewsDialog();
            }
        }
    }

    /**
     * Both branches post the same Event.DARK_BACKGROUND_ENABLE. A subscriber learns the new value
     * only by reading "KEY_DARK_BACKGROUND_ENABLE". updateWidgets then redraws the widgets with
     * that value.
     */
    private void onDarkBackgroundToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            org.greenrobot.eventbus.EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            org.greenrobot.eventbus.EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        WeatherFormatter.updateWidgets(getContext());
    }

    public void showOverlayPermissionDialog() {
        boolean isOnNewsToday = NewsWidgetHelper.isNewsEnabled(getActivity());
        boolean hasOverLay = WeatherFormatter.canDrawOverlays(getActivity());

        // chua bat news hoac da grant permission
        if (!isOnNewsToday || hasOverLay) {
            return;
        }

        // Reuses permissionDialog so that repeated toggles or calls do not stack identical
        // dialogs.
        boolean isShowing = (permissionDialog != null && permissionDialog.isShowing());
        if (isShowing) {
            return;
        }

        permissionDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .positiveText(R.string.lbl_grant)
                .onPositive(this::onOverlayPermissionConfirmed)
                .build();

        permissionDialog.show();
    }

    private void onOverlayPermissionConfirmed(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(getActivity());
    }

    public void showTurnOffNewsDialog() {
        // The toggle is shown on again while the question is open. Keep, the positive button,
        // leaves it on and news enabled. Turn off, the negative button, runs
        // onTurnOffNewsConfirmed.
        toggleDailyWeatherNews.setChecked(true);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative(this::onTurnOffNewsConfirmed)
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    private void onTurnOffNewsConfirmed(MaterialDialog dialog, DialogAction which) {
        // News is disabled before unchecking the toggle. The handler that this uncheck triggers
        // then finds news already off and opens no second dialog.
        NewsWidgetHelper.setNewsEnabled(getActivity(), false);
        toggleDailyWeatherNews.setChecked(false);
    }

    public void hideAdIfNeeded() {
        // Only debug builds hide the upgrade row. In other builds it stays visible.
        if (FeatureFlags.IS_DEBUG) {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Each caller saves "KEY_LOCK_SCREEN" as true before starting the service, so the preference
     * and the running service agree.
     */
    private void startLockScreenService() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockScreenService = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockScreenService);
    }

    /**
     * Registered in onCreateView for the unlock action and unregistered in onDestroy. On each
     * broadcast it copies the stored lock-screen and daily values into their toggles.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Suppresses the lock-screen handler for the update below, and is lowered after it in
            // case no change event consumed it. The daily toggle has no such guard, so its handler
            // runs with the stored value.
            ignoreCheckChange = true;
            toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            ignoreCheckChange = false;
            toggleDailyNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    private void showLockScreenOffDialog() {
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Raising the flag before re-checking makes onLockScreenToggled skip this
                        // change instead of treating it as a user request to turn the lock screen
                        // on.
                        ignoreCheckChange = true;
                        toggleLockScreen.setChecked(true);
                    }
                })
                .build()
                .show();
    }

    /**
     * Does nothing when no listener is set. The item may be null for rows that run their own
     * action.
     */
    private void dispatchNavigationItem(NavigationItem item) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    //region Show dialog
    private void showUnitSettingsDialog() {
        // Any existing fragment tagged "dialog" is removed in the same transaction that will show
        // the new one, so only one settings dialog is stacked.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("dialog");
        // DialogFragment.show(FragmentTransaction, String) adds the fragment and commits ft. The
        // removal, the back-stack entry and the new dialog are therefore committed together after
        // the 500 ms delay.
        new Handler().postDelayed(() -> showUnitSettingsFragment(ft), 500);
    }

    private static void showUnitSettingsFragment(FragmentTransaction ft) {
        UnitSettingsFragment fragment = UnitSettingsFragment.newInstance();
        fragment.show(ft, "dialog");
    }


    /**
     * Builds the list as Auto at index 0, English at index 1, then the preferred language pinned
     * next when it is in the supported keys, then the remaining languages sorted. For example,
     * with keys {"en","de","fr"} and a preferred "fr", the list is [Auto, English, Français,
     * Deutsch, Français].
     */
    private void showLanguageDialog(String defaultLanguage) {
        int i;
        boolean shouldAddCurrentLang = false;
        Resources resources = getContext().getResources();
        String[] languageKeys = resources.getStringArray(R.array.key_language_support);

        List<String> languageList = new ArrayList();
        // Starts at the Auto label, which is later matched to index 0. So a stored "auto", or a
        // stored code not in the keys, preselects Auto.
        String currentLanguageValue = getContext().getString(R.string.lbl_auto);
        String currentLanguage = WeatherFormatter.getPreferredLanguage(getContext(), defaultLanguage);

        for (String lang : languageKeys) {

            Locale locale = null;
            // A key with a dash is split into language and country, so "pt-BR" becomes
            // Locale("pt","BR") and is shown with its regional name.
            String[] langArray = lang.split("-");
            if (langArray.length > 1) {
                locale = new Locale(langArray[0], langArray[1]);
            } else {
                locale = new Locale(lang);
            }

            String selectedLanguage = AppContextHelper.getLanguage(getContext());
            if (lang.equalsIgnoreCase(selectedLanguage)) {
                // Each name is written in its own language, for example Locale("de") shows as
                // "Deutsch". That is why a name matching the stored language can preselect its
                // row.
                currentLanguageValue = locale.getDisplayName(locale);
            }

            // English is left out of the sorted part because it is always inserted at index 1
            // below.
            if (!lang.equalsIgnoreCase("en")) {
                if (lang.equalsIgnoreCase(currentLanguage))
                    shouldAddCurrentLang = true;

                languageList.add(WeatherFormatter.capitalize(locale.getDisplayName(locale)));
            }
        }

        Collections.sort(languageList);

        // The preferred language appears twice, pinned here and in its sorted place. The selection
        // loop below finds the pinned copy first.
        if (!currentLanguage.equalsIgnoreCase("en") && shouldAddCurrentLang) {
            languageList.add(0, WeatherFormatter.capitalize(new Locale(currentLanguage).getDisplayName(new Locale(currentLanguage))));
        }

        languageList.add(0, WeatherFormatter.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        languageList.add(0, WeatherFormatter.capitalize(getContext().getString(R.string.lbl_auto)));
        String selectedLanguageValue = AppContextHelper.getLanguage(getContext());

        int indexCurrent = 0;
        // equalsIgnoreCase lets the uncapitalized display name match its capitalized list entry.
        // The first match wins, and index 0 is used when nothing matches.
        for (i = 0; i < languageList.size(); i++) {
            if(languageList.get(i).equalsIgnoreCase(currentLanguageValue)) {
                indexCurrent = i;
                break;
            }
        }
        // A final copy of the starting index for the lambda below. Pressing Done without changing
        // the selection saves nothing and does not restart.
        int selectedIndex = indexCurrent;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language).items(languageList).itemsCallbackSingleChoice(indexCurrent, (dialog, view, which, text) -> true).positiveText(R.string.Done).onPositive((dialog, which) -> {
            if(dialog.getSelectedIndex() != selectedIndex) {
                if (dialog.getSelectedIndex() == 0) {
                    AppContextHelper.setLanguage(getContext(), "auto");
                    NavigationMenuRadar.this.showRestartDialog();
                } else {
                    // Maps the chosen display name back to a key by comparing it, ignoring case,
                    // with each key's own display name. English matches only if the array contains
                    // an "en" key. When no key matches, nothing is saved and no restart happens.
                    String choose = languageList.get(dialog.getSelectedIndex());
                    for (String langKey : languageKeys) {
                        String[] langArray = langKey.split("-");

                        Locale localeTemp = null;
                        if (langArray.length > 1)
                            localeTemp = new Locale(langArray[0], langArray[1]);
                        else
                            localeTemp = new Locale(langKey);

                        if (choose.equalsIgnoreCase(localeTemp.getDisplayName(localeTemp))) {
                            AppContextHelper.setLanguage(getContext(), langKey);
                            NavigationMenuRadar.this.showRestartDialog();
                            break;
                        }
                    }
                }
            }
        }).show();
    }

    private void showRestartDialog() {
        // Cannot be dismissed by the user. It stays up until restartApp closes it three seconds
        // later.
        MaterialDialog dialog =  new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> restartApp(dialog), 3000);
    }


    private void restartApp(MaterialDialog dialog) {
        dialog.dismiss();
        // Redraws the ongoing notification and the widgets before relaunching, so they pick up the
        // new language setting.
        if (toggleOngoingNotification.isChecked())
            NotificationScheduler.showOngoingNotification(getContext());
        WeatherFormatter.updateWidgets(getContext());
        Intent restartIntent = new Intent(getContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task with every older
        // activity of that task removed.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // If Task is alreay present then clear it
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(restartIntent);
    }


    @SuppressLint("CheckResult")
    void showLanguageSettings() {

        Observable<String> localObservable = fetchCountryCodeFromSim();
        Observable<String> remoteObservable = fetchCountryCodeByIp();

        // concat subscribes to the IP lookup only after the SIM source completes with no non-empty
        // value. first("US") then takes the first non-empty code, or "US" if both yield none. For
        // example, a SIM emitting "gb" ends the chain before the network request is made.
        Observable.concat(localObservable, remoteObservable)
                .filter(s -> isNotEmpty(s)).first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((s) -> onCountryCodeLoaded(s), (e) -> onCountryCodeError(e));
    }

    private static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    private void onCountryCodeLoaded(String countryCode) {
        showLanguageDialog(countryCode);
    }

    /**
     * Any error in the chain gives the same "US" fallback as two empty results, so the language
     * dialog always opens.
     */
    private void onCountryCodeError(Throwable e) {
        showLanguageDialog("US");
    }


    public Observable<String> fetchCountryCodeByIp() {
        // Cold source: the preference read and any request happen on each subscription, on the
        // subscribing thread.
        return Observable.create((emitter) -> emitCountryCodeByIp(emitter));
    }

    private void emitCountryCodeByIp(ObservableEmitter<String> emitter) {
        try {
            // A cached code skips the network. The cache stores the response as received, and only
            // a fresh response is lowercased here.
            String code = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (!code.isEmpty()) {
                emitter.onNext(code);
            } else {
                HttpRequester httpRequester = new HttpRequester();
                String countryUrl = "http://gsp1.apple.com/pep/gcc";
                String countryCode = httpRequester.get(countryUrl);
                if (countryCode != null && !countryCode.isEmpty()) {
                    SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
                }

                // A null response throws here. The catch turns that into an empty emission, which
                // the filter in showLanguageSettings drops.
                emitter.onNext(countryCode.toLowerCase());
            }
        } catch (Exception exc) {
            emitter.onNext( "");
        }  finally {
            // Every path completes the source, so concat and first always receive a terminal
            // event.
            emitter.onComplete();
        }
    }


    private Observable<String> fetchCountryCodeFromSim() {
        return Observable.create((emitter) ->  emitSimCountryCode(emitter));
    }

    /**
     * Emits at most one lowercase two-letter code, preferring the SIM's country. The network's
     * country is used only when the phone type is not CDMA. If neither gives two letters, the
     * source completes empty and concat moves on to the IP lookup.
     */
    private void emitSimCountryCode(ObservableEmitter<String> emitter) {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryCode = telephonyManager.getSimCountryIso();
            if (simCountryCode != null && simCountryCode.length() == 2)
                emitter.onNext(simCountryCode.toLowerCase(Locale.US));
            else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryCode = telephonyManager.getNetworkCountryIso();
                if (networkCountryCode != null && networkCountryCode.length() == 2)
                    emitter.onNext(networkCountryCode.toLowerCase(Locale.US));
            }
        } catch (Exception exception) {
            emitter.onNext("");
        } finally {
            emitter.onComplete();
        }
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the overlay permission is missing after the request, the flag is raised before
        // unchecking, so the unchecked toggle does not open the lock-screen off dialog.
        if (requestCode == 1102) {
            if (!WeatherFormatter.canDrawOverlays(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                ignoreCheckChange = true;
                toggleLockScreen.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering fails if registration in onCreateView(LayoutInflater, ...) failed, so the
            // exception is ignored.
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {}
        super.onDestroy();
    }

    // region Menu item click listener
    @Override
    public void onClick(View v) {
        // Every case except the auto-start info icon notifies the listener. Rows with their own
        // action pass null before running it.
        switch (v.getId()) {
            case R.id.llHome:
                dispatchNavigationItem(NavigationItem.HOME);
                break;
            case R.id.llMoreApp:
                dispatchNavigationItem(null);
                ExternalLinks.openMoreApps(getActivity());
                break;
            case R.id.ll_weather_widgets:
                dispatchNavigationItem(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.llWeatherRadar:
                dispatchNavigationItem(NavigationItem.WEATHER_FORECAST);
                break;
            case R.id.llLocation:
                dispatchNavigationItem(NavigationItem.MANAGER_LOCATION);
                break;
            case R.id.llShare:
                dispatchNavigationItem(null);
                ExternalLinks.shareApp(getActivity());
                break;
            case R.id.llRate:
                dispatchNavigationItem(null);
                WeatherFormatter.rateApp(getActivity());
                break;
            case R.id.ll_get_full_version:
                dispatchNavigationItem(null);
                ExternalLinks.openFullVersion(getActivity());
                break;
            case R.id.ll_unit_settings:
                dispatchNavigationItem(null);
                showUnitSettingsDialog();
                break;
            case R.id.ll_report_problem:
                dispatchNavigationItem(null);
                ExternalLinks.reportProblem(getContext());
                break;
            case R.id.ll_languages_settings:
                dispatchNavigationItem(null);
                showLanguageSettings();
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }


    /**
     * item is null when the selected row runs its own action, such as share or rate, rather than
     * naming a screen.
     */
    public interface OnMenuItemSelectedListener {
        void onItemSelected(NavigationItem item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView(LayoutInflater, ...); fields bound there must not be used
        // afterwards.
        unbinder.unbind();
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        AutoStartChecker.openAutoStartSettings(getContext(), null);
    }

    /**
     * Shows an explanation only. Its single button closes the dialog without changing any setting.
     */
    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }
}
