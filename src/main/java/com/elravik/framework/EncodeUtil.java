/*
 * Builds the credentials used by the login flow. getToken joins the app key, an MD5-derived
 * session id and a timestamp in seconds, then Base64-encodes the result. getJsonData signs a
 * sorted parameter map with getEncodeData, serializes it to JSON, Base64-encodes it and scrambles
 * it with ckEncode. The time comes from getNetTime, which asks a server through TimeCallable and
 * falls back to the device clock.
 */
package com.elravik.framework;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EncodeUtil 
{
    /**
     * sessionID is the first 16 hex characters of md5(time + appkey + secretkey); for example,
     * time 100 and appkey "a" give "a.<16 hex chars>.100" before Base64, and NO_WRAP keeps the
     * token free of line breaks.
     */
    public static  String getToken(String appkey, String secretkey)
    {
        long time = getNetTime();
        String session = time + appkey + secretkey;
        String sessionID = getMd5(session).substring(0,16);
        String tokenStr = appkey + "." + sessionID + "."  + time;
        String token = Base64.encodeToString(tokenStr.getBytes(), Base64.NO_WRAP);
        return  token;
    }
    public static  String getJsonData(TreeMap<String,String> tm, String secretkey)
    {
        // The signature is computed before "sign" is added, so it never covers itself; the put
        // changes the caller's map, and the TreeMap places "sign" in key order.
        String sign = getEncodeData(tm, secretkey);
        tm.put("sign", sign);
        JSONObject userInfo_Object = new JSONObject(tm);
        String jsonString = Base64.encodeToString(userInfo_Object.toString().getBytes(), Base64.NO_WRAP);
        return  ckEncode(jsonString);
    }

    /**
     * Returns md5(md5(values joined in key order) + secretkey), or "" for a null or empty map
     * without touching the secret.
     */
    public static String getEncodeData(TreeMap<String,String> tm, String secretkey)
    {
        String encodeData = ""; 
        if (tm==null || tm.size() < 1)
        {
            return encodeData;
        }
        String s1 = "";
        // TreeMap iterates in ascending key order, so {b:"2", a:"1"} always joins to "12"; a null
        // value is appended as the text "null".
        Iterator<String> iter = tm.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object val = tm.get(key);
            s1 += val;
        }
        s1 = getMd5(s1);
        s1 += secretkey;
        encodeData = getMd5(s1);
        return  encodeData;
    }

    /**
     * Returns 32 lowercase hex characters, or the input unchanged if hashing or UTF-8 encoding
     * fails.
     */
    public static String getMd5(String str) {

        MessageDigest messageDigest = null;

        try {
            
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] byteArray =str.getBytes("UTF-8");
            byte[] md5Bytes = messageDigest.digest(byteArray);
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // Masking maps the signed byte to 0..255, and the padding keeps two digits per
                // byte, so byte 0x0a becomes "0a", not "a".
                int val = md5Bytes[i] & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val)); 
            }  
            return hexValue.toString();} 
        catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }  
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        
        return str;

    }
    
    

    /**
     * Swaps adjacent byte pairs from the start and stops short of the tail, then URL-encodes. With
     * 10 bytes, n=5 and i runs 0, 2, 4, so bytes 6..9 stay in place. With 9 bytes, n=4, so bytes
     * 6..8 stay. Inputs no longer than n are only URL-encoded.
     */
    static String ckEncode(String str)
    {

        byte[] b = str.getBytes();
        int n = b.length % 2 == 0 ? 5 : 4;
        for (int i = 0; i < b.length - n; i+=2)
        {
            byte temp = b[i];
            b[i] = b[i + 1];
            b[i + 1] = temp;
        }
        return  URLEncoder.encode(new String(b));
    }
	/**
	 * Runs TimeCallable on the caller's thread, so it can block for up to the connection and read
	 * timeouts; any exception it throws falls back to local seconds.
	 */
	private static long getNetTime() {
		long time = -1;
		try {
			TimeCallable tCallable = new TimeCallable();
			time = tCallable.call();
		} catch (Exception e) {
			time = System.currentTimeMillis() / 1000L;
		}
		return time;
	}
	
	static class TimeCallable implements Callable<Long> {
		long time = -1;

		@Override
		public Long call() throws Exception {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Ten-second limits, applied separately to connecting and to reading.
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 10 * 1000);
				
		        String strUrl = "";
				HttpGet get = new HttpGet(strUrl);
				HttpResponse httpResponse = httpClient.execute(get);
				HttpEntity httpentity = httpResponse.getEntity();
				String resStr = EntityUtils.toString(httpentity);
				JSONObject json = new JSONObject(resStr);
				final String messageStr = json.getString("status");
                // The server time is used only when status equals "ok" ignoring case; a "data"
                // value that does not parse as a long falls to the local clock through
                // NumberFormatException.
                if ("ok".equalsIgnoreCase(messageStr)) {
                	time =Long.parseLong(json.getString("data"));
                } else {
                	time = System.currentTimeMillis() / 1000L;
                }
			} catch (NumberFormatException e) {
				time = System.currentTimeMillis() / 1000L;
			} catch (ClientProtocolException e) {
				time = System.currentTimeMillis() / 1000L;
			} catch (IOException e) {
				time= System.currentTimeMillis() / 1000L;
			} catch (JSONException e) {
				time = System.currentTimeMillis() / 1000L;
			}

			return time;
		}
	}
}
