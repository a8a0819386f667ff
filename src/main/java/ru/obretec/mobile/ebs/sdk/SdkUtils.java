package ru.obretec.mobile.ebs.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import ru.obretec.ebs.sdk.EbsSdkUtils;

@Deprecated
final class SdkUtils {

    /**
     * The only store packages openInstallApp will pin the market intent to; any other activity
     * that resolves it is skipped.
     */
    private static final String GOOGLE_MARKET_PACKAGE = "com.google.market";
    private static final String GOOGLE_VENDING_PACKAGE = "com.google.vending";
    private static final String ANDROID_VENDING_PACKAGE = "com.android.vending";

    private static final String TAG = "SdkUtils";

    private SdkUtils() {
    }

    public static Intent getAppIntent() {
        return new Intent()
            .setAction("ru.obretec.mobile.ebs.EBS_AUTH")
            .addCategory(Intent.CATEGORY_DEFAULT);
    }

    public static boolean isAppInstalled(Context context, String selectedApp) {
        return EbsSdkUtils.isSdkInstalled(context);
    }

    public static void openInstallApp(Context context, String packageName) {
        Intent installAppIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Stays false when the query throws or no listed store resolves the intent, and that
        // routes control to the web fallback.
        boolean hasMarket = false;

        try {
            List<ResolveInfo> availableMarkets = context.getPackageManager()
                .queryIntentActivities(installAppIntent, 0);
            for (final ResolveInfo app : availableMarkets) {
                if ((app.activityInfo.applicationInfo.packageName.equals(ANDROID_VENDING_PACKAGE))
                    || (app.activityInfo.applicationInfo.packageName.equals(GOOGLE_VENDING_PACKAGE))
                    || (app.activityInfo.applicationInfo.packageName.equals(GOOGLE_MARKET_PACKAGE))) {
                    // Setting the component makes the intent explicit, so the matched store opens
                    // directly.
                    installAppIntent.setComponent(new ComponentName(app.activityInfo.applicationInfo.packageName,
                        app.activityInfo.name));
                    hasMarket = true;
                    // The first match wins, in the order the package manager returned the
                    // activities.
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error check hasMarket", e);
        }

        if (hasMarket) {
            try {
                // NEW_TASK is needed because the context may not be an Activity.
                installAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(installAppIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error open app market", e);
            }
        } else {
            try {
                // Web fallback: for packageName "a.b" the URL ends in "details?id=a.b". Only
                // NEW_TASK is added here.
                Intent webPageAppIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                webPageAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(webPageAppIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error open web market", e);
            }
        }
    }

}
