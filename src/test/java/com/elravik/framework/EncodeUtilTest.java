/*
 * Checks EncodeUtil's token and signing helpers under Robolectric, which supplies
 * android.util.Base64.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodeUtilTest {
    @Test
    public void tokenIsAppKeySessionAndLocalTimeWithoutNetTime() {
        long now = System.currentTimeMillis() / 1000L;
        // The decoded token is appkey, signature and time in seconds; the signature is the first
        // 16 characters of getMd5 of time, key and secret joined, so time 100 signs
        // "100keysecret".
        String[] token = new String(Base64.decode(EncodeUtil.getToken("key", "secret"), Base64.NO_WRAP)).split("\\.");
        assertEquals("key", token[0]);
        assertEquals(EncodeUtil.getMd5(token[2] + "keysecret").substring(0, 16), token[1]);
        // The time comes from the local clock, so it must lie within a minute of the test's own
        // reading.
        assertTrue(Math.abs(Long.parseLong(token[2]) - now) < 60);
    }

    @Test
    public void jsonDataIsSignedAndEncoded() {
        TreeMap<String, String> tm = new TreeMap<String, String>();
        tm.put("b", "2");
        tm.put("a", "1");
        String data = EncodeUtil.getJsonData(tm, "s");
        // getJsonData writes the signature into the caller's map under sign.
        assertEquals("124d323d4dd4d6e8bd52e4e617f3c058", tm.get("sign"));
        assertTrue(data, data.matches("[A-Za-z0-9%*._-]+"));
        // Only the first two pairs swap here: ab cd efgh gives ba dc efgh.
        assertEquals("badcefgh", EncodeUtil.ckEncode("abcdefgh"));
    }
}
