/*
 * Stand-in for AdMob's ad listener: the events of a banner (AdView) or an InterstitialAd.
 * Every callback is a no-op; callers override the ones they need.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

}
