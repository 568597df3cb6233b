/*
 * Keeps listeners in an ordered list that add and remove change directly and notifyChanged walks,
 * calling each one's precipitation-unit callback. The list is shared with no locking.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload;

import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners that the precipitation unit changed, in the order they registered.
 * Writers call notifyChanged after saving the new value, so listeners read it from the
 * preferences.
 */
public class DataLoadNotifier {

    private final List<OnDataLoadedListener> listeners = new ArrayList<>();

    /**
     * A listener added twice is called twice per change.
     */
    public void addListener(OnDataLoadedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnDataLoadedListener listener) {
        // Takes out only the first matching entry, so a listener added twice stays once; an absent
        // one is ignored.
        listeners.remove(listener);
    }

    public void notifyChanged() {
        // A copy is walked, so a listener may unregister itself while being called; a failing
        // listener is logged and the others are still called.
        for (OnDataLoadedListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onPrecipitationUnitChanged();
            } catch (Exception e) {
                // Only Exceptions are caught; an Error still ends the loop.
                DebugLog.loge(e);
            }
        }
    }
}
