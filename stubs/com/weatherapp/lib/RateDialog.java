/*
 * Stand-in for the maker's private library com.weatherapp.lib (not served by any registry):
 * a plain "rate this app" dialog offered when the user leaves the app.
 */
package com.weatherapp.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public final class RateDialog {

    /** Language code of the app's locale, set by the app; added to feedback mails. */
    public static String language = "";

    private static final String PREFS_NAME = "com.weatherapp.lib.RateDialog";
    private static final String KEY_DONE = "rated_or_declined";
    private static final String KEY_CALLS = "show_calls";

    private static volatile boolean dismissed;

    private RateDialog() {
    }

    /**
     * Offers the dialog on every {@code everyNthCall}-th call (1 or less: on every call) unless
     * the user has already rated the app or chosen to send feedback instead of rating.
     * Returns whether the dialog is showing; once it is gone, isDismissed() is true.
     */
    public static boolean show(final Activity activity, int everyNthCall, final String email,
                               final String appName) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return false;
        }
        int calls = prefs.getInt(KEY_CALLS, 0) + 1;
        prefs.edit().putInt(KEY_CALLS, calls).apply();
        if (calls % Math.max(1, everyNthCall) != 0) {
            return false;
        }

        dismissed = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thank you!")
                .setPositiveButton("Rate now", (d, which) -> {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    openStorePage(activity);
                })
                .setNeutralButton("Feedback", (d, which) -> {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    sendFeedback(activity, email, appName);
                })
                .setNegativeButton("Later", null)
                .create();
        dialog.setOnDismissListener(d -> dismissed = true);
        dialog.show();
        return true;
    }

    public static boolean isDismissed() {
        return dismissed;
    }

    public static void setDismissed(boolean value) {
        dismissed = value;
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "No app store found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void sendFeedback(Activity activity, String email, String appName) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " feedback");
        if (language != null && !language.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, "\n\nLanguage: " + language);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }
}
