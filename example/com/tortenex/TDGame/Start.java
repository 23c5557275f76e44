/*
 * Launches the app with the store bound first, so the activity's billing setup can connect. It
 * then prints the activity's class, every shown dialog as its title and message, and each message
 * logged under IpaHelper.TAG.
 */
package com.tortenex.TDGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, with the Google Play stand-in bound as the billing service,
 * and prints what shows and what the billing setup reported.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Host.main(Start.class);
    }

    @Test
    public void start() throws Exception {
        Host.bindStore();
        System.out.println("Started " + Host.launch().get().getClass().getName());
        for (String dialog : Host.dialogs()) {
            System.out.println("Shows: " + dialog);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IpaHelper.TAG)) {
            System.out.println("Billing: " + item.msg);
        }
    }
}
