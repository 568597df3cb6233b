/*
 * Sends the user out of the app through system intents: a share chooser carrying the app name and
 * its web store link, a mail to the support address with version and device details, and store
 * pages that are tried with the market scheme first and then over https. Every launch goes through
 * start. It adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts, records the link in current
 * only when the launch succeeds, and returns false when no app handles the intent. startOrTell
 * turns that false into a toast.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.utility.UtilsLib;

/**
 * Links that leave the app: sharing it, mailing a problem report, and the store pages for more
 * apps and the full version. A store page opens in the store app when there is one, otherwise in
 * the browser.
 */
public final class ExternalLinks {

    /**
     * The last link opened through this class; the settings screen clears it when it starts.
     */
    public static String current = "";

    private ExternalLinks() {
    }

    public static void shareApp(Context context) {
        // The link is built by storeWebUrl, so "details?id=" plus the package becomes the https
        // apps page. The same text is recorded in current once the chooser starts.
        String text = context.getString(R.string.app_name) + "\n" + storeWebUrl("details?id=" + context.getPackageName());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is what gets started, so the system shows its picker even when only one app
        // can share.
        Intent chooser = Intent.createChooser(share, context.getString(R.string.lbl_drawer_share));
        startOrTell(context, chooser, text);
    }

    /**
     * A mail to the support address naming the app, its version and the phone.
     */
    public static void reportProblem(Context context) {
        // Stays "" when the package lookup throws, so the mail still goes out with an empty
        // version after the label.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // ACTION_SENDTO with a mailto URI is answered by mail apps. The address is also put in
        // EXTRA_EMAIL for apps that read the extra instead of the URI.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + WeatherRegistry.supportEmail));
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{WeatherRegistry.supportEmail});
        mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - "
                + context.getString(R.string.lbl_drawer_report_problem));
        // The two leading line breaks leave blank room above the version and device lines for the
        // user's own text.
        mail.putExtra(Intent.EXTRA_TEXT, "\n\n" + context.getString(R.string.app_version) + " " + version
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        startOrTell(context, mail, "mailto:" + WeatherRegistry.supportEmail);
    }

    public static void openMoreApps(Context context) {
        // Uri.encode keeps spaces and symbols in the publisher name intact in both the market and
        // the https query.
        openStorePage(context, "search?q=pub:" + Uri.encode(context.getString(R.string.store_publisher_name)));
    }

    public static void openFullVersion(Context context) {
        openStorePage(context, "details?id=" + context.getString(R.string.full_version_package_id));
    }

    /**
     * Only when no app takes the market URI is the https page tried, and only a failure there
     * shows the toast. A market failure alone is silent.
     */
    private static void openStorePage(Context context, String query) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
        if (!start(context, market, "market://" + query)) {
            startOrTell(context, new Intent(Intent.ACTION_VIEW, Uri.parse(storeWebUrl(query))), storeWebUrl(query));
        }
    }

    private static String storeWebUrl(String query) {
        return "https://play.google.com/store/" + (query.startsWith("details") ? "apps/" : "") + query;
    }

    private static void startOrTell(Context context, Intent intent, String link) {
        if (!start(context, intent, link)) {
            UtilsLib.showToast(context, R.string.msg_no_app_for_link);
        }
    }

    /**
     * Starts the intent, as a new task from a context that is not an activity. Returns false when
     * no app can handle it.
     */
    private static boolean start(Context context, Intent intent, String link) {
        // A context that is not an activity has no task to start into, and Android requires
        // NEW_TASK there. The flag is added to the caller's own intent object.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            // Reached only when startActivity returned without throwing, so current never holds a
            // link that failed to open.
            current = link;
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
