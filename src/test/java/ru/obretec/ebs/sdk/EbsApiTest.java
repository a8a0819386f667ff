/*
 * Robolectric tests of EbsApi and EbsSdkUtils: building request intents, starting them from an
 * activity or fragment, the install dialog and store page when the verification app is missing,
 * and turning result intents into EsiaVerificationResult and EbsVerificationResult. Each test gets
 * a fresh activity from startActivity. VerificationApp.install registers the app on the device,
 * and VerificationApp.respond answers the started request and returns the result intent that the
 * test then parses. The helpers response and installActivity build result intents and register
 * other apps directly.
 */
package ru.obretec.ebs.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.obretec.mobile.ebs.android.VerificationApp;
import ru.obretec.mobile.ebs.android.VerificationApp.Outcome;

@RunWith(RobolectricTestRunner.class)
public class EbsApiTest {

    /** Keeps the result that reaches it, as an app's fragment would. */
    public static class ResultFragment extends Fragment {
        /**
         * Only the request code is kept, which is enough to show that a result reached this
         * fragment and with which code.
         */
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    /**
     * Both requests share the info system "IS-1", and the intent test below checks each of these
     * values in the extras.
     */
    private final EsiaVerificationRequest esia = EsiaVerificationRequest.builder()
            .infoSystem("IS-1").esiaVerificationUri("https://esia.example/v").title("T").build();
    private final EbsVerificationRequest ebs = EbsVerificationRequest.builder()
            .infoSystem("IS-1").sessionId("session-1").build();
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Registers an activity and its intent filter in the shadow package manager, so tests can put
     * apps other than VerificationApp on the device and see how EbsApi resolves against them.
     */
    private void installActivity(ComponentName component, IntentFilter filter) {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Builds a result intent with the "ebs.sdk.response." prefix that VerificationApp also uses;
     * the varargs alternate key and value, and a null state leaves the state extra out. For
     * example response(0, "esia_code", "c") gives state 0 and "ebs.sdk.response.esia_code" = "c".
     */
    private static Intent response(Integer state, String... keysAndValues) {
        Intent intent = new Intent();
        if (state != null) {
            intent.putExtra("ebs.sdk.response.state", state.intValue());
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra("ebs.sdk.response." + keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    @Test
    public void activityRequestsStartTheAppAndTheAnswersReadBack() throws Exception {
        // The app has to be installed first; with it missing the same request returns false, as
        // the dialog test shows.
        VerificationApp.install(activity);

        assertTrue(EbsApi.requestEsiaVerification(activity, esia, 7));
        // respond waits for the intent that the request started, runs VerificationApp with state 0
        // and the given code and state, delivers the result to the activity and returns the result
        // intent parsed here.
        EsiaVerificationResult esiaResult = EbsApi.getEsiaVerificationResult(
                VerificationApp.respond(activity, Outcome.state(0).esia("c-1", "s-1")));
        assertTrue(EbsApi.requestEbsVerification(activity, ebs, 8));
        EbsVerificationResult ebsResult = EbsApi.getEbsVerificationResult(
                VerificationApp.respond(activity, Outcome.state(0).token("t-1", "e-1")));

        assertEquals("{\"state\": \"SUCCESS\",\"esiaCode\": \"c-1\",\"esiaState\": \"s-1\",\"errors\": \"\"}", esiaResult.toString());
        assertTrue(esiaResult.isValid());
        assertEquals("{\"state\": \"SUCCESS\",\"ebsToken\": \"t-1\",\"ebsTokenExpired\": \"e-1\",\"errors\": \"\"}", ebsResult.toString());
        assertTrue(ebsResult.isValid());
    }

    @Test
    public void requestIntentsCarryTheSdkExtras() {
        // Only builds the intents, so no app needs to be installed; the codes 42 and 43 come back
        // as strings in "ebs.sdk.request.code".
        Intent esiaIntent = EbsSdkUtils.createEsiaVerificationIntent(esia, 42);
        Intent ebsIntent = EbsSdkUtils.createVerificationIntent(ebs, 43);

        assertEquals("ru.obretec.mobile.ebs.action.VERIFICATION", esiaIntent.getAction());
        assertTrue(esiaIntent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("ver.base.esia.v1", esiaIntent.getStringExtra("ebs.sdk.request.mode"));
        assertEquals("42", esiaIntent.getStringExtra("ebs.sdk.request.code"));
        assertEquals("IS-1", esiaIntent.getStringExtra("ebs.sdk.request.info_system"));
        assertEquals("https://esia.example/v", esiaIntent.getStringExtra("ebs.sdk.request.esia_verification_uri"));
        assertEquals("T", esiaIntent.getStringExtra("ebs.sdk.request.title"));
        assertEquals("ver.base.ebs.v1", ebsIntent.getStringExtra("ebs.sdk.request.mode"));
        assertEquals("43", ebsIntent.getStringExtra("ebs.sdk.request.code"));
        assertEquals("session-1", ebsIntent.getStringExtra("ebs.sdk.request.session_id"));
        assertEquals("31", ebsIntent.getStringExtra("ebs.sdk.sys.version_code"));
        // Each intent gets its own request id, so the two ids must differ.
        assertNotNull(ebsIntent.getStringExtra("ebs.sdk.request.id"));
        assertFalse(ebsIntent.getStringExtra("ebs.sdk.request.id").equals(esiaIntent.getStringExtra("ebs.sdk.request.id")));
    }

    @Test
    public void automaticWithTheAppMissingShowsTheDialogWhileCustomStartsTheIntent() {
        // In the default mode a missing app makes the request show the install dialog and return
        // false without starting anything.
        assertFalse(EbsApi.requestEsiaVerification(activity, esia, 1));
        assertEquals("Приложение ЕБС", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // CUSTOM mode starts the intent even though no app is installed, and reports true.
        assertTrue(EbsApi.requestEbsVerification(activity, ebs, 2, VerificationRequestMode.CUSTOM));
        assertEquals("session-1", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra("ebs.sdk.request.session_id"));
    }

    @Test
    public void fragmentRequestsStartFromTheFragment() throws Exception {
        ResultFragment fragment = new ResultFragment();
        // commitNow attaches the fragment at once, so it has an activity when the request below
        // uses it.
        activity.getFragmentManager().beginTransaction().add(fragment, "verification").commitNow();
        VerificationApp.install(activity);

        assertTrue(EbsApi.requestEbsVerification(fragment, ebs, 5));
        // The answer goes to the host activity, which hands it on to the fragment with the code 5
        // that the request used.
        VerificationApp.respond(activity, Outcome.state(0).token("t-1", "e-1"));
        assertEquals(5, fragment.requestCode);
        assertTrue(EbsApi.requestEsiaVerification(fragment, esia, 6, VerificationRequestMode.CUSTOM));
        VerificationApp.respond(activity, Outcome.state(0).esia("c-1", "s-1"));
        assertEquals(6, fragment.requestCode);

        // A fragment that was never attached has no activity, so the request fails with
        // IllegalArgumentException instead of starting anything.
        assertEquals("A non-null fragment.activity must be provided.", assertThrows(IllegalArgumentException.class,
                () -> EbsApi.requestEsiaVerification(new Fragment(), esia, 7)).getMessage());
    }

    @Test
    public void resultParsingRules() {
        // The state extra maps 0 to SUCCESS, 1 to FAILURE, 2 to CANCEL and 3 to REPEAT.
        assertEquals(VerificationState.SUCCESS, EbsApi.getEsiaVerificationResult(response(0, "esia_code", "c", "esia_state", "s")).getState());
        assertEquals(VerificationState.FAILURE, EbsApi.getEbsVerificationResult(response(1)).getState());
        assertEquals(VerificationState.CANCEL, EbsApi.getEbsVerificationResult(response(2)).getState());
        assertEquals(VerificationState.REPEAT, EbsApi.getEsiaVerificationResult(response(3)).getState());
        // With no errors extra, a result that is not a failure of parsing keeps its errors null.
        assertNull(EbsApi.getEbsVerificationResult(response(2)).getErrors());

        // A missing state gives the error "EBS-SDK-0001"; state 7, outside 0 to 3, gets the same
        // code, followed by the parts of the errors extra: "A;;B;" yields "A", "" and "B", the
        // empty part between the two separators kept and the trailing one dropped.
        assertArrayEquals(new String[] {"EBS-SDK-0001"}, EbsApi.getEbsVerificationResult(response(null)).getErrors());
        assertArrayEquals(new String[] {"EBS-SDK-0001", "A", "", "B"},
                EbsApi.getEsiaVerificationResult(response(7, "errors", "A;;B;")).getErrors());

        // State 0 alone is not enough: a success missing a field turns into FAILURE with a code
        // for that field, 0005 for a missing token, 0006 for a missing expiry, 0003 for a missing
        // ESIA code and 0004 for a missing ESIA state.
        EbsVerificationResult noToken = EbsApi.getEbsVerificationResult(response(0, "ebs_token_expired", "e"));
        assertEquals(VerificationState.FAILURE, noToken.getState());
        assertArrayEquals(new String[] {"EBS-SDK-0005"}, noToken.getErrors());
        assertArrayEquals(new String[] {"EBS-SDK-0006"}, EbsApi.getEbsVerificationResult(response(0, "ebs_token", "t")).getErrors());
        assertArrayEquals(new String[] {"EBS-SDK-0003"}, EbsApi.getEsiaVerificationResult(response(0, "esia_state", "s")).getErrors());
        assertArrayEquals(new String[] {"EBS-SDK-0004"}, EbsApi.getEsiaVerificationResult(response(0, "esia_code", "c")).getErrors());

        // A null intent gives FAILURE with "EBS-SDK-0000", for both result types.
        assertEquals(VerificationState.FAILURE, EbsApi.getEbsVerificationResult(null).getState());
        assertArrayEquals(new String[] {"EBS-SDK-0000"}, EbsApi.getEbsVerificationResult(null).getErrors());
        assertArrayEquals(new String[] {"EBS-SDK-0000"}, EbsApi.getEsiaVerificationResult(null).getErrors());
    }

    @Test
    public void storePageOpensAMarketAppWhenThereIsOneElseTheWebPage() {
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // A market handler from another package does not count, so the store page opens as a plain
        // web link with no target component.
        installActivity(new ComponentName("com.example.shop", "com.example.shop.Details"), market);

        EbsApi.requestInstallApp(activity);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.android", web.getDataString());
        assertNull(web.getComponent());

        ComponentName vending = new ComponentName("com.android.vending", "com.android.vending.Details");
        // Once com.android.vending handles "market", the page opens through a market URI aimed at
        // that component, with the three task flags below and no others.
        installActivity(vending, market);
        EbsApi.requestInstallApp(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.obretec.mobile.ebs.android", store.getDataString());
        assertEquals(vending, store.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                store.getFlags());
    }

    @Test
    public void onlyTheVerificationAppCountsAsInstalled() {
        IntentFilter filter = new IntentFilter("ru.obretec.mobile.ebs.action.VERIFICATION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This activity answers the verification action and category but sits in another package,
        // and isInstalledApp still returns false.
        installActivity(new ComponentName("com.example.other", "com.example.other.Verify"), filter);

        assertFalse(EbsApi.isInstalledApp(activity));
    }
}
