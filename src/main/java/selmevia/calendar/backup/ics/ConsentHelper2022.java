package selmevia.calendar.backup.ics;

import android.content.Context;

import com.michaelflisar.gdprdialog.GDPRSetup;

/**
 * The consent state for ads and what follows each answer.
 */
public class ConsentHelper2022 {
    public static boolean bResponsedConsent = false;
    public static boolean bPersonalizedAds = false;
    public static boolean bNoConsent = false;

    // TODO(issue 4)
    public static void savePreference(Context ctx, boolean bOutsideEEA) {
    }

    // TODO(issue 4)
    public static void setShowSimpleAds(Context ctx, Runnable showAdRunnable, boolean bAgeVerification) {
    }

    // TODO(issue 4)
    public static void setShowAllAds(Context ctx, Runnable showAdRunnable) {
    }

    // TODO(issue 4)
    public static void automaticConsentLogic(Context ctx, boolean bAgeVerification, Runnable showAdRunnable) {
    }

    // TODO(issue 4)
    public static GDPRSetup getGDPRSetup(String privacyPolicyUrl) {
        return new GDPRSetup().withPrivacyPolicy(privacyPolicyUrl).withAllowNoConsent(true);
    }
}
