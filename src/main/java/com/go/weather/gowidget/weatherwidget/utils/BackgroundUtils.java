/*
 * Builds the AdMob ad objects, all loaded with a request from buildAdRequest, which adds the
 * emulator as a test device in debug builds. Banners come from loadAdView: they start hidden and
 * begin loading at once, their listener decides when they show, and loadAd moves a banner into a
 * container. Interstitials load the same way, and their caller shows them.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.go.weather.gowidget.weatherwidget.FeatureFlags;
import com.go.weather.gowidget.weatherwidget.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates and places the app's ads: banners and interstitials, each given its ad unit id (and a
 * banner its size) before it is loaded. A banner stays hidden until its listener shows it.
 */
public final class BackgroundUtils {

    private BackgroundUtils() {
    }

    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Only debug builds get the emulator as a test device; release requests carry none.
        if (FeatureFlags.IS_DEBUG) {
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        return builder.build();
    }

    /**
     * Starts loading an interstitial for the given ad unit; the listener hears when it is ready.
     */
    public static InterstitialAd loadInterstitialAd(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        // The listener is set before loadAd, so no callback of this load is missed.
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }

    /**
     * Starts loading the gift interstitial. The caller sets its listener right away; the answer
     * comes later on the main thread.
     */
    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        // The ad unit comes from resources, unlike loadInterstitialAd, which takes it from the
        // caller.
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_gift));
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }

    /**
     * A full-width banner for the bottom of the screens.
     */
    public static AdView loadBannerAd(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, AdSize.SMART_BANNER, adUnitId, listener);
    }

    /**
     * A 300x250 banner for the ad page and the exit dialog.
     */
    public static AdView loadMediumBannerAd(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    /**
     * The radar screen's banner.
     */
    public static AdView createAdView(Context context, AdListener listener) {
        // The radar ad unit is read from resources and gets the smart-banner size through
        // loadBannerAd.
        return loadBannerAd(context, context.getString(R.string.banner_radar), listener);
    }

    /**
     * Moves the shared banner into the container and shows the container; with no banner the
     * container is hidden. A view has one parent, so the banner leaves the screen it was on.
     */
    public static void loadAd(ViewGroup container, AdView adView) {
        if (container == null) {
            return;
        }
        if (adView == null) {
            container.setVisibility(View.GONE);
            return;
        }
        // Nothing moves when the banner already sits in this container; otherwise its old
        // ViewGroup parent gives it up first, since addView throws for a view that still has a
        // parent.
        if (adView.getParent() != container) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
        }
        // The container shows even while the banner inside may still be GONE, waiting for its
        // listener.
        container.setVisibility(View.VISIBLE);
    }

    private static AdView loadAdView(Context context, AdSize adSize, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        // GONE takes no layout space, so a banner that never loads leaves no gap.
        adView.setVisibility(View.GONE);
        // Loading starts before the caller places the view, so listener callbacks may arrive
        // before loadAd is called.
        adView.loadAd(buildAdRequest(context));
        return adView;
    }
}
