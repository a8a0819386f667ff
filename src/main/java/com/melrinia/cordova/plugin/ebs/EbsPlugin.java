/*
 * Bridges three JavaScript actions to the EbsApi SDK and returns each outcome to JavaScript as one
 * JSON success or error object. startRequest checks that the EBS app is installed and that the
 * verification permission is granted, then launches an ESIA verification.
 * requestEsiaExtAuthorization launches a second ESIA verification against a new url, and
 * requestEbsVerification launches an EBS verification for a session id. Each launch registers the
 * plugin for activity results under its own request code (120, 122 or 121), and onActivityResult
 * routes the returned intent through esiaEbsProcess. infoSystem and the ESIA request are set by
 * startRequest and reused later, so startRequest must run first; every result goes to the callback
 * of the most recent execute call.
 */
package com.melrinia.cordova.plugin.ebs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obretec.ebs.sdk.EbsApi;
import ru.obretec.ebs.sdk.EbsVerificationRequest;
import ru.obretec.ebs.sdk.EbsVerificationResult;
import ru.obretec.ebs.sdk.EsiaVerificationRequest;
import ru.obretec.ebs.sdk.EsiaVerificationResult;
import ru.obretec.ebs.sdk.VerificationRequestMode;
import ru.obretec.ebs.sdk.VerificationState;

