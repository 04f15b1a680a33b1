package selmevia.calendar.backup.ics;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPRSetup;

/**
 * The consent state for ads and what follows each answer.
 */
public class ConsentHelper2022 {
    public static boolean bResponsedConsent = false;
    public static boolean bPersonalizedAds = false;
    public static boolean bNoConsent = false;

    /**
     * Keeps whether the user is outside the EEA, which the ad code reads.
     */
    public static void savePreference(Context ctx, boolean bOutsideEEA) {
        PrefsUtil.putBoolean(ctx, "sp_outside_eea", bOutsideEEA);
        PrefsUtil.bOutsideEEA = bOutsideEEA;
    }

    /**
     * Non-personalized ads: no consent for the SDK, then the ad. The callers pass false.
     */
    public static void setShowSimpleAds(Context ctx, Runnable showAdRunnable, boolean bAgeVerification) {
        AppLovinPrivacySettings.setHasUserConsent(false, ctx);
        if (showAdRunnable != null) {
            showAdRunnable.run();
        }
    }

    /**
     * Personalized ads: consent for the SDK, then the ad.
     */
    public static void setShowAllAds(Context ctx, Runnable showAdRunnable) {
        AppLovinPrivacySettings.setHasUserConsent(true, ctx);
        if (showAdRunnable != null) {
            showAdRunnable.run();
        }
    }

    /**
     * Outside the EEA: consent for the SDK; the age gate first when asked and no birthday is kept,
     * its OK runs the ad; else the ad at once.
     */
    public static void automaticConsentLogic(Context ctx, boolean bAgeVerification, Runnable showAdRunnable) {
        AppLovinPrivacySettings.setHasUserConsent(true, ctx);
        if (bAgeVerification && !PrefsUtil.IsAgeVerified_nonEEAUser()) {
            AgeGateHelperUtil.showAgeGate(ctx, true, showAdRunnable);
        } else if (showAdRunnable != null) {
            showAdRunnable.run();
        }
    }

    /**
     * The dialog offers "no ads" too, since GDPRAppCompatActivity sends that answer to the Store.
     */
    public static GDPRSetup getGDPRSetup(String privacyPolicyUrl) {
        return new GDPRSetup().withPrivacyPolicy(privacyPolicyUrl).withAllowNoConsent(true);
    }
}
