/*
 * Shows the events of an iCalendar file that was parsed before this screen opened, lets the user
 * pick which ones to copy, and inserts the picked ones into one device calendar through the
 * calendar content provider. mainLogic reads the static ical4j calendar and the calendarId extra,
 * and wraps each VEVENT in a VEventHelper in eventList. The list adapter, the date-range filter
 * and the select-all toggle all read and flip the bSelected4Import flag on those same helpers.
 * Tapping the import button starts ImportICSTask, which drops events already in the calendar,
 * inserts the rest with their reminders, and reports the counts in a dialog.
 */
package selmevia.calendar.backup.ics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

import selmevia.calendar.backup.ics.ui.CalendarData;
import selmevia.calendar.backup.ics.ui.CalendarHelper;
import selmevia.calendar.backup.ics.ui.CalendarLoader;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Trigger;

/**
 * Holds the screen's shared state as public fields, so the adapter, the click listeners and the
 * background task can all reach it directly.
 */
public class ImportIcsActivity extends AppCompatActivity {

    /**
     * Read only in mainLogic: if it is still null when the screen starts, the activity finishes at
     * once, so the caller must assign it before launching this screen.
     */
    public static Calendar ical4j = null;

    public Context ctx = this;         // 使用的context

    public ListView lvEvent;

    public ExtendedFloatingActionButton fabImport;

    public TextView emptyView;

    /**
     * One helper per VEVENT, in the order the components appear in the file; the same list backs
     * the adapter and is walked by the import task, so a selection made in the UI is exactly what
     * the task sees.
     */
    public ArrayList<VEventHelper> eventList = new ArrayList<>();

    /**
     * Resolved from CalendarHelper's cache using calendarId; importICS returns zero counts without
     * touching the provider while this is null.
     */
    public CalendarData targetCalendar = null;

    /**
     * -99999 marks "no calendar id received"; it survives when the intent carries no "calendarId"
     * extra, and importICS treats it as nothing to import into.
     */
    public long calendarId = -99999;

    /**
     * Holds the state applied by the last toggle; starting at true means the first press of the
     * toggle button deselects everything.
     */
    public boolean bSelectAll = true;

    public ImportEventListAdapter adapter;

    /**
     * Start and end of the filter range in milliseconds; mainLogic seeds it from the file's years,
     * the date picker edits it, and okRunnable reads it to reselect events.
     */
    public DurationInfo searchDateRangeInfo = new DurationInfo();
    public TextView tvStartDate, tvEndDate;
    public Button btnDateFilter, btnToggleSelectAll;
    public LinearLayout dateLayout;

    /**
     * Runs importICS off the main thread behind a progress dialog, then shows the imported and
     * skipped counts; the first execute argument is passed to importICS as totalCount.
     */
    public class ImportICSTask extends AsyncTask<Integer, Integer, Void> {

        public ProgressDialog progress = new ProgressDialog(ImportIcsActivity.this);

        /**
         * Replaced by the result of importICS in doInBackground; onPostExecute reads it on the
         * main thread once the background work has returned.
         */
        public ImportResult importResult = new ImportResult();

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // 把Title顯示出來
            progress.setTitle(getString(R.string.loading));

            progress.show();
        }

