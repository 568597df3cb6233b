/*
 * Exercises the home screen's navigation drawer through Robolectric: its toggles, its language
 * picker, its links, the auto-start rows shown for some device makers, and the lock screen
 * overlay. Every test first goes through the launcher's setup screen and waits until the IP lookup
 * has stored the current place. Taps run the main looper, so the dialogs, activities, services and
 * alarms they cause can be read from Robolectric's shadows. Saved settings are read back through
 * PreferenceHelper and AppContextHelper, and some tests relaunch MainActivity to show that the
 * drawer restores them.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.MyLocationActivity;
import com.go.weather.gowidget.weatherwidget.activities.radar.RadarActivity;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.widget_guide.AppWidgetsGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationDrawerFragmentTest extends AppTestBase {

    private MainActivity home;

    /** First run from the launcher: Done, then the home screen once the IP's place (Paris) is in. */
    private MainActivity startHome() throws Exception {
        // The launcher intent opens the setup screen, and its Done button starts the home screen,
        // which is then launched by hand from the recorded intent.
        Activity setup = AppRunner.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        setup.findViewById(R.id.tvDone).performClick();
        home = (MainActivity) AppRunner.launch(shadowOf(setup).getNextStartedActivity());
        await(() -> ApplicationModules.getCurrentAddress(app) != null);
        // Three seconds of looper time let the delayed work started at launch finish before any
        // tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return home;
    }

    /** Taps a row or toggle of the home screen's drawer. */
    private void tap(int id) {
        home.findViewById(R.id.navigation_drawer).findViewById(id).performClick();
        // Idling runs the posted work a tap schedules, so its effects can be checked on the next
        // line.
        shadowOf(getMainLooper()).idle();
    }

    private boolean checked(Activity activity, int id) {
        return ((ToggleButton) activity.findViewById(R.id.navigation_drawer).findViewById(id)).isChecked();
    }

    /** Taps a drawer row and returns what it started. */
    private Intent started(int row) {
        tap(row);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Some rows start activities from the activity and others from the application context, so
        // both shadows are checked.
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    /** Answers the plain alert dialog on top. */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Answers the top alert dialog and idles so its handler has run before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void togglesSaveStartWhatTheyNameAndShowItOnReopening() throws Exception {
        startHome();
        // With overlay permission already granted, the lock toggle turns on at once instead of
        // asking for it.
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Turning the lock toggle on saves the setting and starts ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(R.id.tg_alarm);
        tap(R.id.tg_notifi_ongoing);
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // The assert message says the four alarms are three daily alarms plus the ongoing redraw.
        assertEquals("three daily alarms and the ongoing redraw", 4, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(NewsWidgetHelper.isNewsEnabled(app));
        tap(R.id.tg_daily_weather_news);
        // Turning news off first shows a dialog, and the toggle stays checked while it is open.
        assertTrue("news stays on until confirmed", checked(home, R.id.tg_daily_weather_news));
        // The negative button is the one that turns news off in this dialog.
        latestMaterialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(NewsWidgetHelper.isNewsEnabled(app));

        // A fresh activity must read every toggle back from storage.
        MainActivity reopened = (MainActivity) AppRunner.launch(new Intent(app, MainActivity.class));
        assertTrue(checked(reopened, R.id.tg_lock_screen));
        assertTrue(checked(reopened, R.id.tg_alarm));
        assertTrue(checked(reopened, R.id.tg_notifi_ongoing));
        assertFalse(checked(reopened, R.id.tg_daily_weather_news));
    }

    /** The drawer's Language row as it reads. */
    private static String languageRow(Activity activity) {
        // The row's first child is the label, so its text shows which language the UI is in.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.ll_languages_settings)).getChildAt(0)).getText().toString();
    }

    @Test
    public void pickedLanguageIsSavedAndTheAppRestartsInIt() throws Exception {
        startHome();
        tap(R.id.ll_languages_settings);
        // The list is filled after the dialog shows, so the test waits for its items.
        await(() -> latestMaterialDialog() != null && latestMaterialDialog().getItems() != null);
        MaterialDialog languages = latestMaterialDialog();
        // Auto and English come first, then the language of the IP's country, then the others.
        assertEquals("the IP's country comes after Auto and English", "Français", languages.getItems().get(2).toString());
        assertEquals("Tiếng Việt", languages.getItems().get(3).toString());
        languages.getRecyclerView().getChildAt(3).performClick();
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        // The chosen language is saved as soon as OK is pressed, before the restart.
        assertEquals("vi", AppContextHelper.getLanguage(app));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so no activity in the old language is left.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        home = (MainActivity) AppRunner.launch(restart);
        // The relaunched activity's configuration carries the saved locale, so the drawer's text
        // is now in that language.
        assertEquals("vi", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Ngôn ngữ", languageRow(home));

        // Auto goes back to the phone's language.
        tap(R.id.ll_languages_settings);
        await(() -> latestMaterialDialog() != null && latestMaterialDialog().getItems() != null);
        // Row 0 is Auto, which is saved as "auto" and makes the drawer follow the device language
        // again.
        latestMaterialDialog().getRecyclerView().getChildAt(0).performClick();
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("auto", AppContextHelper.getLanguage(app));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity auto = AppRunner.launch(shadowOf(app).getNextStartedActivity());
        assertEquals("Language", languageRow(auto));
    }

    @Test
    public void eachLinkStartsWhatItNames() throws Exception {
        startHome();
        String market = "market://details?id=";
        assertEquals(MyLocationActivity.class.getName(), started(R.id.llLocation).getComponent().getClassName());
        assertEquals(RadarActivity.class.getName(), started(R.id.llWeatherRadar).getComponent().getClassName());
        assertEquals(AppWidgetsGuideActivity.class.getName(), started(R.id.ll_weather_widgets).getComponent().getClassName());
        // Rate and full version open store links built from a fixed prefix and a package name.
        assertEquals(market + app.getPackageName(), started(R.id.llRate).getDataString());
        assertEquals(market + "com.go.weather.gowidget.weatherwidget.pro", started(R.id.ll_get_full_version).getDataString());
        assertEquals("market://search?q=pub:Weather%20Apps", started(R.id.llMoreApp).getDataString());
        // Share goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        Intent share = started(R.id.llShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
        Intent mail = started(R.id.ll_report_problem);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@contact.example", mail.getDataString());

        tap(R.id.ll_unit_settings);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Unit settings opens a fragment under the tag "dialog" rather than a new activity.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UnitSettingsFragment);
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(R.id.llHome);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // From page 2, the Home row returns the pager to page 1, the first address's page.
        assertEquals("the first address's page", 1, pager.getCurrentItem());
    }

    @Test
    public void autoStartWarningAndRowOpenTheMakersScreen() throws Exception {
        // The manufacturer is set before launch because the drawer decides at startup whether to
        // show the auto-start rows.
        ShadowBuild.setManufacturer("Xiaomi");
        startHome();
        View warning = home.findViewById(R.id.iv_warning_auto_start_manager);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        // Confirming the warning opens the maker's own screen and hides the warning after that.
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("com.miui.securitycenter", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(View.GONE, warning.getVisibility());

        tap(R.id.tg_alarm);
        View row = home.findViewById(R.id.navigation_drawer).findViewById(R.id.rl_auto_start_manager);
        // Once the warning has been answered, the alarm toggle shows the auto-start row in the
        // drawer instead.
        assertEquals("answered once, the drawer offers it instead", View.VISIBLE, row.getVisibility());
        tap(R.id.iv_auto_start_description);
        assertTrue(latestMaterialDialog().isShowing());
        // The description dialog only informs: its one button is "OK, got it".
        assertEquals(app.getString(R.string.lbl_ok_got_it), latestMaterialDialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        tap(R.id.ll_auto_start_manager);
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The drawer row opens the maker's auto-start management screen by its class name.
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoStartStaysHiddenOnOtherMakers() throws Exception {
        ShadowBuild.setManufacturer("Google");
        startHome();
        // Even with the alarm on, neither the warning nor the drawer row appears for this maker.
        tap(R.id.tg_alarm);
        assertEquals(View.GONE, home.findViewById(R.id.iv_warning_auto_start_manager).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.navigation_drawer).findViewById(R.id.rl_auto_start_manager).getVisibility());
    }

    @Test
    public void lockToggleAsksForTheOverlayPermissionAndTurnsOffOnlyWhenConfirmed() throws Exception {
        startHome();
        tap(R.id.tg_lock_screen);
        // Without overlay permission, the toggle asks for it through a settings screen opened for
        // a result, and saves nothing yet.
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED, yet the lock turns on. The permission check decides, not
        // the result code.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(checked(home, R.id.tg_lock_screen));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        tap(R.id.tg_lock_screen);
        // Turning the lock off asks first. The negative button keeps it on and saved.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("Keep", checked(home, R.id.tg_lock_screen));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        tap(R.id.tg_lock_screen);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(checked(home, R.id.tg_lock_screen));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Confirming turns the lock off, saves that and stops ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lockScreenSettingsTurnTheDrawerTogglesOff() throws Exception {
        startHome();
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.tg_lock_screen);
        tap(R.id.tg_alarm);
        // The service is built from the intent the toggle started, so it runs with the same
        // extras.
        ServiceLockScreen lockScreen = Robolectric.buildService(ServiceLockScreen.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        WindowManager windows = (WindowManager) lockScreen.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The overlay is the last view the service added to the window manager.
        View overlay = views.get(views.size() - 1);
        shadowOf(getMainLooper()).idle();
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.tg_lock_screen_menu).performClick();
        settings.findViewById(R.id.tg_notifi_screen_menu).performClick();
        // Both menu toggles are switched off and saved with Done. The drawer's lock and alarm
        // toggles must then read off as well.
        settings.findViewById(R.id.tvDoneLock).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(checked(home, R.id.tg_lock_screen));
        assertFalse(checked(home, R.id.tg_alarm));
    }
}
