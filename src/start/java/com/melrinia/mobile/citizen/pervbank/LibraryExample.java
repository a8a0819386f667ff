/*
 * Drives the EBS SDK and its deprecated API from a bare Robolectric activity and a fragment added
 * to it. Each call is printed first while the verification app is absent and then after
 * VerificationApp.install. With the app absent, each call's return value is printed alongside the
 * dialog or intent it produced. With the app installed, every request is followed by
 * VerificationApp.respond, and the Intent that respond returns is what the matching getter parses,
 * so each request must come before its respond and getter. The run ends by reading
 * ContactsXFindOptions through reflection, to show how two JSON inputs set its fields.
 */
package com.melrinia.mobile.citizen.pervbank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import de.melratix.ContactsX.ContactsXFindOptions;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.obretec.ebs.sdk.EbsApi;
import ru.obretec.ebs.sdk.EbsVerificationRequest;
import ru.obretec.ebs.sdk.EsiaVerificationRequest;
import ru.obretec.ebs.sdk.VerificationRequestMode;
import ru.obretec.mobile.ebs.android.VerificationApp;
import ru.obretec.mobile.ebs.android.VerificationApp.Outcome;
import ru.obretec.mobile.ebs.sdk.EsiaAuthRequest;
import ru.obretec.mobile.ebs.sdk.VerificationRequest;

/**
 * The library example: an app's activity and fragment call the EBS SDK and its deprecated API,
 * with the verification app missing and installed, and read ContactsXFindOptions.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Fragment fragment = new Fragment();
        // commitNow adds the fragment at once, so it is already attached to the activity when the
        // fragment-based calls below use it.
        activity.getFragmentManager().beginTransaction().add(fragment, "verification").commitNow();
        // These two requests are built once and reused by every new-API call, whether the app is
        // absent or installed.
        EsiaVerificationRequest esia = EsiaVerificationRequest.builder()
                .infoSystem("IS-1").esiaVerificationUri("https://esia.example/verify").build();
        EbsVerificationRequest ebs = EbsVerificationRequest.builder().infoSystem("IS-1").sessionId("session-1").build();

        print("EBS SDK, verification app missing");
        print("   isInstalledApp: " + EbsApi.isInstalledApp(activity));
        // The dialog title is read by dialog() straight after the call, so it belongs to the
        // dialog that this request showed.
        print("   requestEsiaVerification(activity, AUTOMATIC): " + EbsApi.requestEsiaVerification(activity, esia, 1)
                + ", dialog: " + dialog());
        // In CUSTOM mode the printed detail is not a dialog but the action of the next activity
        // started for result, read from the activity's shadow.
        print("   requestEbsVerification(activity, CUSTOM): "
                + EbsApi.requestEbsVerification(activity, ebs, 2, VerificationRequestMode.CUSTOM)
                + ", started " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // requestInstallApp starts an activity, and the data string of that started intent is what
        // gets printed.
        EbsApi.requestInstallApp(activity);
        print("   requestInstallApp opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        print("Deprecated API, verification app missing");
        print("   requestEsiaAuthorization(fragment): " + ru.obretec.mobile.ebs.sdk.EbsApi.requestEsiaAuthorization(
                fragment, new EsiaAuthRequest.Builder().infoSystem("IS-1").esiaAuthUrl("https://esia.example/auth").build(), 3)
                + ", dialog: " + dialog());

        // From here on, each request is answered by VerificationApp.respond, and the matching
        // getter parses the Intent it returns.
        VerificationApp.install(activity);
        print("EBS SDK, verification app installed");
        print("   isInstalledApp: " + EbsApi.isInstalledApp(activity));
        print("   requestEsiaVerification(activity, AUTOMATIC): " + EbsApi.requestEsiaVerification(activity, esia, 4));
        // This is the same code-and-state outcome that EbsPluginTest expects to succeed through
        // the plugin.
        Intent answer = VerificationApp.respond(activity, Outcome.state(0).esia("esia-code-1", "esia-state-1"));
        print("   getEsiaVerificationResult: " + EbsApi.getEsiaVerificationResult(answer));
        print("   requestEbsVerification(fragment, AUTOMATIC): " + EbsApi.requestEbsVerification(fragment, ebs, 5));
        // The errors are one string joined by semicolons; EbsPluginTest shows such a string split
        // into one external error per part.
        answer = VerificationApp.respond(activity, Outcome.state(1).errors("E-101;E-102"));
        print("   getEbsVerificationResult: " + EbsApi.getEbsVerificationResult(answer));
        print("   requestEsiaVerification(fragment, CUSTOM): "
                + EbsApi.requestEsiaVerification(fragment, esia, 6, VerificationRequestMode.CUSTOM));
        // A null state with state(0): EbsPluginTest shows the SDK reporting such an answer as a
        // failure with its own error code.
        answer = VerificationApp.respond(activity, Outcome.state(0).esia("esia-code-2", null));
        print("   getEsiaVerificationResult: " + EbsApi.getEsiaVerificationResult(answer));

        print("Deprecated API, verification app installed");
        print("   requestEbsVerification(activity): " + ru.obretec.mobile.ebs.sdk.EbsApi.requestEbsVerification(
                activity, new VerificationRequest.Builder().infoSystem("IS-1").sessionId("session-2").build(), 7));
        // The deprecated getters parse the same kind of Intent that respond returns to the new
        // API.
        answer = VerificationApp.respond(activity, Outcome.state(0).token("verify-token-2", "2026-12-18"));
        print("   getEbsVerificationResult: " + ru.obretec.mobile.ebs.sdk.EbsApi.getEbsVerificationResult(answer));
        print("   requestEsiaAuthorization(activity): " + ru.obretec.mobile.ebs.sdk.EbsApi.requestEsiaAuthorization(
                activity, new EsiaAuthRequest.Builder().infoSystem("IS-1").esiaAuthUrl("https://esia.example/auth").build(), 8));
        answer = VerificationApp.respond(activity, Outcome.state(0).esia("auth-code-3", "auth-state-3"));
        print("   getEsiaAuthorizationResult: " + ru.obretec.mobile.ebs.sdk.EbsApi.getEsiaAuthorizationResult(answer));

        print("ContactsXFindOptions");
        // The empty object shows the values the options take by default. The second input turns
        // displayName off and phoneNumbers on, so comparing the two lines shows how each flag is
        // read.
        print("   without fields: " + fields(new ContactsXFindOptions(new JSONObject())));
        print("   {fields: {displayName: false, phoneNumbers: true}}: " + fields(new ContactsXFindOptions(
                new JSONObject("{\"fields\": {\"displayName\": false, \"phoneNumbers\": true}}"))));
    }

    /**
     * Reads the most recent alert dialog, so it must run right after the call that showed one, or
     * it reports an earlier dialog.
     */
    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The options' fields, which the contacts search reads in its own package. */
    private static String fields(ContactsXFindOptions options) throws Exception {
        StringBuilder text = new StringBuilder();
        // getDeclaredFields includes private fields, which is why each one is made accessible
        // before it is read. Each field is printed as name=value followed by a space, and the
        // trailing space is trimmed at the end, so fields a and b give "a=x b=y".
        for (Field field : ContactsXFindOptions.class.getDeclaredFields()) {
            field.setAccessible(true);
            text.append(field.getName()).append('=').append(field.get(options)).append(' ');
        }
        return text.toString().trim();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
