/*
 * Lets a plug-in receive activity events; PluginWrapper holds one such callback and forwards
 * onActivityResult to it.
 */
package com.elravik.framework;

import android.content.Intent;

/**
 * Activity events that a plug-in registers for through PluginWrapper.
 */
public interface IActivityCallback {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onPause();
    public void onResume();
    public void onNewIntent(Intent intent);
    public void onStop();
    public void onDestroy();
    public void onRestart();
}
