/*
 * Checks the rating prompt shown when MainActivity starts. It needs a store app installed and at
 * least three days since first install, and either answer turns further prompts off.
 * AdsTestSupport's reset runs before and after every test, so no state carries from one test to
 * the next.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.AdsTestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    @Before
    @After
    public void setUp() {
        reset();
    }

    private static void installedDaysAgo(int days) {
        // Moves the first install time back by the given days plus one minute, so the elapsed time
        // is never just short of the count; for 3 days that is 259,200,000 + 60,000 ms before now.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 86400000L - 60000L;
    }

    /** With a store app and 3 days since install the prompt shows; Yes opens the store listing and stops prompts. */
    @Test
    public void promptAfterThreeDays() {
        installPlayStore();
        installedDaysAgo(3);
        MainActivity main = startMain("de");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.do_you_rate), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
        // Yes clears both the in-memory flag and the stored sp_ask_rate preference.
        assertFalse(PrefsUtil.bAskRate);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("sp_ask_rate", true));
    }

    /** The three-day rule, the store rule, and No also stopping the prompts. */
    @Test
    public void noPromptEarlyOrWithoutStoreOrAfterNo() {
        // Five days have passed but no store app is installed yet, so there is no prompt.
        installedDaysAgo(5);
        startMain("de");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        installPlayStore();
        // The store is present but only two days have passed, so there is still no prompt.
        installedDaysAgo(2);
        startMain("de");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        installedDaysAgo(3);
        startMain("de");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(PrefsUtil.bAskRate);
        // Clears the remembered dialog so the null check below sees only what the new start shows.
        ShadowAlertDialog.reset();
        startMain("de");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
