/*
 * First-run settings screen: unless a remembered flag sends the user straight to MainActivity, it
 * sets up toggles for temperature unit, time format, lock screen and two kinds of notification,
 * guessing defaults from the device's time and date formats and a background country-code lookup.
 * Toggle listeners only update an in-memory Settings object; apart from the wind-speed unit,
 * nothing is written until Done, which persists every choice, schedules or cancels the
 * notification alarms through AlarmManager, notifies WeatherRegistry listeners and closes the
 * screen. onActivityResult unchecks the lock-screen toggle when overlay permission is still
 * missing, and onSuccess may switch the temperature toggle to Fahrenheit for listed countries.
 */
package com.go.weather.gowidget.weatherwidget.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.LocationNetwork;
import com.go.weather.gowidget.weatherwidget.models.Settings;
import com.go.weather.gowidget.weatherwidget.models.WindSpeed;
import com.go.weather.gowidget.weatherwidget.network.HttpRequester;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.ResumeChecker;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.AlarmService;
import com.go.weather.gowidget.weatherwidget.service.OngoingNotificationService;
import com.go.weather.gowidget.weatherwidget.utils.CountryCodes;
import com.go.weather.gowidget.weatherwidget.utils.AppConstants;
import com.go.weather.gowidget.weatherwidget.utils.ExternalLinks;
import com.go.weather.gowidget.weatherwidget.utils.NotificationChecker;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView windSpeedText;
    private View windSpeedRow;
    private ToggleButton lockScreenToggle;
    /**
     * Holds the toggle choices until Done writes them to preferences; detectTimeFormat and
     * onSuccess also set fields here directly.
     */
    private Settings settings = new Settings();

    private NotificationChecker notificationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher starts this activity while it is not the task root, the app's task
        // already exists, so this copy finishes and returns before any setup.
        if (!isTaskRoot()) {

            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_setting);
        ExternalLinks.current = "";

        //check isFirstTimeInstall
        if (PreferenceHelper.getBoolean(this.getContext(), "KEY_FIRST_APP_INSTALLED", true)) {
            NewsWidgetHelper.setup(getContext());
            PreferenceHelper.saveBoolean(this.getContext(), "KEY_FIRST_APP_INSTALLED", false);
        }

        // Starts the country-code lookup before the remembered check, so it runs even when the
        // screen forwards straight to MainActivity.
        detectCountryCode();
        //Goto main if setting remembered
        if (checkRememberedSettings()) {
            return;
        }
        // INITIALISE
        notificationChecker = new NotificationChecker(getContext());

        TextView done = (TextView) findViewById(R.id.tvDone);
        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedRow = findViewById(R.id.rl_wind_speed_format);
        ToggleButton notificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ToggleButton notificationToggleOngoing = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        // ESTABLISH DEFAULT VALUES

        detectTimeFormat();
        detectDateFormat();
        // Falls back to km/h for the label when no unit is stored.
        String defaultWindSpeedUnit = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        windSpeedText.setText(WeatherFormatter.getUnitLabel(getContext(), WindSpeed.valueOf(defaultWindSpeedUnit)));


        // SETUP LISTENERS FOR USER INTERACTIONS
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isLock) {
                // Turning the toggle on without overlay permission opens the permission request;
                // onActivityResult unchecks it for request code 1102 if permission is still
                // missing, which runs this listener again with false.
                if (isLock && !WeatherFormatter.canDrawOverlays(SettingActivity.this)) {
                    WeatherFormatter.requestOverlayPermission(SettingActivity.this);
                }
                settings.isLockScreen = isLock;
            }
        });

        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });
        notificationToggleOngoing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });
        // With notifications disabled for the app, both notification toggles stop responding to
        // clicks.
        if (notificationChecker.areNotificationsEnabled()) {
            notificationToggle.setClickable(true);
            notificationToggleOngoing.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
            notificationToggleOngoing.setClickable(false);
        }
        windSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert done != null;
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts MainActivity first, then saves every setting; several writes use
                // BaseActivity.getInstance() as the context, which holds this activity while it is
                // resumed.
                Intent mainIntent = new Intent(SettingActivity.this.getContext(), MainActivity.class);
                startActivity(mainIntent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, SettingActivity.this.getContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getInstance());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", SettingActivity.this.getContext());
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + settings.isTimeFormat12, BaseActivity.getInstance());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getInstance());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, SettingActivity.this.getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", SettingActivity.this.getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, SettingActivity.this.getContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, SettingActivity.this.getContext());
                // Alarms change only when notifications are enabled for the app; otherwise the
                // choices stay saved and a toast asks the user to enable notifications, once for
                // each of the two checks.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        startDailyNotifications();
                    } else {
                        stopDailyNotifications();
                    }
                } else {

                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationChecker.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        startOngoingNotification();
                    } else {
                        stopOngoingNotification();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // Notifies the unit and time-format listeners held by WeatherRegistry after the
                // new values are saved.
                WeatherRegistry.windSpeedUnitNotifier.notifyChanged();
                WeatherRegistry.temperatureUnitNotifier.notifyChanged();
                WeatherRegistry.lifecycleNotifier.notifyTimeFormatChanged();

                finish();
            }
        });

    }

    @SuppressLint("CheckResult")
    public void detectCountryCode() {
        // Runs fetchCountryCode on the io scheduler and delivers on the main thread; the emitted
        // value is discarded, so the only effect is the stored preference.
        Observable.create(emitter -> fetchCountryCode(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> ignoreResult(result));
    }

    private void fetchCountryCode(ObservableEmitter<Object> emitter) {
        try {
            // Blocking HTTP GET, so this must stay off the main thread.
            String country_code = new HttpRequester().get("http://gsp1.apple.com/pep/gcc");
            // Only a non-empty reply is stored; a null reply makes toLowerCase throw, and the
            // catch then emits an empty string instead.
            if (country_code != null && !country_code.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", country_code);
            }

            emitter.onNext(country_code.toLowerCase());
        } catch (Exception e) {
            emitter.onNext("");
        }
        // Completes the stream on both the success and the failure path.
        emitter.onComplete();
    }

    public void detectTimeFormat() {
        try {
            java.text.DateFormat defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext());
            // Formats the current time in the device's time format; a space left after trimming,
            // as in 3:45 PM, is taken as 12-hour, while a form like 15:45 leaves the default.
            String s = defaultTimeFormat.format(System.currentTimeMillis()).trim();
            if (s.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + s);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public void detectDateFormat() {
        try {
            String dateFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat simpleDateFormat;

            // Uses the system date pattern when one is set, else the locale's medium date format.
            if (TextUtils.isEmpty(dateFormat))
                simpleDateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
            else
                simpleDateFormat = new SimpleDateFormat(dateFormat);

            String currentTime = simpleDateFormat.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);

            // Formats today with each known pattern and stores the first one whose text equals the
            // device's; with no match nothing is stored. Patterns that print the same text for
            // today's date cannot be told apart, so the earlier one in the array wins.
            for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
                String date = UtilsLib.getDateTime(System.currentTimeMillis(), AppConstants.DATE_FORMATS[i]).trim();
                if (date.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", AppConstants.DATE_FORMATS[i]);
                    DebugLog.loge("Date pattern: " + AppConstants.DATE_FORMATS[i]);
                    break;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    private void showWindSpeedDialog() {
        List<String> windSpeedList = WindSpeed.getList(getContext());

        // Preselects the stored unit, falling back to mph; the loop keeps the last matching index
        // and leaves 0 when none matches.
        String item = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        int index = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (item.equals(WindSpeed.values()[i].toString())) {
                index = i;
            }
        }
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedList)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * Maps the chosen position to a unit in the fixed order mph, km/h, m/s, knot, ft/s, then
     * stores it and updates the label at once, unlike the other settings, which wait for Done; any
     * other position changes nothing.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        if (which == 0) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherFormatter.getUnitLabel(getContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherFormatter.getUnitLabel(getContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherFormatter.getUnitLabel(getContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherFormatter.getUnitLabel(getContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherFormatter.getUnitLabel(getContext(), WindSpeed.Fts));
        }
        return true;
    }

    public boolean checkRememberedSettings() {
        // A missing or non-true value parses to false, so only the stored string true counts as
        // remembered.
        String rememeberString = PreferenceHelper.getStringKey("KEY_REMEMBER", this);
        boolean rememerbered = Boolean.parseBoolean(rememeberString);
        if (rememerbered) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When the launch intent carries a widget location, it is copied and KEY_HAS_WIDGET is
            // set to true.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    mainIntent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    mainIntent.putExtra("KEY_HAS_WIDGET", true);
                }
            }

            // NO_ANIMATION and overridePendingTransition(0, 0) suppress the transition both for
            // the new activity and for finishing this one.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainIntent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // Only a first run without remembered settings initialises the formatter defaults.
            WeatherFormatter.initDefaults(getContext());
        }
        return rememerbered;
    }


    @Override
    public void onSuccess(RequestType requestType, String data, String extra) {
        super.onSuccess(requestType, data, extra);
        // Only CURRENT_LOCATION_IP replies that contain the country_code key are parsed; parse
        // errors are ignored and leave the toggles unchanged.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (data.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(data, JsonObject.class);

                    LocationNetwork locationNetwork = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                    }.getType());

                    String country_code = locationNetwork.country_code;

                    // A country in FAHRENHEIT_COUNTRIES turns on Fahrenheit; setChecked also fires
                    // the toggle listener, which sets the same field again.
                    for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRIES.length; i++) {
                        if (CountryCodes.FAHRENHEIT_COUNTRIES[i].equals(country_code)) {
                            settings.isTemperatureF = true;
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }

                    for (int i = 0; i < CountryCodes.SECONDARY_COUNTRIES.length; i++) {
                        if (CountryCodes.SECONDARY_COUNTRIES[i].equals(country_code)) {
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        new ResumeChecker(this).check(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private static void ignoreResult(Object object) {
        // ignore
    }

    private void startOngoingNotification() {
        Intent alarm = new Intent(getContext(), OngoingNotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, and
        // stopOngoingNotification builds the same intent to cancel it.
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Repeats every half hour (INTERVAL_HOUR / 2, so 30 minutes), starting now and waking the
        // device.
        long repeatTime = AlarmManager.INTERVAL_HOUR / 2;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeatTime, pendingIntent);
    }


    private void stopOngoingNotification() {
        Intent alarm = new Intent(getContext(), OngoingNotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    private void startDailyNotifications() {
        // Three alarms with distinct request codes 111, 112 and 113, so each is a separate pending
        // intent; stopDailyNotifications cancels them by the same codes.
        scheduleAlarm(111, 6, 0, 0);   //06:00
        scheduleAlarm(112, 12, 0, 0);  //12:00
        scheduleAlarm(113, 18, 0, 0);  //18:00
    }

    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent alarm = new Intent(getContext(), AlarmService.class);
        alarm.putExtra("HOUR_OF_DAY", hourOfDay);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, alarm, PendingIntent.FLAG_CANCEL_CURRENT);

        // An hour that has already passed today first fires tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Example: at 13:00, the 12:00 alarm first fires at 12:00 tomorrow while the 18:00 alarm
        // stays today; an equal time also moves, so the first fire is always later than now.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Repeats once a day from that first time.
        long repeatTime = AlarmManager.INTERVAL_DAY;

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeatTime, pendingIntent);
    }

    private void stopDailyNotifications() {
        Intent alarm = new Intent(this, AlarmService.class);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        // The intent here lacks the HOUR_OF_DAY extra, but PendingIntent matching ignores extras,
        // so these match the alarms set by scheduleAlarm with the same request codes.
        alarmManager.cancel(PendingIntent.getService(this, 111, alarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, alarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, alarm, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unchecking fires the lock-screen listener if the toggle was checked, so
        // settings.isLockScreen also becomes false.
        if (requestCode == 1102 && !WeatherFormatter.canDrawOverlays(this)) {
            lockScreenToggle.setChecked(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }
}
