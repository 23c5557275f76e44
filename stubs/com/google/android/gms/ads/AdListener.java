package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's ad listener (an ad service that can't be had here).
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
