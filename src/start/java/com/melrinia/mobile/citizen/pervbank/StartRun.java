package com.melrinia.mobile.citizen.pervbank;

import android.content.Context;
import android.content.Intent;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start run: Android starts the app, and the run plays the page, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Page page = new Page(activity);
        PluginManager plugins = page.pluginManager();
        print("1. App start: " + launch.getComponent().getClassName() + " loaded " + page.url());
        print("   Cordova loaded EbsPlugin: " + plugins.getPlugin("EbsPlugin").getClass().getName());
        print("   Cordova loaded FCMPlugin: " + plugins.getPlugin("FCMPlugin").getClass().getName());
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
