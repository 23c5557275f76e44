/*
 * Ad calls take their settings as a JSONObject, and isAdTypeSupported takes an int type code, such
 * as the 0 and 1 that AdsWrapper.getAdNameWithType names.
 */
package com.elravik.framework;

import org.json.JSONObject;

/**
 * What the game's native side calls on an ads plug-in.
 */
public interface InterfaceAds {
    public void setDebugMode(boolean debug);
    public String getSDKVersion();
    public String getPluginVersion();
    public void showAds(JSONObject adsInfo);
    public void hideAds(JSONObject adsInfo);
    public void preloadAds(JSONObject adsInfo);
    public boolean isAdTypeSupported(int adType);
    public float queryPoints();
    public void spendPoints(int points);
}
