/*
 * Stand-in for the ad service's full-screen ad (the real ads SDK is not served here). It shows
 * no ad: loadAd marks it loaded and tells the listener, show uses the load up and tells the
 * listener the ad was closed, so the app's code on both sides of an ad runs.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Closes even when nothing is loaded; the real ad then shows nothing and tells no one.
     */
    public void show() {
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
