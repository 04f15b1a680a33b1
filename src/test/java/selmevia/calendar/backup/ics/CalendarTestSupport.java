/*
 * Test helper that one calendar test builds and closes. The constructor sets Europe/Berlin as the
 * zone, resets shared statics, takes the device offline and makes AsyncTasks run inline. Insert
 * helpers then seed calendars, events, reminders and colours in the calendar provider. start()
 * opens MainActivity, and the UI helpers drive tabs, dialogs, pickers and files, each ending by
 * running the main looper. close() must be called afterwards, so the activity is destroyed and the
 * previous default zone comes back.
 */
package selmevia.calendar.backup.ics;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import net.fortuna.ical4j.data.CalendarBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Shared setup of the calendar job tests: the provider stand-in filled as a sync adapter would,
 * an offline device with the calendar permissions, MainActivity, dialogs, files and views.
 * AsyncTasks run at once on the calling thread, so each step ends with idle().
 */
public class CalendarTestSupport {
    /**
     * The account type under which event() inserts every event.
     */
    public static final String GOOGLE = "com.google";
    public final Application app = RuntimeEnvironment.getApplication();
    public final ContentResolver cr = app.getContentResolver();
    public ActivityController<MainActivity> controller;
    public MainActivity main;
    /**
     * Field initialisers run before the constructor body, so this holds the zone from before
     * Berlin is set, and close() restores it.
     */
    public final TimeZone deviceZone = TimeZone.getDefault();

