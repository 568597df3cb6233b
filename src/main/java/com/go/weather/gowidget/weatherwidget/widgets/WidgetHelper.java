/*
 * Holds two kinds of widget state: the per-widget address index, stored in SharedPreference under
 * a key ending in the widget id, and in-memory refresh bookkeeping keyed by address id. A refresh
 * calls saveWidgetAddress when it is asked for, onRefreshSuccess or onRefreshFailed for its
 * outcome, and finishRefresh when it ends. canRequestFetch and canAutoRefresh read the times those
 * calls record. The collections are synchronized or concurrent so that widget code on different
 * threads can share them.
 */
package com.go.weather.gowidget.weatherwidget.widgets;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.utility.SharedPreference;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State the widgets share: which saved address each widget shows (kept in preferences), the list
 * page requests, and the refresh state of each address (kept for the life of the process; reset
 * by WidgetManager.init).
 */
public class WidgetHelper {
    /**
     * The widget id is appended to this prefix, so each widget has its own key; widget 42, for
     * example, uses WIDGET_ADDRESS_INDEX_42.
     */
    private static final String KEY_ADDRESS_INDEX = "WIDGET_ADDRESS_INDEX_";
    private static final String KEY_LARGE_WIDGET = "KEY_LARGE_WIDGET";

    /**
     * After any refresh of an address ends, widgets wait this long before they start another one
     * by themselves, so a failed or skipped refresh is not retried in a loop.
     */
    private static final long RETRY_DELAY = 60 * 1000L;

    /**
     * After a failed refresh, stale data is left alone this long before it is refreshed again.
     */
    private static final long FAILED_RETRY_DELAY = 30 * 60 * 1000L;

    /**
     * Widget ids whose hourly list moves to its next page on the next data change.
     */
    public static final Set<String> hourlyWidgetIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Widget ids whose daily list moves to its next page on the next data change.
     */
    public static final Set<String> pageChangeRequests = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Address ids with a refresh under way; saveWidgetAddress adds them and finishRefresh removes
     * them.
     */
    private static final Set<String> refreshingAddresses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Maps a widget id to the address id whose refresh that widget is showing; all entries for an
     * address are dropped when its refresh finishes.
     */
    private static final Map<Integer, String> widgetRefreshAddresses = new ConcurrentHashMap<>();
    /**
     * Maps an address id to the wall-clock time its last refresh ended, as read by
     * canRequestFetch.
     */
    private static final Map<String, Long> finishedTimes = new ConcurrentHashMap<>();
    /**
     * Maps an address id to the time of its last failed refresh. A success clears it, so only
     * failures not yet followed by a success hold back canAutoRefresh.
     */
    private static final Map<String, Long> failedTimes = new ConcurrentHashMap<>();
    /**
     * Volatile so that a write on one thread is seen by reads on others; reset sets it back to "".
     */
    private static volatile String currentAddressName = "";

    /**
     * Forgets the refresh state and the page requests, as at the start of a process.
     */
    static void reset() {
        hourlyWidgetIds.clear();
        pageChangeRequests.clear();
        refreshingAddresses.clear();
        widgetRefreshAddresses.clear();
        finishedTimes.clear();
        failedTimes.clear();
        currentAddressName = "";
    }

    public static void setLargeWidget(Context context, boolean large) {
        SharedPreference.setBoolean(context, KEY_LARGE_WIDGET, large);
    }

    /**
     * The index, in the saved address list, of the address the widget shows; 0 until the user
     * moves to another one.
     */
    public static int getAddressIndex(Context context, int appWidgetId) {
        return SharedPreference.getInt(context, KEY_ADDRESS_INDEX + appWidgetId, 0);
    }

    static void setAddressIndex(Context context, int appWidgetId, int index) {
        SharedPreference.setInt(context, KEY_ADDRESS_INDEX + appWidgetId, index);
    }

    /**
     * The formatted address the widget shows, or "" when there is no saved address.
     */
    public static String getWidgetAddressName(Context context, int appWidgetId) {
        // Going through AddressLoader means that reading the name also resets a stale index to 0
        // and saves it.
        Address address = new AddressLoader().getAddress(context, getAddressIndex(context, appWidgetId), appWidgetId);
        return address == null ? "" : address.getFormatted_address();
    }

    /**
     * The id (see ApplicationModules.getAddressId) of the address the widget shows, or "".
     */
    public static String getAddressId(Context context, int appWidgetId) {
        Address address = new AddressLoader().getAddress(context, getAddressIndex(context, appWidgetId), appWidgetId);
        return address == null ? "" : ApplicationModules.getAddressId(address);
    }

    /**
     * Remembers the address the last refresh was asked for from a widget.
     */
    public static void saveCurrentAddressName(String name) {
        // A null name is stored as "", so the field never holds null.
        currentAddressName = name == null ? "" : name;
    }

    /**
     * Ties the widget to a refresh of the address that has just been asked for, so the widget
     * shows its refresh animation until that refresh ends (see updateWidget).
     */
    public static void saveWidgetAddress(int appWidgetId, String addressId) {
        widgetRefreshAddresses.put(appWidgetId, addressId);
        refreshingAddresses.add(addressId);
    }

    public static boolean isWidgetRefreshing(int appWidgetId) {
        String addressId = widgetRefreshAddresses.get(appWidgetId);
        // A widget counts as refreshing only while both sets agree: it was tied to the address,
        // and that address has not finished yet.
        return addressId != null && refreshingAddresses.contains(addressId);
    }

    /**
     * Whether a widget with no weather for the address may start a fetch: not while a refresh of
     * it is running, nor within a minute after the last one ended.
     */
    public static boolean canRequestFetch(String addressId) {
        return !refreshingAddresses.contains(addressId) && elapsedSince(finishedTimes, addressId) >= RETRY_DELAY;
    }

    /**
     * Whether the address's widgets keep refreshing its stale data by themselves: as for
     * canRequestFetch, and not within 30 minutes after a failed refresh.
     */
    public static boolean canAutoRefresh(String addressId) {
        return canRequestFetch(addressId) && elapsedSince(failedTimes, addressId) >= FAILED_RETRY_DELAY;
    }

    public static void onRefreshSuccess(String addressId) {
        failedTimes.remove(addressId);
    }

    public static void onRefreshFailed(String addressId) {
        failedTimes.put(addressId, System.currentTimeMillis());
    }

    /**
     * The refresh of the address has ended (whatever its outcome); the widgets are redrawn next.
     */
    public static void finishRefresh(String addressId) {
        refreshingAddresses.remove(addressId);
        finishedTimes.put(addressId, System.currentTimeMillis());
        // Removing through the values view drops every widget tied to this address, so all of them
        // stop their refresh animation together.
        widgetRefreshAddresses.values().removeAll(Collections.singleton(addressId));
    }

    private static long elapsedSince(Map<String, Long> times, String addressId) {
        Long time = addressId == null ? null : times.get(addressId);
        // An address with no recorded time, or a null id, yields Long.MAX_VALUE, so the delay
        // checks pass at once. Math.abs means a recorded time 5 s in the future counts as 5 s
        // elapsed rather than a negative wait.
        return time == null ? Long.MAX_VALUE : Math.abs(System.currentTimeMillis() - time);
    }
}
