/*
 * Drives MainActivity under Robolectric to check the ad consent flow. Started with "de", the app
 * shows a consent dialog whose three answers set the ConsentHelper2022 flags, the AppLovin consent
 * and the stored outside-EEA preference. Started with "us", consent is given without asking and a
 * bottom sheet asks for a birthdate before ads may show. Tests start the activity with startMain
 * and answer with answerConsent, both imported from AdsTestSupport, and read static fields such as
 * ConsentHelper2022.bPersonalizedAds directly. The last test runs a table of dates through the
 * birthdate checks.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.AdsTestSupport.*;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import selmevia.calendar.backup.ics.ui.ImportFragment;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Before
    @After
    public void setUp() {
        reset();
    }

    /** In the EEA: each answer sets the ad flags; Update consent asks again; "No ads" opens the Store. */
    @Test
    public void eeaAnswersAndUpdateConsent() {
        // With "de" the app treats the device as inside the EEA, so the consent dialog is shown
        // and bOutsideEEA stays false.
        MainActivity main = startMain("de");
        // Answer 0 is the one that turns on personalized ads, as the asserts below show.
        answerConsent(0);
        assertTrue(ConsentHelper2022.bPersonalizedAds);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app()));
        assertFalse(PrefsUtil.bOutsideEEA);
        // The default passed to getBoolean is true, so this only passes if false was actually
        // written under sp_outside_eea.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("sp_outside_eea", true));
        assertTrue(((ImportFragment) main.importFragment).bConsentDelayShowAd);

        // The menu is rebuilt and the looper run so the Update consent item's visibility reflects
        // the stored EEA answer.
        main.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.update_consent).isVisible());
        shadowOf(main).clickMenuItem(R.id.update_consent);
        idle();
        // Answer 1 consents without personalization: both ConsentHelper2022 flags end false and
        // AppLovin reports no user consent.
        answerConsent(1);
        assertFalse(ConsentHelper2022.bPersonalizedAds);
        assertFalse(ConsentHelper2022.bNoConsent);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app()));

        shadowOf(main).clickMenuItem(R.id.update_consent);
        idle();
        // Answer 2 is "No ads": it sets bNoConsent and starts UpgradeActivity, which the shadow
        // records as the next started activity.
        answerConsent(2);
        assertTrue(ConsentHelper2022.bNoConsent);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Outside the EEA: automatic consent, then the age gate; bad dates show errors, Done expands "85". */
    @Test
    public void outsideEeaAgeGate() {
        // With "us" consent is granted at once and the age-gate bottom sheet opens instead of the
        // consent dialog.
        MainActivity main = startMain("us");
        ImportFragment importFragment = (ImportFragment) main.importFragment;
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app()));
        assertTrue(PrefsUtil.bOutsideEEA);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet cannot be cancelled, and bConsentDelayShowAd stays false until a valid
        // birthdate is accepted.
        assertFalse(shadowOf(sheet).isCancelable());
        assertFalse(importFragment.bConsentDelayShowAd);

        TextView tvError = sheet.findViewById(R.id.tvErrorMessage);
        TextView month = sheet.findViewById(R.id.txtMonth);
        TextView day = sheet.findViewById(R.id.txtDay);
        TextView year = sheet.findViewById(R.id.txtYear);
        // February has no 30th, so the day error shows even though 2001 is a valid year.
        enter(sheet, "02", "30", "2001");
        assertError(tvError, R.string.age_gate_invalid_day);
        // Any date in next year is after today, so the future-date error shows and the sheet stays
        // open.
        enter(sheet, "02", "01", "" + (new GregorianCalendar().get(GregorianCalendar.YEAR) + 1));
        assertError(tvError, R.string.age_gate_future_date);
        assertTrue(sheet.isShowing());

        // Both fields are cleared so the focus moves below start from empty input: one digit "3"
        // in month moves focus to day, two digits "15" move it to year.
        month.setText("");
        day.setText("");
        month.setText("3");
        assertTrue(day.hasFocus());
        day.setText("15");
        assertTrue(year.hasFocus());
        // A two-digit year is expanded when Done is pressed on the year field: "85" becomes "1985"
        // and the error view is hidden.
        year.setText("85");
        year.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1985", year.getText().toString());
        assertEquals(View.GONE, tvError.getVisibility());
        sheet.findViewById(R.id.btnAgeOk).performClick();
        idle();

        // GregorianCalendar months are zero-based, so 2 is March; the expected value is local
        // midnight of 15 March 1985, stored both in PrefsUtil and in the preferences.
        long born = new GregorianCalendar(1985, 2, 15).getTimeInMillis();
        assertFalse(sheet.isShowing());
        assertEquals(born, PrefsUtil.ageCheckBirthdateTimestampNum);
        assertEquals(born, PreferenceManager.getDefaultSharedPreferences(app()).getLong("sp_age_check_birthdate_timestamp_num", 0));
        assertTrue(importFragment.bConsentDelayShowAd);
        // A 1985 birthdate does not mark the user as age restricted for AppLovin.
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(app()));
    }

    /** Kept answers replay without asking; UNKNOWN changes nothing; a kept "No ads" asks again, no Store; a kept birthday skips the gate. */
    @Test
    public void replayAndConsentOrdinals() {
        startMain("de");
        answerConsent(0);
        // The dialog from the first start is kept; after bPersonalizedAds is cleared by hand, a
        // second start must show no new dialog and still restore the flag from the kept answer.
        Dialog asked = ShadowDialog.getLatestDialog();
        ConsentHelper2022.bPersonalizedAds = false;
        MainActivity main = startMain("de");
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(ConsentHelper2022.bPersonalizedAds);

        // An UNKNOWN consent state passed straight to onConsentInfoUpdate leaves both flags as
        // they were.
        main.onConsentInfoUpdate(new GDPRConsentState(GDPRConsent.UNKNOWN, GDPRLocation.IN_EAA_OR_UNKNOWN), true);
        assertTrue(ConsentHelper2022.bPersonalizedAds);
        assertFalse(ConsentHelper2022.bNoConsent);

        // resetConsent drops the kept answer, so the next start asks again.
        GDPR.getInstance().resetConsent();
        main = startMain("de");
        answerConsent(2);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        asked = ShadowDialog.getLatestDialog();
        // With "No ads" kept, a new start restores bNoConsent but starts no UpgradeActivity and
        // shows a fresh dialog, so the user is asked again.
        ConsentHelper2022.bNoConsent = false;
        main = startMain("de");
        assertTrue(ConsentHelper2022.bNoConsent);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());

        GDPR.getInstance().resetConsent();
        // A stored birthdate lets the outside-EEA start skip the bottom sheet and allow ads at
        // once.
        PrefsUtil.ageCheckBirthdateTimestampNum = birthday(30, 0);
        MainActivity outside = startMain("us");
        assertTrue(((ImportFragment) outside.importFragment).bConsentDelayShowAd);
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(PrefsUtil.bOutsideEEA);
    }

    /** Date validation edges, checked by Done on the year: month 1-12, days of that month (leap years), year from 1900, not after today. */
    @Test
    public void ageGateDateEdges() {
        startMain("us");
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        TextView tvError = sheet.findViewById(R.id.tvErrorMessage);
        Calendar day = Calendar.getInstance();
        // Locale.ROOT keeps the digits ASCII in any default locale, and one is added because
        // Calendar.MONTH is zero-based.
        String today = String.format(Locale.ROOT, "%02d,%02d,%d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.YEAR));
        // Adding a day rolls month and year as needed, so 31 December becomes "01,01" of the next
        // year.
        day.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = String.format(Locale.ROOT, "%02d,%02d,%d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.YEAR));
        // Each case is "month,day,year" with the expected error string id, or 0 where the date
        // must pass. 2000 is a leap year (divisible by 400), so 29 February passes there but fails
        // in 2001; 1899 and an empty year both give the year error.
        Object[][] cases = {{"00,10,1990", R.string.age_gate_invalid_month}, {"13,10,1990", R.string.age_gate_invalid_month},
                {"1a,10,1990", R.string.age_gate_invalid_month}, {"02,29,2001", R.string.age_gate_invalid_day},
                {"02,29,2000", 0}, {"04,31,1990", R.string.age_gate_invalid_day}, {"01,00,1990", R.string.age_gate_invalid_day},
                {"12,31,1990", 0}, {"01,01,1899", R.string.age_gate_invalid_year}, {"01,01,", R.string.age_gate_invalid_year},
                {today, 0}, {tomorrow, R.string.age_gate_future_date}};
        for (Object[] c : cases) {
            // The limit -1 keeps the trailing empty string, so "01,01," gives three parts with an
            // empty year instead of two.
            String[] mdy = ((String) c[0]).split(",", -1);
            ((TextView) sheet.findViewById(R.id.txtMonth)).setText(mdy[0]);
            ((TextView) sheet.findViewById(R.id.txtDay)).setText(mdy[1]);
            TextView year = sheet.findViewById(R.id.txtYear);
            year.setText(mdy[2]);
            // Validation is triggered by Done on the year field, not the OK button.
            year.onEditorAction(EditorInfo.IME_ACTION_DONE);
            if ((Integer) c[1] == 0) {
                // The case string is the failure message, so a failing assert names the date.
                assertEquals(c[0].toString(), View.GONE, tvError.getVisibility());
            } else {
                assertError(tvError, (Integer) c[1]);
            }
        }
    }

    /**
     * Fills all three fields and presses OK, so validation runs through the button path.
     */
    private static void enter(BottomSheetDialog sheet, String month, String day, String year) {
        ((TextView) sheet.findViewById(R.id.txtMonth)).setText(month);
        ((TextView) sheet.findViewById(R.id.txtDay)).setText(day);
        ((TextView) sheet.findViewById(R.id.txtYear)).setText(year);
        sheet.findViewById(R.id.btnAgeOk).performClick();
    }

    /**
     * Passes only if the error view is visible and shows exactly the given string resource.
     */
    private static void assertError(TextView tvError, int stringId) {
        assertEquals(View.VISIBLE, tvError.getVisibility());
        assertEquals(app().getString(stringId), tvError.getText().toString());
    }
}
