package com.elravik.Util;

/**
 * Receives the answer of an HTTP request made for a plug-in.
 */
public interface SdkHttpListener {
    /** The body of the server's answer. */
    public void onResponse(String response);

    /** The request failed. */
    public void onError();
}
