/*
 * Matches the phone's maker against a table of auto-start settings screens and offers a dialog
 * that opens the matching one. shouldCheckAutoStart reports whether findAutoStartScreen finds a
 * row. canShowWarningIcon reads the flag that either dialog button writes, so the home-screen icon
 * goes away after the first answer. startAutoStartScreen starts the maker's screen and falls back
 * to the app-details page.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.Locale;

/**
 * Some makers stop apps that are not allowed to auto-start, which silences the lock screen,
 * notifications and widgets. On their phones the app points the user at the maker's auto-start
 * screen: first through a warning icon on the home screen, then, once the user has answered the
 * dialog, through a row in the drawer.
 */
public final class AutoStartChecker {

    /**
     * Only ever set to true in this class, never cleared, so one answer turns the warning icon off
     * for good.
     */
    private static final String KEY_AUTO_START_ANSWERED = "KEY_AUTO_START_ANSWERED";

    /**
     * Maker (Build.MANUFACTURER, lower case) and the package and activity of its auto-start screen.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
    };

    private AutoStartChecker() {
    }

    /**
     * True on phones whose maker needs the app to be allowed to auto-start.
     */
    public static boolean shouldCheckAutoStart(Context context) {
        // The result depends only on Build.MANUFACTURER, so it does not change while the app runs.
        return findAutoStartScreen() != null;
    }

    /**
     * The warning icon is offered until the user has answered the auto-start dialog once.
     */
    public static boolean canShowWarningIcon(Context context) {
        return !SharedPreference.getBoolean(context, KEY_AUTO_START_ANSWERED, false);
    }

    /**
     * Explains why auto-start is needed; Settings opens the maker's auto-start screen. Either
     * answer is remembered and then passed to the callback, which may be null.
     */
    public static void openAutoStartSettings(Context context, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(R.string.lbl_drawer_auto_start)
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.button_settings)
                .onPositive((dialog, action) -> {
                    // Stored before the screen opens, so the answer is kept even when starting the
                    // screen fails.
                    SharedPreference.setBoolean(context, KEY_AUTO_START_ANSWERED, true);
                    startAutoStartScreen(context);
                    if (callback != null) {
                        callback.onClick(dialog, action);
                    }
                })
                .negativeText(R.string.lbl_later)
                .onNegative((dialog, action) -> {
                    SharedPreference.setBoolean(context, KEY_AUTO_START_ANSWERED, true);
                    if (callback != null) {
                        callback.onClick(dialog, action);
                    }
                })
                .build()
                .show();
    }

    /**
     * Opens the maker's screen, or this app's system settings page when the phone lacks it.
     */
    private static void startAutoStartScreen(Context context) {
        // Built first so it can serve as the fallback when the maker screen cannot be started.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        String[] screen = findAutoStartScreen();
        Intent intent = details;
        // Named by package and class, so it starts only if that exact activity exists on the phone
        // and can be started from another app.
        if (screen != null) {
            intent = new Intent().setComponent(new ComponentName(screen[1], screen[2]));
        }
        // A non-activity context can start an activity only with FLAG_ACTIVITY_NEW_TASK. Both
        // intents get it because either may be started, and when no row matched they are one
        // object flagged twice.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // The screen moved or is missing on this model, or the maker does not export it.
            DebugLog.loge(e);
            try {
                // A second failure is swallowed; nothing else is tried.
                context.startActivity(details);
            } catch (Exception ignored) {
            }
        }
    }

    private static String[] findAutoStartScreen() {
        // Lower-cased with Locale.US, so the result does not depend on the default locale, which
        // AppContextHelper.wrap may have changed; a null maker becomes an empty string that
        // matches no row.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        // The first row whose maker equals the lower-cased name wins, and a maker absent from the
        // table gives null.
        for (String[] screen : AUTO_START_SCREENS) {
            if (maker.equals(screen[0])) {
                return screen;
            }
        }
        return null;
    }
}
