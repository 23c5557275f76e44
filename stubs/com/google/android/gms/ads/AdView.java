package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the AdMob SDK's banner view (an ad service that can't be had here): a plain view.
 * A load reports later on the main looper: loaded when a unit id is set, else failed with
 * ERROR_CODE_INVALID_REQUEST.
 */
public class AdView extends View {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    boolean mLoaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Ad size is never checked and a missing unit id only fails the load later, whereas the SDK's
     * loadAd throws IllegalStateException when size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
        mLoaded = false;
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                mLoaded = mAdUnitId != null && mAdUnitId.length() > 0;
                if (mAdListener == null) {
                    return;
                }
                if (mLoaded) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** Runs r on the main looper. */
    static void runOnMainLooper(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    AdListener getAdListener() {
        return mAdListener;
    }

    public void destroy() {
        mAdListener = null;
    }
}
