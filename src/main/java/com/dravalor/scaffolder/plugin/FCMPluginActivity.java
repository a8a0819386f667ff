package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tap on a push notification: starts the app's launch activity and finishes.
 */
public class FCMPluginActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
