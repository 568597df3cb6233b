package com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers lifecycle events to listeners in the order they registered.
 */
public class LifecycleNotifier {

    private List<LifecycleListener> listeners;

    public LifecycleNotifier() {
        listeners = new ArrayList<>();
    }

    /**
     * Duplicates are allowed. A listener added twice is called twice per event.
     */
    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LifecycleListener listener) {
        // Removes only the first matching entry. Removing an unregistered listener does nothing.
        listeners.remove(listener);
    }

    public void notifyResume() {
        // An exception from any listener ends the loop, so later listeners miss this event. A
        // listener that adds or removes itself during dispatch causes ArrayList's
        // ConcurrentModificationException, which is also swallowed here.
        try {
            for (LifecycleListener listener : listeners) {
                listener.onResume();
            }
        } catch (Exception ignore) {
        }
    }

    public void notifyStop() {
        try {
            for (LifecycleListener listener : listeners) {
                listener.onStop();
            }
        } catch (Exception ignore) {
        }
    }

    public void notifyPause() {
        try {
            for (LifecycleListener listener : listeners) {
                listener.onPause();
            }
        } catch (Exception ignore) {
        }
    }
}
