/*
 * Hands work to the main looper and routes activity results to the single registered
 * IActivityCallback. setActivityCallback replaces any earlier callback, and results that arrive
 * with no callback set are dropped.
 */
package com.elravik.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
    private static IActivityCallback sActivityCallback;

    public static void runOnMainThread(Runnable r) {
        // Always queues the task, even when called on the main thread, so r runs later and never
        // inline.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setActivityCallback(IActivityCallback callback) {
        sActivityCallback = callback;
    }

    /** Called by the game's activity with the results that it does not handle itself. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sActivityCallback != null) {
            sActivityCallback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
