/*
 * Robolectric tests of app start-up: MainActivity, wrapped in Page, must load the bundled index
 * page and register EbsPlugin and FCMPlugin, and EbsApi must read its app name and install prompt
 * from the app's resources.
 */
package com.melrinia.mobile.citizen.pervbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravalor.scaffolder.plugin.FCMPlugin;
import com.melrinia.cordova.plugin.ebs.EbsPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.obretec.ebs.sdk.EbsApi;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityLoadsThePageWithThePluginsOfConfigXml() throws Exception {
        Page page = new Page(Robolectric.setupActivity(MainActivity.class));
        PluginManager plugins = page.pluginManager();

        assertEquals("file:///android_asset/www/index.html", page.url());
        // getPlugin gives null for a name with no plugin and instanceof is false for null, so each
        // line checks both that the name is registered and which class backs it.
        assertTrue(plugins.getPlugin("EbsPlugin") instanceof EbsPlugin);
        assertTrue(plugins.getPlugin("FCMPlugin") instanceof FCMPlugin);
    }

    @Test
    public void sdkReadsItsStringsThroughItsOwnIds() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("Приложение ЕБС", EbsApi.getAppName(context));
        assertEquals("Для прохождения верификации установите приложение ЕБС.",
                EbsApi.getRequestInstallAppText(context));
    }
}
