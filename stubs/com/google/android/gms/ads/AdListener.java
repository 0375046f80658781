// Stand-in for the ad library's AdListener, which no registry here serves: the callbacks that
// MainActivity overrides, none of which this stand-in ever calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