        @Override
        public Void doInBackground(Integer... integers) {
            // Assumes at least one argument; the import button always passes 100.
            Integer totalCount = integers[0];

            importResult = importICS(totalCount);

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            try {
                // values[0] is the whole-number percentage from reportProgress, appended with "%"
                // into the formatted title string.
                String newTitle = getString(R.string.import_progress, values[0] + "%");
                progress.setTitle(newTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // 把Title顯示不出來
            if (progress.isShowing()) {
                progress.dismiss();
            }
            progress = null;

            // The summary dialog is shown only while the activity is still alive and the task was
            // not cancelled, because an AlertDialog needs a window that is not going away.
            if (!isCancelled() && ImportIcsActivity.this != null && !ImportIcsActivity.this.isFinishing()) {
                if (ctx != null) {

                    String notificationTitle = getString(R.string.import_ics_file);
                    int importCount = importResult.importCount;
                    int skippedCount = importResult.skippedCount;
                    String notificationDescription;

                    // importCount of -1 is the sentinel importICS returns when no selected event
                    // is left to insert. With 0 skipped that means nothing was selected; with
                    // skipped > 0 everything selected already existed, and it is shown as 0
                    // imported. For example importCount 3 and skippedCount 2 give the
                    // imported/skipped message with 3 and 2, while 3 and 0 give the plain imported
                    // message.
                    if (importCount == -1 && skippedCount == 0) {
                        notificationDescription = getString(R.string.no_event_selected_for_import);
                    } else if (importCount == -1 && skippedCount > 0) {
                        notificationDescription = getString(R.string.imported_x_record_skipped_record, 0, skippedCount);
                    } else {
                        if (skippedCount > 0) {
                            notificationDescription = getString(R.string.imported_x_record_skipped_record, importCount, skippedCount);
                        } else {
                            notificationDescription = getString(R.string.imported_x_record, importCount);
                        }
                    }

                    String buttonText = getString(R.string.ok);
                    DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The activity closes with RESULT_OK after any import attempt,
                            // including a count of 0, or when something was skipped; it stays open
                            // only when nothing was selected, so the user can pick events and try
                            // again.
                            if (importResult.importCount != -1) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                if (importResult.skippedCount > 0) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(notificationTitle);
                    builder.setMessage(notificationDescription);
                    builder.setPositiveButton(buttonText, onClickPositive);
                    builder.show();
                }
            }
        }

        /**
         * Turns a count into a whole percentage: 3 of 8 gives 0.375 × 100 = 37.5, truncated to 37.
         * A max of 0 publishes nothing, which avoids dividing by zero.
         */
        public void reportProgress(int value, int max) {
            if (max != 0) {
                int percentage = (int) ((float) value / (float) max * 100f);
                publishProgress(percentage);
            }
        }


        /**
         * Runs on the background thread. It first collects the sync IDs already in the target
         * calendar, then sorts each event into import, skip or ignore, then inserts the import
         * list one row at a time. importCount is -1 when nothing is left to insert, and otherwise
         * the number of successful inserts.
         */
        ImportResult importICS(int totalCount) {
            ImportResult result = new ImportResult();
            result.importCount = 0;
            result.skippedCount = 0;

            // A snapshot of the target calendar; the early return below leaves both counts at 0,
            // which onPostExecute reports as zero imported.
            CalendarData calendarData = targetCalendar;

            if (calendarData == null || calendarId == -99999) {
                return result;
            }

            long cal_id = calendarData._ID;

            //收集事件比對sync ID
            ArrayList<EventData> eventsInRange = new ArrayList<>();
            Context mCtx = ctx;
            if (mCtx != null) {
                // Looks back and ahead 25 years from now, so an event outside that window is not
                // in existedTable and cannot be matched by its sync ID.
                java.util.Calendar begin = java.util.Calendar.getInstance();
                begin.add(java.util.Calendar.YEAR, -25);
                java.util.Calendar end = java.util.Calendar.getInstance();
                end.add(java.util.Calendar.YEAR, 25);

                ArrayList<String> calendarIds = new ArrayList<>();
                calendarIds.add(String.valueOf(cal_id));

                eventsInRange = CalendarHelper.rangeEventsQuerySYNC_forCalendar(mCtx.getContentResolver(), mCtx, calendarIds, begin, end);
            }
            Hashtable<String, EventData> existedTable = new Hashtable<>();
            // Keys are trimmed sync IDs; events without one are left out, and when two events
            // share a sync ID the later one overwrites the earlier.
            for (EventData e : eventsInRange) {
                if (!TextUtils.isEmpty(e.syncID)) {
                    existedTable.put(e.syncID.trim(), e);
                }
            }


            //判斷事件是否存在,只保留需要匯入的部分
            ArrayList<VEventHelper> veventForImport = new ArrayList<>();
            if (eventList != null) {
                ContentResolver cr = getContentResolver();
                // Each event gets up to two provider queries before the sync-ID table is
                // consulted; events with no uid skip both queries and the table.
                for (VEventHelper veventHelper : eventList) {

                    //sync_data1    => UID => syncID => PROPERTY_UID_2445
                    boolean exists = false;
                    //另外加一層判斷
                    if (!TextUtils.isEmpty(veventHelper.uid)) {
                        //判斷規則uid不為空,並且uid相符才算same Event
                        if (cr != null) {
                            // calendarId is concatenated into the SQL as a number, while the uid
                            // is passed twice as a bound argument, once for SYNC_DATA1 and once
                            // for UID_2445. Any returned row marks the event as existing.
                            String selection = " (" + CalendarContract.Events.CALENDAR_ID + " = " + calendarId + ") AND "
                                    + "(("
                                    + CalendarContract.Events.SYNC_DATA1
                                    + " = ?) OR ("
                                    + CalendarContract.Events.UID_2445
                                    + " = ?))";
                            String[] selectionArgs = new String[]{veventHelper.uid, veventHelper.uid};
                            String[] projection = new String[]{CalendarContract.Events._ID};
                            Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
                            if (cur != null) {
                                while (cur.moveToNext()) {
                                    long eventId = cur.getLong(0);
                                    exists = true;
                                }
                                cur.close();
                            }
                        }
                        //TitleAndStartTime
                        if (!exists && cr != null) {
                            // A second match on exact title and start time in milliseconds;
                            // parseStartDate fills startCalendar, and when the start cannot be
                            // parsed this check is skipped.
                            veventHelper.parseStartDate();
                            if (veventHelper.startCalendar != null) {
                                String selection = " (" + CalendarContract.Events.CALENDAR_ID + " = " + calendarId + ") AND "
                                        + "(("
                                        + CalendarContract.Events.TITLE
                                        + " = ?) AND ("
                                        + CalendarContract.Events.DTSTART
                                        + " = ?))";
                                String[] selectionArgs = new String[]{veventHelper.summary, String.valueOf(veventHelper.startCalendar.getTimeInMillis())};
                                String[] projection = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART};
                                Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
                                if (cur != null) {
                                    while (cur.moveToNext()) {
                                        String title = cur.getString(0);
                                        exists = true;
                                        long startMs = cur.getLong(1);
                                    }
                                    cur.close();
                                }
                            }
                        }
                    }

                    //假如不為空,又沒有找到對應的event,表示這是新的event,所以應該加入答案列表
                    //假如uid為空,表示這是舊版備份系統的記錄,這時候既存controller會是正確的做法
                    if (!exists) {
                        // Selected events with no uid always go to the import list and are never
                        // counted as skipped; unselected ones are dropped.
                        if (TextUtils.isEmpty(veventHelper.uid)) {
                            if (veventHelper.bSelected4Import) {
                                veventForImport.add(veventHelper);
                            }
                            continue;
                        }

                        // Only the part before the first '@' is compared with the stored sync IDs,
                        // so a uid such as "a1b2@host" is looked up as "a1b2".
                        String uid = veventHelper.uid.trim();
                        if (uid.contains("@")) {
                            String[] parts = uid.split("@");
                            uid = parts[0];
                        }

                        // A match counts as skipped only when the event was selected; an
                        // unselected event is neither imported nor counted in either case.
                        EventData existData = existedTable.get(uid);
                        if (existData == null) {
                            if (veventHelper.bSelected4Import) {
                                veventForImport.add(veventHelper);
                            }
                        } else {
                            //這裡要把skip event算出來
                            if (veventHelper.bSelected4Import) {
                                result.skippedCount++;
                            }
                        }
                    } else {
                        //這裡要把skip event算出來
                        if (veventHelper.bSelected4Import) {
                            result.skippedCount++;
                        }
                    }
                }
            }

            //全部都在sync 因此取消匯入
            if (veventForImport.size() <= 0) {
                result.importCount = -1;
                return result;
            }


            long calId = calendarId;
            // Applied only to timed events; all-day events get UTC below.
            TimeZone timezone = CalendarHelper.DEFAULT_TIMEZONE;
            int successCounter = 0;
            int totalEventsToImport = veventForImport.size();

            ContentResolver cr = getContentResolver();
            // One ContentValues object is reused for every insert and cleared in the finally
            // block, so a property that one event lacks, such as LOCATION, does not carry over
            // from the event before it.
            ContentValues values = new ContentValues();
            for (VEventHelper veventHelper : veventForImport) {
                try {
                    VEvent vevent = veventHelper.event;
                    String timezoneString;
                    boolean bAllDay = false;
                    long startMs = 0;
                    long endMs = 0;
                    // An iCalendar DATE value has exactly eight digits (year, month, day), while a
                    // DATE-TIME value adds a 'T' and the time, so a length of 8 is what marks the
                    // event as all-day.
                    Content pDTSTART = vevent.getProperties().getProperty("DTSTART");
                    if (pDTSTART != null) {
                        String dtstartValue = pDTSTART.getValue();
                        if (!TextUtils.isEmpty(dtstartValue)) {
                            startMs = CalendarHelper.getTimeInMs(pDTSTART.getValue());
                        }
                        bAllDay = dtstartValue.length() == 8;
                        // startMs stays 0 when the DTSTART value is empty; the conversion itself
                        // is done by CalendarHelper.getTimeInMs.
                        values.put(CalendarContract.Events.DTSTART, startMs);
                    }
                    Content pDTEND = vevent.getProperties().getProperty("DTEND");
                    if (pDTEND != null) {
                        if (!TextUtils.isEmpty(pDTEND.getValue())) {
                            endMs = CalendarHelper.getTimeInMs(pDTEND.getValue());
                        }
                        // endMs stays 0 when the DTEND value is empty.
                        values.put(CalendarContract.Events.DTEND, endMs);
                    }
                    Content pSUMMARY = vevent.getProperties().getProperty("SUMMARY");
                    if (pSUMMARY != null) {
                        values.put(CalendarContract.Events.TITLE, pSUMMARY.getValue());
                    }
                    Content pLOCATION = vevent.getProperties().getProperty("LOCATION");
                    if (pLOCATION != null) {
                        values.put(CalendarContract.Events.EVENT_LOCATION, pLOCATION.getValue());
                    }

                    Content pDESCRIPTION = vevent.getProperties().getProperty("DESCRIPTION");
                    if (pDESCRIPTION != null) {
                        values.put(CalendarContract.Events.DESCRIPTION, pDESCRIPTION.getValue());
                    }

                    // The raw iCalendar duration text is stored as is; the provider's DURATION
                    // column uses the same RFC 5545 format.
                    Content pDURATION = vevent.getProperties().getProperty("DURATION");
                    if (pDURATION != null) {
                        values.put(CalendarContract.Events.DURATION, pDURATION.getValue());
                    }
                    // Only CANCELLED, CONFIRMED and TENTATIVE are mapped; any other STATUS leaves
                    // the column unset.
                    Content pSTATUS = vevent.getProperties().getProperty("STATUS");
                    if (pSTATUS != null) {
                        if (pSTATUS.getValue().equals("CANCELLED")) {
                            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                        } else if (pSTATUS.getValue().equals("CONFIRMED")) {
                            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                        } else if (pSTATUS.getValue().equals("TENTATIVE")) {
                            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_TENTATIVE);
                        }
                    }
                    // OPAQUE maps to busy and TRANSPARENT to free; other values leave availability
                    // unset.
                    Content pTRANSP = vevent.getProperties().getProperty("TRANSP");
                    if (pTRANSP != null) {
                        if (pTRANSP.getValue().equals("OPAQUE")) {
                            values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                        } else if (pTRANSP.getValue().equals("TRANSPARENT")) {
                            values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
                        }
                    }

                    // RDATE, EXDATE and RRULE are copied as their raw property text, which the
                    // provider's recurrence columns read in the same iCalendar syntax.
                    Content pRDATE = vevent.getProperties().getProperty("RDATE");
                    if (pRDATE != null) {
                        values.put(CalendarContract.Events.RDATE, pRDATE.getValue());
                    }

                    Content pEXDATE = vevent.getProperties().getProperty("EXDATE");
                    if (pEXDATE != null) {
                        values.put(CalendarContract.Events.EXDATE, pEXDATE.getValue());
                    }

                    Content pRRULE = vevent.getProperties().getProperty("RRULE");
                    if (pRRULE != null) {
                        values.put(CalendarContract.Events.RRULE, pRRULE.getValue());
                    }

                    //UID  	2445
                    Content pUID = vevent.getProperties().getProperty("UID");
                    // Storing the UID in UID_2445 lets a later import of the same file find this
                    // row through the first duplicate query.
                    if (pUID != null) {
                        values.put(CalendarContract.Events.UID_2445, pUID.getValue());
                    }

                    if (bAllDay) {
                        //所有day event 的 TimeZone 一律設成UTC
                        timezoneString = TimeZone.getTimeZone("UTC").getID();
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezoneString);

                    } else {
                        // When the default timezone is null, no EVENT_TIMEZONE is put for a timed
                        // event.
                        if (timezone != null) {
                            timezoneString = timezone.getID();
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, timezoneString);
                        }
                    }
                    // Set for every event, so a timed event is explicitly stored as not all-day.
                    values.put(CalendarContract.Events.ALL_DAY, bAllDay);

                    values.put(CalendarContract.Events.CALENDAR_ID, calId);

                    // A null Uri means the insert failed; that event gets no reminders and is not
                    // counted as a success.
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    if (uri != null) {
                        try {
                            // The new event's row id is the last path segment of the returned Uri,
                            // and reminders are attached to that id.
                            long eventId = Long.parseLong(uri.getLastPathSegment());
                            for (Object alarmO : vevent.getAlarms()) {
                                if (alarmO instanceof VAlarm) {
                                    VAlarm valarm = (VAlarm) alarmO;
                                    Action pACTION = (Action) valarm.getProperties().getProperty("ACTION");
                                    if (pACTION != null) {
                                        Content pa = valarm.getProperties().getProperty("ACTION");
                                        if (pa != null) {
                                            String action = pa.getValue();
                                        }

                                        // Only triggers with a negative duration, meaning before
                                        // the start, become reminders. Dur holds positive parts
                                        // plus a sign, so -P1DT2H gives 0×10080 + 1×1440 + 2×60 +
                                        // 0 = 1560 minutes; seconds are not counted. Any exception
                                        // here stops the remaining alarms of this event, but the
                                        // event is still counted below.
                                        Trigger pTRIGGER = (Trigger) valarm.getProperties().getProperty("TRIGGER");
                                        Dur dur = pTRIGGER.getDuration();
                                        if (dur != null && dur.isNegative()) {
                                            int min = dur.getWeeks() * 10080 + dur.getDays() * 1440 + dur.getHours() * 60 + dur.getMinutes();
                                            CalendarHelper.addReminderForEvent(ImportIcsActivity.this, eventId, min, 0);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (uri != null) {
                        successCounter++;
                    }
                    // Progress counts successful inserts against the size of the import list, so
                    // failed inserts leave the final percentage below 100.
                    reportProgress(successCounter, totalEventsToImport);


                } catch (Exception ex) {
                    // Catching per event lets the loop go on to the next event; the failed one is
                    // not counted.
                    ex.printStackTrace();
                } finally {
                    values.clear();
                }
            }

            // This can be 0 when every insert failed, which onPostExecute shows as zero imported.
            result.importCount = successCounter;

            return result;
        }
    }

    /**
     * Must run only after calendar permission is granted, since it queries the provider; it ends
     * the activity when there is no parsed file or no cached target calendar.
     */
    public final void mainLogic() {

        Intent intent = getIntent();

        boolean bHasImportData = false;
        if (intent != null) {
            calendarId = intent.getLongExtra("calendarId", calendarId);
            targetCalendar = CalendarHelper.getCalendarDataFromCache(calendarId);

            // Both the static parsed calendar and a cached calendar entry for the id are needed,
            // otherwise the else branch finishes the activity.
            if (ical4j != null && targetCalendar != null) {
                bHasImportData = true;
            }
        }


        if (bHasImportData) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.import_ics_file));

                // The count in the subtitle is the number of events already in the target calendar
                // within 25 years of now; it stays 0 when CalendarLoader.calAllHelper is null,
                // because the query is then not run.
                if (targetCalendar != null && !TextUtils.isEmpty(targetCalendar.CALENDAR_DISPLAY_NAME)) {
                    CalendarHelper calendarHelper = CalendarLoader.calAllHelper;
                    ArrayList<EventData> targetCalendarEvents = new ArrayList<>();
                    if (CalendarLoader.calAllHelper != null) {
                        java.util.Calendar startCal = java.util.Calendar.getInstance();
                        startCal.add(java.util.Calendar.YEAR, -25);
                        java.util.Calendar endCal = java.util.Calendar.getInstance();
                        endCal.add(java.util.Calendar.YEAR, 25);
                        ArrayList<String> calids = new ArrayList<>();
                        calids.add(String.valueOf(calendarId));
                        ContentResolver cr = getContentResolver();
                        targetCalendarEvents = CalendarHelper.rangeEventsQuerySYNC_forCalendar(cr, this, calids, startCal, endCal);
                    }

                    int totalEvents = targetCalendarEvents.size();

                    actionBar.setSubtitle(getString(R.string.ics_file) + "  " + getString(R.string.to_calendar_symbol) + "  " + targetCalendar.CALENDAR_DISPLAY_NAME + " (" + totalEvents + ")");
                }
            }


            setContentView(R.layout.activity_import_ics);

            // Cleared before filling, so the list holds exactly the file's VEVENT components.
            eventList.clear();

            // Only VEVENT components are listed; other component types in the file are not offered
            // for import.
            for (Object component : ical4j.getComponents().getComponents("VEVENT")) {
                if (component instanceof VEvent) {
                    VEvent vevent = (VEvent) component;
                    VEventHelper veventHelper = new VEventHelper(vevent, ical4j);
                    eventList.add(veventHelper);
                }
            }


            fabImport = findViewById(R.id.fabImport);
            fabImport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh task is created on each tap because an AsyncTask instance can
                    // execute only once; 100 becomes totalCount in importICS.
                    new ImportICSTask().execute(100);
                }
            });

            LinearLayout headerLayout = findViewById(R.id.headerLayout);
            LinearLayout previewLayout = findViewById(R.id.previewLayout);

            emptyView = findViewById(R.id.emptyView);
            lvEvent = findViewById(R.id.lvEvent);
            lvEvent.setEmptyView(emptyView);

            // The adapter reads eventList directly, so later changes to the selection flags appear
            // after notifyDataSetChanged.
            adapter = new ImportEventListAdapter(this, R.layout.import_event_list_row);
            lvEvent.setAdapter(adapter);

            //找出在有效範圍的日期:
            if (eventList != null) {
                // 9999 and 0 are sentinels meaning no parseable year was found; parseStartDate
                // here also fills startCalendar, which the adapter relies on.
                int min = 9999;
                int max = 0;
                for (VEventHelper e : eventList) {
                    e.parseStartDate();
                    if (e.startCalendar != null) {
                        int year = e.startCalendar.get(java.util.Calendar.YEAR);
                        if (year < min) {
                            min = year;
                        }
                        if (year > max) {
                            max = year;
                        }
                    }
                }

                int currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);

                // The default range is last year through this year, widened to cover the file:
                // with the current year Y and events from Y-5 to Y+2, the range runs from January
                // 1 of Y-5 to December 31 of Y+2.
                int initStartYear = currentYear - 1;
                int initEndYear = currentYear;

                if (min != 9999 && min < initStartYear) {
                    initStartYear = min;
                }

                if (max != 0 && max > initEndYear) {
                    initEndYear = max;
                }

                java.util.Calendar cal = java.util.Calendar.getInstance();
                // set(year, month, day) keeps the time of day from getInstance(), so both bounds
                // carry the current clock time rather than midnight.
                cal.set(initStartYear, java.util.Calendar.JANUARY, 1);
                searchDateRangeInfo.startTime = cal.getTimeInMillis();
                cal = java.util.Calendar.getInstance();
                cal.set(initEndYear, java.util.Calendar.DECEMBER, 31);
                searchDateRangeInfo.endTime = cal.getTimeInMillis();
            }

            tvStartDate = findViewById(R.id.tvStartDate);
            tvEndDate = findViewById(R.id.tvEndDate);
            btnDateFilter = findViewById(R.id.btnDateFilter);
            dateLayout = findViewById(R.id.dateLayout);

            // The date row stays hidden until the filter button is pressed, and that button then
            // hides itself.
            dateLayout.setVisibility(View.GONE);

            btnDateFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnDateFilter.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.VISIBLE);
                }
            });

            String startDate = Util.formatDateOnlyWithYear(this, searchDateRangeInfo.startTime);
            String endDate = Util.formatDateOnlyWithYear(this, searchDateRangeInfo.endTime);
            tvStartDate.setText(startDate);
            tvEndDate.setText(endDate);

            // Runs once the picker confirms a new range. Each event whose start lies strictly
            // between the bounds is selected and every other one is deselected, while events with
            // no parseable start keep their flag. The snackbar shows how many were selected.
            Runnable okRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (eventList != null && ctx != null) {
                            java.util.Calendar startTime = java.util.Calendar.getInstance();
                            startTime.setTimeInMillis(searchDateRangeInfo.startTime);
                            java.util.Calendar endTime = java.util.Calendar.getInstance();
                            endTime.setTimeInMillis(searchDateRangeInfo.endTime);
                            int selCount = 0;
                            for (VEventHelper e : eventList) {
                                e.parseStartDate();
                                if (e.startCalendar != null) {
                                    if (e.startCalendar.after(startTime) && e.startCalendar.before(endTime)) {
                                        e.bSelected4Import = true;
                                        selCount += 1;
                                    } else {
                                        e.bSelected4Import = false;
                                    }
                                }
                            }
                            Snackbar.make(ctx, findViewById(R.id.coordinatorLayout), getString(R.string.x_row_selected, selCount), Snackbar.LENGTH_SHORT)
                                    .setAnchorView(fabImport)
                                    .show();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            tvStartDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The boolean tells the picker which bound it edits: true for the start here
                    // and false for the end below.
                    Util.showSearchDatetimePicker(ctx, searchDateRangeInfo, true, tvStartDate, tvEndDate, okRunnable);
                }
            });

            tvEndDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.showSearchDatetimePicker(ctx, searchDateRangeInfo, false, tvStartDate, tvEndDate, okRunnable);
                }
            });

            btnToggleSelectAll = findViewById(R.id.btnToggleSelectAll);
            btnToggleSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (eventList != null && ctx != null) {
                        // Flips every event regardless of the date filter, overriding any range
                        // selection made before.
                        bSelectAll = !bSelectAll;
                        for (VEventHelper e : eventList) {
                            e.bSelected4Import = bSelectAll;
                        }
                        String msg = getString(R.string.select_none_message);
                        if (bSelectAll) {
                            msg = getString(R.string.select_all_message);
                        }
                        Snackbar.make(ctx, findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_SHORT)
                                .setAnchorView(fabImport)
                                .show();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

        } else {
            // The result was already set to RESULT_CANCELED in onCreate, so the caller sees a
            // cancel.
            finish();
            return;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exit without a finished import reports RESULT_CANCELED; only the summary dialog sets
        // RESULT_OK.
        setResult(RESULT_CANCELED);

        // Request code 1 is the one onRequestPermissionsResult matches before handing mainLogic to
        // AppHelper.
        if (AppHelper.hasPermissions(this, MainActivity.CALENDAR_PERMISSIONS_REQUIRED)) {
            mainLogic();
        } else {
            ActivityCompat.requestPermissions(this, MainActivity.CALENDAR_PERMISSIONS_REQUIRED, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow in the action bar simply closes the screen, keeping the canceled
            // result.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                String rationale = getString(R.string.require_calendar_permission);

                // mainLogic is passed as the Runnable to run, together with the rationale text and
                // the same permission list that was requested.
                AppHelper.onRequestPermissionHandler(this, new Runnable() {
                    @Override
                    public void run() {
                        mainLogic();
                    }
                }, rationale, requestCode, MainActivity.CALENDAR_PERMISSIONS_REQUIRED);
                return;
            }
        }
    }

    /**
     * Builds one row per eventList entry and shows year and day headers only where they change
     * from the row above, so the rows read like an agenda.
     */
    public class ImportEventListAdapter extends ArrayAdapter<VEventHelper> {

        public Context ctx;
        public int layoutResourceId;

        /**
         * Shared by all rows in the default locale; each bind resets their timezone to the event's
         * own start timezone before formatting.
         */
        public SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMM");
        public SimpleDateFormat dayOnlyFormat = new SimpleDateFormat("d");

        public ImportEventListAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, eventList);
            this.ctx = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // Reads the live list size rather than a copy held by ArrayAdapter.
            return eventList == null ? 0 : eventList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;

            ViewHolder holder;

            // Reuses a recycled row and its cached views when Android supplies one, and inflates a
            // new row only when none is given.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);

                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final VEventHelper data = eventList.get(position);
            String eventTitle = data.summary;
            if (TextUtils.isEmpty(eventTitle)) {
                eventTitle = getString(R.string.no_title);
            }
            holder.btnView.setText(eventTitle);
            // Selected and unselected rows differ only in the tinted check icon, drawn at 60 by 60
            // pixels on the right of the button.
            if (data.bSelected4Import) {
                Drawable imgDrawable = getContext().getResources().getDrawable(R.drawable.ic_checked);
                int backColor = Color.parseColor("#00B0FF");
                imgDrawable.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP);    //SRC_ATOP顏色由外側覆蓋
                imgDrawable.setBounds(0, 0, 60, 60);
                holder.btnView.setCompoundDrawables(null, null, imgDrawable, null);
            } else {
                Drawable imgDrawable = getContext().getResources().getDrawable(R.drawable.ic_uncheck);
                int backColor = Color.parseColor("#CCCCCC");
                imgDrawable.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP);    //SRC_ATOP顏色由外側覆蓋
                imgDrawable.setBounds(0, 0, 60, 60);
                holder.btnView.setCompoundDrawables(null, null, imgDrawable, null);
            }

            holder.btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is set again on every bind, so a recycled row toggles the event
                    // at its current position rather than the one it first showed.
                    eventList.get(position).bSelected4Import = !eventList.get(position).bSelected4Import;
                    notifyDataSetChanged();
                }
            });


            //其他畫面區域
            boolean bDisplayYear = false;
            boolean bDisplayDate = false;

            // startCalendar comes from parseStartDate having run in mainLogic; rows without it get
            // no year, date or time handling.
            if (data.startCalendar != null) {
                int year = data.startCalendar.get(java.util.Calendar.YEAR);
                // an all-day start is held in UTC, where its day is
                monthOnlyFormat.setTimeZone(data.startCalendar.getTimeZone());
                dayOnlyFormat.setTimeZone(data.startCalendar.getTimeZone());
                String monthStr = monthOnlyFormat.format(data.startCalendar.getTime());
                String dayStr = dayOnlyFormat.format(data.startCalendar.getTime());

                // 年的部份
                if (position == 0) {
                    bDisplayYear = true;
                    bDisplayDate = true;
                } else {
                    // The list is in file order, not sorted, so same-day events that are not next
                    // to each other each show their own date block.
                    VEventHelper previousEventData = eventList.get(position - 1);
                    int pYear = 0;
                    if (previousEventData.startCalendar != null) {
                        pYear = previousEventData.startCalendar.get(java.util.Calendar.YEAR);
                        bDisplayYear = year != pYear;

                        // 以本地時區的儒略日比較是否同一天
                        Time previousTime = new Time();
                        long previousMs = previousEventData.startCalendar.getTimeInMillis();
                        previousTime.set(previousMs);
                        Time currentTime = new Time();
                        long currentMs = data.startCalendar.getTimeInMillis();
                        currentTime.set(currentMs);
                        // Converting each instant to a day number with its offset compares
                        // calendar days, not a 24-hour span: events at 23:00 and 01:00 the next
                        // day differ.
                        bDisplayDate = Time.getJulianDay(previousMs, previousTime.gmtoff) != Time.getJulianDay(currentMs, currentTime.gmtoff);
                    } else {
                        bDisplayDate = true;
                    }
                }

                if (bDisplayYear) {
                    holder.tvYear.setVisibility(View.VISIBLE);
                    holder.tvYear.setText(String.valueOf(year));
                } else {
                    holder.tvYear.setVisibility(View.GONE);
                }

                if (bDisplayDate) {
                    holder.dateLayout.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the date column's width, so titles stay aligned with rows
                    // that do show a date.
                    holder.dateLayout.setVisibility(View.INVISIBLE);
                }
                holder.tvDay.setText(dayStr);
                holder.tvMonth.setText(monthStr);

                boolean bIsAllDayEvent = false;
                try {
                    // An all-day start is recognised when the start property's text contains
                    // "VALUE=DATE"; all-day rows and rows without an end time show only the title.
                    if (data.event != null && data.event.getStartDate() != null && data.event.getStartDate().toString().indexOf("VALUE=DATE") != -1) {
                        bIsAllDayEvent = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!bIsAllDayEvent && data.endCalendar != null) {
                    int flags = DateUtils.FORMAT_SHOW_TIME;
                    String startTimeStr = DateUtils.formatDateTime(ctx, data.startCalendar.getTimeInMillis(), flags);
                    String endTimeStr = DateUtils.formatDateTime(ctx, data.endCalendar.getTimeInMillis(), flags);

                    eventTitle = data.summary;
                    if (TextUtils.isEmpty(eventTitle)) {
                        eventTitle = getString(R.string.no_title);
                    }
                    // Timed rows put the start and end clock times on a second line under the
                    // title.
                    holder.btnView.setText(eventTitle + "\n" + startTimeStr + " - " + endTimeStr);
                }
            }
            return row;
        }
    }


    /**
     * Caches the five views of a row so each bind skips the findViewById lookups.
     */
    public static class ViewHolder {
        public final TextView tvYear;
        public final TextView tvMonth;
        public final TextView tvDay;
        public final Button btnView;
        public final LinearLayout dateLayout;


        public ViewHolder(View view) {
            tvYear = view.findViewById(R.id.tvYear);
            tvMonth = view.findViewById(R.id.tvMonth);
            tvDay = view.findViewById(R.id.tvDay);
            btnView = view.findViewById(R.id.btnView);
            dateLayout = view.findViewById(R.id.dateLayout);
        }
    }
}
