// Stand-in for the GDPR consent dialog library (served only by JitPack). The answer is kept in
// SharedPreferences; the location comes from the device's country (network, then SIM, then the
// locale) against the EEA country list. A kept answer is replayed, a user outside the EEA gets
// automatic personal consent, anyone else is asked with a plain dialog. The callback's boolean
// tells whether the state is new: true for an answer just given, false for a replayed one.
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GDPR {
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");
    private static final GDPR instance = new GDPR();
    private SharedPreferences prefs;
    private Context context;

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    public static GDPR getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
    }

    public GDPRConsentState getConsentState() {
        return new GDPRConsentState(GDPRConsent.values()[prefs.getInt("consent", 0)],
                GDPRLocation.values()[prefs.getInt("location", 0)]);
    }

    public void resetConsent() {
        prefs.edit().remove("consent").remove("location").apply();
    }

    /**
     * This stub ignores setup and reads the location at once from the telephony service or the
     * locale. The library checks location with the methods configured in GDPRSetup before it calls
     * back.
     */
    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(T activity, GDPRSetup setup) {
        GDPRConsentState kept = getConsentState();
        GDPRLocation location = findLocation();
        if (kept.getConsent() != GDPRConsent.UNKNOWN) {
            activity.onConsentInfoUpdate(kept, false);
        } else if (location == GDPRLocation.NOT_IN_EAA) {
            activity.onConsentInfoUpdate(keep(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location), true);
        } else {
            activity.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
        }
    }

    /**
     * This stub shows a plain AlertDialog list with fixed English labels and the policy URL in its
     * title. The library shows its own consent dialog, whose texts and links come from GDPRSetup.
     */
    public void showDialog(final AppCompatActivity activity, GDPRSetup setup, final GDPRLocation location) {
        final ArrayList<GDPRConsent> answers = new ArrayList<>(Arrays.asList(
                GDPRConsent.PERSONAL_CONSENT, GDPRConsent.NON_PERSONAL_CONSENT_ONLY));
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("Yes, show me personalised ads",
                "Show me ads that are not personalised"));
        if (setup.bAllowNoConsent) {
            answers.add(GDPRConsent.NO_CONSENT);
            labels.add("No ads: see the paid options");
        }
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy: " + setup.privacyPolicyUrl)
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GDPRConsentState state = keep(answers.get(which), location);
                        ((IGDPRCallback) activity).onConsentInfoUpdate(state, true);
                    }
                })
                .show();
    }

    private GDPRConsentState keep(GDPRConsent consent, GDPRLocation location) {
        prefs.edit().putInt("consent", consent.ordinal()).putInt("location", location.ordinal()).apply();
        return new GDPRConsentState(consent, location);
    }

    private GDPRLocation findLocation() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            return GDPRLocation.IN_EAA_OR_UNKNOWN;
        }
        return EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT)) ? GDPRLocation.IN_EAA_OR_UNKNOWN
                : GDPRLocation.NOT_IN_EAA;
    }
}
