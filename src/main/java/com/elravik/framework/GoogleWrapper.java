/*
 * Connects an activity to the in-app billing service and to a login server. initSDK reads keys
 * from a config table, binds the billing service and registers an activity callback that routes
 * purchase results into sendGPPayResult. Once the service connects, any purchases still owned are
 * consumed. A completed purchase has its data and signature posted to IAPOnlineGoogle.notifyUrl on
 * a worker thread, and the outcome is reported through IAPOnlineGoogle.payResult. userLogin builds
 * a token with EncodeUtil and passes it to UserWrapper.getAccessToken. The uid and the logged-in
 * flag that come back are kept in static fields shared by every caller.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.elravik.Util.SdkHttpListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleWrapper {
    private static final String PLUGIN_VERSION = "V2.0.0";
    private static final String SDK_VERSION = "v3";
    private static final String PLUGIN_ID = "";
    private static final String CHANNEL = "google";
    private static String mAuthLoginServer;
    private static String mUApiKey;
    private static String mUApiSecret;
    private static boolean mIsInited;
    private static boolean sIsLogined;
    private static boolean mIsDebug;
    private static String sUid;
    private static String mGP_AppKey;
    private static String mGP_SecretKey;
	/**
	 * Set when the service connects and cleared on disconnect; it stays null until the bind
	 * completes, and the purchase paths call it directly.
	 */
	public static IInAppBillingService GP_Service;
    private static ServiceConnection GP_ServiceConn;

    /**
     * Taken from the config key "RMB_Exchange", with "1" used when that key is absent.
     */
    public static String mRMB_Exchange;

    /**
     * Returns true at once after a successful first call. It returns false without binding when
     * the login server, the API key or the secret is missing. A failed bind is only logged and
     * does not stop initialization.
     */
    public static boolean initSDK(final Activity act, Hashtable<String, String> curInfo) {
        if (mIsInited) {
            return true;
        }
        
        mUApiKey = curInfo.get("uApiKey");
        mUApiSecret = curInfo.get("uApiSecret");
        mAuthLoginServer = curInfo.get("oauthLoginServer");
        mRMB_Exchange = curInfo.get("RMB_Exchange");
        if (mRMB_Exchange == null) mRMB_Exchange = "1";
        
        if ((mAuthLoginServer == null) || (mUApiKey == null) || (mUApiSecret == null)) {
            Log.e("GoogleWrapper", "DeveloperInfo something is null.");
            Log.d("GoogleWrapper", "initParams: " + curInfo.keySet().toString());
            return false;
        }
        
        try {
            GP_ServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    GP_Service = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // ServiceConnection callbacks arrive on the main thread, so the cleanup and
                    // the support checks below run there.
                    GP_Service = IInAppBillingService.Stub.asInterface(service);
                    // Leftover purchases are consumed before support is checked, so the cleanup
                    // runs whatever those checks return.
                    cleanUnconsumedProduct(act);
                    
                    try {
                        // Checks API version 3 for both "inapp" and "subs"; the response codes are
                        // only logged and never stored.
                        int response = GP_Service.isBillingSupported(3, act.getPackageName(), "inapp");
                        Log.e("GoogleWrapper", "response1 = " + response);
                        response = GP_Service.isBillingSupported(3, act.getPackageName(), "subs");
                        Log.e("GoogleWrapper", "response2 = " + response);
                       
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            
			// setPackage limits the bind intent to the store package, so no other app can answer
			// it.
			boolean isBindSuccess = act.bindService(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), 
					GP_ServiceConn, Context.BIND_AUTO_CREATE);
			Log.e("GoogleWrapper", "%%%%%%%isBindSuccess&&&&&&& = " + isBindSuccess);
        } catch (Exception e) {
            e.printStackTrace();
        }
        

        PluginWrapper.setActivityCallback(new IActivityCallback() {

            @Override
            public void onStop() {
            }
            
            @Override
            public void onResume() {
            }
            
            @Override
            public void onRestart() {
            }
            
            @Override
            public void onPause() {
            }
            
            @Override
            public void onNewIntent(Intent intent) {
            }
            
            @Override
            public void onDestroy() {
            }
            
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only results with request code 14386 reach sendGPPayResult; every other activity
                // result is ignored.
                if (requestCode == 14386) {
                    GoogleWrapper.sendGPPayResult(act, resultCode, data);
                }
                
            }
        });
        
        
        // Reached only when the required keys are present, whatever the bind returned.
        mIsInited = true;
        return mIsInited;
    }

	public static void sendGPPayResult(final Activity act, int resultCode,Intent data) {
		Log.e("ss", "resultCode=>" + resultCode);
        // Any result other than RESULT_OK is reported as a failure straight away.
        if (resultCode == Activity.RESULT_OK) {
        	try {
        		Bundle b = data.getExtras();
    			// A missing RESPONSE_CODE extra reads as 0 and is treated like success.
    			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    			Log.e("GoogleWrapper", "responseCode = " + responseCode);
    			Log.e("GoogleWrapper", "amount intent = " + b.getString("amount"));

    			final String GPToken;
    	        if (responseCode == 0) {
    	        	// The reported amount comes from IAPOnlineGoogle.payAmount; the "amount" extra
    	        	// in the result is only logged.
    	        	final String amount = IAPOnlineGoogle.payAmount;
    	        	Log.e("GoogleWrapper", "amount = " + amount);
    	        	final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    	            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

    	            if (mIsDebug) {
    	                Log.e("GoogleWrapper", "purchaseData = " + purchaseData);
    	                Log.e("GoogleWrapper", "dataSignature = " + dataSignature);
    	            }
    	            
	                if (purchaseData != null) {
	                	// purchase token, used to consume the item
	                	JSONObject purchaseJson = new JSONObject(purchaseData);
	                	// getString throws JSONException when "purchaseToken" is missing; the
	                	// outer catch then reports a failure.
	                	GPToken = purchaseJson.getString("purchaseToken");
	                	if (mIsDebug) Log.e("GoogleWrapper", "GP token = ->" + GPToken + "<-");
	                	
	                	// Network access is not allowed on the main thread, where activity results
	                	// arrive, so the server check runs on its own thread.
	                	new Thread(new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						String jsonString;
	    						try {
	    							DefaultHttpClient httpClient = new DefaultHttpClient();
	    							// Twenty-second connect and read limits, twice the limits used
	    							// for fetching the time.
	    							httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20 * 1000);
	    							httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 1000);
	    					        List<NameValuePair> params = new ArrayList<NameValuePair>();
	    					        	// Sends the raw purchase JSON, its signature and the
	    					        	// amount as a UTF-8 URL-encoded form.
	    					        	params.add(new BasicNameValuePair("json", purchaseData));
    						        	
	    					        	params.add(new BasicNameValuePair("sign", dataSignature));
	    					        	params.add(new BasicNameValuePair("total_fee", amount));
					        	
	    					        
	    					        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
	    					        HttpPost post = new HttpPost(IAPOnlineGoogle.notifyUrl);
	    					        post.setEntity(formEntity);
	    							HttpResponse httpResponse = httpClient.execute(post);
	    							HttpEntity httpentity = httpResponse.getEntity();
	    							jsonString = EntityUtils.toString(httpentity);
	    							Log.e("GoogleWrapper", "GP jsonString = " + jsonString);
	    							JSONObject json = new JSONObject(jsonString);
	    			                final String messageStr = json.getString("status");
	    			                // Success needs status equal to "ok" ignoring case. Any other
	    			                // status, or a request or parse exception, reports code 1.
	    			                // payResult is called from this worker thread.
	    			                if ("ok".equalsIgnoreCase(messageStr)) {
	    			                	IAPOnlineGoogle.payResult(0, "pay success");
	    			                } else {
	    			                	IAPOnlineGoogle.payResult(1, "pay failed");
	    			                }
	    						} catch (UnsupportedEncodingException e) {
	    					        IAPOnlineGoogle.payResult(1, "pay failed");
	    						} catch (ClientProtocolException e) {
	    					        IAPOnlineGoogle.payResult(1, "pay failed");
	    						} catch (IOException e) {
	    					        IAPOnlineGoogle.payResult(1, "pay failed");
	    						} catch (JSONException e) {
	    					        IAPOnlineGoogle.payResult(1, "pay failed");
	    						}

    							try {
    								// Consumes the token whatever the server answered; a
    								// RemoteException is ignored.
    								GP_Service.consumePurchase(3, act.getPackageName(), GPToken);
    							} catch (RemoteException e) {
    							}
	    					}
	    				}).start();
	                
	                // Runs apart from the notify thread, so this consume does not wait for the
	                // server's reply.
	                new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
		                        GP_Service.consumePurchase(3, act.getPackageName(), GPToken);
	                        } catch (RemoteException e) {
	                        }
	                    }
	                }).start(); // end thread
	            }
    	        } // end if (responseCode == 0)
				} catch (JSONException e) {
					IAPOnlineGoogle.payResult(1, "pay failed");
				}

        }else {
        	IAPOnlineGoogle.payResult(1, "pay failed");
        }  // end if (resultCode == Activity.RESULT_OK) 

	}
	
	/**
	 * Asks for owned "inapp" purchases with a null continuation token and consumes each one,
	 * skipping null entries. A nonzero response or an empty list leaves everything as it is.
	 * Because the JSONException catch sits outside the loop, one bad entry stops the remaining
	 * consumes.
	 */
	private static void cleanUnconsumedProduct(Activity act) {
	    Log.e("GoogleWrapper", "GP_Service = " + GP_Service);
	    
	    if (GP_Service != null) {
	        try {
	                        
	        Bundle output = GP_Service.getPurchases(3, act.getPackageName(), "inapp", null);
	        int response = output.getInt("RESPONSE_CODE");
	        
	        if (response != 0) {
	                        
	        } else {
	            ArrayList<String> purchaseDataList = output.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	            Log.e("GoogleWrapper", "purchaseDataList.size = " + (purchaseDataList == null ? 0 : purchaseDataList.size()));
	            
	            if( (purchaseDataList == null) || (purchaseDataList.size() <= 0)) {
	            
	            } else {
	                for (int i = 0; i < purchaseDataList.size(); ++i) {
	                    String purchaseData = purchaseDataList.get(i);
	                    
	                    if (purchaseData == null) continue;

	                    JSONObject purchaseJson = new JSONObject(purchaseData);
	                    String token = purchaseJson.getString("purchaseToken");
	                    GP_Service.consumePurchase(3, act.getPackageName(), token);
	                }
	            }
	        }
		    } catch (RemoteException e) {
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		} else { 
		    Log.e("GoogleWrapper", "GP_Service is null");
		}

	}
    
    public static boolean isInited() {
        return mIsInited;
    }

    /**
     * Controls whether purchase data, signatures, tokens and login requests and responses are
     * logged.
     */
    public static void setIsDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public static void userLogin(final Activity act, final ILoginCallback listener) {
        // EncodeUtil.getToken may fetch the time over the network, so this call blocks its thread
        // for up to the time request's timeouts.
        getAccessToken(act, getInfo(EncodeUtil.getToken(mUApiKey, mUApiSecret)), listener);
    }

    public static void setLogined(boolean value) {
        GoogleWrapper.sIsLogined = value;
    }

    public static boolean isLogined() {
        return sIsLogined;
    }

    public static String getUserID() {
        return sUid;
    }

    public static String getUApiKey() {
        return mUApiKey;
    }

    public static String getUApiSecret() {
        return mUApiSecret;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public static String getPluginId() {
        return PLUGIN_ID;
    }

    public static boolean networkReachable(Context ctx) {
        // Stays false when there is no active network or when the lookup throws.
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            Log.e("getActiveNetworkInfo", e.getMessage());
            e.printStackTrace();
        }

        return bRet;
    }

    private static void getAccessToken(Context context, Hashtable<String, String> info, final ILoginCallback listener) {
        if (mIsDebug) Log.d("GoogleWrapper", "getAccessTokenParams:" + info.toString());
        UserWrapper.getAccessToken(context, info, new SdkHttpListener() {
            @Override
            public void onResponse(String response) {
                if (mIsDebug) Log.d("GoogleWrapper", "getAccessToken response:" + response);

                try {
                    JSONObject json = new JSONObject(response);
                    // This compares status with "ok" case-sensitively, unlike the purchase and
                    // time checks. optString gives "" when "uid" or "ext" is missing.
                    if (json.getString("status").equals("ok")) {
                        sUid = json.optString("uid");
                        setLogined(true);
                        String ext = json.optString("ext");
                        ext = (ext == null) ? "" : ext;
                        listener.onSuccessed(0, ext);
                    } else {
                        // Every failure, whether a bad status, unparsable JSON or a transport
                        // error, reaches the listener with code -1.
                        listener.onFailed(-1, "status fail");
                    }
                } catch (JSONException e) {
                    listener.onFailed(-1, e.getMessage());
                }
            }

            @Override
            public void onError() {
                listener.onFailed(-1, "getAccessToken onError");
            }
        });
    }

    /**
     * Hashtable.put throws NullPointerException on a null value, so this needs initSDK to have
     * stored the server and keys; the token travels as "ext1".
     */
    private static Hashtable<String, String> getInfo(String token) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("server_url", mAuthLoginServer);
        info.put("channel", CHANNEL);
        info.put("uapi_key", mUApiKey);
        info.put("uapi_secret", mUApiSecret);
        info.put("ext1", token);
        return info;
    }
}
