/*
 * Connects a generic ads interface to AdMob banners and interstitials, driven by JSON commands
 * whose "Param1" picks the ad type (0 banner, 1 full screen) and whose "Param2" is a 1-based index
 * into that type's entries in the parameter JSON from AdsUtil.getAdsParams(). Public entry points
 * only parse the command and dispatch. The private helpers post their work to the main thread
 * through PluginWrapper.runOnMainThread, where banners and interstitials are created, kept in
 * per-index maps and torn down. Load, open, close and failure events from the SDK are reported
 * through AdsWrapper.onAdsResult with numeric codes. Test devices must be added before a request
 * is built to affect it.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement the Cocos2d-x to Admob using the interface InterfaceAds
 * 
 */
public class AdsAdmob implements InterfaceAds {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String LOG_TAG = "AdsAdmob";
    private static final String PLUGIN_VERSION = "2.0.0_5.0";
    private static final String SDK_VERSION = "5.0";
    /**
     * Only the keys of this JSON are read, by isAdTypeSupported; a key counts as supported because
     * its value is present and not JSON null.
     */
    private static final String SUPPORTFUNCTION_STRING = "{\"AD_TYPE_BANNER\":\"\",\"AD_TYPE_FULLSCREEN\":\"\"}";

    /**
     * Static and set by the constructor, so the most recently constructed instance supplies the
     * activity for every view and the adapter passed to every result callback.
     */
    private static Activity mContext = null;
    private static boolean bDebug = false;
    private static AdsAdmob mAdapter = null;
    /**
     * Live banner views keyed by the 1-based index they were shown for; written and removed only
     * inside main-thread runnables.
     */
    private Map<Integer, AdView> mapBanner = new HashMap<Integer, AdView>();
    /**
     * Interstitials keyed by index, filled by both show and preload, so a preloaded ad is found
     * later by showFullScreenAd for the same index.
     */
    private Map<Integer, InterstitialAd> mapInterstitial = new HashMap<Integer, InterstitialAd>();
    /**
     * Created lazily by addTestDevice; null means no test devices, and each request builder skips
     * the loop.
     */
    private Set<String> mTestDevices = null;
    /**
     * Fetched lazily the first time a banner is shown; hideBannerAd only removes views from the
     * window when it is already set.
     */
    private WindowManager mWm = null;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AdsAdmob(Context context) {
        // The context must be an Activity or this cast throws ClassCastException.
        mContext = (Activity) context;
        mAdapter = this;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    protected static void LogE(String msg, Exception e) {
        // Logs regardless of bDebug, unlike LogD.
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
	public void showAds(JSONObject adsInfo) {
		/*
		 * JSONObject adsInfo; adsInfo["Param1"] : ads type adsInfo["Param2"] :
		 * ads index
		 */
		try {
			// getInt throws when a key is missing or not numeric; the catch below logs it and
			// nothing is shown. Example: {"Param1":0,"Param2":2} shows the second "Banner" entry.
			int adsType = adsInfo.getInt("Param1");
			int idx = adsInfo.getInt("Param2");
			switch (adsType) {
			case 0:
				showBannerAd("Banner", idx);
				break;
			case 1:
				showFullScreenAd("FullScreen", idx);
				break;
			default:
				LogD("Now not support  in Admob");
				break;
			}
		} catch (Exception e) {
			LogE("Error when show Ads ", e);
		}
	}

    @Override
    public void spendPoints(int points) {
        LogD("Admob does not support the function of spending the points !");
    }

    @Override
    public void hideAds(JSONObject adsInfo) {
        /*
         * JSONObject adsInfo; adsInfo["Param1"] : ads type
         * adsInfo["Param2"] : ads index
         */
        try {
            int adsType = adsInfo.getInt("Param1");
            int idx = adsInfo.getInt("Param2");
            switch (adsType) {
            case 0:
                hideBannerAd(idx);
                break;
            case 1:
                hideFullScreenAd(idx);
                break;
            default:
                LogD("Now not support  in Admob");
                break;
            }
        } catch (Exception e) {
            LogE("Error when hide Ads ", e);
        }
    }

    @Override
    public void preloadAds(JSONObject adsInfo) {
        try {
            // Only full-screen ads can be preloaded; a banner request (type 0) is logged and
            // ignored.
            int adsType = adsInfo.getInt("Param1");
            int idx = adsInfo.getInt("Param2");
            switch (adsType) {
            case 0:
                LogD("Now not support  in Admob");
                break;
            case 1:
                preloadFullScreenAd("FullScreen", idx);
                break;
            default:
                LogD("Now not support  in Admob");
                break;
            }
        } catch (Exception e) {
            LogE("Error when hide Ads ", e);
        }
    }

	private void showBannerAd(final String curTypeName, final int curIdx) {
		// Removes any banner already shown for this index first, so showing the same index twice
		// replaces the view instead of leaving two in the window.
		hideBannerAd(curIdx);
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Defaults used when the entry lacks a key: position 0 and a standard BANNER size;
				// without a unit id, nothing is shown.
				String unitId = null;
				int pos = 0;
				AdSize size = AdSize.BANNER;
				try {
					JSONObject jsonObject = getAdsParamWithTypeAndIdx(curTypeName, curIdx);
					if (jsonObject != null) {
						if (!jsonObject.isNull("ABBannerUnitId")) {
							unitId = jsonObject.getString("ABBannerUnitId");
						}
						if (!jsonObject.isNull("ABBannerPos")) {
							String posName = jsonObject.getString("ABBannerPos");
							pos = getPos(posName);
						}
						if (!jsonObject.isNull("ABBannerSize")) {
							String sizeName = jsonObject.getString("ABBannerSize");
							size = getSize(sizeName);
						}
					}
				} catch (Exception e) {
					LogE("Error during get parameters", e);
				}
				// Returns without a result callback, so the caller hears nothing when the entry or
				// its "ABBannerUnitId" is absent.
				if (unitId == null) {
					Log.i(LOG_TAG, "unitId is null.");
					return;
				}
				final AdView adView = new AdView(mContext);
				adView.setAdSize(size);
				adView.setAdUnitId(unitId);
				AdRequest.Builder builder = new AdRequest.Builder();
				try {
					if (mTestDevices != null) {
						Iterator<String> ir = mTestDevices.iterator();
						while (ir.hasNext()) {
							builder.addTestDevice(ir.next());
						}
					}
				} catch (Exception e) {
					LogE("Error during add test device", e);
				}
                // Every request here and in the interstitial paths carries the same network extras
                // bundle with "ua_plugin" set to "cocos".
                Bundle bundle = new Bundle();
                bundle.putString("ua_plugin","cocos");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
				adView.loadAd(builder.build());
				adView.setAdListener(new AdListener() {
					public void onAdClosed() {
						LogD("onAdClosed invoked");
						hideBannerAd(curIdx);
						adView.destroy();
						AdsWrapper.onAdsResult(mAdapter, 2, "Ads view dismissed!");
					}

					// Maps SDK error codes onto result codes: an invalid request or network error
					// gives 5, while an internal error, no fill or any other code gives 6.
					// Example: ERROR_CODE_NO_FILL reports 6 with the inventory message.
					public void onAdFailedToLoad(int error) {
						LogD("onAdClosed invoked");
						String errorMsg = "Unknown error";
						int errorNo = 6;
						switch (error) {
						case AdRequest.ERROR_CODE_INTERNAL_ERROR:
							errorMsg = "Internal error";
							break;
						case AdRequest.ERROR_CODE_INVALID_REQUEST:
							errorNo = 5;
							errorMsg = "The ad request is invalid";
							break;
						case AdRequest.ERROR_CODE_NETWORK_ERROR:
							errorNo = 5;
							errorMsg = "Network error";
							break;
						case AdRequest.ERROR_CODE_NO_FILL:
							errorMsg = "The ad request is successful, but no ad was returned due to lack of ad inventory.";
							break;
						}
						LogD("failed to receive ad : " + errorNo + " , " + errorMsg);
						AdsWrapper.onAdsResult(mAdapter, errorNo, errorMsg);
					}

					public void onAdLeftApplication() {
						LogD("onLeaveApplication invoked");
					}

					// Result codes used by every listener here: 0 loaded, 1 opened, 2 dismissed.
					public void onAdOpened() {
						LogD("onAdOpened invoked");
						AdsWrapper.onAdsResult(mAdapter, 1, "Ads view shown!");
					}

					public void onAdLoaded() {
						LogD("onAdLoaded invoked");
						AdsWrapper.onAdsResult(mAdapter, 0, "Ads request received success!");

					}
				});
				if (mWm == null) {
					mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				}
				try {
					// Failures adding the view to the window are swallowed, but the view is still
					// stored below so a later hideBannerAd can remove and destroy it.
					AdsWrapper.addAdView(mWm, adView, pos);
				} catch (Exception e) {
				}
				// Stored under the index so hideBannerAd(curIdx) and the next showBannerAd for
				// that index can find and destroy it.
				mapBanner.put(curIdx, adView);
			}

		});
	}

	private void hideBannerAd(final int curIdx) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
		        AdView bannerView = mapBanner.get(curIdx);
		        if (bannerView != null) {
		        	if (mWm != null) {
		        		try {
		        			mWm.removeView(bannerView);
		        		} catch (Exception e) {
		        		}
		        	}
		            bannerView.destroy();
		            mapBanner.remove(curIdx);
		        }
			}
		});
	}

	private void showFullScreenAd(final String curTypeName, final int curIdx) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
		        InterstitialAd interstitialAd = mapInterstitial.get(curIdx);
		        // A preloaded and fully loaded interstitial is shown at once; otherwise a new one
		        // is built, loaded and shown from onAdLoaded when the load finishes.
		        if (interstitialAd != null && interstitialAd.isLoaded()) {
		            interstitialAd.show();
		        } else {
		            // Null when the index has no entry or the entry has no "ABFullScreenUnitId";
		            // then the method returns with no callback.
		            String unitId = getFullScreenUnitID(curTypeName, curIdx);
		    		if (unitId == null) {
		    			Log.i(LOG_TAG, "unitId is null.");
		    			return;
		    		}
		            InterstitialAd fullView = new InterstitialAd(mContext);
		            fullView.setAdUnitId(unitId);

		            if (fullView != null) {
		    			AdRequest.Builder builder = new AdRequest.Builder();
		    			try {
		    				if (mTestDevices != null) {
		    					Iterator<String> ir = mTestDevices.iterator();
		    					while (ir.hasNext()) {
		    						builder.addTestDevice(ir.next());
		    					}
		    				}
		    			} catch (Exception e) {
		    				LogE("Error during add test device", e);
		    			}
		                Bundle bundle = new Bundle();
		                bundle.putString("ua_plugin","cocos");
		                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
		                fullView.loadAd(builder.build());
		                fullView.setAdListener(new AdListener() {
		                    public void onAdClosed() {
		                        LogD("onAdClosed invoked");
		                        hideFullScreenAd(curIdx);
		        				AdsWrapper.onAdsResult(mAdapter, 2, "Ads view dismissed!");
		                    }

		                    public void onAdFailedToLoad(int error) {
		            				String errorMsg = "Unknown error";
		            				int errorNo = 6;
		            				switch (error) {
		            				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
		            					errorMsg = "Internal error";
		            					break;
		            				case AdRequest.ERROR_CODE_INVALID_REQUEST:
		            					errorNo = 5;
		            					errorMsg = "The ad request is invalid";
		            					break;
		            				case AdRequest.ERROR_CODE_NETWORK_ERROR:
		            					errorNo = 5;
		            					errorMsg = "Network error";
		            					break;
		            				case AdRequest.ERROR_CODE_NO_FILL:
		            					errorMsg = "The ad request is successful, but no ad was returned due to lack of ad inventory.";
		            					break;
		            				}
		        					LogD("failed to receive ad : " + errorNo + " , " + errorMsg);
		        					AdsWrapper.onAdsResult(mAdapter, errorNo, errorMsg);
		                    }

		                    public void onAdLeftApplication() {
		                        LogD("onLeaveApplication invoked");
		                    }

		                    public void onAdOpened() {
		                        LogD("onAdOpened invoked");
		        				AdsWrapper.onAdsResult(mAdapter, 1, "Ads view shown!");
		                    }

		                    public void onAdLoaded() {
		                        LogD("onAdLoaded invoked");
		                        // Looks the ad up by index rather than using fullView, relying on
		                        // the put below having stored it in this same run before the load
		                        // completes; if the index was hidden meanwhile, nothing is shown
		                        // but success is still reported.
		                        InterstitialAd interstitialAd = mapInterstitial.get(curIdx);
		                        LogD("onAdLoaded invoked");
		                        if (interstitialAd != null) {
		                            LogD("onAdLoaded invoked");
		                            if(interstitialAd.isLoaded()){
		                                LogD("onAdLoaded invoked");
		                                interstitialAd.show();
		                            }
		                        }
		        				AdsWrapper.onAdsResult(mAdapter, 0, "Ads request received success!");
		                    }
		                });
		                // Replaces any earlier interstitial kept for this index.
		                mapInterstitial.put(curIdx, fullView);
		            }
		        }
			}
		});
	}

	private void hideFullScreenAd(final int curIdx) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
		        InterstitialAd interstitialAd = mapInterstitial.get(curIdx);
		        if (interstitialAd != null) {
		            // Only drops the map entry; nothing is called on the interstitial, so the next
		            // show for this index builds and loads a new one.
		            mapInterstitial.remove(curIdx);
		        }
			}
		});
	}

	/**
	 * Loads an interstitial without showing it; the loaded ad waits in mapInterstitial until
	 * showFullScreenAd finds it by the same index with isLoaded() true.
	 */
	private void preloadFullScreenAd(final String curTypeName, final int curIdx) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
		        String unitId = getFullScreenUnitID(curTypeName, curIdx);
		    	if (unitId == null) {
		    		Log.i(LOG_TAG, "unitId is null.");
		    		return;
		    	}
		        InterstitialAd fullView = new InterstitialAd(mContext);
		        fullView.setAdUnitId(unitId);

		        if (fullView != null) {
					AdRequest.Builder builder = new AdRequest.Builder();
					try {
						if (mTestDevices != null) {
							Iterator<String> ir = mTestDevices.iterator();
							while (ir.hasNext()) {
								builder.addTestDevice(ir.next());
							}
						}
					} catch (Exception e) {
						LogE("Error during add test device", e);
					}
		            Bundle bundle = new Bundle();
		            bundle.putString("ua_plugin","cocos");
		            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
		            fullView.loadAd(builder.build());
		            fullView.setAdListener(new AdListener() {
		                public void onAdClosed() {
		                    LogD("onAdClosed invoked");
	        				AdsWrapper.onAdsResult(mAdapter, 2, "Ads view dismissed!");
		                }

		                public void onAdFailedToLoad(int error) {
		        				String errorMsg = "Unknown error";
		        				int errorNo = 6;
		        				switch (error) {
		        				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
		        					errorMsg = "Internal error";
		        					break;
		        				case AdRequest.ERROR_CODE_INVALID_REQUEST:
		        					errorNo = 5;
		        					errorMsg = "The ad request is invalid";
		        					break;
		        				case AdRequest.ERROR_CODE_NETWORK_ERROR:
		        					errorNo = 5;
		        					errorMsg = "Network error";
		        					break;
		        				case AdRequest.ERROR_CODE_NO_FILL:
		        					errorMsg = "The ad request is successful, but no ad was returned due to lack of ad inventory.";
		        					break;
		        				}
	        					LogD("failed to receive ad : " + errorNo + " , " + errorMsg);
	        					AdsWrapper.onAdsResult(mAdapter, errorNo, errorMsg);
		                }

		                public void onAdLeftApplication() {
		                    LogD("onLeaveApplication invoked");
		                }

		                public void onAdOpened() {
		                    LogD("onAdOpened invoked");
		    				AdsWrapper.onAdsResult(mAdapter, 1, "Ads view shown!");
		                }

		                // Unlike the listener in showFullScreenAd, this only reports success and
		                // does not show the ad.
		                public void onAdLoaded() {
		                    LogD("onAdLoaded invoked");
		    				AdsWrapper.onAdsResult(mAdapter, 0, "Ads request received success!");
		                }
		            });
		            mapInterstitial.put(curIdx, fullView);
		        }
			}
		});
	}

    /**
     * A set, so adding the same id twice has no effect; only requests built after this call
     * include the device.
     */
    public void addTestDevice(String deviceID) {
        LogD("addTestDevice invoked : " + deviceID);
        if (mTestDevices == null) {
            mTestDevices = new HashSet<String>();
        }
        mTestDevices.add(deviceID);
    }

    @Override
    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public boolean isAdTypeSupported(int adType) {
        boolean ret = false;
        // AdsWrapper.getAdNameWithType turns the numeric type into a name; an unknown type gives
        // null and the method returns false.
        String nameString = AdsWrapper.getAdNameWithType(adType);
        if (nameString != null) {
            try {
                JSONObject object = new JSONObject(SUPPORTFUNCTION_STRING);
                if (!object.isNull(nameString)) {
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public float queryPoints() {
        LogD("Admob does not support the function of querying the points !");
        // Always 0, since points are not supported here.
        return 0;
    }

	// ===========================================================
	// Methods
	// ===========================================================

	private JSONObject getAdsParamWithTypeAndIdx(String type, int idx) {
		// Returns null on any failure: unparsable parameters, no array for the type, a non-object
		// element, or an index out of range.
		JSONObject ret = null;
		try {
			JSONObject jsonObject = new JSONObject(AdsUtil.getAdsParams());
			if (!jsonObject.isNull(type)) {
				JSONArray jsonArray = jsonObject.getJSONArray(type);
				// The index is 1-based: idx 1 reads element 0, while idx 0 or below gives -1 or
				// less and is rejected; JSONArray.isNull also returns true past the end, so idx 3
				// in a two-element array yields null.
				if (jsonArray != null && idx-1 > -1 && !jsonArray.isNull(idx-1)) {
					ret = jsonArray.getJSONObject(idx-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int getPos(String posName) {
		// Codes passed on to AdsWrapper.addAdView. Example: "bottom-left" gives 5; null or an
		// unrecognised name falls back to 0, the same as "center".
		int pos = 0;
		if (posName != null) {
			if (posName.equals("center")) {
				pos = 0;
			} else if (posName.equals("top-middle")) {
				pos = 1;
			} else if (posName.equals("top-left")) {
				pos = 2;
			} else if (posName.equals("top-right")) {
				pos = 3;
			} else if (posName.equals("bottom-middle")) {
				pos = 4;
			} else if (posName.equals("bottom-left")) {
				pos = 5;
			} else if (posName.equals("bottom-right")) {
				pos = 6;
			}
		}
		return pos;
	}

	private AdSize getSize(String sizeName) {
		// Names must match exactly, case included; null or an unknown name keeps the standard
		// BANNER size.
		AdSize size = AdSize.BANNER;
		if (sizeName != null) {
			if (sizeName.equals("BANNER")) {
				size = AdSize.BANNER;
			} else if (sizeName.equals("LARGE_BANNER")) {
				size = AdSize.LARGE_BANNER;
			} else if (sizeName.equals("MEDIUM_RECTANGLE")) {
				size = AdSize.MEDIUM_RECTANGLE;
			} else if (sizeName.equals("FULL_BANNER")) {
				size = AdSize.FULL_BANNER;
			} else if (sizeName.equals("LEADERBOARD")) {
				size = AdSize.LEADERBOARD;
			} else if (sizeName.equals("SMART_BANNER")) {
				size = AdSize.SMART_BANNER;
			}
		}
		return size;
	}

	private String getFullScreenUnitID(String type, int idx) {
		String ret = null;
		try {
			// Reads the same per-index entry as banners, under the "FullScreen" type passed in by
			// callers, and picks only its "ABFullScreenUnitId".
			JSONObject jsonObject = getAdsParamWithTypeAndIdx(type, idx);
			if (jsonObject != null) {
				if (!jsonObject.isNull("ABFullScreenUnitId")) {
					ret = jsonObject.getString("ABFullScreenUnitId");
				}
			}
		} catch (Exception e) {
			LogE("Error during get parameters", e);
		}
		return ret;
	}
}
