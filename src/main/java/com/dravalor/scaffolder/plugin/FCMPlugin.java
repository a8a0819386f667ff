package com.dravalor.scaffolder.plugin;

import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Cordova plugin that hands push messages to the page. It is loaded at start-up (onload in
 * config.xml), so the web view is known before the first message arrives.
 */
public class FCMPlugin extends CordovaPlugin {

    private static final String TAG = "FCMPlugin";
    /** The page's handler for push messages. */
    private static final String JS_CALLBACK = "FCMPlugin.onNotificationReceived";

    private static CordovaWebView gWebView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gWebView = webView;
    }

    /**
     * Calls the page's handler with the payload. Without a page nothing is sent.
     */
    public static void sendPushPayload(JSONObject payload) {
        if (gWebView == null) {
            Log.d(TAG, "\tsendPushPayload: no page to send to");
            return;
        }
        gWebView.sendJavascript(JS_CALLBACK + "(" + payload.toString() + ");");
    }

    @Override
    public void onDestroy() {
        gWebView = null;
        super.onDestroy();
    }
}
