/*
 * Runs the app's navigation drawer: menu rows are routed by onClick to drawer selection, external
 * links, radar, widget guide, unit settings or language choice, and settings toggles for the lock
 * screen, daily and ongoing notifications, daily news and dark background are saved to preferences
 * as they change. The toggles are synced from stored values in onResume, the unlock broadcast,
 * EventBus news events and onResult, and the isToggling flag marks those programmatic changes so
 * the lock screen listener skips them. Language choice first finds a country code, from the SIM
 * and then from an IP lookup on an IO thread, builds the list on the main thread and restarts the
 * app after a change. The host must be a MainActivity that implements NavigationDrawerCallbacks,
 * and it must call setUp to attach the DrawerLayout and its toolbar toggle.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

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
import com.go.weather.gowidget.weatherwidget.models.Event;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnResultListener;
import com.go.weather.gowidget.weatherwidget.widget_guide.AppWidgetsGuideActivity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends WeatherFragment implements View.OnClickListener, OnResultListener {

    /**
     * Host activity as the drawer callbacks, set in onAttach and cleared in onDetach; selectItem
     * checks it for null, so a selection made while detached only updates selectedPosition.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Told when the lock screen setting is turned on or off, with the source "LOCK_SETTINGS".
     */
    private OnResultListener settingsListener;
    /**
     * Static, so it is shared by every instance; it is created in setUp, and onOptionsItemSelected
     * uses it to handle the toolbar home button.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * Loaded in onCreate from default preferences and set to true, and saved, the first time the
     * drawer opens fully.
     */
    private boolean navigationDrawerLearned;
    /**
     * Drawer position passed to the callbacks: 0 is location, 1 is home.
     */
    private int selectedPosition = 1;

    /**
     * Static so closeDrawer and selectItem reach the layout given to setUp; they check it for null
     * before use.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;

    private MainActivity mainActivity;

    /**
     * Last source passed to onResult.
     */
    private String settingsSource;

    private LinearLayout rateLayout;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton dailyNewsToggle;
    private ToggleButton darkBackgroundToggle;
    private View fullVersionLayout;
    private NotificationChecker notificationChecker;
    /**
     * Stays true for one second after setupViews, and during that time the ongoing notification
     * listener returns early.
     */
    private boolean startingUp = true;

    /**
     * Must be set before the lock toggle is changed by the user, since both the enable path and
     * the dialog's turn-off button call it.
     */
    public void setSettingsListener(OnResultListener listener){
        this.settingsListener=listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raising the flag makes the lock toggle's listener skip a change caused by the reads
        // below. The flag is lowered at the end again, because setChecked fires no event when the
        // state is already the same and the listener would then not have lowered it. Only the lock
        // listener checks the flag, so the other toggles' listeners still run if their state
        // changes here.
        isToggling = true;
        // Daily notification is stored as the text "true" or "false"; parseBoolean turns any other
        // value, and null, into false.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(NewsWidgetHelper.isNewsEnabled(getContext()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
        isToggling = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by setupViews and by the notification toggle listeners to see if the system allows
        // notifications; it is created here because onCreate runs before onCreateView.
        notificationChecker = new NotificationChecker(getContext());

        navigationDrawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);

        // The drawer position survives recreation through the key written in onSaveInstanceState(). Without saved
        // state it stays at 1, the home entry.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // A host that is not a MainActivity fails here with a ClassCastException; the reference is
        // kept for onCreateView and for unregistering in onDestroy.
        mainActivity = (MainActivity) getActivity();
        // The receiver registered here is unregistered in onDestroy(), on the same activity instance.
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.go.weather.gowidget.weatherwidget.weather.unlock"));

        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroy, so onMessageEvent is received for the
        // fragment's whole life and not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in onCreate, in the same pair on the same activity.
        mainActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // The toggle is null until setupViews runs. Setting it to the stored state only starts the
        // news listener's work when the state differs, and that listener does nothing once the
        // toggle and the stored state agree.
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && dailyNewsToggle != null) {
            dailyNewsToggle.setChecked(NewsWidgetHelper.isNewsEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Binding must come before setupViews, which uses the bound rlAutoStartManager field; the
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);

        setupViews();
        // The activity reports lock screen results back through onResult.
        mainActivity.setLockScreenListener(this);

        return rootView;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void setupViews() {

        TextView txtVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // If the package info or the string lookup fails, the text is left as the layout gives it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = getResources().getString(R.string.app_version) + " " + pInfo.versionName;
            txtVersion.setText(version);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation, llRadar, llHome, llShare, llReportProblem, llMoreApp, llLocation, llGetFullVersion;
        LinearLayout ll_setting_widget, ll_unit_settings, ll_languages_settings;

        llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        llGetFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        llRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);

        ll_setting_widget = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);

        ll_unit_settings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        ll_languages_settings = (LinearLayout) rootView.findViewById(R.id.ll_languages_settings);

        rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);

        // The dark background row is hidden, but its toggle is still wired below.
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);

        // The auto-start panel starts hidden; showAutoStartManager and
        // hideAutoStartManagerIfUnused change it later.
        rlAutoStartManager.setVisibility(View.GONE);


        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);

        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = (ToggleButton) rootView.findViewById(R.id.tg_dark_background);

        // The radar row is hidden on devices below API 21 (Lollipop).
        if (Build.VERSION.SDK_INT < 21) {
            llRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llRadar.setOnClickListener(this);
        ll_setting_widget.setOnClickListener(this);

        ll_unit_settings.setOnClickListener(this);
        ll_languages_settings.setOnClickListener(this);
        rootView.findViewById(R.id.iv_auto_start_description).setOnClickListener(this);

        // Daily notification can be tapped only when the system allows notifications; the ongoing
        // toggle's checked state set here is replaced by the stored value a few lines below.
        if(notificationChecker.areNotificationsEnabled()){
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        }else{
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        // A user switch off asks for confirmation first; a switch on saves the setting and starts
        // the lock screen service only when drawing over other apps is allowed, and otherwise asks
        // for that permission. The activity's auto-start check runs after either branch.
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // ignore the callback fired by a programmatic setChecked()
            if (isToggling) {
                isToggling = false;
                return;
            }

            if (!isChecked) {
                showLockScreenOffDialog();
            } else {
                if (WeatherFormatter.canDrawOverlays(getActivity())) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    settingsListener.onResult(true, "LOCK_SETTINGS");
                    startLockScreenService();
                } else {
                    // Raises the flag while the permission screen is open, so the next change
                    // event on this toggle is skipped by the check at the top.
                    isToggling = true;
                    WeatherFormatter.requestOverlayPermission(getActivity());
                }
            }
            ((MainActivity) getContext()).checkAutoStartManager();
        });

        dailyNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // When notifications are blocked nothing is scheduled or saved and only a toast is
            // shown, even though the toggle's checked state has already changed.
            if(notificationChecker.areNotificationsEnabled()){
                if (isChecked) {
                    NotificationScheduler.scheduleDailyNotification(getContext());
                    // Saved as text, the form that onResume and the unlock receiver read back with
                    // parseBoolean.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                } else {
                    NotificationScheduler.cancelDailyNotification(getContext());
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                }
                ((MainActivity) getContext()).checkAutoStartManager();
            }else{
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        // Same pattern as the daily toggle, but it saves a boolean, shows or cancels the ongoing
        // notification, and is ignored for the first second after setupViews.
        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(startingUp){
                return;
            }
            if(notificationChecker.areNotificationsEnabled()){
                if (isChecked) {
                  // Analytics is sent only when the ongoing notification was off before, so
                  // turning on an already enabled notification is not counted again.
                  if(!WeatherFormatter.isOngoingNotificationEnabled(getContext())){
                      Analytics.trackOngoingNotificationEnabled();
                  }
                    NotificationScheduler.showOngoingNotification(getContext());

                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    NotificationScheduler.cancelOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
                ((MainActivity) getContext()).checkAutoStartManager();
            }else{
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // The listener does work only when the toggle and the stored news state disagree. This
        // lets programmatic setChecked calls that match the stored state pass through without
        // effect.
        dailyNewsToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // Turning on saves the state first and then asks the activity to show the news
                // permission dialog.
                if (!NewsWidgetHelper.isNewsEnabled(getContext())) {
                    NewsWidgetHelper.setNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showNewsPermissionDialog(false);
                }
            } else {
                if (NewsWidgetHelper.isNewsEnabled(getContext())) {
                    // When the activity has raised its openAppSettingsFlag, news is turned off
                    // without asking and the flag is lowered; otherwise the user is asked to
                    // confirm.
                    if (((MainActivity) getContext()).openAppSettingsFlag) {
                        NewsWidgetHelper.setNewsEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openAppSettingsFlag = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
        // The same event is posted for both states, so receivers learn the new value from the
        // preference written just before; widgets are then redrawn.
        darkBackgroundToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
                EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
            } else {
                SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
                EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
            }
            WeatherFormatter.updateWidgets(getContext());
        });

        updateFullVersionVisibility();

        // The handler is made on the calling thread, which is the main thread when setupViews runs
        // from onCreateView, so the flag is cleared there after 1000 ms.
        new Handler().postDelayed(this::enableToggleEvents, 1000L);
    }

    // the ongoing notification toggle ignores changes until the initial state has been applied
    private void enableToggleEvents() {
        startingUp = false;
    }

    /**
     * The panel is null before the view is bound, and then nothing is shown.
     */
    public void showAutoStartManager(){
        if(rlAutoStartManager != null){
            rlAutoStartManager.setVisibility(View.VISIBLE);
        }
    }

    public void hideAutoStartManagerIfUnused(){
        // The panel stays visible while any of the four background features (ongoing notification,
        // lock screen, daily notification, weather news) is on; it is hidden only when all four
        // are off.
        if(WeatherFormatter.isOngoingNotificationEnabled(getContext()) || WeatherFormatter.isLockScreenEnabled(getContext()) ||
                WeatherFormatter.isDailyNotificationEnabled(getContext()) || WeatherFormatter.isWeatherNewsEnabled(getContext())){
            DebugLog.loge("RETURN when has at less one background running function have enabled");
            return;
        }
        if(rlAutoStartManager != null){
            rlAutoStartManager.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the stored lock screen setting on its toggle without treating the change as the
     * user's, as onResult does.
     */
    public void refreshLockScreenSwitch(){
        isToggling = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        isToggling = false;
    }

    /**
     * rateLayout exists only after setupViews, so a call made before then has no effect.
     */
    public void setRateHidden(boolean isRateHidden){
        if(rateLayout != null){
            if(isRateHidden){
                rateLayout.setVisibility(View.GONE);
            }else{
                rateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showTurnOffNewsDialog(){
        // The user's switch off is undone first, so the toggle stays on unless the dialog's
        // turn-off button is chosen. That change runs the news listener with checked true, which
        // does nothing because news is still stored as enabled.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, action) -> {
                    // Stored state is cleared before the toggle is unchecked, so the listener that
                    // this setChecked starts sees news already off and does nothing.
                    NewsWidgetHelper.setNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    /**
     * Only the free build hides the full version row; otherwise the layout's own visibility is
     * kept.
     */
    public void updateFullVersionVisibility(){
        if(FeatureFlags.FREE){
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the unlock broadcast registered in onCreate and brings the lock and daily
     * notification toggles in line with the stored preferences.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lock toggle is updated from the stored preference, and the flag keeps that
            // update from being handled as a user action. It is lowered afterwards in case no
            // change event consumed it.
            isToggling = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            isToggling = false;
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));

        }
    };

    /**
     * Shows the confirmation toast and then starts ServiceLockScreen from the host activity.
     */
    private void startLockScreenService(){
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockIntent);
    }

    private void showLockScreenOffDialog(){
        // Not cancelable, so the dialog closes only through one of its two buttons, and the toggle
        // ends up either saved as off or turned back on.
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getContext());
        adBuilder.setMessage(R.string.txt_off_lock_screen);
        // Turn off stops the service, saves false, tells the settings listener and runs the
        // activity's auto-start check.
        adBuilder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onResult(false, "LOCK_SETTINGS");
                ((MainActivity) getContext()).checkAutoStartManager(); // checkAutoStartManager when TURN OFF
            }
        });
        // Keep turns the toggle back on. The flag makes the listener return at once instead of
        // treating the change as a new enable request, which would save the setting and start the
        // service again.
        adBuilder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isToggling = true;
                lockScreenToggle.setChecked(true);
            }
        });
        adBuilder.setCancelable(false);
        adBuilder.show();
    }

    private void showUnitSettingsDialog() {
        // A fragment already shown under the "dialog" tag is removed in the same transaction, so
        // two unit dialogs never stack.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        // Adding to the back stack lets the Back key undo the transaction that shows the dialog.
        ft.addToBackStack(null);


        // Create and show the dialog.
        new Handler().postDelayed(() -> {
            // Runs 500 ms after the row is clicked, on a handler made on the main thread.
            showSettingsDialog(ft);
        }, 500L);

    }

    private static void showSettingsDialog(FragmentTransaction ft) {
        // The prepared transaction is passed to show, so the removal above and the new dialog are
        // applied together under the "dialog" tag.
        UnitSettingsFragment uSettingsFragment = UnitSettingsFragment.newInstance();
        uSettingsFragment.show(ft, "dialog");
    }

    /**
     * The list is built as: index 0 the "auto" label, index 1 English, then the preferred language
     * if it is supported and not English, then the other non-English languages sorted. For
     * example, keys {en, vi, fr} with prefer "vi" give [Auto, English, Vietnamese, French].
     */
    private void showLanguageDialog(String countryCode) {
        // Keys are either a language ("vi") or a language and region joined by a hyphen ("zh-TW");
        // each is turned into a Locale and named in its own language.
        String[] languageKeys = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> languageValues = new ArrayList<>();
        int pos = 0;
        // Starts as the auto label; the loop replaces it with the name of the stored language when
        // that language is one of the keys. It is later used to find which row to preselect.
        String autoLanguageValue = getContext().getString(R.string.lbl_auto);
        String prefer = WeatherFormatter.getPreferredLanguage(getContext(), countryCode);
        for (String languageKey : languageKeys) {
            Locale locale;
            // For example "zh-TW" splits into {"zh", "TW"} and builds Locale("zh", "TW"), while
            // "fr" builds Locale("fr").
            String[] listKey = languageKey.split("-");
            if (listKey.length > 1)
                locale = new Locale(listKey[0], listKey[1]);
            else
                locale = new Locale(languageKey);

            if (languageKey.equalsIgnoreCase(AppContextHelper.getLanguage(getContext()))) {
                autoLanguageValue = locale.getDisplayName(locale);
            }

            if (!languageKey.equalsIgnoreCase("en")) {
                // pos works as a found flag. It tells the code below that the preferred language
                // is among the supported keys, and the code below adds it on top.
                if (languageKey.equalsIgnoreCase(prefer))
                    pos = 1;
                else
                    languageValues.add(WeatherFormatter.capitalize(locale.getDisplayName(locale)));
            }
        }
        // Only the non-English, non-preferred names are sorted; English and the preferred language
        // are inserted at the front after sorting, so they stay on top.
        Collections.sort(languageValues);
        if (!prefer.equalsIgnoreCase("en") && pos != 0) {
            languageValues.add(0, WeatherFormatter.capitalize(new Locale(prefer).getDisplayName(new Locale(prefer))));
        }
        // Each insert goes to index 0, so the later insert ends up first: auto label at 0, English
        // at 1, then the preferred language if it was added.
        languageValues.add(0, WeatherFormatter.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        languageValues.add(0, WeatherFormatter.capitalize(getContext().getString(R.string.lbl_auto)));
        // The preselected row is the first whose name matches autoLanguageValue, ignoring case.
        // With "fr" stored, "French" matches and its row is chosen; with no stored key the auto
        // label matches row 0.
        int index = 0;
        for (int i = 0; i < languageValues.size(); i++) {
            if (languageValues.get(i).equalsIgnoreCase(autoLanguageValue)) {
                index = i;
                break;
            }
        }

        AppContextHelper.getLanguage(getContext());

        // Copy of the starting row, kept so the positive button can tell if the choice changed.
        int selectedIndex = index;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(languageValues)
                .itemsCallbackSingleChoice(index, (dialog, itemView, position, sequence) -> acceptLanguageSelection(dialog, itemView, position, sequence))
                .positiveText(R.string.Done)
                .onPositive((dialog, action) -> {
                    // Nothing is saved and no restart happens when the user confirms the row that
                    // was already selected.
                    if (dialog.getSelectedIndex() != selectedIndex) {
                        // Row 0 is always the auto entry, saved as "auto".
                        if (dialog.getSelectedIndex() == 0) {
                            AppContextHelper.setLanguage(getContext(), "auto");
                            showRestartDialog();
                        } else {
                            // A row's name is mapped back to its key by naming every key's Locale
                            // again and comparing without case. Picking "French" saves "fr"; the
                            // first key that matches wins and ends the loop.
                            String selectedVal = languageValues.get(dialog.getSelectedIndex());
                            for (String languageKey : languageKeys) {
                                Locale locale;
                                String[] listKey = languageKey.split("-");
                                if (listKey.length > 1)
                                    locale = new Locale(listKey[0], listKey[1]);
                                else
                                    locale = new Locale(languageKey);
                                if (selectedVal.equalsIgnoreCase(locale.getDisplayName(locale))) {
                                    AppContextHelper.setLanguage(getContext(), languageKey);
                                    showRestartDialog();
                                    break;
                                }
                            }
                        }
                    }
                }).show();
    }

    // accepts every single-choice selection
    private static boolean acceptLanguageSelection(MaterialDialog dialog, View itemView, int position, CharSequence sequence) {
        return true;
    }

    /**
     * Shows a restart notice, then restarts the app to apply the
     * language change.
     */
    private void showRestartDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> restartApp(dialog), 3000L);
    }

    /**
     * Must run on the main thread; showRestartDialog posts it there after 3 s.
     */
    private void restartApp(MaterialDialog dialog) {
        dialog.dismiss();

        // The ongoing notification is shown again when its toggle is on, and widgets are updated
        // before the task is restarted.
        if(ongoingNotificationToggle.isChecked()){
            NotificationScheduler.showOngoingNotification(getContext());
        }

        WeatherFormatter.updateWidgets(getContext());
        // NEW_TASK together with CLEAR_TASK ends the current task and starts a fresh MainActivity,
        // so the activity is created again with the new language.
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
    }

    @SuppressLint("CheckResult")
    void detectCountryAndShowLanguages() {
        // concat runs the SIM source first and the IP source only after it completes. Empty codes
        // are dropped and first keeps the earliest non-empty one, so a SIM code stops the chain
        // before any IP lookup. When neither gives a code the value is "US". The work runs on the
        // IO scheduler and the dialog is shown on the main thread.
        Observable.concat(simCountrySource(), ipCountrySource())
            .filter(NavigationDrawerFragment::isNonEmpty)
            .first("US")
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::showLanguageSelector, this::onCountryDetectionError);
    }

    /**
     * Drops both null and empty codes.
     */
    private static boolean isNonEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    private void showLanguageSelector(String countryCode) {
        showLanguageDialog(countryCode);
    }

    /**
     * Any error from either source still opens the language dialog, with "US" as the country.
     */
    private void onCountryDetectionError(Throwable throwable) {
        showLanguageDialog("US");
    }

    //get country by IP address
    public Observable<String> ipCountrySource(){
        // Emits at most one code and then completes, so concat in detectCountryAndShowLanguages
        // can finish.
        return Observable.create(this::fetchCountryByIp);
    }

    /**
     * A code cached in shared preferences is used first and no request is made. Failing to read
     * the cache emits an empty code, which the filter drops. Otherwise a fresh code is fetched,
     * cached when non-empty and emitted in lower case; a failed request emits nothing but still
     * completes.
     */
    private void fetchCountryByIp(ObservableEmitter<String> e) {
        String countryCode = "";
        try {
            countryCode = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if(!countryCode.isEmpty()){
                e.onNext(countryCode);
                e.onComplete();
                return;
            }
        } catch (Exception ignored) {
            e.onNext("");
            e.onComplete();
            return;
        }

        try{
            countryCode = new HttpRequester().get("http://gsp1.apple.com/pep/gcc");
            if(countryCode != null && !countryCode.isEmpty()){
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
            }
            e.onNext(countryCode.toLowerCase());
        }catch(Exception ignored){
        }

        e.onComplete();
    }

    //get country by cellular SIM
    private Observable<String> simCountrySource(){
        return Observable.create(this::fetchCountryBySim);
    }

    /**
     * Emits the SIM's two-letter country in lower case. If that is missing or not two letters, and
     * the phone is not CDMA, it falls back to the network's two-letter country. Any exception
     * emits an empty code. It completes in every case, so the IP source can run next.
     */
    private void fetchCountryBySim(ObservableEmitter<String> e) {
        String countryIso = "";
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = tm.getSimCountryIso();
            if (countryIso != null && countryIso.length() == 2) {
                e.onNext(countryIso.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryIso = tm.getNetworkCountryIso();
                if (countryIso != null && countryIso.length() == 2) {
                    e.onNext(countryIso.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) {
            e.onNext("");
        }
        e.onComplete();
    }

    /**
     * Has no effect before setUp has given a layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Both are bound by ButterKnife in onCreateView; rlAutoStartManager is also the click target
     * of onViewClicked.
     */
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    /**
     * Every row except the auto-start info icon closes the drawer. Home selects position 1 and
     * asks selectItem to close too, then closes again; the other rows call external helpers or
     * open screens.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_auto_start_description:
                showAutoStartDescription();
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                ExternalLinks.reportProblem(getContext());
               break;
            case R.id.llRate:
                closeDrawer();
                WeatherFormatter.rateApp(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                ExternalLinks.shareApp(getActivity());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                ExternalLinks.openMoreApps(getContext());
                break;
            case R.id.llLocation:
                closeDrawer();
                // The drawer is locked closed before location is selected, so it cannot be swiped
                // open on that screen; this line is the only place in this class that sets a lock
                // mode.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                ExternalLinks.openFullVersion(getContext());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is a MainActivity; otherwise the click
                // just closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                Intent intent = new Intent(getContext(), AppWidgetsGuideActivity.class);
                startActivity(intent);
                break;

            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;

            case R.id.ll_languages_settings:
                closeDrawer();

                // The language dialog opens only after the country lookup finishes, on the main
                // thread.
                detectCountryAndShowLanguages();
                break;
                default: break;
        }
    }

    /**
     * Explains the auto-start setting; it has a single acknowledge button and changes nothing.
     */
    private void showAutoStartDescription() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build().show();
    }

    /**
     * Must be called by the host after the fragment is attached, since it looks up the drawer view
     * through getActivity. It writes the static drawerView, drawerLayout and drawerToggle that the
     * rest of the class reads.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Both drawer callbacks return early when the fragment is no longer added, because
        // getActivity would then be null; otherwise they ask the activity to rebuild its options
        // menu.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();

            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // The learned flag is written only once, on the first full open, and is reused
                // through the preference read in onCreate(Bundle).
                if (!navigationDrawerLearned) {
                    navigationDrawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();

            }
        };


            // Posted to the layout so the indicator is turned off and synced after the current
            // layout work on the main thread, rather than during this call.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.setDrawerIndicatorEnabled(false);
                    drawerToggle.syncState();
                }
            });
    }

    /**
     * Raised before programmatic changes to the lock toggle; the lock listener returns and lowers
     * it on the next change event, and callers lower it again in case no event fired.
     */
    private boolean isToggling = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the callbacks fails at attach time with a clear message,
        // before any item can be selected.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no selection is sent to a detached activity.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the toolbar's home button first; other items go to the
        // superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Position 0 opens location and position 1 home. The stored value is what onSaveInstanceState() saves for
     * recreation.
     */
    public void selectItem(int position, boolean closeDrawer) {
        // The position is stored before the callback runs, so a save made during the callback
        // already holds it.
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(selectedPosition);
        }
    }
    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position);
    }


    /**
     * Shows a result reported by the activity on the lock toggle. The flag keeps the listener from
     * treating the change as the user's, and it is lowered afterwards in case setChecked fired no
     * event.
     */
    @Override
    public void onResult(boolean success, String source) {
        isToggling = true;
        lockScreenToggle.setChecked(success);
        isToggling = false;
        settingsSource = source;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    Unbinder unbinder;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView; the bound panel fields must not
        // be used after this.
        unbinder.unbind();
    }

    @OnClick(R.id.rl_auto_start_manager)
    public void onViewClicked() {
        // Opens the device's auto-start settings and passes the activity's
        // autoStartDialogListener; requireNonNull throws at once when the fragment has no context.
        AutoStartChecker.openAutoStartSettings(getContext(), ((MainActivity) Objects.requireNonNull(getContext())).autoStartDialogListener);
    }
}
