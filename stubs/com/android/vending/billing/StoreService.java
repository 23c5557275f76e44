package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play, the store app (a billing service that can't be had here): its in-app
 * billing service and its buy screen. It signs purchase data with a key of its own. Nothing is
 * owned and the buy screen answers as the user backing out (unpaid) unless a test's own call
 * buys or sets the user to pay. The host binds it for the BIND action.
 */
public class StoreService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final KeyPair mKeys;
    /** Owned purchases by sku: purchase data, signature, token. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private Intent mBuyRequest;
    private boolean mUserPays;
    private int mOrders;

    public StoreService(Context context) throws GeneralSecurityException {
        mContext = context;
        // A fresh RSA pair per instance, whereas Google Play signs purchase data with the app's
        // own license key, so the app's public key never verifies these signatures.
        mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        if (mOwned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        mBuyRequest = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, mBuyRequest, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // Type and continuation token are ignored: every owned item comes back in one page and no
        // INAPP_CONTINUATION_TOKEN is given, unlike Google Play.
        ArrayList<String> items = new ArrayList<String>(mOwned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    /** Makes sku owned, as a purchase with the payload; returns its data, signature and token. */
    public synchronized String[] buy(String sku, String developerPayload)
            throws JSONException, GeneralSecurityException {
        mOrders++;
        String token = "token." + sku + "." + mOrders;
        String data = new JSONObject().put("orderId", "GPA.0000-" + mOrders)
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(data.getBytes());
        String[] purchase = {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP), token};
        mOwned.put(sku, purchase);
        return purchase;
    }

    /** What the user does on the next buy screens: backs out (the default) or pays. */
    public void setUserPays(boolean pays) {
        mUserPays = pays;
    }

    /** The last buy screen's request: its sku and developerPayload extras. */
    public synchronized Intent getBuyRequest() {
        return mBuyRequest;
    }

    /** The buy screen's answer to the last buy request: fills data, returns the activity result code. */
    public synchronized int answerBuyScreen(Intent data) throws JSONException, GeneralSecurityException {
        if (!mUserPays || mBuyRequest == null) {
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        String[] purchase = buy(mBuyRequest.getStringExtra("sku"), mBuyRequest.getStringExtra("developerPayload"));
        mBuyRequest = null;
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        return Activity.RESULT_OK;
    }
}