    /** The device zone is Europe/Berlin until close(). */
    public CalendarTestSupport() {
        // A fixed zone makes local date-times repeatable. For example, "20240308T090000" without Z
        // is read as 09:00 Berlin time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // ical4j keeps the zone of floating date-times from the first load of DateTime
        new net.fortuna.ical4j.model.DateTime();
        // Resets after the zone is set, then applies the offline state and the inline executor on
        // top of the reset.
        AdsTestSupport.reset();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Every AsyncTask runs synchronously on the calling thread, so its result is only waiting
        // on the main looper for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER and the account name and type, so each insert is made as that
     * account's sync adapter.
     */
    public static Uri asSyncAdapter(Uri uri, String account, String type) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, type).build();
    }

    /**
     * Returns the new calendar's _id. The owner account is the account itself, and the calendar
     * time zone is always Europe/Berlin.
     */
    public long calendar(String name, String account, String type, int access, int color) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, type);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access);
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Berlin");
        return id(cr.insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, account, type), v));
    }

    /** An event; extra holds column/value pairs such as rrule, exdate, _sync_id. */
    public long event(long calendarId, String title, long start, long end, boolean allDay, String... extra) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.DTEND, end);
        v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events get UTC, the zone CalendarContract expects for all-day rows, and other
        // events get Berlin.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : "Europe/Berlin");
        // Arguments are read in pairs, so an odd count runs past the array. For example,
        // "rrule","FREQ=DAILY;COUNT=3" adds one column.
        for (int i = 0; i < extra.length; i += 2) {
            v.put(extra[i], extra[i + 1]);
        }
        // Every event is inserted as the sync adapter of one fixed Google account, whatever
        // account owns calendarId.
        return id(cr.insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI, "me@example.com", GOOGLE), v));
    }

    public void reminder(long eventId, int minutes) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Reminders.EVENT_ID, eventId);
        v.put(CalendarContract.Reminders.MINUTES, minutes);
        // Every reminder is an alert, inserted without sync-adapter parameters.
        v.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, v);
    }

    public void color(String account, String type, String key, int color) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Colors.ACCOUNT_NAME, account);
        v.put(CalendarContract.Colors.ACCOUNT_TYPE, type);
        // A calendar-type colour row marks its account for CalendarColorCache, which reads only
        // TYPE_CALENDAR rows.
        v.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_CALENDAR);
        v.put(CalendarContract.Colors.COLOR_KEY, key);
        v.put(CalendarContract.Colors.COLOR, color);
        cr.insert(asSyncAdapter(CalendarContract.Colors.CONTENT_URI, account, type), v);
    }

    /** Rows of a provider table as "col=value|col=value" strings, in _id order. */
    public List<String> rows(Uri uri, String selection, String... columns) {
        // Every column is read as a string, so a null appears as "null". For example, rows(uri,
        // null, "title", "dtstart") gives "title=A|dtstart=1709629200000" for a 10:00 Berlin start
        // on 2024-03-05.
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(uri, columns, selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    sb.append(i == 0 ? "" : "|").append(columns[i]).append('=').append(c.getString(i));
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    public MainActivity start() {
        // setup() drives the activity through create, start and resume, and idle() then runs the
        // work those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Ends MainActivity, so its EventBus subscriptions do not reach the next test. */
    public void close() {
        if (controller != null) {
            // The full lifecycle is run so the activity unregisters itself. The controller is then
            // cleared so a second close does nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
        TimeZone.setDefault(deviceZone);
    }

    public void tab(int itemId) {
        // Selecting the bottom navigation item switches the tab the way a tap would.
        main.navView.setSelectedItemId(itemId);
        idle();
    }

    public static void idle() {
        // Runs only tasks that are already due on the main looper. Delayed tasks wait, unlike
        // AdsTestSupport.idle.
        ShadowLooper.idleMainLooper();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when the latest dialog is dismissed or is not an android.app.AlertDialog,
        // such as an androidx one.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static void press(AlertDialog dialog, int which) {
        click(dialog.getButton(which));
    }

    /** Checks an item of the shown single-choice dialog and presses OK. */
    public static void choose(int item) {
        AlertDialog d = dialog();
        // The item is checked on the list directly, so the positive button reads it as the user's
        // choice.
        d.getListView().setItemChecked(item, true);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the calendar row of that name in the picker dialog shown. */
    public static void tapRow(String name) {
        // The first row whose CalendarData display name matches is clicked, with a freshly built
        // row view. An AssertionError is thrown when no row matches.
        android.widget.ListView lv = dialog().findViewById(R.id.lvAccount);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(((selmevia.calendar.backup.ics.ui.CalendarData) lv.getAdapter().getItem(i)).CALENDAR_DISPLAY_NAME)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The text of the snackbar shown last, or null. */
    public static String snackbar(android.app.Activity activity) {
        // Finds the snackbar text by its Material id anywhere in the activity's views.
        TextView tv = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return tv == null ? null : tv.getText().toString();
    }

    /** The texts of every row of the picker dialog shown. */
    public static String pickerRows() {
        android.widget.ListView lv = dialog().findViewById(R.id.lvAccount);
        return rows(lv.getAdapter(), lv);
    }

    public static String rows(android.widget.Adapter adapter, ViewGroup parent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is built for each row, so the text reflects the adapter's current data.
            sb.append(texts(adapter.getView(i, null, parent)));
        }
        return sb.toString();
    }

    /** Every shown text below the view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A GONE or INVISIBLE view gives no text, and neither does anything below it. For example,
        // the owner row of a CalendarData with an empty owner adds nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public File file(String name, String content) throws Exception {
        // The file is written to the app's cache directory as UTF-8, and an existing file of that
        // name is replaced.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    public static String ics(String... events) {
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n");
        for (String e : events) {
            // Lines are joined with CRLF as iCalendar requires. For example,
            // ics("UID:1\nSUMMARY:A") gives one VEVENT holding "UID:1\r\nSUMMARY:A".
            sb.append("BEGIN:VEVENT\r\n").append(e.replace("\n", "\r\n")).append("\r\nEND:VEVENT\r\n");
        }
        return sb.append("END:VCALENDAR\r\n").toString();
    }

    public static net.fortuna.ical4j.model.Calendar parse(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return new CalendarBuilder().build(in);
        }
    }

    /**
     * Answers the document picker the app started with the file. A written file is handed over
     * as a plain stream: closing Robolectric's own one fails on Java 17.
     */
    public Intent answerPicker(String action, int requestCode, File f) throws Exception {
        // Fails unless the next activity started for a result has this action and request code.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(action, started.intent.getAction());
        org.junit.Assert.assertEquals(requestCode, started.requestCode);
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            // Only a create-document answer needs a registered output stream, so the app's write
            // lands in the file.
            shadowOf(cr).registerOutputStream(Uri.fromFile(f), new FileOutputStream(f));
        }
        // Replies RESULT_OK with the file's Uri, as the document picker would.
        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        return started.intent;
    }

    /** Epoch ms of a local date-time ("2024-03-05T10:00") in a zone. */
    public static long ms(String localDateTime, String zone) {
        // For example, ms("2024-03-05T10:00", "Europe/Berlin") is 1709629200000, since Berlin is
        // UTC+1 in March before summer time.
        return java.time.LocalDateTime.parse(localDateTime).atZone(java.time.ZoneId.of(zone)).toInstant().toEpochMilli();
    }

    public static long id(Uri uri) {
        // The new row's _id is the last path segment of the Uri that insert returns.
        return Long.parseLong(uri.getLastPathSegment());
    }
}
