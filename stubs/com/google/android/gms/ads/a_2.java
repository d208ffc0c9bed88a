// Stand-in for the ad library's ad listener, which can't be had here.
package com.google.android.gms.ads;

public abstract class a_2 {

    /** The ad was closed. */
    public void c() {
    }
}
