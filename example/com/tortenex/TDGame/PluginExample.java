/*
 * Runs the two plug-ins end to end against the launched activity. It builds LoginServer and
 * PayServer from the developer settings, then binds the store and starts listening before launch.
 * It then drives AdsAdmob, IAPOnlineGoogle and a Google login, printing what each reports. Results
 * are taken from Host.results with remove(0), so each later wait for a non-empty list needs a new
 * result. The servers are stopped in finally, even when a step throws.
 */
package com.tortenex.TDGame;

import android.app.Activity;

import com.android.vending.billing.StoreService;
import com.elravik.framework.AdsAdmob;
import com.elravik.framework.GoogleWrapper;
import com.elravik.framework.IAPOnlineGoogle;
import com.elravik.framework.ILoginCallback;
import com.elravik.framework.Wrapper;
import com.elravik.server.LoginServer;
import com.elravik.server.PayServer;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's native side's part for the two plug-ins, with the running game activity: starts the
 * stand-in servers, creates AdsAdmob and IAPOnlineGoogle, calls them and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    public static void main(String[] args) {
        Host.main(PluginExample.class);
    }

    @Test
    public void run() throws Exception {
        Hashtable<String, String> settings = Wrapper.getDeveloperInfo();
        LoginServer loginServer = new LoginServer(settings.get("uApiKey"), settings.get("uApiSecret"));
        PayServer payServer = new PayServer(settings.get("uApiKey"), settings.get("uApiSecret"));
        StoreService store = Host.bindStore();
        Host.listen();
        Activity act = Host.launch().get();
        try {
            AdsAdmob ads = new AdsAdmob(act);
            for (int type = 0; type <= 1; type++) {
                // Types 0 and 1 are the two that AdsWrapper.getAdNameWithType names, and each one
                // goes through show, preload and hide.
                JSONObject info = new JSONObject().put("Param1", type).put("Param2", 1);
                ads.showAds(info);
                ads.preloadAds(info);
                ads.hideAds(info);
            }
            // Only flushes the main looper, so posted ad work runs before the results are printed.
            Host.await(() -> true);
            System.out.println("Ads results: " + Host.results);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsAdmob")) {
                System.out.println("Ads log: " + item.msg);
            }
            // Type 2 is checked as well, beyond the two ad types that have names.
            for (int type = 0; type <= 2; type++) {
                System.out.println("isAdTypeSupported(" + type + "): " + ads.isAdTypeSupported(type));
            }

            IAPOnlineGoogle iap = new IAPOnlineGoogle(act);
            // Waits up to 10 seconds for an entry in the results list after the plug-in is
            // created.
            Host.await(() -> !Host.results.isEmpty());
            System.out.println("Init: " + Host.results.remove(0));

            GoogleWrapper.userLogin(act, new ILoginCallback() {
                public void onSuccessed(int code, String msg) {
                    System.out.println("Login: onSuccessed(" + code + ", " + msg + ")");
                }

                public void onFailed(int code, String msg) {
                    System.out.println("Login: onFailed(" + code + ", " + msg + ")");
                }
            });
            Host.await(GoogleWrapper::isLogined);
            System.out.println("isLogined: " + GoogleWrapper.isLogined());

            Hashtable<String, String> product = Host.product();
            iap.payForProduct(product);
            // Waits until the store has received a buy request, then looks up the plug-in's order
            // id on the pay server.
            Host.await(() -> store.getBuyRequest() != null);
            System.out.println("Order " + iap.getOrderId() + " carries user_id "
                    + payServer.getOrder(iap.getOrderId()).get("user_id"));
            System.out.println("Buy screen for " + store.getBuyRequest().getStringExtra("sku") + ", user backs out");
            Host.answerBuyScreen(act, store);
            Host.await(() -> !Host.results.isEmpty());
            System.out.println("Pay: " + Host.results.remove(0));

            // Pays again with the same info minus Product_Name, and prints the outcome that comes
            // back through the listener.
            product.remove("Product_Name");
            iap.payForProduct(product);
            Host.await(() -> !Host.results.isEmpty());
            System.out.println("Pay without Product_Name: " + Host.results.remove(0));
        } finally {
            loginServer.stop();
            payServer.stop();
        }
    }
}
