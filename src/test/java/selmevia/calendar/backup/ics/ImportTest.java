/*
 * Drives the Import tab of a started MainActivity through CalendarTestSupport, using calendars
 * seeded in setUp. It checks the target picker, the dialog that creates a local calendar, the file
 * and URL sources, and their error messages. A successful import is confirmed in two ways:
 * previewStarted captures the ImportIcsActivity launch, and ImportIcsActivity.ical4j holds the
 * VEVENTs that were read. Each test reaches the tab through importTab or importInto, which start
 * the activity, and tearDown closes the support object after every test.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.CalendarTestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import selmevia.calendar.backup.ics.ui.ImportFragment;

/**
 * The Import tab, importing a file (into a new local calendar) and a URL, and their error
 * messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * A single event built with the ics helper. Tests read it back as one VEVENT with the summary
     * Flight, whether it comes from a picked file or from the local HTTP server.
     */
    static final String FLIGHT = ics("UID:t1\nSUMMARY:Flight\nDTSTART:20240305T100000\nDTEND:20240305T120000");
    final CalendarTestSupport t = new CalendarTestSupport();
    long work;

    @Before
    public void setUp() {
        // Only Work gets an event (the Meeting below), so the picker lists it with a count of 1
        // and picking it brings up the duplicate warning; Shared is the calendar expected to be
        // left out of the picker.
        work = t.calendar("Work", "me@example.com", GOOGLE, 700, 0x3366CC);
        t.calendar("Phone", "phone", "LOCAL", 700, 0);
        t.calendar("Shared", "me@example.com", GOOGLE, 200, 0);
        t.event(work, "Meeting", ms("2024-03-05T10:00", "UTC"), ms("2024-03-05T11:00", "UTC"), false);
    }

    @After
    public void tearDown() {
        t.close();
    }

    /**
     * Starts the activity, so a test calls this, or importInto, only once.
     */
    ImportFragment importTab() {
        t.start();
        t.tab(R.id.navigation_import);
        return (ImportFragment) t.main.importFragment;
    }

    /** Picks the calendar and presses Import. */
    ImportFragment importInto(String name) {
        ImportFragment f = importTab();
        click(f.accountLayout);
        tapRow(name);
        click(f.btnImportICS);
        return f;
    }

    /**
     * Reads the next activity started for a result and fails unless it is ImportIcsActivity with
     * request code 3 and the given calendarId extra. A missing extra reads as 0.
     */
    IntentForResult previewStarted(long calendarId) {
        IntentForResult started = shadowOf(t.main).getNextStartedActivityForResult();
        assertEquals(ImportIcsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
        assertEquals(calendarId, started.intent.getLongExtra("calendarId", 0));
        return started;
    }

    /**
     * Message text of the latest dialog, reached through the same dialog() helper the tests use.
     */
    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void importTabOffersWritableCalendarsAndWarnsOfDuplicates() {
        ImportFragment f = importTab();
        assertEquals(t.main.getString(R.string.title_import_calendar_data), t.main.getTitle().toString());
        assertEquals(t.main.getString(R.string.create_local_calendar_storage), f.tvTargetCalendarName.getText().toString());
        assertEquals(t.main.getString(R.string.calendar_no_event_import_good), f.tvMessage.getText().toString());
        click(f.accountLayout);
        // The first picker row is the create-a-local-calendar entry with its suggestion line
        // beneath it, built directly from the list adapter.
        assertEquals(t.main.getString(R.string.create_local_calendar_storage) + "\n"
                + t.main.getString(R.string.suggest_import_to_new_local_calendar_storage) + "\n", texts(
                dialog().<android.widget.ListView>findViewById(R.id.lvAccount).getAdapter().getView(0, null, null)));
        String rows = pickerRows();
        // Rows read as name, account type and event count, so Work shows its one Meeting and Phone
        // shows none.
        assertTrue(rows, rows.contains("Work\nGoogle (1)") && rows.contains("Phone\nLocal (on this device) (0)"));
        assertFalse(rows, rows.contains("Shared"));
        tapRow("Work");
        assertEquals(t.main.getString(R.string.import_to_this_calendar_duplicate_problem), f.tvMessage.getText().toString());
        assertEquals(Color.RED, f.tvMessage.getCurrentTextColor());
        assertEquals("Work 1", f.tvDisplayName.getText() + " " + f.tvEventCount.getText());
        click(f.btnImportICS);
        // With Work as the target only one source is offered, while a new local calendar offers
        // two.
        assertEquals(1, dialog().getListView().getAdapter().getCount());
    }

    @Test
    public void importAFileIntoANewLocalCalendar() throws Exception {
        ImportFragment f = importTab();
        click(f.btnImportICS);
        AlertDialog create = dialog();
        EditText name = create.findViewById(R.id.txtCalendarName);
        // A URL-like name is rejected: the dialog stays open and the field shows an error.
        name.setText("http://example.com/cal");
        press(create, AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isShowing());
        assertEquals(t.main.getString(R.string.please_enter_valid_calendar_name), name.getError().toString());
        // The surrounding spaces are dropped, since the row found below has the display name Trip.
        name.setText(" Trip ");
        press(create, AlertDialog.BUTTON_POSITIVE);
        assertFalse(create.isShowing());
        // The row string has the form _id=N|account_type=...|calendar_access_level=..., which the
        // split further down relies on.
        String trip = t.rows(Calendars.CONTENT_URI, "calendar_displayName='Trip'", "_id", "account_type",
                "calendar_access_level").get(0);
        assertTrue(trip, trip.endsWith("account_type=LOCAL|calendar_access_level=700"));
        assertEquals("Trip", f.tvTargetCalendarName.getText().toString());
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        choose(0);
        // choose(0) is the file source; the picker is answered with a file that holds FLIGHT.
        t.answerPicker(Intent.ACTION_OPEN_DOCUMENT, 2, t.file("trip.ics", FLIGHT));
        // Splitting on = or | turns "_id=5|account_type=LOCAL|..." into "_id", "5", ..., so index
        // 1 is the new calendar's id.
        previewStarted(Long.parseLong(trip.split("[=|]")[1]));
        assertEquals("Flight", ((net.fortuna.ical4j.model.component.VEvent) ImportIcsActivity.ical4j
                .getComponents("VEVENT").get(0)).getSummary().getValue());
    }

    @Test
    public void importAUrlDownloadsTheFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cal.ics", exchange -> {
            byte[] body = FLIGHT.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, and the exchange is closed
            // after writing so the response completes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            importInto("Phone");
            // The second source is the URL entry, which opens the dialog containing txtUrl.
            choose(1);
            AlertDialog url = dialog();
            url.<EditText>findViewById(R.id.txtUrl).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/cal.ics");
            press(url, AlertDialog.BUTTON_POSITIVE);
            // The preview must be launched for the calendar held as the activity's import
            // selection, which the next line shows is Phone.
            previewStarted(t.main.selectedCalendarDataForImport._ID);
            assertEquals("Phone", t.main.selectedCalendarDataForImport.CALENDAR_DISPLAY_NAME);
            assertEquals(1, ImportIcsActivity.ical4j.getComponents("VEVENT").size());
        } finally {
            // Stopping with a delay of 0 releases the port even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void badFilesAndUrlsGiveAMessage() throws Exception {
        ImportFragment f = importInto("Phone");
        // The first text is a well-formed calendar holding only a VTODO; the second is not a
        // calendar at all. The expected message is chosen by whether the text starts with BEGIN.
        for (String content : Arrays.asList("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTODO\r\nSUMMARY:x\r\nEND:VTODO\r\nEND:VCALENDAR\r\n",
                "this is not a calendar")) {
            choose(0);
            t.answerPicker(Intent.ACTION_OPEN_DOCUMENT, 2, t.file("bad.ics", content));
            assertEquals(t.main.getString(content.startsWith("BEGIN") ? R.string.no_event_in_ics_file : R.string.not_valid_ics_file), message());
            // Dismissing the error and pressing Import again reopens the source list for the next
            // round.
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            click(f.btnImportICS);
        }
        // A non-empty invalid URL gets an error dialog, after which Import is pressed again. An
        // empty URL only raises a toast, checked after the loop, so nothing is reopened and it has
        // to come last.
        for (String text : new String[]{"not a url", ""}) {
            choose(1);
            AlertDialog url = dialog();
            url.<EditText>findViewById(R.id.txtUrl).setText(text);
            press(url, AlertDialog.BUTTON_POSITIVE);
            if (!text.isEmpty()) {
                assertEquals(t.main.getString(R.string.url_invalid), message());
                click(f.btnImportICS);
            }
        }
        assertEquals(t.main.getString(R.string.no_url_provided), ShadowToast.getTextOfLatestToast());
        // None of the bad inputs may launch the preview.
        assertEquals(null, shadowOf(t.main).getNextStartedActivityForResult());
    }
}
