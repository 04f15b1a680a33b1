/*
 * Runs the ad-consent flow for activities that extend it, on top of the billing and rating setup
 * in IABActionBarMainActivity. handleConsent2022 stores the caller's ad callbacks and options in
 * fields and then asks the GDPR library whether consent must be collected. The library answers
 * through onConsentNeedsToBeRequested, which shows its dialog, or through onConsentInfoUpdate,
 * which writes the result into ConsentHelper2022 and the AppLovin settings and starts or stops
 * ads. The options menu shows an update_consent item once a consent answer exists for an EEA,
 * unknown or undefined location, and choosing that item resets consent and runs the flow again.
 */
package selmevia.calendar.backup.ics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.safedk.android.utils.Logger;

public class GDPRAppCompatActivity extends IABActionBarMainActivity implements GDPR.IGDPRCallback {
    /**
     * Built from the privacy policy URL in handleConsent2022 and reused by every dialog shown from
     * the callbacks; it stays null until that call gets this far.
     */
    @Nullable
    public GDPRSetup mSetup = null;
    /**
     * When true, a user outside the EEA who refused consent is shown the consent dialog again.
     */
    public boolean bShowBottomSheet = true;
    /**
     * Ad callbacks kept from the last handleConsent2022 call, because the consent result arrives
     * later in a callback that can reach them only through these fields; a null callback is
     * skipped.
     */
    @Nullable
    public Runnable showAdRunnable = null;
    @Nullable
    public Runnable hideAdRunnable = null;
    /**
     * Passed on to ConsentHelper2022.automaticConsentLogic when consent is automatic.
     */
    public boolean bAgeVerification = false;
    /**
     * Each flag is set once its item is found in an inflated menu and is never reset; together
     * they gate the consent menu handling below.
     */
    public boolean bMenuMaxDebuggerFound = false;
    public boolean bMenuUpdateConsentFound = false;

