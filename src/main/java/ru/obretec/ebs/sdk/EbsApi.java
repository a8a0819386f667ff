package ru.obretec.ebs.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

/**
 * EBS SDK api.
 */
public final class EbsApi {

    /**
     * Verification permission name.
     */
    public static final String PERMISSION__VERIFICATION = "ru.obretec.mobile.ebs.permission.VERIFICATION";

    /**
     * Only static entry points; never instantiated.
     */
    private EbsApi() {
    }

    /**
     * Show dialog request install app
     */
    private static void showInstallDialog(final Context context) {

        // Title and message come from the library's own helpers. Install opens the store page,
        // cancel only dismisses, and back or an outside touch also dismisses. Neither button
        // restarts verification, so the caller must request again after installing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getAppName(context))
                .setMessage(getRequestInstallAppText(context))
                .setPositiveButton(R.string.ebs_sdk_missing_package_dialog_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EbsApi.requestInstallApp(context);
                    }
                })
                .setNegativeButton(R.string.ebs_sdk_missing_package_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * Launch EBS App for activity.
     */
    private static boolean launchEbsFromActivity(Activity activity, EbsVerificationRequest request, int requestCode) {

        // Any exception from building the intent or starting the activity (for example when
        // nothing can handle the intent) is logged and turned into false. It is not passed to the
        // caller.
        try {
            Intent intent = EbsSdkUtils.createVerificationIntent(request, requestCode);
            // The same requestCode goes into the intent and to startActivityForResult. The caller
            // matches the result in onActivityResult with this code and parses it with
            // getEbsVerificationResult.
            activity.startActivityForResult(intent, requestCode);

        } catch (Exception ex) {

            Log.e("EbsApi", "Error request verification", ex);
            return false;
        }
        return true;
    }

    /**
     * Launch EBS ESIA App for activity.
     */
    private static boolean launchEsiaFromActivity(Activity activity, EsiaVerificationRequest request, int requestCode) {

        try {

            // ESIA variant: the intent is built from the ESIA request. Failure handling is the
            // same as the EBS launcher.
            Intent intent = EbsSdkUtils.createEsiaVerificationIntent(request, requestCode);
            activity.startActivityForResult(intent, requestCode);

        } catch (Exception ex) {
            Log.e("EbsApi", "Error request verification", ex);
            return false;
        }
        return true;
    }

    /**
     * Launch EBS App for fragment.
     */
    private static boolean launchEbsFromFragment(Fragment fragment, EbsVerificationRequest request, int requestCode) {

        try {

            Intent intent = EbsSdkUtils.createVerificationIntent(request, requestCode);
            // Started from the fragment, so the result is delivered to the fragment's
            // onActivityResult, not the activity's.
            fragment.startActivityForResult(intent, requestCode);

        } catch (Exception ex) {

            Log.e("EbsApi", "Error request verification", ex);
            return false;
        }
        return true;
    }

    /**
     * Launch EBS ESIA App for fragment.
     */
    private static boolean launchEsiaFromFragment(Fragment fragment, EsiaVerificationRequest request, int requestCode) {

        try {

            Intent intent = EbsSdkUtils.createEsiaVerificationIntent(request, requestCode);
            // Result goes to the fragment's onActivityResult; parse it with
            // getEsiaVerificationResult.
            fragment.startActivityForResult(intent, requestCode);

        } catch (Exception ex) {

            Log.e("EbsApi", "Error request verification", ex);
            return false;
        }
        return true;
    }

    /**
     * Return installed app name.
     */
    public static String getAppName(Context context) {
        return EbsSdkUtils.getAppName(context);
    }

    /**
     * Returns the result of the EBS verification.
     */
    public static EbsVerificationResult getEbsVerificationResult(Intent result) {
        // Expects the Intent received in onActivityResult for the EBS request code.
        return EbsSdkUtils.parseEbsVerificationResult(result);
    }

    /**
     * Returns the result of the ESIA verification.
     */
    public static EsiaVerificationResult getEsiaVerificationResult(Intent result) {
        // Expects the Intent received in onActivityResult for the ESIA request code.
        return EbsSdkUtils.parseEsiaVerificationResult(result);
    }

    /**
     * Return text request install app
     */
    public static String getRequestInstallAppText(Context context) {
        return EbsSdkUtils.getMissingPackageDialogText(context);
    }

    /**
     * Returns true, if app installed.
     */
    public static boolean isInstalledApp(Context context) {
        // Used by AUTOMATIC mode before launching; callers using CUSTOM call it themselves.
        return EbsSdkUtils.isSdkInstalled(context);
    }

    /**
     * Starting the activity for receiving an verification (EBS case).
     * <p>
     * If the application is not installed, the installation dialog will be shown.
     *
     * @param activity Fragment activity.
     * @param request  Verification request.
     * @param code     Request code.
     * @return {@code true} if the activity was started successfully, otherwise {@code false}.
     * @see #getEbsVerificationResult
     */
    public static boolean requestEbsVerification(Activity activity, EbsVerificationRequest request, int code) {
        // AUTOMATIC means a missing app shows the install dialog and returns false without
        // launching.
        return requestEbsVerification(activity, request, code, VerificationRequestMode.AUTOMATIC);
    }

    /**
     * Starting the activity for receiving an verification (EBS case).
     * <p>
     * This approach allows you to take full control over when to run the EBS app.
     * If the mode is specified {@link VerificationRequestMode#CUSTOM},
     * then you should check the presence of the application, for example, {@link #isInstalledApp(Context)}.
     *
     * @param activity Fragment activity.
     * @param request  Verification request.
     * @param code     Request code.
     * @param mode     Run mode.
     * @return {@code true} if the activity was started successfully,<br>
     *         {@code false} if the EBS app is not installed (for {@link VerificationRequestMode#AUTOMATIC}).
     * @see #getEbsVerificationResult
     * @see #isInstalledApp(Context)
     */
    public static boolean requestEbsVerification(Activity activity, EbsVerificationRequest request, int code, VerificationRequestMode mode) {

        // Null arguments are rejected before the mode is looked at, so CUSTOM callers get the same
        // checks.
        EbsSdkUtils.requireNotNull("activity", activity);
        EbsSdkUtils.requireNotNull("request", request);
        EbsSdkUtils.requireNotNull("mode", mode);

        // Only AUTOMATIC checks installation. CUSTOM goes straight to launching, and a failed
        // start comes back as false from the catch in the launcher.
        if (mode == VerificationRequestMode.AUTOMATIC) {

            if (!isInstalledApp(activity)) {

                // False here means nothing was started and no result will arrive in
                // onActivityResult.
                showInstallDialog(activity);
                return false;
            }
        }

        return launchEbsFromActivity(activity, request, code);
    }

    /**
     * Starting the activity for receiving an verification (EBS case).
     * <p>
     * If the application is not installed, the installation dialog will be shown.
     *
     * @param fragment Fragment.
     * @param request  Verification request.
     * @param code     Request code.
     * @return {@code true} if the activity was started successfully, otherwise {@code false}.
     * @see #getEbsVerificationResult
     */
    public static boolean requestEbsVerification(Fragment fragment, EbsVerificationRequest request, int code) {
        return requestEbsVerification(fragment, request, code, VerificationRequestMode.AUTOMATIC);
    }

    /**
     * Starting the activity for receiving an verification (EBS case).
     * <p>
     * This approach allows you to take full control over when to run the EBS app.
     * If the mode is specified {@link VerificationRequestMode#CUSTOM},
     * then you should check the presence of the application, for example, {@link #isInstalledApp(Context)}.
     *
     * @param fragment Fragment.
     * @param request  Verification request.
     * @param code     Request code.
     * @param mode     Run mode.
     * @return {@code true} if the activity was started successfully,<br>
     *         {@code false} if the EBS app is not installed (for {@link VerificationRequestMode#AUTOMATIC}).
     * @see #getEbsVerificationResult
     * @see #isInstalledApp(Context)
     */
    public static boolean requestEbsVerification(Fragment fragment, EbsVerificationRequest request, int code, VerificationRequestMode mode) {

        EbsSdkUtils.requireNotNull("fragment", fragment);
        EbsSdkUtils.requireNotNull("request", request);
        EbsSdkUtils.requireNotNull("mode", mode);

        if (mode == VerificationRequestMode.AUTOMATIC) {

            // The install check and the dialog need a Context, taken from the host activity.
            // getActivity() returns null while the fragment is not attached.
            Activity activity = fragment.getActivity();
            EbsSdkUtils.requireNotNull("fragment.activity", activity);

            if (!isInstalledApp(activity)) {

                showInstallDialog(activity);
                return false;
            }
        }

        // Launch goes through the fragment even though the install check used its activity.
        return launchEbsFromFragment(fragment, request, code);
    }

    /**
     * Starting the activity for receiving an verification (ESIA case).
     * <p>
     * If the application is not installed, the installation dialog will be shown.
     *
     * @param activity Fragment activity.
     * @param request  Verification request.
     * @param code     Request code.
     * @return {@code true} if the activity was started successfully, otherwise {@code false}.
     * @see #getEsiaVerificationResult
     */
    public static boolean requestEsiaVerification(Activity activity, EsiaVerificationRequest request, int code) {
        // Same defaulting as the EBS case: AUTOMATIC, with the install dialog on a missing app.
        return requestEsiaVerification(activity, request, code, VerificationRequestMode.AUTOMATIC);
    }

    /**
     * Starting the activity for receiving an verification (ESIA case).
     * <p>
     * This approach allows you to take full control over when to run the EBS app.
     * If the mode is specified {@link VerificationRequestMode#CUSTOM},
     * then you should check the presence of the application, for example, {@link #isInstalledApp(Context)}.
     *
     * @param activity Fragment activity.
     * @param request  Verification request.
     * @param code     Request code.
     * @param mode     Run mode.
     * @return {@code true} if the activity was started successfully,<br>
     *         {@code false} if the EBS app is not installed (for {@link VerificationRequestMode#AUTOMATIC}).
     * @see #getEsiaVerificationResult
     * @see #isInstalledApp(Context)
     */
    public static boolean requestEsiaVerification(Activity activity, EsiaVerificationRequest request, int code, VerificationRequestMode mode) {

        EbsSdkUtils.requireNotNull("activity", activity);
        EbsSdkUtils.requireNotNull("request", request);
        EbsSdkUtils.requireNotNull("mode", mode);

        // Same rule as the EBS case: only AUTOMATIC checks installation and shows the dialog.
        if (mode == VerificationRequestMode.AUTOMATIC) {

            if (!isInstalledApp(activity)) {

                showInstallDialog(activity);
                return false;
            }
        }

        return launchEsiaFromActivity(activity, request, code);
    }

    /**
     * Starting the activity for receiving an verification (ESIA case).
     * <p>
     * If the application is not installed, the installation dialog will be shown.
     *
     * @param fragment Fragment.
     * @param request  Verification request.
     * @param code     Request code.
     * @return {@code true} if the activity was started successfully, otherwise {@code false}.
     * @see #getEsiaVerificationResult
     */
    public static boolean requestEsiaVerification(Fragment fragment, EsiaVerificationRequest request, int code) {
        return requestEsiaVerification(fragment, request, code, VerificationRequestMode.AUTOMATIC);
    }

    /**
     * Starting the activity for receiving an verification (ESIA case).
     * <p>
     * This approach allows you to take full control over when to run the EBS app.
     * If the mode is specified {@link VerificationRequestMode#CUSTOM},
     * then you should check the presence of the application, for example, {@link #isInstalledApp(Context)}.
     *
     * @param fragment Fragment.
     * @param request  Verification request.
     * @param code     Request code.
     * @param mode     Run mode.
     * @return {@code true} if the activity was started successfully,<br>
     *         {@code false} if the EBS app is not installed (for {@link VerificationRequestMode#AUTOMATIC}).
     * @see #getEsiaVerificationResult
     * @see #isInstalledApp(Context)
     */
    public static boolean requestEsiaVerification(Fragment fragment, EsiaVerificationRequest request, int code, VerificationRequestMode mode) {

        EbsSdkUtils.requireNotNull("fragment", fragment);
        EbsSdkUtils.requireNotNull("request", request);
        EbsSdkUtils.requireNotNull("mode", mode);

        if (mode == VerificationRequestMode.AUTOMATIC) {

            // Host activity supplies the Context for the install check and dialog; getActivity()
            // is null when detached.
            Activity activity = fragment.getActivity();
            EbsSdkUtils.requireNotNull("fragment.activity", activity);

            if (!isInstalledApp(activity)) {

                showInstallDialog(activity);
                return false;
            }
        }

        // Result will be delivered to the fragment, matched by code.
        return launchEsiaFromFragment(fragment, request, code);
    }

    /**
     * Request installation of the app.
     */
    public static void requestInstallApp(Context context) {
        // Also used by the dialog's install button.
        EbsSdkUtils.openStorePage(context);
    }
}
