/*
 * Boots MainActivity from the app's own launch intent and, through Page, drives the Cordova bridge
 * the way the page would. Each EbsPlugin action is called once through call() with arguments it
 * rejects, then once properly, with VerificationApp answering in between. The ESIA flow runs
 * twice: first with the verification app absent, which shows the install dialog, then installed,
 * where the permission request is granted by hand. The push part writes the auth file, delivers a
 * data message that names a push queued on a local server, and prints the notification, the
 * server's confirm, the JavaScript the page received and the activity its tap opens.
 */
package com.melrinia.mobile.citizen.pervbank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dravalor.scaffolder.plugin.FCMPluginActivity;
import com.dravalor.scaffolder.plugin.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pushserver.PushServer;
import ru.obretec.ebs.sdk.EbsApi;
import ru.obretec.mobile.ebs.android.VerificationApp;
import ru.obretec.mobile.ebs.android.VerificationApp.Outcome;

/**
 * The start run: Android starts the app, and the run plays the page, the device, the verification
 * app, the push server and Firebase through each verification, a push message and its tap,
 * printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent is used as a launcher would use it, so the printed class is
        // the one Android resolves rather than one named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Page must come after setup, because its constructor reads the web view and its last
        // loaded URL and then opens the bridge.
        Page page = new Page(activity);
        PluginManager plugins = page.pluginManager();
        print("App start: " + launch.getComponent().getClassName() + " loaded " + page.url());
        print("   Cordova loaded EbsPlugin: " + plugins.getPlugin("EbsPlugin").getClass().getName());
        print("   Cordova loaded FCMPlugin: " + plugins.getPlugin("FCMPlugin").getClass().getName());

        print("ESIA verification");
        JSONObject esia = new JSONObject().put("url", "https://esia.example/verify?state=s-1").put("infoSystem", "IS-77");
        // With url alone there is no infoSystem, which EbsPluginTest shows gives EMPTY_PARAMS at
        // once, without a dialog.
        print("   startRequest {url}: " + call(page, "startRequest", new JSONObject().put("url", "https://esia.example/verify")));
        String id = page.exec("EbsPlugin", "startRequest", esia);
        // The app is not installed yet, so this call shows the install dialog, and the dialog is
        // read before the answer is awaited.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        print("   app missing, dialog: " + dialog.getTitle() + " / " + dialog.getMessage());
        print("   startRequest: " + page.answer(id));
        VerificationApp.install(app);
        id = page.exec("EbsPlugin", "startRequest", esia);
        // Once the app is installed, the plugin first asks for the verification permission. The
        // run grants it on the application shadow and then reports the grant to the activity, as
        // the system would after the user agrees.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        print("   app installed, Cordova asks for " + String.join(",", asked.requestedPermissions) + "; granted");
        shadowOf(activity.getApplication()).grantPermissions(EbsApi.PERMISSION__VERIFICATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The answered state s-1 matches the state parameter in the request URL above.
        VerificationApp.respond(activity, Outcome.state(0).esia("esia-code-1", "s-1"));
        print("   startRequest: " + page.answer(id));

        print("EBS verification");
        // The empty object lacks ebsSessionId. The proper call that follows relies on the
        // infoSystem that the successful startRequest left behind.
        print("   requestEbsVerification {}: " + call(page, "requestEbsVerification", new JSONObject()));
        id = page.exec("EbsPlugin", "requestEbsVerification", new JSONObject().put("ebsSessionId", "session-5"));
        VerificationApp.respond(activity, Outcome.state(0).token("ebs-token-5", "2026-12-17T12:00:00Z"));
        print("   requestEbsVerification {ebsSessionId}: " + page.answer(id));

        print("Finishing ESIA verification");
        print("   requestEsiaExtAuthorization {}: " + call(page, "requestEsiaExtAuthorization", new JSONObject()));
        id = page.exec("EbsPlugin", "requestEsiaExtAuthorization", new JSONObject().put("url", "https://esia.example/finish"));
        VerificationApp.respond(activity, Outcome.state(0).esia("esia-code-2", "s-2"));
        print("   requestEsiaExtAuthorization {url}: " + page.answer(id));

        print("Push message");
        try (PushServer server = new PushServer()) {
            // This login and password match the values written into auth_data.dat below;
            // MyFirebaseMessagingServiceTest shows a different password gives no notification.
            server.addLogin("citizen-1", "push pass&1");
            server.queue("citizen-1", "push-7", "Платёж принят", "Списано 100 ₽ по счёту 7");
            JSONObject auth = new JSONObject().put("baseUrl", server.baseUrl())
                    .put("mobileLogin", "citizen-1").put("pushPassword", "push pass&1");
            // The file has to exist before the message arrives: MyFirebaseMessagingServiceTest
            // shows that without it nothing is fetched.
            Files.write(new File(app.getFilesDir(), "auth_data.dat").toPath(), auth.toString().getBytes(StandardCharsets.UTF_8));
            // The message carries only push_id, so the title and text that follow can only come
            // from what was queued on the server.
            RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("push_id", "push-7").build();
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // get(0) takes the first notification shown, which here is the one for push-7.
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            print("   notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getString(Notification.EXTRA_TEXT) + " (channel " + shown.getChannelId() + ")");
            print("   server saw the confirm: " + server.isConfirmed("citizen-1", "push-7"));
            print("   page got: " + page.javascript());

            print("Notification tap");
            // Sending the content intent records an activity start on the application shadow.
            // Building FCMPluginActivity from that intent runs its onCreate, which starts the
            // launch activity and finishes.
            shown.contentIntent.send();
            Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            FCMPluginActivity opened = Robolectric.buildActivity(FCMPluginActivity.class, tap).create().get();
            print("   " + tap.getComponent().getShortClassName() + " started "
                    + shadowOf(opened).getNextStartedActivity().getComponent().getClassName()
                    + (opened.isFinishing() ? " and finished" : ""));
        }
    }

    /**
     * Runs one action and waits for its answer. If none comes within about five seconds,
     * Page.answer returns null and toString throws NullPointerException.
     */
    private static String call(Page page, String action, JSONObject args) throws Exception {
        return page.answer(page.exec("EbsPlugin", action, args)).toString();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
