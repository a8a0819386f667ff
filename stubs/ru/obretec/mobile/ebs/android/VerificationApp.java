/*
 * Stand-in for the outside verification app (package ru.obretec.mobile.ebs.android), a separate
 * program on the device that is not part of this project. install() puts it on the Robolectric
 * device with an activity for the SDK's two actions; respond() runs the request that the caller
 * started, answers it with the outcome the caller picks, in the result extras that the SDK reads,
 * and hands the answer back to the caller as Android would.
 */
package ru.obretec.mobile.ebs.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class VerificationApp extends Activity {

    public static final String PACKAGE = "ru.obretec.mobile.ebs.android";
    public static final String ACTION_VERIFICATION = "ru.obretec.mobile.ebs.action.VERIFICATION";
    public static final String ACTION_EBS_AUTH = "ru.obretec.mobile.ebs.EBS_AUTH";

    /** What the app answers to the next request. */
    public static final class Outcome {
        int resultCode = Activity.RESULT_OK;
        Integer state;
        String errors;
        String code;
        String esiaState;
        String token;
        String expired;

        /** State 0 to 3 (SUCCESS, FAILURE, CANCEL, REPEAT), or null to send none. */
        public static Outcome state(Integer state) {
            Outcome outcome = new Outcome();
            outcome.state = state;
            return outcome;
        }

        /** The activity result code; RESULT_OK unless set. */
        public Outcome resultCode(int resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        /** Error codes joined with ';'. */
        public Outcome errors(String errors) {
            this.errors = errors;
            return this;
        }

        /** The ESIA code and state, for ESIA requests. */
        public Outcome esia(String code, String esiaState) {
            this.code = code;
            this.esiaState = esiaState;
            return this;
        }

        /** The EBS token and its expiry, for EBS requests. */
        public Outcome token(String token, String expired) {
            this.token = token;
            this.expired = expired;
            return this;
        }
    }

    private static Outcome next;
    private static Intent lastRequest;

    /** Installs the app on the device, so that the SDK's request intents resolve to it. */
    public static void install(Context context) {
        ComponentName component = new ComponentName(PACKAGE, VerificationApp.class.getName());
        IntentFilter filter = new IntentFilter(ACTION_VERIFICATION);
        filter.addAction(ACTION_EBS_AUTH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Waits up to five seconds for a request that the caller started for this app, runs the app on it with
     * the given outcome and delivers its result to the caller. Returns the result intent.
     */
    public static Intent respond(Activity caller, Outcome outcome) throws InterruptedException {
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(caller).getNextStartedActivityForResult();
            if (request == null) {
                Thread.sleep(10);
            } else if (!ACTION_VERIFICATION.equals(request.intent.getAction())
                    && !ACTION_EBS_AUTH.equals(request.intent.getAction())) {
                // Meant for another app, such as the system's permission dialog.
                request = null;
            }
        }
        if (request == null) {
            throw new IllegalStateException("no verification request was started");
        }
        next = outcome;
        lastRequest = request.intent;
        ShadowActivity app = shadowOf(Robolectric.buildActivity(VerificationApp.class, new Intent(request.intent)).create().get());
        shadowOf(caller).receiveResult(request.intent, app.getResultCode(), app.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return app.getResultIntent();
    }

    /** The request that respond() answered last. */
    public static Intent lastRequest() {
        return lastRequest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (ACTION_EBS_AUTH.equals(request.getAction())) {
            // The deprecated API: type 1 is ESIA authorization, type 2 EBS verification.
            if (request.getIntExtra("ebs.sdk.ebs_request.type", 0) == 1) {
                result.putExtra("ebs.sdk.esia_auth_result.state", next.esiaState)
                        .putExtra("ebs.sdk.esia_auth_result.code", next.code);
            } else {
                result.putExtra("ebs.sdk.verification_result.verify_token", next.token)
                        .putExtra("ebs.sdk.verification_result.expired", next.expired);
                if (next.state != null) {
                    result.putExtra("ebs.sdk.verification_result.result_code", next.state.intValue());
                }
            }
        } else {
            if (next.state != null) {
                result.putExtra("ebs.sdk.response.state", next.state.intValue());
            }
            result.putExtra("ebs.sdk.response.errors", next.errors);
            if ("ver.base.esia.v1".equals(request.getStringExtra("ebs.sdk.request.mode"))) {
                result.putExtra("ebs.sdk.response.esia_code", next.code)
                        .putExtra("ebs.sdk.response.esia_state", next.esiaState);
            } else {
                result.putExtra("ebs.sdk.response.ebs_token", next.token)
                        .putExtra("ebs.sdk.response.ebs_token_expired", next.expired);
            }
        }
        setResult(next.resultCode, result);
        finish();
    }
}
