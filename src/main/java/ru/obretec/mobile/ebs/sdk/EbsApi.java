/*
 * Starts the verification app for either an ESIA authorization or a verification request and reads
 * its answer, using its own "ebs.sdk.*" extra keys, which differ from those in EbsSdkUtils. Each
 * public request method first checks its arguments and asks EbsSdkUtils whether the verification
 * app is installed. If it is, the method starts an activity for result with an Intent carrying a
 * random request id, a request type and the request fields. If not, it shows a dialog offering to
 * install the app. getEbsVerificationResult and getEsiaAuthorizationResult build result objects
 * from the returned Intent.
 */
package ru.obretec.mobile.ebs.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

import ru.obretec.ebs.sdk.EbsSdkUtils;
import ru.obretec.ebs.sdk.R;

@Deprecated
public final class EbsApi {

   private static final String TAG = "EbsApi";
   @Deprecated
   public static final int REPEAT_RESULT_CODE = 1;
   private static final String EXTRA_ROOT = "ebs.sdk";
   private static final String EXTRA_EBS_REQUEST_TYPE = "ebs.sdk.ebs_request.type";
   private static final String EXTRA_EBS_REQUEST_ID = "ebs.sdk.ebs_request.id";
   private static final String EXTRA_ESIA_AUTH_INFO_SYSTEM = "ebs.sdk.esia_auth_request.info_system";
   private static final String EXTRA_ESIA_AUTH_URL = "ebs.sdk.esia_auth_request.esia_auth_url";
   private static final String EXTRA_ESIA_AUTH_RESULT_STATE = "ebs.sdk.esia_auth_result.state";
   private static final String EXTRA_ESIA_AUTH_RESULT_CODE = "ebs.sdk.esia_auth_result.code";
   private static final String EXTRA_VERIFICATION_INFO_SYSTEM = "ebs.sdk.verification_request.info_system";
   private static final String EXTRA_VERIFICATION_SESSION_ID = "ebs.sdk.verification_request.session_id";
   private static final String EXTRA_VERIFICATION_RESULT_CODE = "ebs.sdk.verification_result.result_code";
   private static final String EXTRA_VERIFICATION_VERIFY_TOKEN = "ebs.sdk.verification_result.verify_token";
   private static final String EXTRA_VERIFICATION_EXPIRED = "ebs.sdk.verification_result.expired";
   /**
    * Values for EXTRA_EBS_REQUEST_TYPE. 0 stands for absent: getRequestType returns it for a
    * missing extra, and putRequestType refuses it.
    */
   private static final int REQUEST_TYPE_ESIA_AUTH = 1;
   private static final int REQUEST_TYPE_VERIFICATION = 2;
   
   private EbsApi() {
      
   }
   
   /**
    * The Intent comes from SdkUtils.getAppIntent. Each call stamps a new random UUID, so two
    * launches for the same request carry different ids. Null request fields are left out of the
    * Intent rather than stored.
    */
   private static Intent createEsiaAuthIntent(EsiaAuthRequest request, int requestCode) {
      Intent intent = SdkUtils.getAppIntent();
      putRequestId(UUID.randomUUID().toString(), intent);
      putRequestType(REQUEST_TYPE_ESIA_AUTH, intent);
      putEsiaAuthRequest(request, intent);
      return intent;
   }
   
   /**
    * Same steps as createEsiaAuthIntent, but with REQUEST_TYPE_VERIFICATION and the info system
    * and session id fields.
    */
   private static Intent createVerificationIntent(VerificationRequest request, int requestCode) {
      Intent intent = SdkUtils.getAppIntent();
      putRequestId(UUID.randomUUID().toString(), intent);
      putRequestType(REQUEST_TYPE_VERIFICATION, intent);
      putVerificationRequest(request, intent);
      return intent;
   }
   
   private static boolean isEsiaAuthRequestType(int requestType) {
      return requestType == REQUEST_TYPE_ESIA_AUTH;
   }
   
   private static boolean isSdkInstalled(Context context) {
      return EbsSdkUtils.isSdkInstalled(context);
   }
   
   private static EsiaAuthRequest readEsiaAuthRequest(Intent intent) {
      // A null intent yields a request with both fields null, not a null request.
      return (intent == null ? new EsiaAuthRequest.Builder() : (new EsiaAuthRequest.Builder()).infoSystem(intent.getStringExtra(EXTRA_ESIA_AUTH_INFO_SYSTEM)).esiaAuthUrl(intent.getStringExtra(EXTRA_ESIA_AUTH_URL))).build();
   }
   
