// Stand-in for the ad library's banner view, which can't be had here: an ad service is not rebuilt,
// so it takes the request, logs it and shows nothing. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes a banner request. */
    public void a(c_2 request) {
        Log.i("Ads", "banner requested, test devices " + request.testDevices);
    }
}
