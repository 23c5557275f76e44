/*
 * Sends login info to the server URL carried inside that same info.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {
    /** Posts the login info, less server_url, to its server_url. */
    public static void getAccessToken(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
        // Copies the table first, so removing server_url leaves the caller's table unchanged and
        // keeps the key out of the form fields.
        Hashtable<String, String> params = new Hashtable<String, String>(info);
        String url = params.remove("server_url");
        Wrapper.post(url, params, listener);
    }
}
