/*
 * Builds the Intents that ask a separately installed verification app to run a base verification
 * or an ESIA-mode verification, and turns the Intent that app returns into result objects. Both
 * create methods start from the same action-and-category Intent and stamp it with this library's
 * build identifiers. They then add, under the "ebs.sdk.request" prefix, a mode string, a fresh
 * random request id, the caller's request code and the request fields. Both parse methods read the
 * "ebs.sdk.response" extras, map the integer state, and gather error codes from the returned list
 * and from their own checks. When a required value is missing, they downgrade SUCCESS to FAILURE.
 * Helpers detect whether the verification app is installed and otherwise open its store page.
 */
package ru.obretec.ebs.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class EbsSdkUtils {

  public static final String PERMISSION_VERIFICATION = "ru.obretec.mobile.ebs.permission.VERIFICATION";
  private static final String TAG = "ebs.sdk";
  /**
   * Every extra key is one of these prefixes plus a field name, e.g. REQUEST_EXTRA_PREFIX +
   * ".mode" gives "ebs.sdk.request.mode".
   */
  private static final String SYS_EXTRA_PREFIX = "ebs.sdk.sys";
  private static final String REQUEST_EXTRA_PREFIX = "ebs.sdk.request";
  private static final String RESPONSE_EXTRA_PREFIX = "ebs.sdk.response";

  /**
   * Codes this class adds to a result's errors array, alongside any codes the verification app
   * returns in its ";"-separated errors extra.
   */
  private static final String ERROR_UNKNOWN = "EBS-SDK-0000";
  private static final String ERROR_INVALID_RESULT_CODE = "EBS-SDK-0001";
  private static final String ERROR_PARSE_ERRORS = "EBS-SDK-0002";
  private static final String ERROR_MISSING_ESIA_CODE = "EBS-SDK-0003";
  private static final String ERROR_MISSING_ESIA_STATE = "EBS-SDK-0004";
  private static final String ERROR_MISSING_EBS_TOKEN = "EBS-SDK-0005";
  private static final String ERROR_MISSING_EBS_TOKEN_EXPIRED = "EBS-SDK-0006";
  private static final String ERROR_CODE_7 = "EBS-SDK-0007";

  private EbsSdkUtils() {
  }

  /**
   * The launch Intents and isSdkInstalled share this action and category, so the app found
   * installed is the one that can receive the launch; no component is set, so the system picks the
   * handler.
   */
  private static Intent newVerificationIntent() {
    return new Intent()
        .setAction("ru.obretec.mobile.ebs.action.VERIFICATION")
        .addCategory(Intent.CATEGORY_DEFAULT);
  }

  /**
   * request must be non-null because its getters are called directly, and null fields are handed
   * to putExtra as they are. requestCode travels as a decimal string, e.g. 42 becomes "42". A new
   * UUID is made on each call, so two Intents built from one request carry different ids.
   */
  public static Intent createVerificationIntent(EbsVerificationRequest request, int requestCode) {
    final Intent intent = newVerificationIntent();

    addSystemExtras(intent);

    intent.putExtra(REQUEST_EXTRA_PREFIX + ".mode", "ver.base.ebs.v1");
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".id", UUID.randomUUID().toString());
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".code", String.valueOf(requestCode));
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".info_system", request.getInfoSystem());
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".session_id", request.getSessionId());
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".title", request.getTitle());

    return intent;
  }

  /**
   * Same layout as createVerificationIntent, but with the "ver.base.esia.v1" mode and the ESIA
   * verification URI in place of the session id.
   */
  public static Intent createEsiaVerificationIntent(EsiaVerificationRequest request, int requestCode) {
    final Intent intent = newVerificationIntent();

    addSystemExtras(intent);

    intent.putExtra(REQUEST_EXTRA_PREFIX + ".mode", "ver.base.esia.v1");
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".id", UUID.randomUUID().toString());
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".code", String.valueOf(requestCode));
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".info_system", request.getInfoSystem());
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".esia_verification_uri", request.getEsiaVerificationUri());
    intent.putExtra(REQUEST_EXTRA_PREFIX + ".title", request.getTitle());

    return intent;
  }

  /**
   * A null intent gives FAILURE with errors {ERROR_UNKNOWN}. Any exception while reading also
   * gives FAILURE with only ERROR_UNKNOWN: the codes gathered so far are dropped, but token values
   * already read are kept.
   */
  public static EbsVerificationResult parseEbsVerificationResult(Intent intent) {
    VerificationState state = VerificationState.FAILURE;
    String ebsToken = null;
    String ebsTokenExpired = null;
    String[] errors = null;

    if (intent != null) {
      try {
        final List<String> errorList = new ArrayList<>();

        // A missing state extra reads as -1. That is not a known value, so it maps to FAILURE and
        // adds ERROR_INVALID_RESULT_CODE.
        state = parseVerificationState(intent.getIntExtra(RESPONSE_EXTRA_PREFIX + ".state", -1), errorList);

        final String errorsStr = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".errors");

        // The app's codes follow any code added for the state, e.g. "E1;E2" adds "E1" then "E2".
        // An inner empty entry is kept, so "E1;;E2" adds an empty string between them.
        if (errorsStr != null && !errorsStr.isEmpty()) {
          try {
            errorList.addAll(Arrays.asList(errorsStr.split(";")));
          } catch (Exception e) {
            errorList.add(ERROR_PARSE_ERRORS);
          }
        }

        ebsToken = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".ebs_token");

        // SUCCESS stands only with a non-empty token; otherwise the state becomes FAILURE and
        // ERROR_MISSING_EBS_TOKEN is appended. The token value is still passed to the builder.
        if (state == VerificationState.SUCCESS &&
            (ebsToken == null || ebsToken.isEmpty())) {
          state = VerificationState.FAILURE;
          errorList.add(ERROR_MISSING_EBS_TOKEN);
        }

        ebsTokenExpired = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".ebs_token_expired");

        // This runs only while the state is still SUCCESS, so when the token is already missing, a
        // missing expiry adds no second code and errors holds just ERROR_MISSING_EBS_TOKEN.
        if (state == VerificationState.SUCCESS &&
            (ebsTokenExpired == null || ebsTokenExpired.isEmpty())) {
          state = VerificationState.FAILURE;
          errorList.add(ERROR_MISSING_EBS_TOKEN_EXPIRED);
        }

        // An empty list becomes null, so a clean success carries a null errors array, not an empty
        // one.
        errors = toStringArray(errorList);

      } catch (Exception e) {
        Log.e(TAG, "Failed get verification result", e);
        state = VerificationState.FAILURE;
        errors = new String[]{ERROR_UNKNOWN};
      }
    } else {
      errors = new String[]{ERROR_UNKNOWN};
    }

    final EbsVerificationResult.Builder builder = EbsVerificationResult.builder();
    builder
        .state(state)
        .ebsToken(ebsToken)
        .ebsTokenExpired(ebsTokenExpired)
        .errors(errors);

    return builder.build();
  }

  /**
   * Mirrors parseEbsVerificationResult, with esia_code and esia_state as the two values that must
   * be non-empty for SUCCESS to stand. The null-intent, exception and empty-errors rules are the
   * same.
   */
  public static EsiaVerificationResult parseEsiaVerificationResult(Intent intent) {
    VerificationState state = VerificationState.FAILURE;
    String esiaCode = null;
    String esiaState = null;
    String[] errors = null;


    if (intent != null) {
      try {
        final List<String> errorList = new ArrayList<>();

        state = parseVerificationState(intent.getIntExtra(RESPONSE_EXTRA_PREFIX + ".state", -1), errorList);

        final String errorsStr = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".errors");

        if (errorsStr != null && !errorsStr.isEmpty()) {
          try {
            errorList.addAll(Arrays.asList(errorsStr.split(";")));
          } catch (Exception e) {
            errorList.add(ERROR_PARSE_ERRORS);
          }
        }

        esiaCode = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".esia_code");

        if (state == VerificationState.SUCCESS &&
            (esiaCode == null || esiaCode.isEmpty())) {
          state = VerificationState.FAILURE;
          errorList.add(ERROR_MISSING_ESIA_CODE);
        }

        esiaState = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".esia_state");

        // As in the EBS parser, a missing code already ended SUCCESS, so ERROR_MISSING_ESIA_STATE
        // is then not added.
        if (state == VerificationState.SUCCESS &&
            (esiaState == null || esiaState.isEmpty())) {
          state = VerificationState.FAILURE;
          errorList.add(ERROR_MISSING_ESIA_STATE);
        }

        errors = toStringArray(errorList);

      } catch (Exception e) {
        Log.e(TAG, "Failed get verification result", e);
        state = VerificationState.FAILURE;
        errors = new String[]{ERROR_UNKNOWN};
      }
    } else {
      errors = new String[]{ERROR_UNKNOWN};
    }

    final EsiaVerificationResult.Builder builder = EsiaVerificationResult.builder();
    builder
        .state(state)
        .esiaCode(esiaCode)
        .esiaState(esiaState)
        .errors(errors);

    return builder.build();

  }

  /**
   * Maps 0..3 to SUCCESS, FAILURE, CANCEL and REPEAT. Any other value, including the -1 read for a
   * missing extra, yields FAILURE and appends ERROR_INVALID_RESULT_CODE to errors, which must be
   * non-null.
   */
  private static VerificationState parseVerificationState(int value, List<String> errors) {
    switch (value) {
      case 0:
        return VerificationState.SUCCESS;
      case 1:
        return VerificationState.FAILURE;
      case 2:
        return VerificationState.CANCEL;
      case 3:
        return VerificationState.REPEAT;
      default:
        errors.add(ERROR_INVALID_RESULT_CODE);
        return VerificationState.FAILURE;
    }
  }

  private static void openMarketOrStore(Context context, String appPackageName) {

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

    boolean marketFound = false;

    try {

      final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
      for (ResolveInfo otherApp : otherApps) {

        String marketName = otherApp.activityInfo.applicationInfo.packageName;
        if (marketName.equals("com.google.market") ||
            marketName.equals("com.google.vending") ||
            marketName.equals("com.android.vending")) {
          ActivityInfo otherAppActivity = otherApp.activityInfo;
          ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName,
              otherAppActivity.name);
          intent.setComponent(componentName);
          marketFound = true;
          break;
        }
      }

    } catch (Exception e) {
      // lookup failure falls back to the web store page
    }

    try {

      // FLAG_ACTIVITY_NEW_TASK is set on both paths, which startActivity requires when context is
      // not an Activity.
      if (marketFound) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      } else {
        intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      context.startActivity(intent);

    } catch (Exception e) {

    }

  }

  /**
   * Both overloads apply the same check; the String one is chosen at compile time for String
   * arguments. The message names the argument, e.g. "A non-null context must be provided."
   */
  public static void requireNotNull(String name, Object value) {
    if (value == null) {
      throw new IllegalArgumentException("A non-null " + name + " must be provided.");
    }
  }

  public static void requireNotNull(String name, String value) {
    if (value == null) {
      throw new IllegalArgumentException("A non-null " + name + " must be provided.");
    }
  }

  /**
   * True only if the action resolves to an activity whose package starts with
   * "ru.obretec.mobile.ebs"; another app handling the action does not count. A null context throws
   * IllegalArgumentException.
   */
  public static boolean isSdkInstalled(Context context) {
    requireNotNull("context", context);
    final ComponentName componentName = newVerificationIntent().resolveActivity(context.getPackageManager());
    return componentName != null && componentName.getPackageName().startsWith("ru.obretec.mobile.ebs");
  }

  /**
   * Returns null for a null or empty list, never a zero-length array, and keeps the list's order.
   */
  private static String[] toStringArray(List<String> list) {
    if (list == null || list.size() == 0) {
      return null;
    }
    String[] ret = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      ret[i] = list.get(i);
    }
    return ret;
  }

  /**
   * Reads this library's string resource; a null context throws IllegalArgumentException here
   * rather than failing inside getString.
   */
  public static String getAppName(Context context) {
    requireNotNull("context", context);
    return context.getString(R.string.ebs_sdk_app_name);
  }

  public static String getMissingPackageDialogText(Context context) {
    requireNotNull("context", context);
    return context.getString(R.string.ebs_sdk_missing_package_dialog_text);
  }

  /**
   * Always targets the fixed verification app package, whichever app calls it.
   */
  public static void openStorePage(Context context) {
    requireNotNull("context", context);
    openMarketOrStore(context, "ru.obretec.mobile.ebs.android");
  }

  /**
   * Identifiers of this SDK build; the version code goes as a string, not an int.
   */
  private static void addSystemExtras(Intent intent) {
    intent.putExtra(SYS_EXTRA_PREFIX + ".application_id", BuildConfig.LIBRARY_PACKAGE_NAME);
    intent.putExtra(SYS_EXTRA_PREFIX + ".version_name", BuildConfig.VERSION_NAME);
    intent.putExtra(SYS_EXTRA_PREFIX + ".version_code", String.valueOf(BuildConfig.VERSION_CODE));
    intent.putExtra(SYS_EXTRA_PREFIX + ".flavor", BuildConfig.FLAVOR);
    intent.putExtra(SYS_EXTRA_PREFIX + ".build_type", BuildConfig.BUILD_TYPE);
  }
}
