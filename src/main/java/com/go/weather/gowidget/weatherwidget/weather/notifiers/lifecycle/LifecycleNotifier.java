/*
 * Keeps listeners in an ArrayList, and each notify method loops over it to call one listener
 * method.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the clock tick and the time- and date-format changes to listeners in the order they
 * registered.
 */
public class LifecycleNotifier {

    private List<LifecycleListener> listeners;

    public LifecycleNotifier() {
        listeners = new ArrayList<>();
    }

    public void addListener(LifecycleListener listener) {
        // Duplicates are kept, and each copy is called on every event.
        listeners.add(listener);
    }

    public void removeListener(LifecycleListener listener) {
        // Removes the first occurrence only; an absent listener is ignored.
        listeners.remove(listener);
    }

    public void onTimeTick() {
        // A listener that throws ends the loop, so later listeners miss that event and the
        // exception is swallowed. Removing a listener during the loop throws
        // ConcurrentModificationException, which also ends delivery.
        try {
            for (LifecycleListener listener : listeners) {
                listener.updateCurrentTime();
            }
        } catch (Exception ignore) {
        }
    }

    public void notifyTimeFormatChanged() {
        try {
            for (LifecycleListener listener : listeners) {
                listener.onTimeFormatChanged();
            }
        } catch (Exception ignore) {
        }
    }

    public void notifyDateFormatChanged() {
        try {
            for (LifecycleListener listener : listeners) {
                listener.onDateFormatChanged();
            }
        } catch (Exception ignore) {
        }
    }
}
