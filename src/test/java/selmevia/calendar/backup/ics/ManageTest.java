/*
 * Exercises the Manage tab on five seeded calendars: one local, and four in a Google account with
 * different access levels. The setup also adds two account colours and one event each in Work and
 * Phone. Rows are read through the fragment's adapter, the row menu opens from a row's ivMore
 * view, and each action runs through performIdentifierAction followed by idle so its dialog or
 * provider write finishes before the checks. Results are confirmed in the provider rows through
 * t.rows and in the list text, which shows name, account type and event count.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static selmevia.calendar.backup.ics.CalendarTestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import selmevia.calendar.backup.ics.ui.ImportFragment;
import selmevia.calendar.backup.ics.ui.ManageFragment;

/**
 * The Manage list and its create button, the row menu (back up, colour, clear, remove,
 * rename) with its rules by access level, and the Help tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    final CalendarTestSupport t = new CalendarTestSupport();
    ManageFragment m;
    long work, phone;

    @Before
    public void setUp() {
        work = t.calendar("Work", "me@example.com", GOOGLE, 700, 0xFF3366CC);
        phone = t.calendar("Phone", "phone", "LOCAL", 700, 0);
        t.calendar("Team", "me@example.com", GOOGLE, 600, 0);
        t.calendar("Holidays", "me@example.com", GOOGLE, 200, 0);
        t.calendar("Invites", "me@example.com", GOOGLE, 300, 0);
        // These two account colours are what the colour grid offers for Work; keys 1 and 2 come
        // back as calendar_color_index.
        t.color("me@example.com", GOOGLE, "1", 0xFFAA0000);
        t.color("me@example.com", GOOGLE, "2", 0xFF00AA00);
        t.event(work, "Meeting", ms("2024-03-05T10:00", "UTC"), ms("2024-03-05T11:00", "UTC"), false);
        t.event(phone, "Dentist", ms("2024-03-06T10:00", "UTC"), ms("2024-03-06T11:00", "UTC"), false);
        t.start();
        t.tab(R.id.navigation_manage);
        m = (ManageFragment) t.main.manageFragment;
    }

    @After
    public void tearDown() {
        t.close();
    }

    /**
     * Opens the row menu of the calendar shown under that name. Rows are made by the adapter: the
     * list is no longer laid out once a picker has started with a scene transition.
     */
    Menu menu(String name) {
        // Matches on the row's displayed name, so a renamed calendar must be looked up by its new
        // name; throws when no row has it.
        for (int i = 0; i < m.adapter.getCount(); i++) {
            View row = m.adapter.getView(i, null, m.lvCalendar);
            if (name.equals(((TextView) row.findViewById(R.id.tvTargetCalendarName)).getText().toString())) {
                click(row.findViewById(R.id.ivMore));
                return m.adapter.popup.getMenu();
            }
        }
        throw new AssertionError("no row " + name);
    }

    void pick(String name, int action) {
        // idle lets the action's dialog or provider update finish before the caller looks.
        menu(name).performIdentifierAction(action, 0);
        idle();
    }

    String list() {
        return rows(m.adapter, m.lvCalendar);
    }

    /**
     * Depth-first search for the first view of the given type. The loop condition skips the
     * children of anything that is not a ViewGroup, and null means no match.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void manageListsCalendarsAndCreatesLocalOnes() {
        assertEquals(t.main.getString(R.string.title_manage_local_calendar), t.main.getTitle().toString());
        String list = list();
        assertTrue(list, list.contains("Work\nGoogle (1)\n") && list.contains("Phone\nLocal (on this device) (1)\n"));
        // The blank name comes first and must create nothing; only Trip is expected afterwards.
        for (String name : new String[]{"  ", "Trip"}) {
            click(m.fabAddLocalCalendar);
            AlertDialog d = dialog();
            d.<EditText>findViewById(R.id.txtCalendarName).setText(name);
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        // Exactly one row matches any of Trip, the empty name or the two spaces, so the blank
        // entry created no calendar. Trip is local, at level 700 and visible.
        assertEquals("[account_type=LOCAL|calendar_access_level=700|visible=1]", t.rows(Calendars.CONTENT_URI,
                "calendar_displayName IN ('Trip','','  ')", "account_type", "calendar_access_level", "visible").toString());
        assertTrue(list().contains("Trip\nLocal (on this device) (0)\n"));
        assertEquals(t.main.getString(R.string.local_calendar_created, "Trip"), snackbar(t.main));

        t.tab(R.id.navigation_help);
        assertEquals(t.main.getString(R.string.title_help_calendar_data), t.main.getTitle().toString());
        assertTrue(texts(t.main.helpFragment.getView()).contains(t.main.getString(R.string.help_import_text)));
    }

    @Test
    public void rowMenuBacksUpRecoloursRenamesClearsAndRemoves() throws Exception {
        // choose(0) leads to a create-document picker. The suggested title is the display name
        // plus .ics, and the written file holds the Dentist event.
        pick("Phone", R.id.action_backup);
        choose(0);
        File out = new File(t.app.getCacheDir(), "phone.ics");
        assertEquals("Phone.ics", t.answerPicker(Intent.ACTION_CREATE_DOCUMENT, 1, out).getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("SUMMARY:Dentist"));

        pick("Work", R.id.action_change_color);
        // The palette is the only GridView in the dialog. Position 1 picks the second colour,
        // 0xFF00AA00 with key 2.
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        idle();
        assertEquals("[calendar_color=" + 0xFF00AA00 + "|calendar_color_index=2]", t.rows(Calendars.CONTENT_URI,
                "_id=" + work, "calendar_color", "calendar_color_index").toString());
        // The helper's cache must hold the new colour as well as the provider row.
        assertEquals(0xFF00AA00, selmevia.calendar.backup.ics.ui.CalendarHelper.getCalendarDataFromCache(work).COLOR);
        // Recolouring Work leaves the Import tab's target on creating a local calendar, so Import
        // still opens the name dialog, which is then cancelled.
        ImportFragment importTab = (ImportFragment) t.main.importFragment;
        assertEquals(t.main.getString(R.string.create_local_calendar_storage), importTab.tvTargetCalendarName.getText().toString());
        click(importTab.btnImportICS);
        AlertDialog create = dialog();
        assertTrue(create.findViewById(R.id.txtCalendarName).isShown());
        press(create, AlertDialog.BUTTON_NEGATIVE);

        pick("Phone", R.id.action_rename);
        AlertDialog rename = dialog();
        EditText name = rename.findViewById(R.id.txtCalendarName);
        // Rename prefills the current name, and a blank name keeps the dialog open with an error.
        assertEquals("Phone", name.getText().toString());
        name.setText(" ");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        assertTrue(rename.isShowing());
        assertEquals(t.main.getString(R.string.calendar_display_name_is_empty), name.getError().toString());
        name.setText("Home");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        assertFalse(rename.isShowing());
        // The renamed row keeps Phone's event, so it shows a count of 1.
        assertTrue(list().contains("Home\nLocal (on this device) (1)\n"));

        pick("Home", R.id.action_clear);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The snackbar gives the number of events cleared, here the single Dentist event, and the
        // calendar stays listed with 0.
        assertEquals(t.main.getString(R.string.calendar_entry_removed, 1), snackbar(t.main));
        assertEquals(0, t.rows(Events.CONTENT_URI, "calendar_id=" + phone, "_id").size());
        assertTrue(list().contains("Home\nLocal (on this device) (0)\n"));

        pick("Home", R.id.action_remove);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Remove deletes the calendar row itself, looked up by Phone's id, and the calendar leaves
        // the list.
        assertEquals(0, t.rows(Calendars.CONTENT_URI, "_id=" + phone, "_id").size());
        assertFalse(list().contains("Home"));
        assertEquals(t.main.getString(R.string.calendar_removed), snackbar(t.main));
    }

    @Test
    public void rowMenuFollowsAccessLevelAndAccount() {
        int[] ids = {R.id.action_backup, R.id.action_change_color, R.id.action_clear, R.id.action_remove, R.id.action_rename};
        // Each digit says whether the item at that position in ids is enabled. Phone's 10111 means
        // backup, clear, remove and rename are on but colour is off, and Invites' 10000 allows
        // only backup.
        String[][] expected = {{"Phone", "10111"}, {"Work", "11001"}, {"Team", "11100"}, {"Holidays", "11001"}, {"Invites", "10000"}};
        for (String[] row : expected) {
            Menu menu = menu(row[0]);
            StringBuilder enabled = new StringBuilder();
            for (int id : ids) {
                enabled.append(menu.findItem(id).isEnabled() ? 1 : 0);
            }
            // The calendar name is the failure message, so a mismatch names the row that broke.
            assertEquals(row[0], row[1], enabled.toString());
        }
    }
}
