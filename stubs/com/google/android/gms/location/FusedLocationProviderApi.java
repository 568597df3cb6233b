/*
 * Stand-in for Google Play services' fused location provider. Requests are handed on to
 * Android's LocationManager (GPS provider) taken from the client's Context, with the request's
 * interval; after the request's number of updates the Android listener is removed. A request
 * ends too on removeLocationUpdates, on a new request for the same listener, and when the client
 * disconnects. Without location permission (SecurityException) or without a GPS provider
 * nothing is delivered.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> active = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        Context context = client.getContext();
        LocationManager manager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Forwarder forwarder = new Forwarder(client, manager, listener, request.getNumUpdates());
        // The GPS provider alone is used with the request's interval, and priority and fastest
        // interval are ignored, whereas the fused provider combines GPS, Wi-Fi and cell sources.
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    forwarder, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission or no GPS provider: nothing will be delivered.
            return;
        }
        synchronized (active) {
            active.put(listener, forwarder);
        }
        client.addDisconnectAction(forwarder.onDisconnect);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder;
        synchronized (active) {
            forwarder = active.remove(listener);
        }
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    private void finished(Forwarder forwarder) {
        synchronized (active) {
            if (active.get(forwarder.target) == forwarder) {
                active.remove(forwarder.target);
            }
        }
        forwarder.stop();
    }

    /** Android listener that passes fixes on to the gms listener and counts them. */
    private final class Forwarder implements android.location.LocationListener {

        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener target;
        final Runnable onDisconnect = () -> finished(this);
        private int remaining;
        private boolean stopped;

        Forwarder(GoogleApiClient client, LocationManager manager, LocationListener target,
                  int numUpdates) {
            this.client = client;
            this.manager = manager;
            this.target = target;
            this.remaining = numUpdates;
        }

        void stop() {
            synchronized (this) {
                if (stopped) {
                    return;
                }
                stopped = true;
            }
            client.removeDisconnectAction(onDisconnect);
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            boolean last;
            synchronized (this) {
                if (stopped || remaining <= 0) {
                    return;
                }
                remaining--;
                last = remaining == 0;
            }
            if (last) {
                finished(this);
            }
            target.onLocationChanged(location);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
