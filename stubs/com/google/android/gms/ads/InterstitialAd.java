/*
 * Stand-in for AdMob's full-screen interstitial, with no network and nothing drawn: loadAd
 * answers onAdLoaded on the main thread; show() on a loaded ad reports onAdOpened and then
 * onAdClosed (each posted to the main thread) and uses the ad up, so isLoaded() turns false until
 * the next load. As with the real class, the ad unit id must be set before loadAd.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable loadedRunnable = this::deliverLoaded;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException(
                    "The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        loading = true;
        mainHandler.removeCallbacks(loadedRunnable);
        mainHandler.post(loadedRunnable);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Nothing appears on screen in this stub; the real InterstitialAd opens a full-screen ad, and
     * onAdClosed comes only when the user dismisses it.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdOpened();
            }
        });
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }

    private void deliverLoaded() {
        loading = false;
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