   /**
    * The type is checked before the intent, so putRequestType(0, null) fails on the type, not on
    * the intent.
    */
   private static void putRequestType(int requestType, Intent intent) {
      if(requestType == 0) {
         throw new IllegalArgumentException("A non-null requestType must be provided");
      } else {
          EbsSdkUtils.requireNotNull("intent", intent);
         intent.putExtra(EXTRA_EBS_REQUEST_TYPE, requestType);
      }
   }
   
   private static void putRequestId(String id, Intent intent) {
       EbsSdkUtils.requireNotNull("id", id);
       EbsSdkUtils.requireNotNull("intent", intent);
      intent.putExtra(EXTRA_EBS_REQUEST_ID, id);
   }
   
   /**
    * Only non-null fields are written. On reading, a missing extra comes back from getStringExtra
    * as null, the same as a field that was null.
    */
   private static void putEsiaAuthRequest(EsiaAuthRequest request, Intent intent) {
       EbsSdkUtils.requireNotNull("request", request);
       EbsSdkUtils.requireNotNull("intent", intent);
      if(request.getInfoSsytem() != null) {
         intent.putExtra(EXTRA_ESIA_AUTH_INFO_SYSTEM, request.getInfoSsytem());
      }
      
      if(request.getEsiaAuthUrl() != null) {
         intent.putExtra(EXTRA_ESIA_AUTH_URL, request.getEsiaAuthUrl());
      }
      
   }
   
   private static void putEsiaAuthResult(EsiaAuthResult result, Intent intent) {
       EbsSdkUtils.requireNotNull("result", result);
       EbsSdkUtils.requireNotNull("intent", intent);
      if(result.getState() != null) {
         intent.putExtra(EXTRA_ESIA_AUTH_RESULT_STATE, result.getState());
      }
      
      if(result.getCode() != null) {
         intent.putExtra(EXTRA_ESIA_AUTH_RESULT_CODE, result.getCode());
      }
      
   }
   
   private static void putVerificationRequest(VerificationRequest request, Intent intent) {
       EbsSdkUtils.requireNotNull("request", request);
       EbsSdkUtils.requireNotNull("intent", intent);
      if(request.getInfoSsytem() != null) {
         intent.putExtra(EXTRA_VERIFICATION_INFO_SYSTEM, request.getInfoSsytem());
      }
      
      if(request.getSessionId() != null) {
         intent.putExtra(EXTRA_VERIFICATION_SESSION_ID, request.getSessionId());
      }
      
   }
   
   /**
    * The int result code is always written, even when 0; only the string fields are skipped when
    * null.
    */
   private static void putVerificationResult(VerificationResult result, Intent intent) {
       EbsSdkUtils.requireNotNull("result", result);
       EbsSdkUtils.requireNotNull("intent", intent);
      intent.putExtra(EXTRA_VERIFICATION_RESULT_CODE, result.getResultCode());
      if(result.getVerifyToken() != null) {
         intent.putExtra(EXTRA_VERIFICATION_VERIFY_TOKEN, result.getVerifyToken());
      }
      
      if(result.getExpired() != null) {
         intent.putExtra(EXTRA_VERIFICATION_EXPIRED, result.getExpired());
      }
      
   }
   
   private static boolean isVerificationRequestType(int requestType) {
      return requestType == REQUEST_TYPE_VERIFICATION;
   }
   
   private static VerificationRequest readVerificationRequest(Intent intent) {
      return (intent == null ? new VerificationRequest.Builder() : (new VerificationRequest.Builder()).infoSystem(intent.getStringExtra(EXTRA_VERIFICATION_INFO_SYSTEM)).sessionId(intent.getStringExtra(EXTRA_VERIFICATION_SESSION_ID))).build();
   }
   
