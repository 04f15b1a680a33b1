/*
 * Checks the preview in ImportIcsActivity and the rows it writes into a local Phone calendar.
 * setUp fills Phone with five events, picks it on the Import tab, answers the open-document picker
 * with FILE, and builds ImportIcsActivity from the intent MainActivity started for a result. Tests
 * read the preview through the activity's adapter and read the calendar data back with t.rows.
 * File events that match kept events are skipped, and the result is then handed back to
 * MainActivity so its Import, Export and Manage tabs all count nine events.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.CalendarTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import selmevia.calendar.backup.ics.ui.ExportFragment;
import selmevia.calendar.backup.ics.ui.ImportFragment;
import selmevia.calendar.backup.ics.ui.ManageFragment;

/**
 * The preview of ImportIcsActivity, opened from the Import tab, and the import with its
 * duplicate rules (UID, title and start in each date form, sync id), back to MainActivity; an
 * event without SUMMARY is imported untitled.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportIcsActivityTest {
    static final String FILE = ics(
            "UID:m1\nSUMMARY:Meeting\nDTSTART:20240305T100000\nDTEND:20240305T110000\nDESCRIPTION:Agenda\nLOCATION:Room 1\n"
                    + "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:-PT15M\nEND:VALARM",
            "UID:y1\nSUMMARY:Yoga\nDTSTART:20240305T170000Z\nDURATION:PT1H\nRRULE:FREQ=WEEKLY;COUNT=4\n"
                    + "RDATE:20240320T170000Z\nEXDATE:20240312T170000Z",
            "UID:h1\nSUMMARY:Holiday\nDTSTART;VALUE=DATE:20240308\nDTEND;VALUE=DATE:20240309",
            "UID:old@x\nSUMMARY:Old again\nDTSTART:20240301T100000",
            "UID:l2\nSUMMARY:Lunch\nDTSTART:20240306T120000\nDTEND:20240306T130000",
            "UID:f2\nSUMMARY:Fair\nDTSTART;VALUE=DATE:20240310\nDTEND;VALUE=DATE:20240311",
            "UID:r2\nSUMMARY:Run\nDTSTART:20240307T060000Z\nDTEND:20240307T070000Z",
            "UID:sync-1@google.com\nSUMMARY:Synced\nDTSTART:20240309T100000", "UID:n1\nDTSTART:20240311T100000");
    final CalendarTestSupport t = new CalendarTestSupport();
    long phone;
    /**
     * The request MainActivity made; its intent builds ImportIcsActivity and is passed back
     * through receiveResult to deliver the result.
     */
    IntentForResult started;
    ImportIcsActivity a;

    @Before
    public void setUp() throws Exception {
        phone = t.calendar("Phone", "phone", "LOCAL", 700, 0);
        // Old is at 10:00 UTC, while the file's "Old again" is at 10:00 Berlin with another title,
        // so only the UID old@x can match them.
        t.event(phone, "Old", ms("2024-03-01T10:00", "UTC"), ms("2024-03-01T11:00", "UTC"), false, Events.UID_2445, "old@x");
        // Kept at 12:00 Berlin, Lunch matches the file's floating 120000, which is read in Berlin
        // time, as Meeting's stored start below also shows.
        t.event(phone, "Lunch", ms("2024-03-06T12:00", "Europe/Berlin"), ms("2024-03-06T13:00", "Europe/Berlin"), false);
        t.event(phone, "Fair", ms("2024-03-10T00:00", "UTC"), ms("2024-03-11T00:00", "UTC"), true);
        t.event(phone, "Run", ms("2024-03-07T06:00", "UTC"), ms("2024-03-07T07:00", "UTC"), false);
        t.event(phone, "Synced", ms("2024-03-09T09:00", "UTC"), ms("2024-03-09T10:00", "UTC"), false, Events._SYNC_ID, "sync-1");
        t.start();
        t.tab(R.id.navigation_import);
        ImportFragment f = (ImportFragment) t.main.importFragment;
        click(f.accountLayout);
        tapRow("Phone");
        click(f.btnImportICS);
        choose(0);
        // Import option 0 opens ACTION_OPEN_DOCUMENT, answered with FILE written to in.ics.
        t.answerPicker(Intent.ACTION_OPEN_DOCUMENT, 2, t.file("in.ics", FILE));
        started = shadowOf(t.main).getNextStartedActivityForResult();
        // Robolectric records the started activity but does not launch it, so it is built here
        // from the recorded intent.
        a = Robolectric.buildActivity(ImportIcsActivity.class, started.intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        t.close();
    }

    /**
     * Finds a preview row by the start of its view button's text and fails the test if none
     * matches.
     */
    View row(String title) {
        for (int i = 0; i < a.adapter.getCount(); i++) {
            View row = a.adapter.getView(i, null, a.lvEvent);
            if (((Button) row.findViewById(R.id.btnView)).getText().toString().startsWith(title)) {
                return row;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void previewImportsTheNewEventsAndSkipsDuplicates() {
        // The subtitle names the target calendar with its five kept events.
        assertEquals("ICS file  →  Phone (5)", a.getSupportActionBar().getSubtitle().toString());
        // All nine file events are listed, duplicates included.
        assertEquals(9, a.adapter.getCount());
        View first = a.adapter.getView(0, null, a.lvEvent);
        assertEquals("2024 Mar 5", texts(first.findViewById(R.id.tvYear)).trim() + " "
                + texts(first.findViewById(R.id.dateLayout)).trim().replace("\n", " "));
        // Clicking Synced's row button leaves it unselected, so it counts as neither imported nor
        // skipped.
        click(row("Synced").findViewById(R.id.btnView));
        assertFalse(a.eventList.get(7).bSelected4Import);

        click(a.fabImport);
        // Four rows are added and four skipped, the matches of Old, Lunch, Fair and Run; with
        // Synced unselected, 4 + 4 + 1 covers all nine.
        assertEquals(a.getString(R.string.imported_x_record_skipped_record, 4, 4), shadowOf(dialog()).getMessage().toString());
        // _id>5 selects the rows added after the five setUp events.
        List<String> added = t.rows(Events.CONTENT_URI, "_id>5", Events.TITLE, Events.DTSTART, Events.DURATION, Events.ALL_DAY,
                Events.RRULE, Events.RDATE, Events.EXDATE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.UID_2445);
        // Meeting's floating times are read in Berlin and, having DTEND, it stores no DURATION;
        // Yoga keeps PT1H and its recurrence strings as written; Holiday is stored all-day at UTC
        // midnight; n1 is stored with a null title.
        assertEquals("[title=Meeting|dtstart=" + ms("2024-03-05T10:00", "Europe/Berlin") + "|duration=null|allDay=0|rrule=null"
                + "|rdate=null|exdate=null|description=Agenda|eventLocation=Room 1|uid2445=m1, title=Yoga|dtstart="
                + ms("2024-03-05T17:00", "UTC") + "|duration=PT1H|allDay=0|rrule=FREQ=WEEKLY;COUNT=4|rdate=20240320T170000Z"
                + "|exdate=20240312T170000Z|description=null|eventLocation=null|uid2445=y1, title=Holiday|dtstart="
                + ms("2024-03-08T00:00", "UTC") + "|duration=null|allDay=1|rrule=null|rdate=null|exdate=null"
                + "|description=null|eventLocation=null|uid2445=h1, title=null|dtstart=" + ms("2024-03-11T10:00", "Europe/Berlin")
                + "|duration=null|allDay=0|rrule=null|rdate=null|exdate=null|description=null|eventLocation=null|uid2445=n1]", added.toString());
        // event_id 6 is Meeting, the first added row, whose VALARM became a 15-minute reminder.
        assertEquals("[minutes=15]", t.rows(Reminders.CONTENT_URI, "event_id=6", Reminders.MINUTES).toString());

        // OK on the summary finishes the activity with RESULT_OK; handing that result to
        // MainActivity refreshes its tabs to 5 + 4 = 9 events.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        shadowOf(t.main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        ImportFragment f = (ImportFragment) t.main.importFragment;
        assertEquals("Local (on this device) (9)", f.tvTargetCalendarEntryCount.getText().toString());
        assertEquals(9, ((ExportFragment) t.main.exportFragment).allEventList.size());
        String m = rows(((ManageFragment) t.main.manageFragment).adapter, null);
        assertTrue(m, m.contains("Phone\nLocal (on this device) (9)"));
    }

    @Test
    public void selectAllNoneAndTheDateRangeChooseWhatIsImported() {
        // The toggle leaves no row selected, so import shows the nothing-selected message and the
        // activity stays open after OK.
        click(a.btnToggleSelectAll);
        click(a.fabImport);
        assertEquals(a.getString(R.string.no_event_selected_for_import), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());

        click(a.btnDateFilter);
        assertEquals(View.VISIBLE, a.dateLayout.getVisibility());
        // The picker opens on 2024, the year of the file's events; month 2 in updateDate is March,
        // so the range starts on 7 March.
        click(a.tvStartDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, picker.getDatePicker().getYear());
        picker.updateDate(2024, 2, 7);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals(Util.formatDateOnlyWithYear(a, ms("2024-03-07T12:00", "Europe/Berlin")), a.tvStartDate.getText().toString());
        // Five rows start on or after 7 March: Run, Holiday, Synced, Fair and n1.
        assertEquals(a.getString(R.string.x_row_selected, 5), snackbar(a));
        click(a.fabImport);
        // Of those five, Holiday and n1 are new, while Fair, Run and Synced match kept events,
        // giving 2 imported and 3 skipped.
        assertEquals(a.getString(R.string.imported_x_record_skipped_record, 2, 3), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void allDayRowsShowTheirDayWestOfUtc() {
        // In New York, UTC midnight of 8 March is still 7 March, so the row must read the all-day
        // date in UTC to show Mar 8; the activity is rebuilt after the zone change.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        a = Robolectric.buildActivity(ImportIcsActivity.class, started.intent).setup().get();
        View holiday = row("Holiday");
        assertEquals("Mar 8", texts(holiday.findViewById(R.id.dateLayout)).trim().replace("\n", " "));
    }
}
