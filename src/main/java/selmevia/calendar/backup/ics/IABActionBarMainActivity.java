/*
 * Base activity that, on creation, connects to Play Billing when Google Play services is available
 * and restores purchases once setup succeeds, marks the first launch as done, and may ask the user
 * to rate the app. The rating prompt appears only while PrefsUtil.bAskRate is true, a store
 * package is installed and at least three days have passed since install; either answer clears
 * bAskRate for good. onDestroy closes the billing connection that onCreate opened.
 */
package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.safedk.android.utils.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IABActionBarMainActivity extends AppCompatActivity {
    /**
     * The activity itself, used as the context for preferences and for the rating dialog.
     */
    public Context ctx = this;
    @Nullable
    public BillingClient billingClient = null;

    public IABActionBarMainActivity() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean bGotGooglePlayService = false;

        // Any exception here leaves bGotGooglePlayService false, so billing is skipped instead of
        // the activity failing.
        try {
            GoogleApiAvailabilityLight gglAPI = GoogleApiAvailabilityLight.getInstance();
            if (gglAPI.isGooglePlayServicesAvailable(this) ==
                    ConnectionResult.SUCCESS) {
                bGotGooglePlayService = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bGotGooglePlayService) {
            Log.d("CalendarBackup", "*** Restoring orders...");
            this.billingClient = BillingClient.newBuilder(this)
                    .setListener(new PurchaseUpdateListener(this))
                    .enablePendingPurchases()
                    .build();
            // startConnection returns at once; the purchase query runs later in
            // RestoreOnSetupListener, not in this method.
            this.billingClient.startConnection(new RestoreOnSetupListener(this));
        }

        if (PrefsUtil.bFirstLaunch) {
            // getDefault sets the static PrefsUtil.ctx that the next line writes through, so it
            // must run first; the stored false is what a later reloadAll reads back.
            PrefsUtil.getDefault(ctx);
            PrefsUtil.putBoolean(PrefsUtil.ctx, "sp_first_launch", false);
            PrefsUtil.bFirstLaunch = false;
        }

        if (PrefsUtil.bAskRate) {
            boolean bFoundStore = false;
            long appInstalledTimestamp;
            try {
                appInstalledTimestamp = this.ctx.getPackageManager()
                        .getPackageInfo(this.ctx.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A failed lookup gives -1, one millisecond before the epoch, so diffDays becomes
                // the whole time since the epoch in days and passes the three-day check.
                appInstalledTimestamp = -1L;
            }
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarAppInstalledTime = Calendar.getInstance();
            calendarAppInstalledTime.setTimeInMillis(appInstalledTimestamp);
            Date appInstalledDate = calendarAppInstalledTime.getTime();
            Date now = calendarNow.getTime();
            // abs makes the order of the two times irrelevant, and dividing by 86400000 ms per day
            // truncates: an install 2 days 20 hours ago gives 244800000 / 86400000 = 2, too few,
            // while exactly 3 days gives 3.
            long diff = Math.abs(appInstalledDate.getTime() - now.getTime());
            long diffDays = diff / 86400000L;

            try {
                PackageManager pm = this.getPackageManager();
                // MATCH_UNINSTALLED_PACKAGES also lists apps uninstalled with their data kept, so
                // such a store still counts as found.
                List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
                Iterator<PackageInfo> iterator = packages.iterator();

                while (iterator.hasNext()) {
                    PackageInfo packageInfo = iterator.next();
                    // Either store package name is enough and ends the search.
                    if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")) {
                        bFoundStore = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // When the package list can't be read, assume a store is present
                bFoundStore = true;
            }

            if (bFoundStore && diffDays >= 3L) {
                this.showRatingMessageDialog();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // billingClient is null when onCreate skipped billing.
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showRatingMessageDialog() {
        final String title = this.getString(R.string.rate);
        final String msg = this.getString(R.string.do_you_rate);
        final String yes = this.getString(R.string.yes);
        final String no = this.getString(R.string.no);
        // Both answers persist bAskRate as false, so the prompt is not offered again once that is
        // stored.
        final DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + IABActionBarMainActivity.this.getPackageName());
                Intent goToMarket = new Intent("android.intent.action.VIEW", uri);

                // When no app handles the market URI the exception is ignored and the prompt is
                // still marked as answered.
                try {
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(IABActionBarMainActivity.this, goToMarket);
                } catch (ActivityNotFoundException e) {
                }

                PrefsUtil.getDefault(IABActionBarMainActivity.this.ctx).setAskRate(false);
            }
        };
        final DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtil.getDefault(IABActionBarMainActivity.this.ctx).setAskRate(false);
            }
        };
        Util.showOkCancelDialog(ctx, title, msg, yes, no, yesClickListener, noClickListener);
    }

    /**
     * Logs a fixed line, then starts the intent on the activity; a null intent starts nothing.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static class PurchaseUpdateListener implements PurchasesUpdatedListener {
        public PurchaseUpdateListener(IABActionBarMainActivity activity) {}

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {}
    }

    /**
     * Receives the result of the connection started in onCreate; onBillingServiceDisconnected does
     * nothing.
     */
    public static class RestoreOnSetupListener implements BillingClientStateListener {
        public final IABActionBarMainActivity activity;

        public RestoreOnSetupListener(IABActionBarMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Any result but OK skips the query.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // billingClient is assigned before startConnection is called, so it is set by the
                // time this runs.
                UpgradeActivity.queryPurchasedItems(activity, activity.billingClient, null);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {}
    }
}