public class EbsPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "EbsPlugin";

    /** Отмена верификации */
    private static final String CANCEL_VERIFICATION = "CANCEL_VERIFICATION";
    /** Общая ошибка прохождения верификации ЕСИА */
    private static final String ESIA_VERIFICATION_FAILURE = "ESIA_VERIFICATION_FAILURE";
    /** Неверный ответ на верификацию ЕСИА */
    private static final String ESIA_VERIFICATION_NOT_VALID = "ESIA_VERIFICATION_NOT_VALID";
    /** Общая ошибка завершения верификации ЕСИА */
    private static final String ESIA_EXT_VERIFICATION_FAILURE = "ESIA_EXT_VERIFICATION_FAILURE";
    /** Неверный ответ на завершение верификации ЕСИА */
    private static final String ESIA_EXT_VERIFICATION_NOT_VALID = "ESIA_EXT_VERIFICATION_NOT_VALID";
    /** Общая ошибка прохождения верификации ЕБС */
    private static final String EBS_VERIFICATION_FAILURE = "EBS_VERIFICATION_FAILURE";
    /** Неверный ответ на верификацию ЕБС */
    private static final String EBS_VERIFICATION_NOT_VALID = "EBS_VERIFICATION_NOT_VALID";
    /** Пустые параметры вызова */
    private static final String EMPTY_PARAMS = "EMPTY_PARAMS";
    /** Успешная верификации ЕСИА */
    private static final String ESIA_VERIFICATION_SUCCESS = "ESIA_VERIFICATION_SUCCESS";
    /** Успешная верификация ЕБС */
    private static final String EBS_VERIFICATION_SUCCESS = "EBS_VERIFICATION_SUCCESS";
    /** Успешное завершение верификации ЕСИА */
    private static final String FINISH_VERIFICATION = "FINISH_VERIFICATION";
    /** Необходимо установить приложение ЕБС */
    private static final String EBS_NOT_INSTALLED = "EBS_NOT_INSTALLED";
    /** Общая ошибка */
    private static final String COMMON_ERROR = "COMMON_ERROR";

    /**
     * Sent for the REPEAT state under all three request codes, including the EBS one, and always
     * without externalErrors.
     */
    private static final String REPEAT_ESIA_VERIFICATION = "REPEAT_ESIA_VERIFICATION";

    /** Код запроса верификации ЕСИА */
    private static final int REQUEST_CODE_ESIA_VERIFICATION = 120;

    /** Код запроса разрешений */
    private final static int REQUEST_CODE_PERMISSION = 119;
    /** Код запроса верификации ЕБС */
    private final static int REQUEST_CODE_EBS_VERIFICATION = 121;
    /** Код запроса завершения верификации ЕСИА */
    private final static int REQUEST_CODE_FINISH_VERIFICATION = 122;

    /**
     * Holds the single verification permission; hasPermisssion checks it and requestPermissions
     * asks for it.
     */
    private final String[] permissions = { EbsApi.PERMISSION__VERIFICATION };

    /**
     * Replaced on every execute call, so any result arriving later through onActivityResult or a
     * permission answer goes to whichever call came last.
     */
    private CallbackContext callbackContext;
    private Activity activity = null;
    private Context context = null;

    /**
     * Built by the startRequest action and replaced by requestExtEsiaVerification;
     * requestEsiaVerification launches whatever is stored here at that moment.
     */
    private EsiaVerificationRequest esiaVerificationRequest = null;
    /**
     * Set only by the startRequest action; the other two actions refuse to run while it is null.
     */
    private String infoSystem = null;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.context = cordova.getContext();
        this.activity = cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

            // Stored before validation, so an EMPTY_PARAMS error below reaches this call's
            // callback.
            this.callbackContext = callbackContext;
            try {

                JSONObject params;
                switch (action) {
                    case "startRequest":
                        // getJSONObject throws JSONException when the first argument is missing or
                        // not an object; the catch below turns that into a bare ERROR result.
                        params = args.getJSONObject(0);
                        if (!params.has("url") || !params.has("infoSystem")) {
                            Log.d(LOG_TAG, "Empty params: authData, infoSystem");
                            sendErrorPluginResult(EMPTY_PARAMS);
                            return true;
                        }
                        infoSystem = params.getString("infoSystem");

                        esiaVerificationRequest = EsiaVerificationRequest.builder()
                                .infoSystem(infoSystem)
                                .esiaVerificationUri(params.getString("url"))
                                .build();

                        // Runs on the UI thread because startRequest may show an AlertDialog.
                        activity.runOnUiThread(this::startRequest);
                        break;
                    case "requestEsiaExtAuthorization":

                        params = args.getJSONObject(0);
                        // "url" must be present, and the infoSystem of startRequest must be set.
                        if (!params.has("url") || infoSystem == null) {
                            Log.d(LOG_TAG, "Empty params: url, infoSystem");
                            sendErrorPluginResult(EMPTY_PARAMS);
                            return true;
                        }
                        String url = params.getString("url");
                        // The url is copied into a local so the pool task keeps this call's value.
                        cordova.getThreadPool().execute(() -> requestExtEsiaVerification(url));
                        break;

                    case "requestEbsVerification":
                        params = args.getJSONObject(0);
                        // Stricter than the startRequest check, which tests only that the keys
                        // exist. For example, startRequest with infoSystem "" passes there and in
                        // requestEsiaExtAuthorization, but this action answers EMPTY_PARAMS.
                        if (!params.has("ebsSessionId") || infoSystem == null || infoSystem.length() == 0) {
                            Log.d(LOG_TAG, "Empty params: ebsSessionId, infoSystem");
                            sendErrorPluginResult(EMPTY_PARAMS);
                            return true;
                        }

                        String sessionId = params.getString("ebsSessionId");

                        // The lambda reads the infoSystem field when the pool task runs, not when
                        // it is queued.
                        cordova.getThreadPool().execute(() -> requestEbsVerification(sessionId, infoSystem));
                        break;

                    default:
                        // Returning false makes Cordova treat the action as unknown; no callback
                        // is sent from here.
                        return false;

                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Error on execute", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }

            // Returned as soon as the work is queued; the real answer arrives later through the
            // stored callbackContext.
            return true;
    }

    /**
     * Each branch matches one launch made with codes 120, 121 or 122.
     */
    private void esiaEbsProcess(int requestCode, Intent intent) throws JSONException {
        // Codes 120 and 122 are read with the ESIA parser and code 121 with the EBS parser.
        // SUCCESS with a valid result sends the success payload. SUCCESS with an invalid result
        // sends the matching NOT_VALID code with the SDK errors, FAILURE sends the FAILURE code,
        // CANCEL sends CANCEL_VERIFICATION and REPEAT sends REPEAT_ESIA_VERIFICATION.
        switch (requestCode) {
            case REQUEST_CODE_ESIA_VERIFICATION:
                EsiaVerificationResult esiaVerificationResult = EbsApi.getEsiaVerificationResult(intent);
                Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result " + esiaVerificationResult.toString());
                VerificationState verificationState = esiaVerificationResult.getState();
                if (verificationState == VerificationState.SUCCESS) {
                    // A SUCCESS state alone is not enough; the result must also pass isValid
                    // before its code and state are returned.
                    if (esiaVerificationResult.isValid()) {
                        Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result => SUCCESS_ESIA_VERIFICATION");
                        handleEsiaAuthVerificationResult(esiaVerificationResult);
                    } else {
                        Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result => esiaResult not valid");
                        handleError(ESIA_VERIFICATION_NOT_VALID, esiaVerificationResult.getErrors());
                    }
                } else if (verificationState == VerificationState.FAILURE) {
                    Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = FAILURE_ESIA_VERIFICATION");
                    handleError(ESIA_VERIFICATION_FAILURE, esiaVerificationResult.getErrors());
                } else if (verificationState == VerificationState.CANCEL) {
                    Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = CANCEL_ESIA_VERIFICATION");
                    cancelVerification();
                } else if (verificationState == VerificationState.REPEAT) {
                    Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = REPEAT_ESIA_VERIFICATION");
                    // Null errors make handleError omit externalErrors, so only the errorCode is
                    // sent.
                    handleError(REPEAT_ESIA_VERIFICATION, null);
                }

                break;
            case REQUEST_CODE_EBS_VERIFICATION:
                // The EBS result carries a token and its expiry instead of an ESIA code and state.
                EbsVerificationResult ebsVerificationResult = EbsApi.getEbsVerificationResult(intent);
                VerificationState ebsVerificationState = ebsVerificationResult.getState();
                if (ebsVerificationState == VerificationState.SUCCESS) {
                    if (ebsVerificationResult.isValid()) {
                        Log.d(LOG_TAG, "REQUEST_CODE_EBS_VERIFICATION result => SUCCESS_EBS_VERIFICATION");
                        completeEbsVerification(ebsVerificationResult);
                    } else {
                        Log.d(LOG_TAG, "REQUEST_CODE_EBS_VERIFICATION result => esiaResult not valid");
                        handleError(EBS_VERIFICATION_NOT_VALID, ebsVerificationResult.getErrors());
                    }
                } else if (ebsVerificationState == VerificationState.FAILURE) {
                    Log.d(LOG_TAG, "REQUEST_CODE_EBS_VERIFICATION result = FAILURE_EBS_VERIFICATION");
                    handleError(EBS_VERIFICATION_FAILURE, ebsVerificationResult.getErrors());
                } else if (ebsVerificationState == VerificationState.CANCEL) {
                    Log.d(LOG_TAG, "REQUEST_CODE_EBS_VERIFICATION result = CANCEL_EBS_VERIFICATION");
                    cancelVerification();
                } else if (ebsVerificationState == VerificationState.REPEAT) {
                    Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = REPEAT_ESIA_VERIFICATION");
                    handleError(REPEAT_ESIA_VERIFICATION, null);
                }
                break;
            case REQUEST_CODE_FINISH_VERIFICATION:
                // Uses the same ESIA parser as code 120, but a success here goes to
                // finishVerification, whose payload uses different key names.
                EsiaVerificationResult esiaFinishResult = EbsApi.getEsiaVerificationResult(intent);
                VerificationState verificationFinishState = esiaFinishResult.getState();
                if (verificationFinishState == VerificationState.SUCCESS) {
                    if (esiaFinishResult.isValid()) {
                        finishVerification(esiaFinishResult);
                    } else {
                        Log.d(LOG_TAG, "REQUEST_CODE_FINISH_VERIFICATION result => esiaResult not valid");
                        handleError(ESIA_EXT_VERIFICATION_NOT_VALID, esiaFinishResult.getErrors());
                    }
                } else if (verificationFinishState == VerificationState.FAILURE) {
                    Log.d(LOG_TAG, "REQUEST_CODE_FINISH_VERIFICATION result = FAILURE_ESIA_VERIFICATION");
                    handleError(ESIA_EXT_VERIFICATION_FAILURE, esiaFinishResult.getErrors());
                } else if (verificationFinishState == VerificationState.CANCEL) {
                    Log.d(LOG_TAG, "REQUEST_CODE_FINISH_VERIFICATION result = CANCEL_ESIA_VERIFICATION");
                    cancelVerification();
                } else if (verificationFinishState == VerificationState.REPEAT) {
                    Log.d(LOG_TAG, "REQUEST_CODE_FINISH_VERIFICATION result = REPEAT_ESIA_VERIFICATION");
                    handleError(REPEAT_ESIA_VERIFICATION, null);
                }
                break;
                // A request code other than 120, 121 or 122 is reported to JavaScript as a
                // cancellation.
                default: {
                    Log.d(LOG_TAG, "On default case esiaEbsProcess");
                    cancelVerification();
                }
        }
    }

    /** Запрос верификации в ЕСИА */
    private void requestEsiaVerification() {
        // Reached from startRequest when permission is already held, or from
        // onRequestPermissionResult once it is granted.
        Log.d(LOG_TAG, "requestEsiaVerification start");
        // While no request is stored, nothing is launched and no result is sent to the callback.
        if (esiaVerificationRequest != null) {
            // Registered only now, right before the launch: a callback left pending after the
            // install dialog or a denied permission would make Cordova cancel the next request.
            cordova.setActivityResultCallback(this);
            // A false return is answered at once with COMMON_ERROR; on true the answer comes later
            // through onActivityResult with code 120.
            if (!EbsApi.requestEsiaVerification(
                    //Активити для возврата результата
                     activity,
                    //Информация для запуска верификации ЕСИА
                    esiaVerificationRequest,
                    //Код обратного вызова
                    REQUEST_CODE_ESIA_VERIFICATION,
                    // Способ запроса верификации ЕСИА
                    VerificationRequestMode.CUSTOM
            )) {
                sendErrorPluginResult(COMMON_ERROR);
            }
        }
    }



    /** Запрос верификации в ЕБС */
    private void requestEbsVerification(String ebsSessionId,String infoSystem) {
        // Built fresh from the two arguments on each call; nothing is stored in fields.
        EbsVerificationRequest ebsVerificationRequest = EbsVerificationRequest.builder()
                //Информационная система
                .infoSystem(infoSystem)
                //Номер сессии верификации
                .sessionId(ebsSessionId)
                .build();
        // Registers before the launch so the returned intent comes back to this plugin's
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        // Code 121 sends the returned intent to the EBS branch of esiaEbsProcess; a false return
        // becomes COMMON_ERROR.
        if (!EbsApi.requestEbsVerification(
                //Активити для получения результата
                activity,
                //Информация для запуска верификации ЕБС
                ebsVerificationRequest,
                //Код обратного вызова
                REQUEST_CODE_EBS_VERIFICATION,
                // Способ запроса верификации ЕБС
                VerificationRequestMode.CUSTOM
        )) {
            sendErrorPluginResult(COMMON_ERROR);
        }
    }

    /** Запрос завершения верификации в ЕСИА */
    private void requestExtEsiaVerification(String esiaVerificationUri) {
        // This replaces the request built by startRequest and reuses the infoSystem stored there.
        esiaVerificationRequest = EsiaVerificationRequest.builder()
                //Информационная система
                .infoSystem(infoSystem)
                //Адрес верификации ЕСИА
                .esiaVerificationUri(esiaVerificationUri)
                .build();
        Log.d(LOG_TAG, "requestExtEsiaVerification start");
        // Registered on every call, like the other two launches, because each launch needs its own
        // pending result callback.
        cordova.setActivityResultCallback(this);
        if (esiaVerificationRequest != null) {
            // Code 122 routes the returned intent to the finish branch of esiaEbsProcess rather
            // than the first ESIA branch.
            if (!EbsApi.requestEsiaVerification(
                    //Активити для возврата результата
                     activity,
                    //Информация для запуска верификации ЕСИА
                    esiaVerificationRequest,
                    //Код обратного вызова
                    REQUEST_CODE_FINISH_VERIFICATION,
                    // Способ запроса верификации ЕСИА
                    VerificationRequestMode.CUSTOM
            )) {
                sendErrorPluginResult(COMMON_ERROR);
            }
        }
    }

    /** Обработка ответа верификации ЕСИА */
    private void handleEsiaAuthVerificationResult(EsiaVerificationResult esiaResult) throws JSONException {
        // Success payload for code 120, for example
        // {"successCode":"ESIA_VERIFICATION_SUCCESS","code":…,"state":…}.
        JSONObject response = new JSONObject();
        response.put("successCode",ESIA_VERIFICATION_SUCCESS);
        response.put("code", esiaResult.getEsiaCode());
        response.put("state", esiaResult.getEsiaState());
        callbackContext.success(response);
    }

    /** Завершение процесса верификации ЕБС */
    private void completeEbsVerification(EbsVerificationResult ebsResult) throws JSONException {
        // Success payload for code 121, holding the EBS token and the expiry value the SDK reports
        // for it.
        JSONObject response = new JSONObject();
        response.put("successCode",EBS_VERIFICATION_SUCCESS);
        response.put("ebsToken", ebsResult.getEbsToken());
        response.put("ebsTokenExpired", ebsResult.getEbsTokenExpired());
        callbackContext.success(response);
    }

    /** Завершение процесса верификации ЕСИА */
    private void finishVerification(EsiaVerificationResult esiaFinishResult) throws JSONException {
        // Success payload for code 122; the keys are esiaCode and esiaState, not the code and
        // state used for code 120.
        JSONObject response = new JSONObject();
        response.put("successCode",FINISH_VERIFICATION);
        response.put("esiaCode", esiaFinishResult.getEsiaCode());
        response.put("esiaState", esiaFinishResult.getEsiaState());
        callbackContext.success(response);
    }

    /** Сообщает об отмене верификации */
    private void cancelVerification() throws JSONException {
        // Sent for a CANCEL state, for a non-OK activity result and for an unknown request code.
        JSONObject response = new JSONObject();
        response.put("errorCode", CANCEL_VERIFICATION);
        callbackContext.error(response);
    }

    /** Обрабатываем ошибки при возврате в приложение по call back */
    private void handleError(String errorCode, String[] externalErrors) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("errorCode", errorCode);
        // putOpt skips null values, so externalErrors is present only for a non-empty array. For
        // example, errors {"a","b"} give {"errorCode":X,"externalErrors":["a","b"]}, while null or
        // an empty array gives only {"errorCode":X}.
        response.putOpt("externalErrors", (externalErrors != null && externalErrors.length > 0) ? new JSONArray(Arrays.asList(externalErrors)) : null);
        callbackContext.error(response);
    }

    /** Обрабатываем ошибки при возврате в приложение по call back */
    private void handleFailure(String errorCode) throws JSONException {
            // Same shape as handleError without externalErrors: only errorCode is sent.
            JSONObject response = new JSONObject();
            response.put("errorCode", errorCode);
            callbackContext.error(response);
        }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // Any other result code, such as RESULT_CANCELED when the user backs out, is reported
            // as a cancellation without reading the intent.
            if (resultCode == Activity.RESULT_OK) {
                esiaEbsProcess(requestCode, data);
            } else {
                Log.d(LOG_TAG, "onActivityResult -> cancelVerification");
                cancelVerification();
            }

        } catch (JSONException e){
            Log.d(LOG_TAG, "Error on execute", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }

    }

    @Override
    public void requestPermissions(int requestCode)
    {
        // The answer comes back through onRequestPermissionResult with the same request code.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {

        // The first denial ends the flow. For example, results {GRANTED, DENIED} stop at the
        // second entry and send PERMISSION_DENIED. An empty array skips the loop and goes on to
        // the switch.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                Log.d(LOG_TAG, "Permission Denied!");
                JSONObject response = new JSONObject();
                response.put("errorCode","PERMISSION_DENIED");
                PluginResult result = new PluginResult(PluginResult.Status.ERROR,response);
                // Shows a short on-screen notice to the user in addition to the error sent to
                // JavaScript.
                Toast.makeText(activity,
                        "Для прохождения верификации необходимо предоставить доступ на верификацию в ЕБС",
                                Toast.LENGTH_SHORT)
                        .show();
                callbackContext.sendPluginResult(result);
                return;
            }
        }
        // Only code 119 continues to the ESIA launch; any other code sends nothing.
        switch(requestCode)
        {
            case REQUEST_CODE_PERMISSION:
                requestEsiaVerification();
                break;
        }
    }


    @Override
    public boolean hasPermisssion() {
        // Returns false at the first permission not held; true only when every entry in
        // permissions is granted.
        for(String p : permissions)
        {
            if(!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }

    private void startRequest() {
        Log.d(LOG_TAG, "startRequest start");
        // Decides the next step: launch now, ask for permission first (the launch then follows
        // from onRequestPermissionResult), or offer installation.
        boolean isInstalledEbsApp = isInstalledEbsApp();

        //если приложение ebs установлено, то проверяем разрешения и отправляем запрос верификации
        //если не установлено или ebs разрешение не выдано,
        //то пользователю предлагается установить приложение или повторно запросить разрешения
        if (isInstalledEbsApp) {
            if (hasPermisssion()) {
                requestEsiaVerification();
            } else {
                requestPermissions(REQUEST_CODE_PERMISSION);
            }
        } else {
            Log.d(LOG_TAG, "Request install EBS App");
            requestInstallApp(context);
            // The call is answered with EBS_NOT_INSTALLED while the dialog is still on screen.
            // Nothing here resumes the flow after installation, so a new startRequest call is
            // needed.
            sendErrorPluginResult(EBS_NOT_INSTALLED);
        }

    }

    /** Отправляет ошибку обратно в приложение */
    private void sendErrorPluginResult(String errorCode){
        // If putting the code fails, an empty JSON object is sent instead, so the callback still
        // gets an error.
        JSONObject response = new JSONObject();
        try {
            response.put("errorCode",errorCode);
            callbackContext.error(response);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Error on execute", e);
            callbackContext.error(new JSONObject());
        }
    }

    private boolean isInstalledEbsApp () {
        //Проверка на наличие приложения ЕБС
        return EbsApi.isInstalledApp(context);
    }

    private void requestInstallApp(final Context context) {
        // Button labels are looked up by name in the host app's package. getIdentifier returns 0
        // when no such string exists, and 0 is not a valid resource id, so both strings must be
        // present.
        Resources resources = activity.getResources();
        @SuppressLint("DiscouragedApi") int installButtonId =
                resources.getIdentifier("ebs_sdk_missing_package_dialog_install", "string", activity.getPackageName());
        @SuppressLint("DiscouragedApi") int cancelButtonId =
                resources.getIdentifier("ebs_sdk_missing_package_dialog_cancel", "string", activity.getPackageName());

        // Формируем пользовательское сообщение
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // Title and message text come from EbsApi; the positive button asks EbsApi to start
        // installation and the negative one only closes the dialog.
        dialog.setTitle(EbsApi.getAppName(context))
                .setMessage(EbsApi.getRequestInstallAppText(context))
                .setPositiveButton(context.getString(installButtonId), (dialogInterface, which) -> EbsApi.requestInstallApp(context))
                .setNegativeButton(cancelButtonId, (dialogInterface, which) -> dialogInterface.cancel())
                .setCancelable(true);

        AlertDialog infoDialog = dialog.create();
        // Shown on the caller's thread, which is the UI thread when reached from startRequest
        // through runOnUiThread.
        infoDialog.show();
    }

    @Override
    public void onDestroy() {
        // Only delegates to Cordova; the stored callback, request and infoSystem are not cleared
        // here.
        super.onDestroy();
    }

}
