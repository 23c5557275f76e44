/*
 * Parses the purchase JSON once, in the constructor, keeping the raw text for toString and the
 * productId and purchaseToken fields; malformed text or a missing field throws JSONException, so
 * no half-filled Purchase is returned.
 */
package com.tortenex.TDGame.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, from the purchase data that Google Play gives.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
