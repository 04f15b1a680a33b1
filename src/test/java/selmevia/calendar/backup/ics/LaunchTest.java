/*
 * Runs the launch flow with Robolectric against a real CalendarProvider. On Done, the
 * StartActivity intro asks for the calendar permissions; a grant forwards to MainActivity and
 * finishes the intro, while a refusal shows a dialog and the intro stays. Each activity checks the
 * permissions when it is created, so MainActivity without them bounces back to StartActivity, and
 * StartActivity with them forwards at once. The remaining tests start through startMain with
 * permissions granted and check the four tabs, the options menu, and that the app's start brings
 * up the ads SDK.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;



import com.android.providers.calendar.CalendarProvider;
import com.applovin.sdk.AppLovinSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Launch and calendar permissions, the main screen's tabs and menu, the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the calendar provider under the com.android.calendar authority so that the
        // activities' calendar queries resolve.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /** Opens the intro as the launcher does and presses Done; the app asks for both permissions. */
    private StartActivity pressDone() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView privacy = start.findViewById(R.id.tvPrivacyPolicy);
        assertEquals(app.getString(R.string.privacy_policy), privacy.getText().toString());
        // The first Button found among the intro's views is taken as Done, so this breaks if
        // another button comes earlier in the layout.
        findButton(start.getWindow().getDecorView()).performClick();
        assertArrayEquals(MainActivity.CALENDAR_PERMISSIONS_REQUIRED,
                shadowOf(start).getLastRequestedPermission().requestedPermissions);
        return start;
    }

    /**
     * Depth-first search in child order that returns the first Button, or null when the tree holds
     * none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Permissions are granted before the activity is built, so MainActivity stays instead of
     * bouncing to StartActivity.
     */
    private MainActivity startMain() {
        shadowOf(app).grantPermissions(MainActivity.CALENDAR_PERMISSIONS_REQUIRED);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void introThenGrantedOpensMain() {
        StartActivity start = pressDone();
        // Granting in the shadow as well keeps any permission check inside the callback in line
        // with the results passed in.
        shadowOf(app).grantPermissions(MainActivity.CALENDAR_PERMISSIONS_REQUIRED);
        // Request code 1 with grant results of 0, which is PackageManager.PERMISSION_GRANTED; the
        // -1 used in the next test is PERMISSION_DENIED.
        start.onRequestPermissionsResult(1, MainActivity.CALENDAR_PERMISSIONS_REQUIRED, new int[]{0, 0});
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void refusedShowsTheReasonAndStays() {
        StartActivity start = pressDone();
        start.onRequestPermissionsResult(1, MainActivity.CALENDAR_PERMISSIONS_REQUIRED, new int[]{-1, -1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.require_calendar_permission), shadowOf(dialog).getMessage().toString());
        // Drains every started intent and requires each to be implicit, so no explicit screen such
        // as MainActivity was opened.
        for (Intent started; (started = shadowOf(start).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        assertFalse(start.isFinishing());
    }

    @Test
    public void permissionsDecideBetweenTheScreens() {
        // No permission has been granted yet in this test, so MainActivity redirects and finishes.
        MainActivity bounced = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), shadowOf(bounced).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bounced.isFinishing());

        shadowOf(app).grantPermissions(MainActivity.CALENDAR_PERMISSIONS_REQUIRED);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void tabsSwitchFragmentAndTitle() {
        MainActivity main = startMain();
        assertEquals(app.getString(R.string.title_export_calendar_data), main.getTitle().toString());
        // The last tab is Export, so the loop also checks switching back to the starting screen.
        int[] tabs = {R.id.navigation_import, R.id.navigation_manage, R.id.navigation_help, R.id.navigation_export};
        int[] titles = {R.string.title_import_calendar_data, R.string.title_manage_local_calendar,
                R.string.title_help_calendar_data, R.string.title_export_calendar_data};
        for (int i = 0; i < tabs.length; i++) {
            main.navView.setSelectedItemId(tabs[i]);
            // Runs the pending fragment transaction before the title and visibility are read.
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(titles[i]), main.getTitle().toString());
            assertTrue(main.active.isVisible());
            // Exactly one of the four fragments may be visible after each switch, and it must be
            // the active one.
            int shown = 0;
            for (androidx.fragment.app.Fragment f : new androidx.fragment.app.Fragment[]{main.exportFragment,
                    main.importFragment, main.manageFragment, main.helpFragment}) {
                shown += f.isVisible() ? 1 : 0;
            }
            assertEquals(1, shown);
        }
    }

    @Test
    public void optionsMenuOffersStoreAboutSettings() {
        MainActivity main = startMain();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_store).isVisible());
        assertTrue(menu.findItem(R.id.action_about).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        assertFalse(menu.findItem(R.id.action_rate).isVisible());
        assertFalse(menu.findItem(R.id.update_consent).isVisible());
    }

    @Test
    public void appStartInitialisesAds() throws InterruptedException {
        AppLovinSdk sdk = AppLovinSdk.getInstance(app);
        // The SDK's start runs on its own threads, which post to the main looper with delays.
        for (int i = 0; i < 200 && !sdk.getSettings().isMuted(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        // Checks that start-up set the mediation provider to max and muted the SDK; if the loop
        // above ran all 200 rounds without the mute, this fails.
        assertEquals("max", sdk.getMediationProvider());
        assertTrue(sdk.getSettings().isMuted());
    }
}
