/*
 * Drives the app under Robolectric for the example and start runs: bindStore makes a StoreService
 * the answer to the billing BIND intent, launch starts the launcher activity, and listen routes
 * both wrappers' results into the shared results list. The helpers all work on the main looper and
 * idle it, so posted work has run before the caller checks anything. await polls a condition while
 * idling, and answerBuyScreen feeds the store's answer back as an activity result. Call bindStore
 * before launch, because the activity's billing setup binds while it launches.
 */
package com.tortenex.TDGame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.vending.billing.StoreService;
import com.elravik.framework.AdsWrapper;
import com.elravik.framework.IAPWrapper;
import com.elravik.framework.PluginListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric, for the start, the example and the tests: launches the
 * manifest's launcher activity, binds the Google Play stand-in, plays the buy screen, and
 * collects what the plug-ins report to the game's side.
 */
public class Host {
    /** What the plug-ins reported, as "code msg". */
    public static final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /** Binds a new Google Play stand-in for the billing service's BIND action. */
    public static StoreService bindStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreService store = new StoreService(app);
        // The intent matches IabHelper's BIND_ACTION and package, so its bindService gets this
        // store's binder; it must be registered before launch for setup to find it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreService.class.getName()), store);
        return store;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity and runs what it posted. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match, so a manifest with no launcher activity makes get(0) throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, and idle then runs whatever
        // those steps posted to the main looper.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs a Robolectric class's tests from a main(), prints any failure, exits with the outcome. */
    public static void main(Class<?> cls) {
        Result result = JUnitCore.runClasses(cls);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Hands the plug-ins' results to the results list. */
    public static void listen() {
        // One listener serves both wrappers, so ads and payment results land in the same list in
        // arrival order; each setListener replaces any listener set earlier.
        PluginListener listener = (plugin, code, msg) -> results.add(code + " " + msg);
        AdsWrapper.setListener(listener);
        IAPWrapper.setListener(listener);
    }

    /** The pay info of one product, as the game's native side gives it to payForProduct. */
    public static Hashtable<String, String> product() {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("Product_Id", "coins_100");
        info.put("Product_Price", "6");
        info.put("Product_Name", "100 coins");
        info.put("Product_Count", "2");
        info.put("Role_Id", "7");
        info.put("Role_Name", "hero");
        info.put("Server_Id", "1");
        return info;
    }

    /** Runs the main looper until done, or for 10 seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so even a condition that is already true flushes the
        // looper, which is all await(() -> true) is used for; on timeout it returns quietly, so
        // the caller must check the condition itself.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The store's buy screen answers the activity's last buy request. */
    public static void answerBuyScreen(Activity act, StoreService store) throws Exception {
        Intent data = new Intent();
        // The store fills data with its answer and returns the result code to deliver with it.
        int resultCode = store.answerBuyScreen(data);
        // Uses the request code of the last startIntentSenderForResult, which
        // IabHelper.handleActivityResult compares with its own purchase flow's code.
        shadowOf(act).callOnActivityResult(shadowOf(act).getLastIntentSenderRequest().requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialogs, each as "title: message". */
    public static List<String> dialogs() {
        List<String> shown = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Casts each shown dialog to AlertDialog, so any other kind of dialog makes this
            // throw.
            shown.add(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        }
        return shown;
    }
}
