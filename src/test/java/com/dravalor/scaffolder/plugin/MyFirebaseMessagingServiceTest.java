/*
 * Checks the Firebase message service against a local PushServer. Each test writes the auth file
 * the service reads, hands a new service instance a data message carrying a push id, and then
 * inspects three things: the notifications shown, the requests and confirms the server recorded
 * and, where a Page is open, the JavaScript delivered to it. Before every test the server is
 * started with one login and one queued push, and after every test it is closed.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.melrinia.mobile.citizen.pervbank.MainActivity;
import com.melrinia.mobile.citizen.pervbank.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The path the failure tests expect once for each fetched message, including ones that end up
     * showing nothing.
     */
    private static final String MESSAGE = "/public/push/message";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        server = new PushServer();
        server.addLogin("citizen-1", "pass &1");
        server.queue("citizen-1", "push-7", "Платёж", "Списано 100 ₽");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Writes the server URL, login and push password as JSON into the app's files directory.
     * Rewriting it between messages lets one test try two passwords.
     */
    private void writeAuth(String pushPassword) throws Exception {
        JSONObject auth = new JSONObject().put("baseUrl", server.baseUrl())
                .put("mobileLogin", "citizen-1").put("pushPassword", pushPassword);
        Files.write(new File(app.getFilesDir(), "auth_data.dat").toPath(), auth.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call sets up a fresh service instance and delivers a message whose only data entry is
     * push_id.
     */
    private void receive(String pushId) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("push_id", pushId).build());
    }

    private List<Notification> shown() {
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messageIsFetchedShownConfirmedAndHandedToThePage() throws Exception {
        // The page is opened before the message arrives, so FCMPlugin holds a web view; without
        // one, sendPushPayload logs and sends nothing.
        Page page = new Page(Robolectric.setupActivity(MainActivity.class));
        writeAuth("pass &1");
        receive("push-7");

        Notification notification = shown().get(0);
        assertEquals("Платёж", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Списано 100 ₽", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("push_channel", notification.getChannelId());
        assertEquals(app.getResources().getIdentifier("push_ico", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(0xFF1565C0, notification.color);
        assertTrue(server.isConfirmed("citizen-1", "push-7"));
        // The page's handler receives a JSON object with subject and body taken from the server's
        // reply.
        assertEquals(Collections.singletonList("FCMPlugin.onNotificationReceived({\"subject\":\"Платёж\",\"body\":\"Списано 100 ₽\"});"),
                page.javascript());
    }

    @Test
    public void tapOpensTheAppsLaunchActivityAndFinishes() throws Exception {
        writeAuth("pass &1");
        receive("push-7");
        shown().get(0).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FCMPluginActivity opened = Robolectric.buildActivity(FCMPluginActivity.class, tap).create().get();

        assertEquals(MainActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
    }

    @Test
    public void withoutAuthFileOrWithTheChannelOffNothingIsFetched() throws Exception {
        // The first message arrives before any auth file exists. The second arrives after
        // push_channel has been created with IMPORTANCE_NONE. The assertions expect that neither
        // message reaches the server.
        receive("push-7");
        writeAuth("pass &1");
        manager.createNotificationChannel(new NotificationChannel("push_channel", "Push", NotificationManager.IMPORTANCE_NONE));
        receive("push-7");

        assertEquals(Collections.emptyList(), server.requests());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void wrongPasswordOrUnknownIdShowsAndConfirmsNothing() throws Exception {
        // "pass &2" does not match the server login, and push-8 was never queued. Each of the two
        // still makes one request, as the assertion on requests shows.
        writeAuth("pass &2");
        receive("push-7");
        writeAuth("pass &1");
        receive("push-8");

        assertEquals(Arrays.asList(MESSAGE, MESSAGE), server.requests());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void replyWithoutSubjectOrBodyShowsAndConfirmsNothing() throws Exception {
        // push-8 has no body and push-9 has no subject. Both are fetched, but neither is shown,
        // and push-8 is not confirmed.
        server.queue("citizen-1", "push-8", "Платёж", null);
        server.queue("citizen-1", "push-9", null, "Списано 100 ₽");
        writeAuth("pass &1");
        receive("push-8");
        receive("push-9");

        assertEquals(Arrays.asList(MESSAGE, MESSAGE), server.requests());
        assertTrue(shown().isEmpty());
        assertFalse(server.isConfirmed("citizen-1", "push-8"));
    }

    @Test
    public void debuggableBuildTakesTheSamePathToTheSameResult() throws Exception {
        // The flag is set on the application's live ApplicationInfo, and the expected title and
        // confirm are the same as without it.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        writeAuth("pass &1");
        receive("push-7");

        assertEquals("Платёж", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(server.isConfirmed("citizen-1", "push-7"));
    }
}
