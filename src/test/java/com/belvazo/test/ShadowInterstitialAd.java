package com.belvazo.test;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The ad service can't be reached here, so in the tests an interstitial loads at once when requested and is closed
 * as soon as it is shown. Each step is logged under the tag "Interstitial".
 */
@Implements(InterstitialAd.class)
public class ShadowInterstitialAd {

    private AdListener listener;
    private boolean loaded;

    @Implementation
    protected void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void loadAd(AdRequest request) {
        Log.i("Interstitial", "requested");
        loaded = true;
    }

    @Implementation
    protected boolean isLoaded() {
        return loaded;
    }

    @Implementation
    protected void show() {
        Log.i("Interstitial", "shown");
        loaded = false;
        listener.onAdClosed();
    }
}
