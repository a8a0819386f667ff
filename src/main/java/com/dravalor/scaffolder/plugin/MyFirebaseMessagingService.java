/*
 * Handles Firebase Cloud Messaging data messages by fetching the actual push text from a REST
 * server and showing it as a notification. On each message, onMessageReceived makes sure the
 * notification channel exists and is enabled, then reads login data from a JSON file in app
 * storage under the shared read lock. It builds /message and /confirm URLs carrying login, push
 * password and push id, fetches the message, notifies, confirms, and hands the message to
 * FCMPlugin. In debuggable builds doRequest swaps in the platform trust managers and hostname
 * verifier for the connection. A static counter gives each notification its own id.
 */
package com.dravalor.scaffolder.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class MyFirebaseMessagingService расширяет класс firebase.messaging.FirebaseMessagingService,
 * нужен для перехвата фоновых сообщений сервиса Firebase Cloud Messaging. 
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMPlugin";
    private static final String AUTH_DATA_FILE_NAME = "auth_data.dat";
    private static final String REST_PATH = "/public/push";
    private static final String GET_MESSAGE_URL = "/message";
    private static final String CONFIRM_MESSAGE_URL = "/confirm";
    private static final String CHANNEL_ID = "push_channel";
    private static final String CHANNEL_NAME = "Push-уведомления";
    /**
     * Static, so ids keep rising across messages handled by the same process, starting at 0; it
     * serves both as the notification id and as the PendingIntent request code.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Public and static so other code can take the write lock; onMessageReceived holds the read
     * lock for the whole fetch, so it and a write-lock holder wait for each other.
     */
    public static final ReadWriteLock rwl = new ReentrantReadWriteLock();
    private NotificationManager notificationManager = null;
    /**
     * Looks up the default verifier at each verify call and delegates to it, rather than keeping
     * the one seen when the service was created.
     */
    private final HostnameVerifier SYSTEM_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    /**
     * Built once per service instance; it is null if the factory could not be created.
     */
    private final TrustManager[] systemTrustManagers = defaultTrustManagers();

    /**
     * Returns the trust managers backed by the platform's default certificate store, or null after
     * logging if the algorithm is unavailable.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            // Per JSSE, passing this null to SSLContext.init makes it fall back to the installed
            // default trust managers.
            return null;
        }
    }
    
    /**
     * Называется когда прибывает сообщение, переданное с помощью Firebase Cloud Messaging.
     *
     * @param  remoteMessage  Объект типа RemoteMessage.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG,"==> MyFirebaseMessagingService onMessageReceived");
        
        // The manager is fetched lazily on the first message and reused; createNotificationChannel
        // and showNotification both depend on it being set here first.
        if (notificationManager == null) {
            Log.d(TAG, "    MyFireBaseMessagingService create notificationManager");
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        
        // Must come before the enabled check so that, on Android O and later, the channel being
        // checked always exists.
        createNotificationChannel();
        
        // If the user has switched the channel or the app's notifications off, nothing is fetched
        // or confirmed.
        if (!isNotificationChannelEnabled()) {
            Log.d(TAG, "    MyFireBaseMessagingService messagesDisabled");
            return;
        }

        // The lock is released in finally, including on each early return below.
        rwl.readLock().lock();
        try {
            JSONObject authDataJSON = getAuthDataFromFile();
            // A missing or unparsable auth file ends handling silently, with no request made.
            if (authDataJSON == null) {
                return;
            }
            
            Map<String, String> paramsMap = new HashMap<>();
            // optString yields an empty string for absent keys, so a missing login is sent as an
            // empty value rather than failing.
            paramsMap.put("login", URLEncoder.encode(authDataJSON.optString("mobileLogin"), "UTF-8"));
            paramsMap.put("pushPassword", URLEncoder.encode(authDataJSON.optString("pushPassword"),
                    "UTF-8"));
            paramsMap.put("pushId", URLEncoder.encode(remoteMessage.getData().get("push_id"), 
                    "UTF-8"));

            // With no baseUrl the URL becomes a bare path such as /public/push/message?..., which
            // new URL rejects, so doRequest returns null and nothing is shown.
            String urlBase = authDataJSON.optString("baseUrl") + REST_PATH;
            String getMessageUrl = makePath(urlBase + GET_MESSAGE_URL, paramsMap);
            String confirmMessageUrl = makePath(urlBase + CONFIRM_MESSAGE_URL,
                    paramsMap);

            JSONObject pushMessage = doRequest(getMessageUrl);
            // Both subject and body are required; a response lacking either is neither shown nor
            // confirmed.
            if (pushMessage == null || !pushMessage.has("subject") || !pushMessage.has("body")){
                return;
            }
            showNotification(pushMessage);
            // The confirmation runs only after the notification was built and posted; its response
            // is ignored.
            doRequest(confirmMessageUrl);

            // The payload is passed to FCMPlugin only after both requests; an exception in either
            // skips this step.
            FCMPlugin.sendPushPayload(pushMessage);
        } catch (Exception e) {
          Log.d(TAG, "\tonMessageReceived error");  
              e.printStackTrace();
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Собирает и показывает нотификацию.
     *
     * @param  pushMessage  JSONObject, содержащий данные, полученные из сообщения.
     */
    private void showNotification(JSONObject pushMessage) {
        Intent intent = new Intent(this, FCMPluginActivity.class);
        Resources resources = this.getResources();
        String packageName = this.getPackageName();
        // getIdentifier returns 0 when the app has no push_ico drawable or pushColor color
        // resource.
        int icoId = resources.getIdentifier("push_ico", "drawable", packageName);
        int colorId = resources.getIdentifier("pushColor", "color", packageName);
        int pushColorId = ResourcesCompat.getColor(resources, colorId, null);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each notification gets its own request code, so its one-shot intent is not shared.
        int notificationId = counter.getAndIncrement();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                intent, PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The body is set both as content text and as big text, so a long body can expand past one
        // line; auto-cancel is off, so tapping leaves the notification in place.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(pushMessage.optString("subject"))
                        .setContentText(pushMessage.optString("body"))
                        .setAutoCancel(false)
                        .setSmallIcon(icoId)
                        .setColor(pushColorId)
                        .setSound(notificationSound)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(pushMessage.optString("body")))
                        .setContentIntent(pendingIntent);
        
        // Because ids only grow, each message adds a new notification instead of replacing an
        // earlier one.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Создает канал нотификаций, если требуется.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when absent, so later importance changes made by the
            // user are not reset here.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                Log.d(TAG, "    MyFireBaseMessagingService create notificationChannel");
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * Возвращает включен ли созданный канала нотификации.
     *
     * @return boolean
     */
    private boolean isNotificationChannelEnabled() {
        boolean enabled;
        // On Android O and later the channel's own importance decides; IMPORTANCE_NONE means the
        // user has blocked it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            enabled = notificationManager.getNotificationChannel(CHANNEL_ID).getImportance()
                    != NotificationManager.IMPORTANCE_NONE;
        } else {
            // On older versions, or if the channel is missing, the app-wide notification setting
            // is used instead.
            enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
        return enabled;
    }
    
    /**
     * Считывает из файла данные аутентификации и возвращает их в формате JSONObject. Возвращает
     * null, если файл не существует или данные из него не удалось прочитать и преобразовать
     * в JSONObject.
     *
     * @return  JSONObject.
     */
    private JSONObject getAuthDataFromFile() {

        File authDataFile = new File(this.getFilesDir().getPath() + "/" + AUTH_DATA_FILE_NAME);
        if (!authDataFile.isFile()) {
            return null;
        }

        JSONObject authDataJSON = null;

        StringBuilder authDataBuff = new StringBuilder();
        BufferedReader authDataReader = null;

        try {
            authDataReader = new BufferedReader(new FileReader(authDataFile));

            String data;
            while((data = authDataReader.readLine()) != null){
                // Lines are joined with spaces, so JSON split over several lines still parses as
                // one object.
                authDataBuff.append(data).append(' ');
            }

            // Any parse failure is caught below and leaves authDataJSON null.
            authDataJSON = new JSONObject(authDataBuff.toString());
        } catch (java.io.FileNotFoundException e) {
            Log.d(TAG, "\tФайл: " + authDataFile.getName() + " не найден");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (authDataReader != null) {
                try {
                    authDataReader.close();
                } catch (IOException e) {
                    // ошибка закрытия игнорируется
                }
            }
        }
        // Null here covers both a missing file and unreadable or malformed content.
        return authDataJSON;
    }
    
    /**
     * Делает REST запрос, отправляя в качестве аргументов полученные данные, и возвращает
     * полученный ответ в формате JSONObject.
     *
     * @param  rawUrl  URL запроса.
     * @return JSONObject
     */
    private JSONObject doRequest(String rawUrl){
        JSONObject response = null;
        
        // Returns null without connecting; a null result makes the caller stop before notifying.
        if (rawUrl == null) {
            return null;
        }
        
        // Read from the running app's manifest flags, not from a build constant.
        boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        HttpsURLConnection urlConnection = null;
        SSLSocketFactory defaultFactory = null;
        HostnameVerifier defaultHostnameVerifier = null;
        BufferedReader streamReader = null;

        try {
            URL url = new URL(rawUrl);
            // The cast requires an https URL; other schemes throw ClassCastException, which none
            // of the catches below handle, so it reaches the caller's catch.
            urlConnection = (HttpsURLConnection) url.openConnection();
            // в отладочной сборке сертификат и имя хоста проверяются системными средствами
            if (isDebug) {
                // The previous factory and verifier are saved so they can be put back in the
                // finally block.
                defaultFactory = useSystemTrustManagers(urlConnection);
                defaultHostnameVerifier = urlConnection.getHostnameVerifier();
                urlConnection.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
            }

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr).append('\n');
            }

            // An empty body yields null rather than a JSONObject; lines are rejoined with newlines
            // before parsing.
            if (responseStrBuilder.length() > 0) {
                response = new JSONObject(responseStrBuilder.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    // ошибка закрытия игнорируется
                }
                // The saved factory and verifier are put back only when a reader was opened and
                // the build is debuggable.
                if (urlConnection != null && isDebug) {
                    urlConnection.setHostnameVerifier(defaultHostnameVerifier);
                    urlConnection.setSSLSocketFactory(defaultFactory);
                }
            }
        }
        // Null for a null URL, any caught failure, or an empty response body.
        return response;
    }

    /**
     * Принимает на вход основной путь и map, сформированное из пар параметр-значение
     * и возвращает url.
     *
     * @param basePath String
     * @param params   Map<String, String>
     */
    private String makePath(String basePath, Map<String, String> params){
        StringBuilder postParams = new StringBuilder();

        if (params != null) {
            // Keys come in HashMap order, so the parameter order in the URL is not fixed; values
            // must already be URL-encoded by the caller.
            for (String paramName : params.keySet()) {
                if (postParams.length() == 0) {
                    postParams.append("?");
                } else {
                    postParams.append("&");
                }

                postParams.append(paramName).append("=").append(params.get(paramName));
            }
        }
        return basePath + postParams.toString();
    }

    /**
     * Подменяет фабрику сокетов соединения на фабрику с системными доверенными сертификатами,
     * и возвращает прежнюю фабрику.
     */
    private SSLSocketFactory useSystemTrustManagers(HttpsURLConnection appConnection) {
        // Taken before the swap, so the caller gets back the original factory even if building the
        // new context fails.
        SSLSocketFactory defaultFactory = appConnection.getSSLSocketFactory();
        try {
            // Устанавливаем фабрику сокетов с системными доверенными сертификатами
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init( null, systemTrustManagers, new java.security.SecureRandom());
            // On failure the connection keeps its existing factory and the error is only logged.
            appConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
        }
        return defaultFactory;
    }
}
