/*
 * Stand-in for the push server whose /public/push API MyFirebaseMessagingService calls; the real
 * server is not part of this project. It is an HTTPS server on 127.0.0.1 with the certificate that
 * the build makes (javax.net.ssl.keyStore; the test JVM trusts it through javax.net.ssl.trustStore).
 * It holds logins with their push passwords and the messages queued for them: GET
 * /public/push/message?login&pushPassword&pushId answers {"subject","body"}, GET
 * /public/push/confirm with the same query marks that message confirmed, anything else gets an
 * HTTP error status.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PushServer implements AutoCloseable {

    private final HttpsServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> messages = new ConcurrentHashMap<>();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public PushServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put into the auth file as baseUrl. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addLogin(String login, String pushPassword) {
        passwords.put(login, pushPassword);
    }

    /** Queues a message for a login; a null subject or body is left out of the reply. */
    public void queue(String login, String pushId, String subject, String body) throws Exception {
        messages.put(login + "\n" + pushId, new JSONObject().putOpt("subject", subject).putOpt("body", body));
    }

    public boolean isConfirmed(String login, String pushId) {
        return confirmed.contains(login + "\n" + pushId);
    }

    /** The paths of all requests received so far. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String login = query.get("login");
        String key = login + "\n" + query.get("pushId");
        int status;
        String body = "";
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (login == null || !passwords.containsKey(login)
                || !passwords.get(login).equals(query.get("pushPassword"))) {
            status = 403;
        } else if (!messages.containsKey(key)) {
            status = 404;
        } else if (path.equals("/public/push/message")) {
            status = 200;
            body = messages.get(key).toString();
        } else if (path.equals("/public/push/confirm")) {
            status = 200;
            confirmed.add(key);
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
