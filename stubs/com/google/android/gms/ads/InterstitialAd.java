package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK's full screen ad (an ad service that can't be had here): loads as
 * AdView does; show reports opened.
 */
public class InterstitialAd {
    private final AdView mAd;

    public InterstitialAd(Context context) {
        mAd = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAd.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        mAd.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        mAd.loadAd(request);
    }

    public boolean isLoaded() {
        return mAd.mLoaded;
    }

    /**
     * Reports opened even when no ad has loaded, where the SDK's show does nothing until an ad is
     * loaded.
     */
    public void show() {
        AdView.runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (mAd.getAdListener() != null) {
                    mAd.getAdListener().onAdOpened();
                }
            }
        });
    }
}
