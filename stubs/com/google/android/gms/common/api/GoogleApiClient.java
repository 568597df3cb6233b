/*
 * Stand-in for Google Play services' GoogleApiClient: a connection to the Play services app.
 * Here there is nothing to connect to, so connect() always succeeds; the registered
 * ConnectionCallbacks.onConnected(null) is posted to the main looper, as a real asynchronous
 * connect would answer. disconnect() also ends whatever was started through this client (the
 * location requests of LocationServices.FusedLocationApi).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    /**
     * These listeners are never called in this stub, because connect cannot fail here; Play
     * services calls them when a connection attempt fails.
     */
    private final List<OnConnectionFailedListener> failedListeners;
    /**
     * The APIs are only kept in this stub; the real client connects just the added APIs, and a
     * call to an API that was not added throws IllegalStateException.
     */
    private final List<Api> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private final Runnable connectedRunnable = this::deliverConnected;

    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
        this.apis = new ArrayList<>(builder.apis);
    }

    public Context getContext() {
        return context;
    }

    /** Connects; a call while connecting or connected does nothing. */
    public synchronized void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(connectedRunnable);
    }

    public void disconnect() {
        List<Runnable> actions;
        synchronized (this) {
            mainHandler.removeCallbacks(connectedRunnable);
            connecting = false;
            connected = false;
            actions = new ArrayList<>(disconnectActions);
            disconnectActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Stand-in plumbing, no Play services member: runs the action once when this client
     * disconnects (used by the stand-in location API to end its requests).
     */
    public synchronized void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }

    /** Stand-in plumbing, no Play services member: forgets an action added above. */
    public synchronized void removeDisconnectAction(Runnable action) {
        disconnectActions.remove(action);
    }

    private void deliverConnected() {
        synchronized (this) {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
        }
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * This builds without any API, while the real Builder.build throws IllegalStateException
         * when addApi was never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
