/*
 * Forwards payment results to one game-side listener and asks the pay server for order ids.
 * getPayOrderId posts payInfo as a form to the URL stored under IAPWrapper_order_url in the
 * developer info. Its listener is called on Wrapper.post's background thread.
 */
package com.elravik.framework;

import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class IAPWrapper {
    private static final String ORDER_URL = "IAPWrapper_order_url";
    private static PluginListener sListener;

    public static void setListener(PluginListener listener) {
        sListener = listener;
    }

    /** Hands a payment result to the game's side. */
    public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
        Log.d("IAPWrapper", "onPayResult: " + ret + " " + msg);
        if (sListener != null) {
            sListener.onResult(obj, ret, msg);
        }
    }

    /** Asks the pay server for an order id for the pay info. */
    public static void getPayOrderId(Context context, Hashtable<String, String> payInfo, SdkHttpListener listener) {
        Wrapper.post(Wrapper.getDeveloperInfo().get(ORDER_URL), payInfo, listener);
    }
}
