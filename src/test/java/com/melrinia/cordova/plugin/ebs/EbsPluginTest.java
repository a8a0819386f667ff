/*
 * Tests EbsPlugin through the Cordova bridge. Each test sets up MainActivity and a Page, calls
 * actions with JSON built from key/value pairs, and compares the answer's Page.Message text with
 * the expected success or error JSON. The helpers esia, ebs and finish install the verification
 * app and grant the permission. They run startRequest before the other two actions, which rely on
 * the infoSystem that startRequest leaves behind. VerificationApp.lastRequest exposes the extras
 * the plugin sent, and VerificationApp.respond plays the app's answer.
 */
package com.melrinia.cordova.plugin.ebs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrinia.mobile.citizen.pervbank.MainActivity;
import com.melrinia.mobile.citizen.pervbank.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.obretec.mobile.ebs.android.VerificationApp;
import ru.obretec.mobile.ebs.android.VerificationApp.Outcome;

@RunWith(RobolectricTestRunner.class)
public class EbsPluginTest {

    /**
     * esia() grants this permission before calling, so no permission answer has to be given there.
     * The tests that skip the grant see the plugin request it.
     */
    private static final String PERMISSION = "ru.obretec.mobile.ebs.permission.VERIFICATION";

    private MainActivity activity;
    private Page page;

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        page = new Page(activity);
    }

    /**
     * Reads the varargs two at a time as key and value, so exec("a", "url", "u") sends
     * {"url":"u"}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private String exec(String action, String... keysAndValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return page.exec("EbsPlugin", action, params);
    }

    /**
     * If no answer comes within the five seconds of Page.answer, this fails with
     * NullPointerException rather than an assertion error.
     */
    private void assertAnswer(String expected, String callbackId) throws Exception {
        assertEquals(expected, page.answer(callbackId).toString());
    }

    /** startRequest with the app installed and the permission held, answered with the outcome. */
    private String esia(Outcome outcome) throws Exception {
        VerificationApp.install(activity);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        // Both url and infoSystem are required; missingParamsGiveEmptyParams shows that either one
        // alone gives EMPTY_PARAMS.
        String id = exec("startRequest", "url", "https://esia.example/v", "infoSystem", "IS-1");
        VerificationApp.respond(activity, outcome);
        return page.answer(id).toString();
    }

    /** A successful startRequest, then the action, answered with the outcome. */
    private String afterEsia(String action, String key, String value, Outcome outcome) throws Exception {
        // Every later action is preceded by a successful startRequest, so it has an infoSystem;
        // this call also installs the app and grants the permission again.
        esia(Outcome.state(0).esia("c-1", "s-1"));
        String id = exec(action, key, value);
        VerificationApp.respond(activity, outcome);
        return page.answer(id).toString();
    }

    private String ebs(Outcome outcome) throws Exception {
        return afterEsia("requestEbsVerification", "ebsSessionId", "session-1", outcome);
    }

    private String finish(Outcome outcome) throws Exception {
        return afterEsia("requestEsiaExtAuthorization", "url", "https://esia.example/finish", outcome);
    }

    @Test
    public void esiaVerificationAsksForThePermissionThenAnswersWithCodeAndState() throws Exception {
        VerificationApp.install(activity);
        String id = exec("startRequest", "url", "https://esia.example/v", "infoSystem", "IS-1");
        // The app is installed but the permission is not held, so startRequest requests exactly
        // this one permission. The grant on the shadow plus the reported result lets the call go
        // on.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {PERMISSION}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        VerificationApp.respond(activity, Outcome.state(0).esia("c-1", "s-1"));

        assertAnswer("success: {\"successCode\":\"ESIA_VERIFICATION_SUCCESS\",\"code\":\"c-1\",\"state\":\"s-1\"}", id);
        Intent request = VerificationApp.lastRequest();
        // The request intent carries startRequest's infoSystem and url under these extra keys.
        assertEquals("IS-1", request.getStringExtra("ebs.sdk.request.info_system"));
        assertEquals("https://esia.example/v", request.getStringExtra("ebs.sdk.request.esia_verification_uri"));
    }

    @Test
    public void ebsVerificationAnswersWithTokenForTheInfoSystemOfStartRequest() throws Exception {
        assertEquals("success: {\"successCode\":\"EBS_VERIFICATION_SUCCESS\",\"ebsToken\":\"t-1\",\"ebsTokenExpired\":\"e-1\"}",
                ebs(Outcome.state(0).token("t-1", "e-1")));
        // The EBS request sends IS-1 from the earlier startRequest, even though this action was
        // given only ebsSessionId.
        assertEquals("IS-1", VerificationApp.lastRequest().getStringExtra("ebs.sdk.request.info_system"));
        assertEquals("session-1", VerificationApp.lastRequest().getStringExtra("ebs.sdk.request.session_id"));
    }

    @Test
    public void finishingEsiaVerificationAnswersWithEsiaCodeAndState() throws Exception {
        assertEquals("success: {\"successCode\":\"FINISH_VERIFICATION\",\"esiaCode\":\"c-2\",\"esiaState\":\"s-2\"}",
                finish(Outcome.state(0).esia("c-2", "s-2")));
        // The finish call's url goes out under the same extra key that startRequest's url uses.
        assertEquals("https://esia.example/finish",
                VerificationApp.lastRequest().getStringExtra("ebs.sdk.request.esia_verification_uri"));
    }

    @Test
    public void missingParamsGiveEmptyParams() throws Exception {
        String empty = "error: {\"errorCode\":\"EMPTY_PARAMS\"}";
        assertAnswer(empty, exec("startRequest", "url", "https://esia.example/v"));
        assertAnswer(empty, exec("startRequest", "infoSystem", "IS-1"));
        // No infoSystem yet: no startRequest has run.
        assertAnswer(empty, exec("requestEbsVerification", "ebsSessionId", "session-1"));
        // A call with no params at all also gives EMPTY_PARAMS.
        assertAnswer(empty, exec("requestEsiaExtAuthorization"));
        // This startRequest's answer is never read. The call after it, with no ebsSessionId, still
        // gives EMPTY_PARAMS.
        exec("startRequest", "url", "https://esia.example/v", "infoSystem", "IS-1");
        assertAnswer(empty, exec("requestEbsVerification"));
    }

    @Test
    public void missingAppShowsTheInstallDialogAndAVerificationAfterInstallingGoesThrough() throws Exception {
        String id = exec("startRequest", "url", "https://esia.example/v", "infoSystem", "IS-1");

        // With no app installed, the answer is EBS_NOT_INSTALLED, and an install dialog is shown.
        assertAnswer("error: {\"errorCode\":\"EBS_NOT_INSTALLED\"}", id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Приложение ЕБС", shadowOf(dialog).getTitle());
        assertEquals("Для прохождения верификации установите приложение ЕБС.", shadowOf(dialog).getMessage());
        assertEquals("Отмена", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work from the button click before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // esia() then installs the app, and the same startRequest succeeds.
        assertEquals("success: {\"successCode\":\"ESIA_VERIFICATION_SUCCESS\",\"code\":\"c-1\",\"state\":\"s-1\"}",
                esia(Outcome.state(0).esia("c-1", "s-1")));
    }

    @Test
    public void deniedPermissionGivesPermissionDenied() throws Exception {
        VerificationApp.install(activity);
        String id = exec("startRequest", "url", "https://esia.example/v", "infoSystem", "IS-1");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permission is denied here: it is not granted on the shadow, and PERMISSION_DENIED is
        // reported to the activity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertAnswer("error: {\"errorCode\":\"PERMISSION_DENIED\"}", id);
    }

    @Test
    public void failureGivesItsErrorCodeWithTheAppsErrors() throws Exception {
        // "E-1;E-2" comes back split at the semicolon into a two-item externalErrors array. As the
        // finish line shows, a failure without errors has no externalErrors key at all.
        assertEquals("error: {\"errorCode\":\"ESIA_VERIFICATION_FAILURE\",\"externalErrors\":[\"E-1\",\"E-2\"]}",
                esia(Outcome.state(1).errors("E-1;E-2")));
        assertEquals("error: {\"errorCode\":\"EBS_VERIFICATION_FAILURE\",\"externalErrors\":[\"E-3\"]}",
                ebs(Outcome.state(1).errors("E-3")));
        assertEquals("error: {\"errorCode\":\"ESIA_EXT_VERIFICATION_FAILURE\"}", finish(Outcome.state(1)));
    }

    @Test
    public void cancelledOrNotOkResultGivesCancelVerification() throws Exception {
        String cancel = "error: {\"errorCode\":\"CANCEL_VERIFICATION\"}";
        // A code-and-state outcome with RESULT_CANCELED still gives CANCEL_VERIFICATION, so the
        // activity result code counts as well as the state. For ebs and finish, state 2 gives the
        // same code.
        assertEquals(cancel, esia(Outcome.state(0).esia("c-1", "s-1").resultCode(Activity.RESULT_CANCELED)));
        assertEquals(cancel, ebs(Outcome.state(2)));
        assertEquals(cancel, finish(Outcome.state(2)));
    }

    @Test
    public void repeatGivesRepeatEsiaVerificationInEveryFlow() throws Exception {
        String repeat = "error: {\"errorCode\":\"REPEAT_ESIA_VERIFICATION\"}";
        // State 3 gives REPEAT_ESIA_VERIFICATION in all three flows, not a code of its own per
        // flow.
        assertEquals(repeat, esia(Outcome.state(3)));
        assertEquals(repeat, ebs(Outcome.state(3)));
        assertEquals(repeat, finish(Outcome.state(3)));
    }

    @Test
    public void successLackingItsValuesFailsWithTheSdkError() throws Exception {
        // The SDK turns such a SUCCESS into a FAILURE with its own error code.
        assertEquals("error: {\"errorCode\":\"ESIA_VERIFICATION_FAILURE\",\"externalErrors\":[\"EBS-SDK-0004\"]}",
                esia(Outcome.state(0).esia("c-1", null)));
        // An empty token is treated like the null ESIA state above and the null code below.
        assertEquals("error: {\"errorCode\":\"EBS_VERIFICATION_FAILURE\",\"externalErrors\":[\"EBS-SDK-0005\"]}",
                ebs(Outcome.state(0).token("", "e-1")));
        assertEquals("error: {\"errorCode\":\"ESIA_EXT_VERIFICATION_FAILURE\",\"externalErrors\":[\"EBS-SDK-0003\"]}",
                finish(Outcome.state(0).esia(null, "s-2")));
    }
}
