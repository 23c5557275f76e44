/*
 * Passes ads results from an ads plug-in to one game-side listener and places ad views in the
 * window. onAdsResult always logs, and it forwards only when setListener has been given a
 * listener. addAdView turns a position code into a gravity through the GRAVITY table.
 */
package com.elravik.framework;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class AdsWrapper {
    /** Gravity for each position code of AdsAdmob.getPos. */
    private static final int[] GRAVITY = {
            Gravity.CENTER,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL,
            Gravity.TOP | Gravity.LEFT,
            Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
            Gravity.BOTTOM | Gravity.LEFT,
            Gravity.BOTTOM | Gravity.RIGHT};
    private static PluginListener sListener;

    public static void setListener(PluginListener listener) {
        sListener = listener;
    }

    /** Hands an ads result to the game's side. */
    public static void onAdsResult(InterfaceAds adapter, int code, String msg) {
        Log.d("AdsWrapper", "onAdsResult: " + code + " " + msg);
        if (sListener != null) {
            sListener.onResult(adapter, code, msg);
        }
    }

    public static String getAdNameWithType(int adType) {
        switch (adType) {
            case 0:
                return "AD_TYPE_BANNER";
            case 1:
                return "AD_TYPE_FULLSCREEN";
            default:
                return null;
        }
    }

    public static void addAdView(WindowManager wm, View adView, int pos) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Not focusable, so key input and focus stay with the game's window.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A pos outside 0 to 6 throws ArrayIndexOutOfBoundsException before the view is added.
        params.gravity = GRAVITY[pos];
        wm.addView(adView, params);
    }
}
