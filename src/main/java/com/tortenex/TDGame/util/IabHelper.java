/*
 * Wraps Google Play's billing binder. startSetup binds the service and stores it in mService,
 * which launchPurchaseFlow, queryInventoryAsync and consumeAsync all call, so they need setup to
 * have connected first. A purchase takes two steps: launchPurchaseFlow records the request code
 * and listener and starts the buy screen, and handleActivityResult later turns the activity result
 * into an IabResult and a verified Purchase. finishPurchase clears the listener as it reports, so
 * each flow reports once, and dispose unbinds and drops any pending flow. Inventory and consume
 * work is posted to the main looper and reports there.
 */
package com.tortenex.TDGame.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, inventory, purchase and
 * consumption. Purchase data is only taken when its signature verifies against the app's key.
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the billing service; negative codes are the helper's own, and
     * getResponseDesc looks those up in HELPER_DESC.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final String TAG = "IabHelper";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Each entry is "code:text", and getResponseDesc finds one by its "code:" prefix, so the text
     * after the colon can change but the prefixes must stay.
     */
    static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    static final String[] HELPER_DESC = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/"
            + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response").split("/");

    /**
     * Holds the application context, so the helper keeps no activity past the constructor; both
     * bind and unbind use it.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared on disconnect or dispose; every billing call goes
     * through it.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Posts inventory and consume work to the main looper, whichever thread calls.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Together with mPurchaseListener, this marks the flow in progress; handleActivityResult takes
     * only results whose code matches while the listener is still set.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks that it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection is kept in a field so that dispose can unbind it.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts at 3, billing unavailable, so a null binder reports that code and not
                // success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // Asks for version 3 with item type inapp; only response 0 gives "Setup
                        // successful.", and any other code goes to the listener unchanged.
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    // A remote failure is reported as -1001.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing setup response: " + response);
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
        // When the bind cannot start, onServiceConnected never comes, so the listener is told at
        // once with code 3.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            // Unbinds only when setup ran; clearing mPurchaseListener below makes a late
            // buy-screen result return false from handleActivityResult.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Starts Google Play's buy screen for sku; the result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        logDebug("Launching buy intent for " + sku);
        // Stored before the call, so the failure paths below still reach this listener through
        // finishPurchase.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A RESPONSE_CODE other than 0, such as 7 for an item already owned, ends the flow
            // with that code and shows no buy screen.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                finishPurchase(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The buy screen's answer comes back to the activity's onActivityResult with
            // requestCode, and the activity must pass it on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            finishPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            finishPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Takes the buy screen's result: true when requestCode is the purchase flow's own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false and leaves the flow untouched for another request code or when no flow is
        // pending, so the caller can handle that result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        if (data == null) {
            finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0, so the outcome then rests on resultCode alone.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result " + resultCode + ", response " + responseCode);
        // For example, RESULT_OK with code 0 needs a verified signature before a Purchase is
        // built; RESULT_OK with code 7 reports 7; RESULT_CANCELED reports -1005 whatever the code;
        // and any other resultCode reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (!verifyPurchase(purchaseData, dataSignature)) {
                finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                // If the purchase JSON does not parse, this reports -1002 with no purchase.
                finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            finishPurchase(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        // true means the result belonged to this flow, even when the purchase failed.
        return true;
    }

    /** Lists the owned in-app items on the main looper. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The loop stops at the first purchase whose signature fails, and the result
                    // becomes -1003, but purchases verified before it stay in inv; with three
                    // items and the second one bad, inv holds only the first.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < dataList.size(); i++) {
                        if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                            response = IABHELPER_VERIFICATION_FAILED;
                        } else {
                            inv.addPurchase(new Purchase(dataList.get(i)));
                        }
                    }
                    // A non-zero RESPONSE_CODE from the service is reported unchanged, with an
                    // empty inventory.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The listener always gets an inventory, even on failure, so it must check result
                // before it trusts inv.
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /** Consumes the purchase on the main looper, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The service's code is passed on unchanged, and only 0 counts as success.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
                }
                // Runs on the main looper and hands the purchase back along with the result.
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public static String getResponseDesc(int code) {
        // Negative codes are looked up in HELPER_DESC and all others in RESPONSE_DESC: 1 gives
        // "1:User Canceled", -1003 gives "-1003:Purchase signature verification failed", and 9
        // matches nothing and gives "9:Unknown".
        for (String desc : code < 0 ? HELPER_DESC : RESPONSE_DESC) {
            if (desc.startsWith(code + ":")) {
                return desc;
            }
        }
        return code + ":Unknown";
    }

    void finishPurchase(IabResult result, Purchase purchase) {
        // The listener is cleared before it is called, so a listener that starts a new flow keeps
        // that new flow, and a second result for the old flow is refused.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /** SHA1withRSA of the purchase data against its signature, with the app's public key. */
    boolean verifyPurchase(String data, String signature) {
        // Any empty piece, including an unset key, fails verification, so no purchase passes
        // without a signature.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is a Base64 X.509 RSA public key; bad Base64 or a wrong kind of key throws,
            // and the catch below counts that as a failed check.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
