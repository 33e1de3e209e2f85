/*
 * Cordova plugin that passes the URI held by the main activity to the web layer. On every call it
 * reads that URI again, and it reports success with the URI string only for the action "deeplink"
 * when the URI is non-null. Any other action, or a missing URI, sends an error and returns false.
 */
package com.peldezo.androidtv.player.cordova;

import android.util.Log;

import com.peldezo.androidtv.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class DeepLink extends CordovaPlugin {
    private static final String LOG_TAG = "DeepLink";
    private String uriLink = null;

    // -------------------------------------------------------------------------
    // Instance initialization
    // -------------------------------------------------------------------------
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(LOG_TAG, "Movistar DeepLink initialize");
    }

    // -------------------------------------------------------------------------
    // Plugin API
    // -------------------------------------------------------------------------

    @Override
    public boolean execute(final String action, JSONArray data, CallbackContext callbackContext) {
        // Read on every call rather than cached in initialize, so a URI the activity receives
        // after the plugin starts is still returned.
        uriLink = MainActivity.getUri();
        Log.d(LOG_TAG, "MovistarRequestReceiver DeepLink execute action = " + action);
        Log.d(LOG_TAG, "MovistarRequestReceiver DeepLink execute uriLink = " + uriLink);
        // Both conditions must hold; a correct action with no URI takes the error branch.
        if (action.equals("deeplink") && uriLink != null) {
            Log.d(LOG_TAG, "MovistarRequestReceiver DeepLink execute success Enviamos la url del contenido");
            callbackContext.success(uriLink);
            return true;
        } else {
            Log.d(LOG_TAG, "MovistarRequestReceiver DeepLink execute error");
            callbackContext.error("No uri expected");
            return false;
        }
    }

}
