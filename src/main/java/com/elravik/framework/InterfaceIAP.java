/*
 * Payment takes the product's pay info as a string table, built the way Host.product builds it,
 * and getOrderId returns the plug-in's order id.
 */
package com.elravik.framework;

import java.util.Hashtable;

/**
 * What the game's native side calls on an in-app payment plug-in.
 */
public interface InterfaceIAP {
    public void setDebugMode(boolean debug);
    public String getSDKVersion();
    public String getPluginVersion();
    public String getPluginId();
    public String getOrderId();
    public void payForProduct(Hashtable<String, String> cpInfo);
}