   /**
    * context must be able to host an AlertDialog, which is why callers pass an Activity. The
    * positive button opens the verification app's store page. The negative button only cancels,
    * and so does Back, because the dialog is cancelable.
    */
   private static void showMissingPackageDialog(final Context context) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(EbsSdkUtils.getAppName(context)).setMessage(EbsSdkUtils.getMissingPackageDialogText(context)).setPositiveButton(R.string.ebs_sdk_missing_package_dialog_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				EbsSdkUtils.openStorePage(context);				
			}
		}).setNegativeButton(R.string.ebs_sdk_missing_package_dialog_cancel, new DialogInterface.OnClickListener() {
    	  @Override
    	  public void onClick(DialogInterface dialogInterface, int i) {
    		  dialogInterface.cancel();
    	  }
      }).setCancelable(true);
      builder.create().show();
   }
   
   private static String getRequestId(Intent intent) {
      return intent == null ? null : intent.getStringExtra(EXTRA_EBS_REQUEST_ID);
   }
   
   private static int getRequestType(Intent intent) {
      return intent == null ? 0 : intent.getIntExtra(EXTRA_EBS_REQUEST_TYPE, 0);
   }
   
   @Deprecated
   public static VerificationResult getEbsVerificationResult(Intent intent) {
      // A missing result code reads as 0 and missing strings as null; a null intent gives a
      // builder with nothing set.
      return (intent == null ? new VerificationResult.Builder() : (new VerificationResult.Builder()).resultCode(intent.getIntExtra(EXTRA_VERIFICATION_RESULT_CODE, 0)).verifyToken(intent.getStringExtra(EXTRA_VERIFICATION_VERIFY_TOKEN)).expired(intent.getStringExtra(EXTRA_VERIFICATION_EXPIRED))).build();
   }
   
   @Deprecated
   public static EsiaAuthResult getEsiaAuthorizationResult(Intent intent) {
      // Missing state or code read as null; a null intent gives a builder with nothing set.
      return (intent == null ? new EsiaAuthResult.Builder() : (new EsiaAuthResult.Builder()).state(intent.getStringExtra(EXTRA_ESIA_AUTH_RESULT_STATE)).code(intent.getStringExtra(EXTRA_ESIA_AUTH_RESULT_CODE))).build();
   }
   
   /**
    * Returns true only when startActivityForResult returned without throwing. It returns false
    * when the app is missing (after showing the install dialog) or when the launch threw, which is
    * logged. A null activity or request throws IllegalArgumentException before any check.
    */
   @Deprecated
   public static Boolean requestEbsVerification(Activity activity, VerificationRequest request, int requestCode) {
	   EbsSdkUtils.requireNotNull("context", activity);
	   EbsSdkUtils.requireNotNull("request", request);
      Boolean success = false;
      if(isSdkInstalled(activity)) {
         try {
            activity.startActivityForResult(createVerificationIntent(request, requestCode), requestCode);
            success = true;
         } catch (Exception e) {
            Log.e(TAG, "Error request authorization", e);
         }
      } else {
         showMissingPackageDialog(activity);
      }
      
      return success;
   }
   
   @Deprecated
   public static Boolean requestEbsVerification(Fragment fragment, VerificationRequest request, int requestCode) {
	   EbsSdkUtils.requireNotNull("context", fragment);
	   EbsSdkUtils.requireNotNull("request", request);
      Boolean success = false;
      if(isSdkInstalled(fragment.getActivity())) {
         try {
            fragment.startActivityForResult(createVerificationIntent(request, requestCode), requestCode);
            success = true;
         } catch (Exception e) {
            Log.e(TAG, "Error request authorization", e);
         }
      } else {
         showMissingPackageDialog(fragment.getActivity());
      }
      
      return success;
   }
   
   /**
    * Same flow as the Activity verification method, launching an ESIA authorization Intent
    * instead.
    */
   @Deprecated
   public static Boolean requestEsiaAuthorization(Activity activity, EsiaAuthRequest request, int requestCode) {
	   EbsSdkUtils.requireNotNull("context", activity);
	   EbsSdkUtils.requireNotNull("request", request);
      Boolean success = false;
      if(isSdkInstalled(activity)) {
         try {
            activity.startActivityForResult(createEsiaAuthIntent(request, requestCode), requestCode);
            success = true;
         } catch (Exception e) {
            Log.e(TAG, "Error request authorization", e);
         }
      } else {
         showMissingPackageDialog(activity);
      }
      
      return success;
   }
   
   /**
    * Fragment variant of ESIA authorization, with the same detached-fragment rule: a null
    * getActivity() throws from the install check.
    */
   @Deprecated
   public static Boolean requestEsiaAuthorization(Fragment fragment, EsiaAuthRequest request, int requestCode) {
      EbsSdkUtils.requireNotNull("context", fragment);
      EbsSdkUtils.requireNotNull("request", request);
      Boolean success = false;
      if(isSdkInstalled(fragment.getActivity())) {
         try {
            fragment.startActivityForResult(createEsiaAuthIntent(request, requestCode), requestCode);
            success = true;
         } catch (Exception e) {
            Log.e(TAG, "Error request authorization", e);
         }
         
      } else {
         showMissingPackageDialog(fragment.getActivity());
      }
      
      return success;
   }
   
}
