// Stand-in for the ad library's interstitial ad, which can't be had here: an ad service is not rebuilt,
// so a request loads a blank ad at once, showing it logs it and closes it, and no network is used.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class h {

    private String adUnitId;
    private a_2 listener;
    private boolean loaded;

    public h(Context context) {
    }

    /** Sets the ad unit. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a(c_2 request) {
        Log.i("Ads", "interstitial requested for " + adUnitId);
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad, which then counts as closed. */
    public void b() {
        if (!loaded) {
            return;
        }
        Log.i("Ads", "interstitial shown");
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }
}
