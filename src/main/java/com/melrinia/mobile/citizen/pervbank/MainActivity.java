package com.melrinia.mobile.citizen.pervbank;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launch activity: Cordova reads res/xml/config.xml and loads the page with its plugins.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