    public GDPRAppCompatActivity() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are looked up before super runs, so a subclass has to inflate its menu first and
        // then call this method.
        if (menu != null) {
            MenuItem debuggerItem = menu.findItem(R.id.action_debugger);
            MenuItem updateConsentItem = menu.findItem(R.id.update_consent);
            if (debuggerItem != null) {
                this.bMenuMaxDebuggerFound = true;
            }

            if (updateConsentItem != null) {
                this.bMenuUpdateConsentFound = true;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is only ever made visible here, never hidden, and only after
        // onConsentInfoUpdate has set bResponsedConsent; a library failure is printed and leaves
        // the menu unchanged.
        if (this.bMenuUpdateConsentFound && ConsentHelper2022.bResponsedConsent && menu != null) {
            try {
                GDPRConsentState consentState = GDPR.getInstance().getConsentState();
                if (consentState != null) {
                    GDPRLocation location = consentState.getLocation();
                    if (location != null && (
                            location == GDPRLocation.IN_EAA_OR_UNKNOWN ||
                                    location == GDPRLocation.UNDEFINED)) {
                        MenuItem menuItem = menu.findItem(R.id.update_consent);
                        if (menuItem != null) {
                            menuItem.setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Either flag is enough, but the selected item must still be update_consent.
        if ((this.bMenuMaxDebuggerFound || this.bMenuUpdateConsentFound) &&
                item.getItemId() == R.id.update_consent) {
            // Clearing the stored consent first makes the library ask again; the rerun passes null
            // runnables, which replace the stored ones, so the next result neither shows nor hides
            // ads through them.
            GDPR.getInstance().resetConsent();
            this.handleConsent2022(this, null, null, true, false);
        }
        return super.onOptionsItemSelected(item);
    }

    public void handleConsent2022(Context context, @Nullable Runnable showAdRunnable, @Nullable Runnable hideAdRunnable, boolean bShowBottomSheet, boolean bAgeVerification) {
        try {
            Log.d("CalendarBackup", "*** STATE check...");

            // Fields are set before the library call because the callbacks read these fields, not
            // the parameters.
            this.showAdRunnable = showAdRunnable;
            this.hideAdRunnable = hideAdRunnable;
            this.bShowBottomSheet = bShowBottomSheet;
            this.bAgeVerification = bAgeVerification;
            // init has to come before checkIfNeedsToBeShown; any exception is logged and
            // swallowed, which can leave mSetup from an earlier call or null.
            GDPR.getInstance().init(this);
            this.mSetup = ConsentHelper2022.getGDPRSetup(context.getString(R.string.privacy_policy_url));
            GDPR.getInstance().checkIfNeedsToBeShown(this, this.mSetup);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CalendarBackup", "*** ERR: " + e.getMessage());
        }

    }

    @Override
    public void onConsentInfoUpdate(final GDPRConsentState consentState, final boolean isEea) {
        // Fields are copied once so both branches work from one snapshot.
        GDPRSetup setup = this.mSetup;
        Runnable showAdRunnable = this.showAdRunnable;
        Runnable hideAdRunnable = this.hideAdRunnable;
        boolean bShowBottomSheet = this.bShowBottomSheet;
        boolean bAgeVerification = this.bAgeVerification;

        // Set for every result, so onPrepareOptionsMenu may show the update item from now on.
        ConsentHelper2022.bResponsedConsent = true;

        Context context = this;
        if (isEea) {
            // UNKNOWN matches no case and changes nothing.
            switch (consentState.getConsent()) {
                // Refusal saves the preference as false, marks ads as non-personalized and
                // refused, tells AppLovin there is no consent, hides ads and opens
                // UpgradeActivity.
                case NO_CONSENT:
                    ConsentHelper2022.savePreference(context, false);
                    ConsentHelper2022.bPersonalizedAds = false;
                    ConsentHelper2022.bNoConsent = true;

                    // No consent. Not allowed to track.
                    AppLovinPrivacySettings.setHasUserConsent(false, context);

                    if (hideAdRunnable != null)
                        hideAdRunnable.run();

                    Intent intent = new Intent();
                    intent.setClass(this, UpgradeActivity.class);
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent);

                    break;

                case NON_PERSONAL_CONSENT_ONLY:
                    ConsentHelper2022.savePreference(context, false);
                    ConsentHelper2022.bPersonalizedAds = false;
                    ConsentHelper2022.bNoConsent = false;

                    // Simple ads
                    ConsentHelper2022.setShowSimpleAds(context, showAdRunnable, false);

                    break;

                case PERSONAL_CONSENT:
                    ConsentHelper2022.savePreference(context, false);
                    ConsentHelper2022.bPersonalizedAds = true;
                    ConsentHelper2022.bNoConsent = false;

                    // Show personalized ads
                    ConsentHelper2022.setShowAllAds(context, showAdRunnable);

                    break;

                // Only automatic consent saves the preference as true; the rest of the decision is
                // left to automaticConsentLogic with the age flag.
                case AUTOMATIC_PERSONAL_CONSENT:
                    ConsentHelper2022.savePreference(context, true);
                    ConsentHelper2022.bPersonalizedAds = true;
                    ConsentHelper2022.bNoConsent = false;
                    ConsentHelper2022.automaticConsentLogic(context,
                            bAgeVerification, showAdRunnable);

                    break;
            }
        }
        else {
            // Outside the EEA every case matches the EEA branch except NO_CONSENT, which shows the
            // dialog again instead of opening UpgradeActivity.
            switch (consentState.getConsent()) {
                case NO_CONSENT:
                    ConsentHelper2022.savePreference(context, false);
                    ConsentHelper2022.bPersonalizedAds = false;
                    ConsentHelper2022.bNoConsent = true;

                    // No consent. Not allowed to track.
                    AppLovinPrivacySettings.setHasUserConsent(false, context);

                    if (hideAdRunnable != null)
                        hideAdRunnable.run();

                    try {
                        // isEea is false in this branch, so the dialog depends on bShowBottomSheet
                        // and on the activity not finishing; it is opened with IN_EAA_OR_UNKNOWN,
                        // not the user's detected location.
                        if (bShowBottomSheet && !isEea) {
                            if (consentState.getConsent() == GDPRConsent.NO_CONSENT &&
                                    !this.isFinishing()) {
                                GDPR.getInstance().showDialog(this, setup, GDPRLocation.IN_EAA_OR_UNKNOWN);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case NON_PERSONAL_CONSENT_ONLY:
                    ConsentHelper2022.savePreference(context, false);
                    ConsentHelper2022.bPersonalizedAds = false;
                    ConsentHelper2022.bNoConsent = false;

                    // Simple ads
                    ConsentHelper2022.setShowSimpleAds(context, showAdRunnable, false);

                    break;

                case PERSONAL_CONSENT:
                    ConsentHelper2022.savePreference(context, false);
                    ConsentHelper2022.bPersonalizedAds = true;
                    ConsentHelper2022.bNoConsent = false;

                    // Show personalized ads
                    ConsentHelper2022.setShowAllAds(context, showAdRunnable);

                    break;

                case AUTOMATIC_PERSONAL_CONSENT:
                    ConsentHelper2022.savePreference(context, true);
                    ConsentHelper2022.bPersonalizedAds = true;
                    ConsentHelper2022.bNoConsent = false;
                    ConsentHelper2022.automaticConsentLogic(context,
                            bAgeVerification, showAdRunnable);

                    break;
            }
        }
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        // Skipped while finishing, so no dialog is attached to an activity that is closing.
        if (!this.isFinishing()) {
            GDPR gdpr = GDPR.getInstance();
            GDPRSetup setup = this.mSetup;
            GDPRLocation location = data.getLocation();
            gdpr.showDialog(this, setup, location);
        }

    }

    /**
     * Logs a fixed line, then starts the intent on the given context; a null intent starts
     * nothing.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static enum AppLovinAdsType {
        BANNER,
        MREC,
        INTER;

        private AppLovinAdsType() {
        }
    }
}
