/*
 * Exercises ExportFragment under Robolectric against calendar data created through
 * CalendarTestSupport: the calendar picker, the details and instance list of the chosen calendar,
 * and the ICS text written either to a document picked through ACTION_CREATE_DOCUMENT or to a file
 * handed to an e-mail chooser. setUp builds a Google-type Work calendar with a timed meeting
 * carrying a reminder, a weekly series stored with DURATION and no DTEND, and an all-day holiday,
 * plus an empty local calendar. The export tests compare exact snippets of the written text, CRLF
 * line ends included, so the order in which fields are written matters to them.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.CalendarTestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import selmevia.calendar.backup.ics.ui.ExportFragment;

/**
 * The Export tab, export to a picked file and by e-mail; recurring events' ends from DURATION;
 * all-day dates east and west of UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Holds the calendar data and the started MainActivity (t.main) used by every test; tearDown
     * closes it.
     */
    final CalendarTestSupport t = new CalendarTestSupport();
    /**
     * Id of the Work calendar, kept so recurrenceDatesKeepTheirForms can add events to it.
     */
    long work;

    @Before
    public void setUp() {
        work = t.calendar("Work", "me@example.com", GOOGLE, 700, 0x3366CC);
        t.calendar("Empty", "phone", "LOCAL", 700, 0);
        // Berlin is UTC+1 in early March; the export writes the local wall time 100000 with TZID
        // Europe/Berlin. STATUS 1 is CalendarContract's confirmed and AVAILABILITY 0 is busy,
        // which the export writes as CONFIRMED and OPAQUE.
        long meeting = t.event(work, "Meeting", ms("2024-03-05T10:00", "Europe/Berlin"), ms("2024-03-05T11:00", "Europe/Berlin"), false,
                Events.DESCRIPTION, "Agenda", Events.EVENT_LOCATION, "Room 1", Events.STATUS, "1", Events.AVAILABILITY, "0",
                Events.ORGANIZER, "boss@example.com", Events.UID_2445, "meet-1@example.com");
        t.reminder(meeting, 15);
        t.event(work, "Yoga", ms("2024-03-05T18:00", "Europe/Berlin"), ms("2024-03-05T19:00", "Europe/Berlin"), false,
                Events.RRULE, "FREQ=WEEKLY;COUNT=4", Events.EXDATE, "20240312T170000Z", Events.RDATE, "20240320T170000Z",
                Events._SYNC_ID, "abc", Events.DTEND, null, Events.DURATION, "P3600S");
        // The all-day span from UTC midnight to UTC midnight must come out as DATE values 20240308
        // to 20240309.
        t.event(work, "Holiday", ms("2024-03-08T00:00", "UTC"), ms("2024-03-09T00:00", "UTC"), true);
    }

    @After
    public void tearDown() {
        t.close();
    }

    /**
     * Opens the Export tab's calendar picker and taps the named row, leaving that calendar chosen.
     */
    ExportFragment pick(String name) {
        ExportFragment f = (ExportFragment) t.start().exportFragment;
        click(f.accountLayout);
        tapRow(name);
        return f;
    }

    /** Exports Work with the dialog's default choice, a file, to the document the picker answers. */
    String exportWorkTo(File out) throws Exception {
        ExportFragment f = pick("Work");
        click(f.btnExportICS);
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The returned intent is the picker request, so its suggested title can be checked against
        // the calendar name plus ".ics".
        Intent picker = t.answerPicker(Intent.ACTION_CREATE_DOCUMENT, 1, out);
        assertEquals("Work.ics", picker.getStringExtra(Intent.EXTRA_TITLE));
        return new String(Files.readAllBytes(out.toPath()));
    }

    @Test
    public void exportTabShowsTheChosenCalendarAndItsEvents() {
        ExportFragment f = (ExportFragment) t.start().exportFragment;
        click(f.accountLayout);
        String rows = pickerRows();
        // Each picker row reads the name, then the account type with its event count: Work has its
        // three events, Empty none.
        assertTrue(rows, rows.contains("Work\nGoogle (3)") && rows.contains("Empty\nLocal (on this device) (0)"));
        tapRow("Work");
        // Tapping a row closes the picker, so no dialog remains.
        assertNull(dialog());
        assertEquals("Work Google (3)", f.tvTargetCalendarName.getText() + " " + f.tvTargetCalendarEntryCount.getText());
        assertEquals(View.GONE, f.tvMessage.getVisibility());
        assertEquals("Work\nGoogle\nme@example.com\n3\nEurope/Berlin", String.join("\n", f.tvDisplayName.getText(),
                f.tvAccountType.getText(), f.tvOwner.getText(), f.tvEventCount.getText(), f.tvTimezone.getText()));
        assertEquals(3, f.instanceAdapter.getCount());
        // Row 0 is the meeting; its end is formatted here with the same DateUtils flags, so the
        // expectation follows the test's locale.
        View row = f.instanceAdapter.getView(0, null, f.lvInstance);
        long end = ms("2024-03-05T11:00", "Europe/Berlin");
        assertEquals(DateUtils.formatDateTime(t.main, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NUMERIC_DATE), ((TextView) row.findViewById(R.id.tvEnd)).getText().toString());

        // Choosing the empty calendar shows the no-event message, and Export then shows only a
        // snackbar, never the choice dialog.
        click(f.accountLayout);
        tapRow("Empty");
        assertEquals(t.main.getString(R.string.calendar_no_event_cannot_export), f.tvMessage.getText().toString());
        click(f.btnExportICS);
        assertNull(dialog());
        assertEquals(t.main.getString(R.string.calendar_no_event_cannot_export), snackbar(t.main));
    }

    @Test
    public void withoutCalendarsTheTabSaysSo() {
        // Every calendar row is deleted before MainActivity starts, so the tab starts with nothing
        // to choose.
        t.cr.delete(android.provider.CalendarContract.Calendars.CONTENT_URI, null, null);
        ExportFragment f = (ExportFragment) t.start().exportFragment;
        assertEquals(t.main.getString(R.string.no_readable_calendar_available), f.tvTargetCalendarName.getText().toString());
        assertEquals(t.main.getString(R.string.please_select_a_calendar_for_export), f.tvMessage.getText().toString());
        // With no calendars the picker does not open and a snackbar explains why; Export shows a
        // different message.
        click(f.accountLayout);
        assertNull(dialog());
        assertEquals(t.main.getString(R.string.no_readable_calendar), snackbar(t.main));
        click(f.btnExportICS);
        assertEquals(t.main.getString(R.string.no_calendar_available), snackbar(t.main));
    }

    @Test
    public void exportToAFileWritesEveryEvent() throws Exception {
        File out = new File(t.app.getCacheDir(), "out.ics");
        String ics = exportWorkTo(out);
        // The written file is parsed back as iCalendar and must hold three VEVENT components.
        assertEquals(3, parse(out).getComponents("VEVENT").size());
        // Each snippet must appear verbatim: the meeting with a VALARM 15 minutes before, Yoga
        // with its derived end and sync-id UID, its recurrence lines in RRULE, RDATE, EXDATE
        // order, and the holiday as DATE values.
        for (String part : new String[]{"DTSTART:20240305T100000\r\nDTEND:20240305T110000\r\nSUMMARY:Meeting\r\n"
                + "TZID:Europe/Berlin\r\nUID:meet-1@example.com\r\nDESCRIPTION:Agenda\r\nLOCATION:Room 1\r\n"
                + "STATUS:CONFIRMED\r\nTRANSP:OPAQUE\r\nORGANIZER:mailto:boss@example.com\r\nBEGIN:VALARM\r\nTRIGGER:-PT15M",
                "DTSTART:20240305T180000\r\nDTEND:20240305T190000\r\nSUMMARY:Yoga\r\nTZID:Europe/Berlin\r\nUID:abc@google.com", "RRULE:FREQ=WEEKLY;COUNT=4\r\n"
                + "RDATE:20240320T170000Z\r\nEXDATE:20240312T170000Z", "DTSTART;VALUE=DATE:20240308\r\nDTEND;VALUE=DATE:20240309"}) {
            assertTrue(ics, ics.contains(part));
        }
        assertEquals(t.main.getString(R.string.ics_file_exported), snackbar(t.main));
    }

    @Test
    public void exportByEmailSharesTheFile() throws Exception {
        ExportFragment f = pick("Work");
        click(f.btnExportICS);
        // Option 1 is e-mail; it starts a chooser wrapping an ACTION_SEND intent instead of a
        // document picker.
        choose(1);
        Intent chooser = shadowOf(t.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Calendar backup: Work", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared content URI names Work.ics under the files path, and the same file is read
        // from getFilesDir below.
        assertEquals("content://selmevia.calendar.backup.ics.provider/files/Work.ics",
                send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String ics = new String(Files.readAllBytes(new File(t.app.getFilesDir(), "Work.ics").toPath()));
        assertTrue(ics.contains("SUMMARY:Meeting"));
        assertEquals(t.main.getString(R.string.ics_file_exported_select_email_client), ShadowToast.getTextOfLatestToast());
    }

    /** Only events in the 25 years either side of today are read; a series begun before them still runs and stays. */
    @Test
    public void eventsOutsideTheRangeAreLeftOut() {
        long old = t.calendar("Old", "phone", "LOCAL", 700, 0);
        // Thirty years of 365 days lies outside the 25-year window; 30 * 365 is the int 10950, and
        // multiplying by the long DAY_IN_MILLIS gives 946,080,000,000 ms without overflow.
        long past = System.currentTimeMillis() - 30 * 365 * DateUtils.DAY_IN_MILLIS;
        long future = System.currentTimeMillis() + 30 * 365 * DateUtils.DAY_IN_MILLIS;
        t.event(old, "Past", past, past + DateUtils.HOUR_IN_MILLIS, false);
        t.event(old, "Future", future, future + DateUtils.HOUR_IN_MILLIS, false);
        // Birthday starts at the same past time but repeats yearly without end, so it still has
        // instances inside the window and is the only event counted.
        t.event(old, "Birthday", past, past + DateUtils.HOUR_IN_MILLIS, false, Events.RRULE, "FREQ=YEARLY",
                Events.DTEND, null, Events.DURATION, "P3600S");
        ExportFragment f = pick("Old");
        assertEquals("1", f.tvEventCount.getText().toString());
        View row = f.instanceAdapter.getView(0, null, f.lvInstance);
        assertEquals("Birthday", ((TextView) row.findViewById(R.id.tvEvent)).getText().toString());
    }

    @Test
    public void recurrenceDatesKeepTheirForms() throws Exception {
        // Course is all-day from Monday 4 March with DURATION P3D, so the exported DTEND is 7
        // March; its date-only RDATE and EXDATE are written with VALUE=DATE.
        t.event(work, "Course", ms("2024-03-04T00:00", "UTC"), ms("2024-03-05T00:00", "UTC"), true, Events.RRULE,
                "FREQ=WEEKLY;COUNT=3", Events.RDATE, "20240320,20240322", Events.EXDATE, "20240311", Events.DTEND, null, Events.DURATION, "P3D");
        // Call at 09:00 UTC is 10:00 Berlin, and P1800S gives an end of 10:30. Its RDATE of 09:00
        // Tokyo (UTC+9) is 00:00 UTC, that is 01:00 Berlin, as in the exported
        // RDATE:20240321T010000.
        t.event(work, "Call", ms("2024-03-04T09:00", "UTC"), ms("2024-03-04T10:00", "UTC"), false, Events.RRULE,
                "FREQ=DAILY;COUNT=3", Events.RDATE, "Asia/Tokyo;20240321T090000", Events.DTEND, null, Events.DURATION, "P1800S");
        String ics = exportWorkTo(new File(t.app.getCacheDir(), "recur.ics"));
        for (String part : new String[]{"DTSTART;VALUE=DATE:20240304\r\nDTEND;VALUE=DATE:20240307\r\nSUMMARY:Course",
                "DTSTART:20240304T100000\r\nDTEND:20240304T103000\r\nSUMMARY:Call", "RDATE;VALUE=DATE:20240320,20240322\r\nEXDATE;VALUE=DATE:20240311",
                "RDATE:20240321T010000"}) {
            assertTrue(ics, ics.contains(part));
        }
    }

    @Test
    public void allDayDatesKeepTheirDayEastAndWestOfUtc() throws Exception {
        // One zone east and one west of UTC: the holiday must keep 8 to 9 March in both, although
        // its UTC midnight is 09:00 on 8 March in Tokyo and 19:00 on 7 March in New York.
        for (String zone : new String[]{"Asia/Tokyo", "America/New_York"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            String ics = exportWorkTo(new File(t.app.getCacheDir(), "allday.ics"));
            assertTrue(zone + "\n" + ics, ics.contains("DTSTART;VALUE=DATE:20240308\r\nDTEND;VALUE=DATE:20240309"));
            t.close();
        }
    }
}
