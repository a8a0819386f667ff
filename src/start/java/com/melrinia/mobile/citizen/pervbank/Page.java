package com.melrinia.mobile.citizen.pervbank;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's side of the Cordova bridge, used as cordova.js uses it: the page finishes
 * loading, asks for the bridge secret with a "gap_init:" prompt, calls plugins through the
 * "_cordovaNative" object and polls for what Cordova sends back.
 */
public class Page {

    /** One message that Cordova delivered to the page. */
    public static final class Message {
        /** True for a success (or no-result) plugin answer. */
        public final boolean success;
        /** The plugin call it answers; null for JavaScript that a plugin sent. */
        public final String callbackId;
        /** The answer's JSON, or the JavaScript to run. */
        public final String payload;

        Message(boolean success, String callbackId, String payload) {
            this.success = success;
            this.callbackId = callbackId;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return callbackId == null ? "js: " + payload : (success ? "success: " : "error: ") + payload;
        }
    }

    private final MainActivity activity;
    private final WebView webView;
    private final ExposedJsApi cordovaNative;
    private final int bridgeSecret;
    private final List<Message> delivered = new ArrayList<>();
    private int callbackCount;

    /** Loads the page that MainActivity asked its web view for and opens the bridge. */
    public Page(MainActivity activity) {
        this.activity = activity;
        // CordovaActivity gives its web view the id 100.
        webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult answer = new JsPromptResult(result -> { });
        // Bridge mode 0: the page polls for messages.
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", answer);
        bridgeSecret = Integer.parseInt(answer.getStringResult());
        cordovaNative = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** The url that the page was loaded from. */
    public String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The PluginManager that Cordova built from config.xml. */
    public PluginManager pluginManager() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager();
    }

    /** cordova.exec(service, action, args): returns the callback id that the answer will carry. */
    public String exec(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++callbackCount);
        read(cordovaNative.exec(bridgeSecret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    /** Waits up to five seconds for the answer to a call, as the page's poll would get it. */
    public Message answer(String callbackId) throws Exception {
        for (int i = 0; i < 500; i++) {
            poll();
            for (Message message : delivered) {
                if (callbackId.equals(message.callbackId)) {
                    delivered.remove(message);
                    return message;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Takes the JavaScript that plugins sent to the page since the last call. */
    public List<String> javascript() throws Exception {
        poll();
        List<String> js = new ArrayList<>();
        for (Message message : new ArrayList<>(delivered)) {
            if (message.callbackId == null) {
                js.add(message.payload);
                delivered.remove(message);
            }
        }
        return js;
    }

    private void poll() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        read(cordovaNative.retrieveJsMessages(bridgeSecret, false));
    }

    /** Splits Cordova's "length message" encoding into messages. */
    private void read(String encoded) {
        int at = 0;
        while (encoded != null && at < encoded.length()) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            if (message.charAt(0) == 'J') {
                delivered.add(new Message(true, null, message.substring(1)));
            } else {
                // "S01 callbackId payload": success or failure, keep-callback flag, status.
                int idEnd = message.indexOf(' ', 4);
                delivered.add(new Message(message.charAt(0) == 'S', message.substring(4, idEnd),
                        message.substring(idEnd + 1)));
            }
            at = end;
        }
    }
}
