/*
 * Checks the result AppPreferenceActivity returns. Opened from the main menu, picking the second
 * week-start entry stores "1" and makes the activity finish with RESULT_OK. A fresh instance left
 * unchanged finishes with RESULT_CANCELED, and it also shows that PrefsUtil already holds the new
 * index.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.AdsTestSupport.*;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    @After
    public void setUp() {
        reset();
    }

    /** Picking another week start in Settings returns RESULT_OK and reloads PrefsUtil; no change returns RESULT_CANCELED. */
    @Test
    public void changeGivesResultOk() {
        AppPreferenceActivity settings = openFromMenu(startMain("de"), R.id.action_settings, AppPreferenceActivity.class);
        ListPreference weekStart = settings.prefMain.findPreference("sp_week_start_index");
        weekStart.performClick();
        idle();
        // Item 1 of the list dialog is the second option, stored as "1".
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("1", weekStart.getValue());

        // Built through setup and pause without any change, so the index read back from PrefsUtil
        // is the one chosen above.
        AppPreferenceActivity unchanged = Robolectric.buildActivity(AppPreferenceActivity.class).setup().pause().get();
        assertEquals(1, PrefsUtil.weekstartIndex);
        unchanged.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
    }
}
