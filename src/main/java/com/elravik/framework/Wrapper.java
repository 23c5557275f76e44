/*
 * Reads the developer settings and performs the plug-ins' HTTP posts. getDeveloperInfo loads the
 * properties resource once into a static table that every caller shares. post sends a URL-encoded
 * form on its own thread, and every request ends in exactly one listener call.
 */
package com.elravik.framework;

import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class Wrapper {
    private static final String LOG_TAG = "Wrapper";
    private static final String DEVELOPER_INFO = "/developerInfo.properties";
    private static Hashtable<String, String> sDeveloperInfo;

    /** The developer's settings, read once from the key=value file that ships with the app. */
    public static synchronized Hashtable<String, String> getDeveloperInfo() {
        if (sDeveloperInfo == null) {
            // The table is stored before loading, so a missing or unreadable file is logged once
            // and never retried; callers then see only what was loaded, which may be nothing.
            sDeveloperInfo = new Hashtable<String, String>();
            Properties properties = new Properties();
            try {
                // The leading slash makes the lookup start at the classpath root; a missing
                // resource gives null, which load rejects, and the catch logs it.
                InputStream in = Wrapper.class.getResourceAsStream(DEVELOPER_INFO);
                properties.load(in);
                in.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Can't read " + DEVELOPER_INFO, e);
            }
            // stringPropertyNames yields each key once, so a key repeated in the file keeps the
            // last value that Properties.load read for it.
            for (String key : properties.stringPropertyNames()) {
                sDeveloperInfo.put(key, properties.getProperty(key));
            }
        }
        return sDeveloperInfo;
    }

    /**
     * Not a decoder: gives back what it is given, so the hidden ads config stays as it is.
     */
    public static String pluginDecode(String str) {
        return str;
    }

    /** Posts the params as a form to url on a new thread and hands the answer's body to the listener. */
    static void post(final String url, final Map<String, String> params, final SdkHttpListener listener) {
        // A new thread per call keeps the network off the caller's thread; the listener is then
        // called on that thread, not on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    // Connect and read timeouts of 20 seconds each make a server that does not
                    // answer end in onError.
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20 * 1000);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 1000);
                    List<NameValuePair> form = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                    }
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                    HttpResponse response = httpClient.execute(post);
                    // The body is read before the status check, and any status other than 200
                    // becomes an exception, so it reaches onError and the body is discarded.
                    body = EntityUtils.toString(response.getEntity());
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception("HTTP " + response.getStatusLine());
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "post to " + url + " failed", e);
                    // Any failure, whether from the network or the status, logs and calls onError,
                    // and the return keeps onResponse from being called as well.
                    listener.onError();
                    return;
                }
                listener.onResponse(body);
            }
        }).start();
    }
}
