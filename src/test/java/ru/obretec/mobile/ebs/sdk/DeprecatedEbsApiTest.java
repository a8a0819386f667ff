/*
 * Robolectric tests of the EbsApi in this package, whose requests use the EBS_AUTH action with a
 * request type: 2 for EBS verification and 1 for ESIA authorization. Each test gets a fresh
 * activity with an attached fragment, so requests can start from either. VerificationApp answers
 * the request, and lastRequest gives back the intent it answered, so both the sent extras and the
 * parsed results can be checked.
 */
package ru.obretec.mobile.ebs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.obretec.mobile.ebs.android.VerificationApp;
import ru.obretec.mobile.ebs.android.VerificationApp.Outcome;

@RunWith(RobolectricTestRunner.class)
public class DeprecatedEbsApiTest {

    private final VerificationRequest verification = new VerificationRequest.Builder()
            .infoSystem("IS-1").sessionId("session-1").build();
    private final EsiaAuthRequest auth = new EsiaAuthRequest.Builder()
            .infoSystem("IS-1").esiaAuthUrl("https://esia.example/auth").build();
    private Activity activity;
    private Fragment fragment;

    @Before
    public void startActivity() {
        activity = Robolectric.setupActivity(Activity.class);
        fragment = new Fragment();
        // commitNow attaches the fragment at once, so requests from it find its activity.
        activity.getFragmentManager().beginTransaction().add(fragment, "verification").commitNow();
    }

    @Test
    public void requestsCarryTheirTypeAndIdAndTheAnswersReadBack() throws Exception {
        // Without this install the requests below return false and show the install dialog
        // instead.
        VerificationApp.install(activity);

        assertTrue(EbsApi.requestEbsVerification(activity, verification, 9));
        VerificationResult result = EbsApi.getEbsVerificationResult(
                VerificationApp.respond(activity, Outcome.state(0).token("t-1", "e-1")));
        // Read after respond, since lastRequest is set only when respond answers a request.
        Intent request = VerificationApp.lastRequest();
        assertEquals("ru.obretec.mobile.ebs.EBS_AUTH", request.getAction());
        // The default 0 fails the check if the type extra is missing.
        assertEquals(2, request.getIntExtra("ebs.sdk.ebs_request.type", 0));
        assertNotNull(request.getStringExtra("ebs.sdk.ebs_request.id"));
        assertEquals("IS-1", request.getStringExtra("ebs.sdk.verification_request.info_system"));
        assertEquals("session-1", request.getStringExtra("ebs.sdk.verification_request.session_id"));
        // State 0 comes back in the text as resultCode "0", next to the token and expiry from the
        // outcome.
        assertEquals("{ \"resultCode\": \"0\", \"verifyToken\": \"t-1\", \"expired\": \"e-1\" }", result.toString());

        // Started from the fragment, but answered through the activity that hosts it.
        assertTrue(EbsApi.requestEsiaAuthorization(fragment, auth, 10));
        EsiaAuthResult authResult = EbsApi.getEsiaAuthorizationResult(
                VerificationApp.respond(activity, Outcome.state(0).esia("c-1", "s-1")));
        request = VerificationApp.lastRequest();
        assertEquals(1, request.getIntExtra("ebs.sdk.ebs_request.type", 0));
        assertEquals("https://esia.example/auth", request.getStringExtra("ebs.sdk.esia_auth_request.esia_auth_url"));
        assertEquals("{ \"state\": \"s-1\", \"code\": \"c-1\" }", authResult.toString());
        assertTrue(authResult.isNotEmpty());
    }

    @Test
    public void missingAppShowsTheInstallDialogAndReturnsFalse() {
        // Both request types, from a fragment and from an activity, return false and start nothing
        // while the app is missing.
        assertFalse(EbsApi.requestEbsVerification(fragment, verification, 9));
        assertFalse(EbsApi.requestEsiaAuthorization(activity, auth, 10));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Для прохождения верификации установите приложение ЕБС.", shadowOf(dialog).getMessage());
        // Clicking the positive button posts work to the main looper; idle runs it, and with no
        // market app on the device the store page opens as the web link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void missingValuesAreLeftOutOfRequestsAndReadBackEmpty() throws Exception {
        VerificationApp.install(activity);
        // Built without an auth URL, so the request intent must leave that extra out rather than
        // send an empty value.
        EbsApi.requestEsiaAuthorization(activity, new EsiaAuthRequest.Builder().infoSystem("IS-1").build(), 10);
        VerificationApp.respond(activity, Outcome.state(0));

        assertFalse(VerificationApp.lastRequest().hasExtra("ebs.sdk.esia_auth_request.esia_auth_url"));
        // An intent without the extras and a null intent both read back as an empty authorization
        // result.
        assertTrue(EbsApi.getEsiaAuthorizationResult(new Intent()).isEmpty());
        assertTrue(EbsApi.getEsiaAuthorizationResult(null).isEmpty());
        // A null intent gives result code 0.
        assertEquals(0, EbsApi.getEbsVerificationResult(null).getResultCode());
        // A token without its expiry still counts as empty.
        assertTrue(EbsApi.getEbsVerificationResult(new Intent().putExtra(
                "ebs.sdk.verification_result.verify_token", "t-1")).isEmpty());
    }
}
