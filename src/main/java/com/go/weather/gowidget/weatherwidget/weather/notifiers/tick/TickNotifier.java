/*
 * Keeps a list of OnTickListener instances and calls each one's onTemperatureUnitChanged when
 * notifyChanged runs. Adding and removing change the list directly, while notifyChanged walks a
 * snapshot of it. A change made during a notification therefore counts from the next one.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.tick;

import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners that the temperature unit changed, in the order they registered.
 * Writers call notifyChanged after saving the new value, so listeners read it from the
 * preferences.
 */
public class TickNotifier {

    private final List<OnTickListener> listeners = new ArrayList<>();

    /**
     * A listener added twice is called twice per change.
     */
    public void addListener(OnTickListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnTickListener listener) {
        // Only the first occurrence is removed, so a listener added twice stays registered once.
        listeners.remove(listener);
    }

    public void notifyChanged() {
        // A copy is walked, so a listener may unregister itself while being called; a failing
        // listener is logged and the others are still called.
        for (OnTickListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onTemperatureUnitChanged();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }
}
