/*
 * Drives IAPOnlineGoogle and GoogleWrapper end to end under Robolectric against the bound
 * StoreService and local pay and login servers, reading each outcome as a "code message" string
 * from Host.results. Each test starts from reset static flags, a pay server accepting the app's
 * key pair, a bound store and a launched activity; init must report before paying.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.android.vending.billing.StoreService;
import com.elravik.server.LoginServer;
import com.elravik.server.PayServer;
import com.tortenex.TDGame.Host;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IAPOnlineGoogleTest {
    /**
     * Edits here reach IAPOnlineGoogle, as initWithoutApiKeyFailsAndPayFails shows, so a test that
     * removes an entry puts it back.
     */
    private final Hashtable<String, String> settings = Wrapper.getDeveloperInfo();
    private PayServer payServer;
    private LoginServer loginServer;
    private StoreService store;
    private Activity act;
    /**
     * A one-slot holder so the anonymous callback can set the login outcome that login() waits on.
     */
    private final String[] login = new String[1];

    @Before
    public void setUp() throws Exception {
        // These static flags would otherwise carry an earlier test's init and login into this one.
        ReflectionHelpers.setStaticField(GoogleWrapper.class, "mIsInited", false);
        ReflectionHelpers.setStaticField(GoogleWrapper.class, "sIsLogined", false);
        Host.results.clear();
        Host.listen();
        payServer = new PayServer(settings.get("uApiKey"), settings.get("uApiSecret"));
        store = Host.bindStore();
        act = Host.launch().get();
    }

    @After
    public void tearDown() {
        // Stopping frees the port, which the next test's servers bind again.
        payServer.stop();
        if (loginServer != null) {
            loginServer.stop();
        }
    }

    /**
     * Results are consumed first in, first out; waits until at least one is present.
     */
    private String next() throws InterruptedException {
        Host.await(() -> !Host.results.isEmpty());
        return Host.results.remove(0);
    }

    private IAPOnlineGoogle init() throws Exception {
        IAPOnlineGoogle iap = new IAPOnlineGoogle(act);
        // Init must report "5 " before any pay call, or later next() calls would read this report
        // instead.
        assertEquals("5 ", next());
        return iap;
    }

    /** Pays for the product up to the buy screen, which answers; returns the result. */
    private String pay(IAPOnlineGoogle iap) throws Exception {
        iap.payForProduct(Host.product());
        Host.await(() -> store.getBuyRequest() != null);
        // The order id from the pay server travels to the store as the purchase's developer
        // payload.
        assertEquals(iap.getOrderId(), store.getBuyRequest().getStringExtra("developerPayload"));
        Host.answerBuyScreen(act, store);
        return next();
    }

    private void login() throws Exception {
        // Cleared so the wait below ends on this call's outcome, not a previous one.
        login[0] = null;
        GoogleWrapper.userLogin(act, new ILoginCallback() {
            public void onSuccessed(int code, String msg) {
                login[0] = "onSuccessed " + code + " " + msg;
            }

            public void onFailed(int code, String msg) {
                login[0] = "onFailed " + code + " " + msg;
            }
        });
        Host.await(() -> login[0] != null);
    }

    @Test
    public void initConsumesWhatIsLeftAndPayBackedOutFails() throws Exception {
        // An owned purchase left from before init, which init must consume.
        store.buy("coins_100", "left over");
        IAPOnlineGoogle iap = init();
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // The store's buy screen backs out by default, so paying fails, yet the order was already
        // recorded with money 12.00.
        assertEquals("1 pay failed", pay(iap));
        assertEquals("12.00", payServer.getOrder(iap.getOrderId()).get("money"));
    }

    @Test
    public void initWithoutApiKeyFailsAndPayFails() throws Exception {
        String key = settings.remove("uApiKey");
        try {
            IAPOnlineGoogle iap = new IAPOnlineGoogle(act);
            assertEquals("6 initSDK failed!", next());
            iap.payForProduct(Host.product());
            assertEquals("1 inited failed!", next());
        } finally {
            settings.put("uApiKey", key);
        }
    }

    @Test
    public void paidAndConfirmedSucceedsAndIsConsumed() throws Exception {
        IAPOnlineGoogle iap = init();
        store.setUserPays(true);
        payServer.setConfirmPayments(true);
        assertEquals("0 pay success", pay(iap));
        // Consumption may finish after the success result, so wait for the owned list to empty.
        Host.await(() -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void paidButNotConfirmedFails() throws Exception {
        IAPOnlineGoogle iap = init();
        store.setUserPays(true);
        // The pay server confirms nothing until told to, so a paid purchase still fails.
        assertEquals("1 pay failed", pay(iap));
    }

    @Test
    public void missingProductFieldOrNoNetworkFails() throws Exception {
        IAPOnlineGoogle iap = init();
        Hashtable<String, String> info = Host.product();
        info.remove("Product_Name");
        iap.payForProduct(info);
        assertEquals("4 something is null", next());
        // A null active network is how Robolectric shows the device offline.
        shadowOf(act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        iap.payForProduct(Host.product());
        assertEquals("1 Network not available!", next());
    }

    @Test
    public void orderRefusedOrUnreachableFails() throws Exception {
        IAPOnlineGoogle iap = init();
        payServer.stop();
        // A server with another key refuses the order with a fail status; once it is stopped, the
        // request cannot connect and takes the error path.
        payServer = new PayServer("other key", settings.get("uApiSecret"));
        iap.payForProduct(Host.product());
        assertEquals("1 getPayOrderId faild", next());
        payServer.stop();
        iap.payForProduct(Host.product());
        assertEquals("1 getPayOrderId->onError", next());
        // Restarted with the app's key so tearDown has a running server to stop.
        payServer = new PayServer(settings.get("uApiKey"), settings.get("uApiSecret"));
    }

    @Test
    public void loginSucceedsAndOrderCarriesUserId() throws Exception {
        IAPOnlineGoogle iap = init();
        // Started only in the login tests, so tearDown stops it only when set.
        loginServer = new LoginServer(settings.get("uApiKey"), settings.get("uApiSecret"));
        login();
        assertEquals("onSuccessed 0 google", login[0]);
        assertTrue(GoogleWrapper.isLogined());
        assertEquals("1 pay failed", pay(iap));
        // The user id travels with the order though the payment fails.
        assertEquals(GoogleWrapper.getUserID(), payServer.getOrder(iap.getOrderId()).get("user_id"));
    }

    @Test
    public void loginRefusedOrUnreachableFails() throws Exception {
        init();
        loginServer = new LoginServer("other key", settings.get("uApiSecret"));
        login();
        assertEquals("onFailed -1 status fail", login[0]);
        loginServer.stop();
        // Nulled so tearDown doesn't stop this already stopped server again.
        loginServer = null;
        login();
        assertEquals("onFailed -1 getAccessToken onError", login[0]);
        assertFalse(GoogleWrapper.isLogined());
    }
}
