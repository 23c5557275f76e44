/*
 * AdsWrapper and IAPWrapper both call it with the plug-in object, the code and the message.
 */
package com.elravik.framework;

/**
 * The game's side of a wrapper: receives each result that a plug-in reports.
 */
public interface PluginListener {
    public void onResult(Object plugin, int code, String msg);
}
