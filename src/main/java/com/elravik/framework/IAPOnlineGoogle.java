/*
 * Runs a Google Play in-app purchase in two stages. It first asks a server for an order id through
 * IAPWrapper.getPayOrderId, then requests a buy intent from GoogleWrapper.GP_Service with that id
 * attached and launches it from the activity. The constructor stores itself in the static
 * mIAPOnline, so every static payResult call reports against the most recently built instance.
 * Billing work is moved to the main thread with PluginWrapper.runOnMainThread. The order id and
 * the charged amount stay in mOrderId and payAmount for whoever handles the purchase result later.
 */
package com.elravik.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineGoogle implements InterfaceIAP {
	private final static String LOG_TAG = "IAPOnlineGoogle";
	private static final String ORDER_TYPE = "106";
	private static final int PAY_RESULT = 1000;
	/**
	 * Read by payResult and passed to IAPWrapper.onPayResult, so any result reported before a
	 * constructor runs carries null.
	 */
	private static InterfaceIAP mIAPOnline = null;
	private static boolean mDebug = false;
	private Activity mActivity = null;
	private String mOrderId = "";
	/**
	 * payOnline sets it just before launching the buy intent, so it holds the formatted amount of
	 * the last purchase sent to Google Play.
	 */
	public static String payAmount = "";
	public  static String notifyUrl = "" ;
	public IAPOnlineGoogle(Context context){
		mActivity = (Activity) context;
		// Must precede configDeveloperInfo, which reads this instance's class name and reports
		// initialisation results through it.
		mIAPOnline = this;

		configDeveloperInfo(Wrapper.getDeveloperInfo());
	}

	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		// The key is the runtime class name plus "_notify_url", e.g. "IAPOnlineGoogle_notify_url"
		// here. A missing or empty value falls back to the built-in URL.
		String key = mIAPOnline.getClass().getSimpleName() + "_notify_url";
		if (cpInfo.containsKey(key) && !cpInfo.get(key).isEmpty()) {
			notifyUrl = cpInfo.get(key);
		} else {
			notifyUrl = "http://pay.elravik.com/v5/GoogleplayPayNotice/payNotice/";
		}
		Log.d("NOTIFY_RUL", notifyUrl);
		PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				// Reports code 5 on success and code 6 with a message on failure. Because this
				// runs later on the main thread, the constructor returns before either result is
				// sent.
				if(GoogleWrapper.initSDK(mActivity, cpInfo))
				{
					// 初始化成功
					payResult(5, "");
				}
				else {
					// 初始化失败
					payResult(6, "initSDK failed!");
					LogD("initSDK failed!");
				}
			}
		});
	}

	@Override
	public void payForProduct(final Hashtable<String, String> cpInfo) {
		if(mDebug)
		{
			LogD("payForProductParams: " + cpInfo.toString());
		}
		PluginWrapper.runOnMainThread(new Runnable() {
			public void run() 
			{	
				// Checks run in order (init, network, then null product info), and the first
				// failure reports code 1 and stops.
				if(!GoogleWrapper.isInited())
				{
					// 初始化失败
					LogD("inited failed!");
					payResult(1, "inited failed!");
				}
				else
				{
					if(!GoogleWrapper.networkReachable(mActivity))
					{
						// 提示没有网络
						payResult(1, "Network not available!");
					}
					else
					{
						if (null == cpInfo) {
							LogD("ProductInfo error!");
							payResult(1,
									"ProductInfo error!");
						} else {
							addPayment(cpInfo);
						}
					}
				}
			}
		});
	}

	private void addPayment(final Hashtable<String, String> info) {
		try {

			// All seven fields must be present. Any null reports code 4 and no order request is
			// sent; only EXT is optional.
			String productId = info.get("Product_Id");	
			String productPrice = info.get("Product_Price");
			String productName = info.get("Product_Name");
			String productCount = info.get("Product_Count");
			String roleId = info.get("Role_Id");	
			String roleName = info.get("Role_Name");
			String serverId = info.get("Server_Id");
			if(productId == null || productPrice == null || productName == null
					|| productCount == null || roleId == null || roleName == null
					|| serverId == null){
				payResult(4,
						"something is null");
			}else {
				String ext = info.get("EXT");
				
				// Amount is price times count times GoogleWrapper.mRMB_Exchange. For example,
				// price "6.00", count "2" and exchange "1.5" give 12.0, then 18.0, formatted as
				// "18.00". A non-numeric value throws and is caught below as code 1.
				float productPriceNum = Float.parseFloat(productPrice);
				int productCountNum = Integer.parseInt(productCount);
				float money = productPriceNum*productCountNum;
		        String moneyStr = String.format("%1$03.2f", money);
				float rmb_exchange = Float.parseFloat(GoogleWrapper.mRMB_Exchange);
				money = money * rmb_exchange;
				// Locale.US keeps the decimal separator a period whatever the device locale, so
				// the server always receives a value like "18.00".
				moneyStr = String.format(Locale.US, "%1$03.2f", money);
				
				final Hashtable<String, String> payInfo = new Hashtable<String, String>();
				payInfo.put("uapi_key", GoogleWrapper.getUApiKey());
				payInfo.put("uapi_secret", GoogleWrapper.getUApiSecret());
				payInfo.put("order_type", ORDER_TYPE);
				payInfo.put("money", moneyStr);
				// user_id is sent only when GoogleWrapper reports a login; otherwise the request
				// goes without it.
				if (GoogleWrapper.isLogined()) {
					payInfo.put("user_id", GoogleWrapper.getUserID());
				}
				payInfo.put("game_user_id", roleId);
				payInfo.put("game_server_id", serverId);
				payInfo.put("product_id", productId);
				payInfo.put("product_name", productName);
				payInfo.put("coin_num", productCount);
				if(ext != null && ext.length() > 0){
					payInfo.put("private_data", ext);
				}
				final String finalMoneyStr = moneyStr;
				final String finalProductId = productId;
				final String finalProductName = productName;

				if(mDebug)
				{
					LogD("getOrderIdParams:" + payInfo.toString());
				}
				// The response is handled asynchronously. A non-"ok" status, a JSON error or
				// onError each report code 1 and never reach payOnline.
				IAPWrapper.getPayOrderId(mActivity, payInfo, new SdkHttpListener() {
					@Override
					public void onResponse(String response) {
						LogD("getOrderIdResponse:" + response);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							String status = jsonObject.getString("status");
							if (status.equals("ok")) {
								JSONObject dataObject = jsonObject
										.getJSONObject("data");
								// Stored before payOnline is scheduled, because payOnline sends
								// mOrderId as the developer payload of the buy intent.
								mOrderId = dataObject.getString("order_id");
								final HashMap<String, String> payInfo = new HashMap<String, String>();
								payInfo.put("amount", finalMoneyStr);
								payInfo.put("productName", finalProductName);
								payInfo.put("productDesc", finalProductName);
								payInfo.put("product_id", finalProductId);
								// Sends the Google Play call back to the main thread, like every
								// other billing step in this class.
								PluginWrapper.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										payOnline(payInfo);
									}
								});
							} else {
								payResult(1,
										"getPayOrderId faild");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							payResult(1,
									"getPayOrderId faild" + e.toString());
						}
					}

					@Override
					public void onError() {
						payResult(1,
								"getPayOrderId->onError");
					}
				});

			}
		} catch (Exception e) {
			LogE("Error during payment", e);
			payResult(1,
					"getPayOrderId faild " + e.toString());
		}

    }


	private void payOnline(HashMap<String, String> payOnlineInfo){
		String productId = payOnlineInfo.get("product_id");
		String amount = payOnlineInfo.get("amount");
		try {
			// Requests billing API version 3 for an "inapp" product, attaching the server order id
			// so it travels with the purchase.
			Bundle buyIntentBundle = GoogleWrapper.GP_Service.getBuyIntent(3, mActivity.getPackageName(), productId, "inapp", mOrderId);
			Log.e(LOG_TAG, "buyIntentBundle = "+buyIntentBundle.toString());
			Log.e(LOG_TAG, "productId = "+productId);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			Log.e(LOG_TAG, "response = "+response);
			// Zero is the Google Play billing OK code. Any other value, including -1 from
			// getResponseCodeFromBundle, reports code 1.
			if (response == 0) {
				IAPOnlineGoogle.payAmount = amount;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				Log.e(LOG_TAG, "pendingIntent.getIntentSender() = "+pendingIntent.getIntentSender());
				// The purchase outcome arrives in the activity's onActivityResult under request
				// code 14386, not through this method.
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 14386, new Intent(), 0, 0, 0);
			}else{
				Log.e(LOG_TAG, "设备不支持谷歌支付。");
				payResult(1, "pay failed");
			}
			return;
		} catch (RemoteException e) {
			payResult(1, "pay failed");
			return;
		} catch (IntentSender.SendIntentException e) {
			payResult(1, "pay failed");
			return;
		}catch (Exception e) {
			payResult(1, "pay failed");
		}
	}

	/**
	 * Returns -1 when RESPONSE_CODE is absent or is neither Integer nor Long. A Long is narrowed
	 * by cast, so 7L gives 7.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null) {
			return -1;
		}
		if (responseCode instanceof Integer)
			return ((Integer) responseCode).intValue();
		if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		}

		return -1;
	}

	@Override
	public void setDebugMode(boolean debug) {
		mDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return GoogleWrapper.getSDKVersion();
	}

	@Override
	public String getPluginVersion() {
		return GoogleWrapper.getPluginVersion();
	}

	@Override
	public String getPluginId() {
		return GoogleWrapper.getPluginId();
	}
	
	@Override
	public String getOrderId() {
		return mOrderId;
	}
	
 	

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	/**
	 * Static so anonymous callbacks and payResult can use it. It prints only after
	 * setDebugMode(true).
	 */
	public static void LogD(String msg) {
		if (mDebug){
			Log.d(LOG_TAG, msg);
		}
	}
	/**
	 * Forwards the result first, so the debug log line appears only after the listener has been
	 * notified.
	 */
	public static void payResult(int ret, String msg){
		IAPWrapper.onPayResult(mIAPOnline, ret, msg);
		LogD("payResult: "+ret +" msg : "+msg);
	}
}
