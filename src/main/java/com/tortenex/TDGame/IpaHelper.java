/*
 * Cocos2d-x activity that runs Google Play purchases through IabHelper for three fixed SKUs.
 * onCreate starts billing setup. On success it sets iap_is_ok and queries owned items to show a
 * restore message. Purchase requests arrive as Handler messages whose what value picks an SKU. The
 * outcome comes back via onActivityResult into mHelper, then mPurchaseFinishedListener, which
 * consumes consumable SKUs and confirms through mConsumeFinishedListener. Activity results
 * IabHelper does not claim are passed to PluginWrapper.
 */
package com.tortenex.TDGame;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.elravik.framework.PluginWrapper;
import com.tortenex.TDGame.util.IabHelper;
import com.tortenex.TDGame.util.IabResult;
import com.tortenex.TDGame.util.Inventory;
import com.tortenex.TDGame.util.Purchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class IpaHelper extends Cocos2dxActivity {
    /**
     * Passed to launchPurchaseFlow so that IabHelper can recognise its own purchase result in
     * onActivityResult.
     */
    static final int RC_REQUEST = 10001; // 任意整数

    int mTank;

    // 调试的tag
    static final String TAG = "TrivialDrive";
    /**
     * Stays false until setup succeeds. Every purchase message checks it and shows the failure
     * dialog instead of launching a purchase.
     */
    private boolean iap_is_ok = false;
    private IInAppBillingService billingservice;
    IabHelper mHelper;
    private ArrayList<String> sku_list;
    private ArrayList<String> price_list;
    /**
     * Handler message 3 buys index 0, message 1 buys index 1 and message 2 buys index 2.
     */
    private String skus[] = new String[]{"android.test.purchased",
            "double_income", "coins_100"};

    static {
        // Loads the native game library when the class is loaded, before any activity instance
        // exists.
        System.loadLibrary("cocos2dcpp");
    }

    private TextView tv;

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }

    // Handler的好处就是把各个线程的消息统一化了，要传递消息内容只要转交什么消息就行了。
    Handler iapHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 0 writes the first two price_list entries into tv, so price_list must hold
            // at least two items by then. Case 2 is last, so its missing break has no effect.
            switch (msg.what) {
                case 0:
                    tv.setText(price_list.get(0) + "\n" + price_list.get(1));

                    break;

                case 3:
                    if (iap_is_ok) {
                        mHelper.launchPurchaseFlow(IpaHelper.this, skus[0],
                                RC_REQUEST, mPurchaseFinishedListener);
                    } else {
                        showMessage("提示",
                                "Google Play初始化失败,当前无法进行支付，请确定您所在地区支持Google Play支付或重启游戏再试！");
                    }
                    break;

                case 1:
                    if (iap_is_ok) {
                        mHelper.launchPurchaseFlow(IpaHelper.this, skus[1],
                                RC_REQUEST, mPurchaseFinishedListener);
                    } else {
                        showMessage("提示",
                                "Google Play初始化失败,当前无法进行支付，请确定您所在地区支持Google Play支付或重启游戏再试！");
                    }
                    break;

                case 2:
                    if (iap_is_ok) {
                        mHelper.launchPurchaseFlow(IpaHelper.this, skus[2],
                                RC_REQUEST, mPurchaseFinishedListener);
                    } else {
                        showMessage("提示",
                                "Google Play初始化失败,当前无法进行支付，请确定您所在地区支持Google Play支付或重启游戏再试！");
                    }
            }

        }
    };

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Shows messages only and grants nothing. double_income is checked first, so if both items are
     * owned only its message appears.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            if (inventory.hasPurchase("double_income")) {
                showMessage("成功Restore双倍金币", "查询到有双倍金币需要恢复");
            } else {
                if (inventory.hasPurchase("coins_100")) {
                    showMessage("成功Restore100金币", "查询到有100金币需要恢复");
                } else
                    showMessage("查询结果", "无需要Restore的Order");
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // 如果接收到错误 退出即可(进行与当前支付无关的事) 可以显示错误
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
			
            Log.d(TAG, "Purchase successful.");

            // 消耗型商品先消耗，消耗成功后再提示
            if (purchase.getSku().equals("coins_100")
                    || purchase.getSku().equals("android.test.purchased")) {
                // coins_100 and the test SKU are consumed before confirming, since Google Play
                // will not sell an owned item again until it is consumed. double_income is never
                // consumed, so it stays owned and the inventory query finds it.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().equals("double_income")) {
                showMessage("支付成功", "成功购买双倍经验");
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // The success dialog appears only after consumption succeeds; a failed consume is
            // logged and shown through complain.
            if (result.isSuccess()) {
                if (purchase.getSku().equals("coins_100")
                        || purchase.getSku().equals(
                        "android.test.purchased")) {
                    showMessage("支付成功", "成功购买100猫币");
                }
            } else {
                complain("Error while consuming: " + result);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous. Until its listener sets iap_is_ok, purchase messages show the
        // failure dialog.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // 出现错误
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                iap_is_ok = true;
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The query is issued only after a successful setup, because IabHelper must finish
                // setup before it can query.
                mHelper.queryInventoryAsync(mGotInventoryListener);

            }
        });

        // Assigned after startSetup is called; handler message 0 relies on it being set.
        tv = findViewById(R.id.header);

    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Pass on the activity result to the helper for handling
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        // handleActivityResult returns false for results it did not start, such as other request
        // codes; those go to PluginWrapper.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            PluginWrapper.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection. The null check and reset keep a second destroy call
        // from using a disposed helper.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

}
