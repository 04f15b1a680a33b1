package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.AdsTestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Read when the test instance is built, before emailLineRule sets the brand to HUAWEI, so
     * setUp can restore the real value.
     */
    private final String brand = Build.BRAND;

    /**
     * Both annotations are present so that a test's changes to statics and the brand do not leak
     * into the next test.
     */
    @Before
    @After
    public void setUp() {
        reset();
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    /** Version line, copyright year, the licence dialog from assets at 12 sp, the privacy link. */
    @Test
    public void aboutFromMenu() throws Exception {
        AboutActivity about = openFromMenu(startMain("de"), R.id.action_about, AboutActivity.class);
        // The line must end like " (360x640dp / 720x1280px / en-us-)". The locale part is fixed
        // even though the network country is "de".
        assertTrue(about.tvVersionName.getText().toString().matches(".* \\(\\d+x\\d+dp / \\d+x\\d+px / en-us-\\)"));
        assertTrue(about.tvBy.getText().toString().contains("" + Calendar.getInstance().get(Calendar.YEAR)));

        about.tvLicense.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The "\A" delimiter makes the whole licence file one token, which must equal the dialog's
        // message exactly.
        try (InputStream in = app().getAssets().open("license.txt")) {
            assertEquals(new Scanner(in).useDelimiter("\\A").next(), message.getText().toString());
        }
        // 12 sp is turned into pixels with the current display metrics, and 0.01 px of float error
        // is allowed.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, about.getResources().getDisplayMetrics()),
                message.getTextSize(), 0.01);

        about.tvPrivacyPolicy.performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app().getString(R.string.privacy_policy_url), link.getDataString());
    }

    /** The e-mail line shows without a Play Store or on a Huawei device, else not. */
    @Test
    public void emailLineRule() {
        // No Play Store package is installed at first, so the line is shown.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AboutActivity.class).setup().get().tvEmail.getVisibility());
        installPlayStore();
        assertEquals(View.GONE, Robolectric.buildActivity(AboutActivity.class).setup().get().tvEmail.getVisibility());
        // The Play Store stays installed here, so only the brand brings the line back.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AboutActivity.class).setup().get().tvEmail.getVisibility());
    }
}
