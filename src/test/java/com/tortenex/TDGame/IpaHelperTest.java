/*
 * Exercises IpaHelper's billing flow under Robolectric through the dialogs Host records, against
 * StoreService when a test binds it and with no billing service when it doesn't.
 */
package com.tortenex.TDGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.StoreService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IpaHelperTest {
    private static String lastDialog() {
        List<String> dialogs = Host.dialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    /**
     * Launches the activity, posts what to its iapHandler and idles the main looper so the handler
     * has run before returning; what 1 asks for double_income and 3 for android.test.purchased.
     */
    private static IpaHelper send(int what) throws Exception {
        IpaHelper act = (IpaHelper) Host.launch().get();
        act.iapHandler.sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    @Test
    public void startSetsUpBillingRestoresNothingAndDestroyUnbinds() throws Exception {
        Host.bindStore();
        ActivityController<?> controller = Host.launch();
        assertEquals(Arrays.asList("查询结果: 无需要Restore的Order"), Host.dialogs());
        controller.destroy();
        // Destroying the activity releases the billing connection, so exactly one connection is
        // unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutBillingServiceSetupFailsAndBuyShowsInitFailure() throws Exception {
        send(2);
        List<String> dialogs = Host.dialogs();
        // Without bindStore nothing answers the billing bind, so setup fails and that is the first
        // dialog.
        assertTrue(dialogs.get(0), dialogs.get(0).startsWith(": Error: Problem setting up in-app billing: "));
        assertTrue(lastDialog(), lastDialog().startsWith("提示: Google Play初始化失败"));
    }

    @Test
    public void buyBackedOutAlertsError() throws Exception {
        StoreService store = Host.bindStore();
        IpaHelper act = send(1);
        assertEquals("double_income", store.getBuyRequest().getStringExtra("sku"));
        Host.answerBuyScreen(act, store);
        // The store backs out unless told to pay, which the helper reports as user canceled.
        assertTrue(lastDialog(), lastDialog().startsWith(": Error: Error purchasing: IabResult: User canceled."));
    }

    @Test
    public void paidPurchaseWithoutValidSignatureAlertsError() throws Exception {
        StoreService store = Host.bindStore();
        store.setUserPays(true);
        IpaHelper act = send(3);
        assertEquals("android.test.purchased", store.getBuyRequest().getStringExtra("sku"));
        Host.answerBuyScreen(act, store);
        // StoreService signs with its own generated key, so even a paid purchase fails
        // verification.
        assertTrue(lastDialog(), lastDialog().startsWith(": Error: Error purchasing: IabResult: Signature verification failed."));
    }

    @Test
    public void ownedPurchaseWithoutValidSignatureFailsRestore() throws Exception {
        Host.bindStore().buy("coins_100", "");
        Host.launch();
        // The owned purchase carries the same unverifiable signature, so the startup inventory
        // query fails.
        assertTrue(lastDialog(), lastDialog().startsWith(": Error: Failed to query inventory: "));
    }

    @Test
    public void otherRequestCodesAreNotTheHelpers() throws Exception {
        Host.bindStore();
        IpaHelper act = send(1);
        // Only RC_REQUEST results belong to the helper; it claims one even with null data.
        assertEquals(false, act.mHelper.handleActivityResult(IpaHelper.RC_REQUEST + 1, 0, null));
        assertEquals(true, act.mHelper.handleActivityResult(IpaHelper.RC_REQUEST, 0, null));
    }
}
