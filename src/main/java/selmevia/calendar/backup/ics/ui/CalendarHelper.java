/*
 * Reads calendars, events, instances and reminders from Android's calendar provider into the app's
 * CalendarData, EventData, InstanceData and ReminderData objects. loadReadWriteCalendarIfRequired
 * fills two shared static caches, calendarCache for every calendar and writableCalendarCache for
 * writable ones, through the synchronous query methods. The event and instance extractors later
 * look up a calendar's color in calendarCache, so that fallback only works after the cache is
 * loaded. Each extract method reads cursor columns by fixed index, so the projection arrays and
 * the extractors must be kept in the same order. The AsyncQueryHandler inner classes do the same
 * mapping when their queries complete, writing into the static caches or into this instance's
 * instanceDataResultList.
 */
package selmevia.calendar.backup.ics.ui;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import selmevia.calendar.backup.ics.AppHelper;
import selmevia.calendar.backup.ics.EventData;
import selmevia.calendar.backup.ics.InstanceData;
import selmevia.calendar.backup.ics.MainActivity;
import selmevia.calendar.backup.ics.PrefsUtil;
import selmevia.calendar.backup.ics.R;
import selmevia.calendar.backup.ics.ReminderData;
import selmevia.calendar.backup.ics.Util;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.TimeZoneRegistryImpl;

import org.greenrobot.eventbus.EventBus;

public class CalendarHelper {
    /**
     * Captured once, when the class is first loaded, so a later change of the device time zone is
     * not reflected here.
     */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();

    /**
     * Set of distinct trimmed, non-empty event locations seen by rangeEventsQuerySYNC_forCalendar;
     * only the keys matter, and every value stored is true.
     */
    public static Hashtable<String, Boolean> addressHash = new Hashtable<>();
    /**
     * Calendars the user can write to, keyed by String.valueOf(_ID); rebuilt by
     * loadReadWriteCalendarIfRequired and added to by QueryWritableCalendarHandler.
     */
    public static Hashtable<String, CalendarData> writableCalendarCache = new Hashtable<>();
    /**
     * All readable calendars, keyed by String.valueOf(_ID); the event and instance extractors and
     * getCalendarDataFromCache scan it to match a calendar by its numeric _ID.
     */
    public static Hashtable<String, CalendarData> calendarCache = new Hashtable<>();
    /**
     * Column order is relied on by index in extractCalendarFromCursor and in both calendar query
     * handlers, which read positions 0 to 8 in this order; inserting or reordering entries shifts
     * every read.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
        "_id", // 0
        "account_name", // 1
        "calendar_displayName",// 2
        "ownerAccount", // 3 OWNER_ACCOUNT
        "visible", // 4
        "calendar_color", // 5
        "maxReminders", // 6
        "calendar_access_level", // 7
        "allowedReminders", // 8
        "account_type", // 9
        "calendar_timezone", // 10
        "canModifyTimeZone", // 11
        "sync_events", // 12
    };

    /**
     * Order must match the cx sequence in extractEventFromCursor, which starts at index 1 and
     * advances one column per read; index 0 (_id) and index 5 (calendar_id) are also read directly
     * by position.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
        "_id",
        "dtstart",
        "dtend",
        "title",
        "description",
        "calendar_id",
        "eventTimezone",
        "eventColor",
        "_sync_id",
        "calendar_timezone",
        "canModifyTimeZone",
        "rrule",
        "rdate",
        "exdate",
        "exrule",
        "lastDate",
        "account_name",
        "account_type",
        "accessLevel",
        "eventLocation", // 19
        "eventEndTimezone", // 20
        "allDay", // 21
        "availability", // 22
        "eventStatus", // 23
        "organizer", // 24
        "hasAlarm", // 25
        "duration", // 26
        "uid2445" // 27
    };

    /**
     * Read by position in reminderQuerySYNC_forEvent and QueryReminderHandler: 0 id, 1 minutes, 2
     * method, 3 event id.
     */
    public static final String[] REMINDERS_PROJECTION = new String[]{
        CalendarContract.Reminders._ID,
        CalendarContract.Reminders.MINUTES,
        CalendarContract.Reminders.METHOD,
        CalendarContract.Reminders.EVENT_ID
    };

    public QueryCalendarHandler mQueryCalendarHandler;

    /**
     * Replaced with a new list each time QueryInstanceHandler receives a non-null cursor; it stays
     * at its previous value (initially null) otherwise.
     */
    public List<InstanceData> instanceDataResultList = null;
    public ContentResolver cr;

    public CalendarHelper() {

    }

    /**
     * Inserts one reminder row for the event with the given provider id, firing the given number
     * of minutes before it; without WRITE_CALENDAR permission it returns without inserting or
     * reporting anything.
     */
    public static void addReminderForEvent(Context context, long eventData_ID, int minutes, int mode) {
        // default mode = 0 (popup notification as mode_alert)
        // mode = 1 -> EMail
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES, minutes);
            values.put(CalendarContract.Reminders.EVENT_ID, eventData_ID);
            // Only mode 1 selects email; mode 0 and every other value, for example 2 or -1, fall
            // back to a popup alert.
            if (mode == 0) {
                // popup alert
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            } else if (mode == 1) {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
            } else {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            }
            // The Uri of the new row returned by insert is discarded, so the caller cannot tell
            // whether the insert succeeded.
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
        }
    }

    /**
     * Returns every calendar the provider exposes, in ascending _ID order, or an empty list when
     * calendar permissions are missing or the query fails.
     */
    public static ArrayList<CalendarData> calendarQuerySYNC(Context context) {
        ArrayList<CalendarData> list = new ArrayList<>();
        if (AppHelper.hasPermissions(context, MainActivity.CALENDAR_PERMISSIONS_REQUIRED)) {

            try {
                // An empty filter with no arguments applies no selection, so all calendars,
                // visible or not, are returned.
                String filter = "";
                String[] args = new String[]{

                };
                Uri mainRecordsUri = CalendarContract.Calendars.CONTENT_URI;
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver()
                        .query(mainRecordsUri,
                            CalendarHelper.CALENDAR_PROJECTION, filter, args, "_ID ASC"
                        );
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            CalendarData record = extractCalendarFromCursor(cursor);
                            list.add(record);
                        }
                        cursor.close();
                    }
                } catch (SQLiteException sqliteException) {
                    // A missing setLunar column gets a translated long toast; any other SQLite
                    // message is shown as is in a short toast, and the list built so far is
                    // returned.
                    String msg;
                    msg = sqliteException.getMessage();
                    String sSetLunar = "no such column: setLunar (code 1)";
                    if (msg != null && msg.contains(sSetLunar)) {
                        Toast.makeText(context,
                            context.getString(R.string.cannot_contact_google_calendar),
                            Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Maps the current row of a CALENDAR_PROJECTION cursor into a CalendarData; the caller
     * positions the cursor and owns closing it.
     */
    public static CalendarData extractCalendarFromCursor(Cursor cursor) {
        long idColumn = cursor.getLong(0);
        String sCalendarDisplayName = cursor.getString(2);
        String sAccountName = cursor.getString(1);
        String sOwnerAccount = cursor.getString(3);
        int vis = cursor.getInt(4);
        int color = cursor.getInt(5);
        int maxReminderNum = cursor.getInt(6);
        int accessLevel = cursor.getInt(7);
        String allowedReminders = cursor.getString(8);
        String accountType = cursor.getString(9);
        String calendar_timezone = cursor.getString(10);
        int canModifyTimeZone = cursor.getInt(11);
        int syncEvent = cursor.getInt(12);

        // Only id, account name, display name, owner, color, account type, access level, allowed
        // reminders and calendar time zone are stored; visibility, max reminders,
        // canModifyTimeZone and sync_events are read but not kept.
        CalendarData data = new CalendarData();
        data._ID = idColumn;
        data.ACCOUNT_NAME = sAccountName;
        data.CALENDAR_DISPLAY_NAME = sCalendarDisplayName;
        data.OWNER_ACCOUNT = sOwnerAccount;
        data.COLOR = color;
        data.ACCOUNT_TYPE = accountType;
        data.CALENDAR_ACCESS_LEVEL = accessLevel;
        data.ALLOWED_REMINDERS = allowedReminders;
        data.CALENDAR_TIME_ZONE = calendar_timezone;

        return data;
    }

    /**
     * Maps the current row of an EVENT_PROJECTION cursor into an EventData, replaces null text
     * with empty strings, fills in a missing color from calendarCache and shifts all-day times to
     * local time.
     */
    public static EventData extractEventFromCursor(Cursor cursor) {
        EventData data = new EventData();
        // column 0 (_id) is read further below
        int cx = 1;

        // cx is post-incremented after each read, so the reads go to columns 1, 2, 3 and so on in
        // EVENT_PROJECTION order; an extra or missing read here would shift every later field.
        data.DTSTART = cursor.getLong(cx++);
        data.DTEND = cursor.getLong(cx++);
        data.TITLE = cursor.getString(cx++);
        data.DESCRIPTION = cursor.getString(cx++);
        data.CALENDAR_ID = cursor.getLong(cx++);
        data.EVENT_TIMEZONE = cursor.getString(cx++);
        data.COLOR = cursor.getInt(cx++);
        data.syncID = cursor.getString(cx++);
        // Column 5 is calendar_id again; this read does not touch cx, which now points at column 9
        // (calendar_timezone).
        data.CALENDAR_ID = cursor.getLong(5);
        data.CALENDAR_TIMEZONE = cursor.getString(cx++);
        int canModifyTimeZone = cursor.getInt(cx++);
        data.RRULE = cursor.getString(cx++); // 11
        data.RDATE = cursor.getString(cx++); // 12
        data.EXDATE = cursor.getString(cx++); // 13
        data.EXRULE = cursor.getString(cx++); // 14
        long lastDate = cursor.getLong(cx++); // 15
        // The event id is read from column 0 as an int, then widened into _ID.
        data._ID = cursor.getInt(0);
        String ac_name = cursor.getString(cx++); // 16
        String ac_type = cursor.getString(cx++); // 17
        int accessLevel = cursor.getInt(cx++); // 18
        data.EVENT_LOCATION = cursor.getString(cx++); // 19
        data.EVENT_END_TIMEZONE = cursor.getString(cx++); // 20
        int iAllDay = cursor.getInt(cx++); // 21
        data.bAllDay = (iAllDay == 1);
        data.AVAILABILITY = cursor.getInt(cx++); // 22
        data.STATUS = cursor.getInt(cx++); // 23
        data.ORGANIZER = cursor.getString(cx++); // 24
        int iAlarm = cursor.getInt(cx++); // 25
        data.bAlarm = (iAlarm == 1);
        data.DURATION = cursor.getString(cx++); // 26
        data.UID_2445 = cursor.getString(cx++); // 27

        // Callers such as rangeEventsQuerySYNC_forCalendar call trim on the location, so these
        // fields are made non-null here.
        if (data.TITLE == null) {
            data.TITLE = "";
        }
        if (data.DESCRIPTION == null) {
            data.DESCRIPTION = "";
        }
        if (data.EVENT_LOCATION == null) {
            data.EVENT_LOCATION = "";
        }
        // A color of 0 is treated as not set; the loop matches the event's calendar id against
        // each cached calendar's _ID and copies that color, and leaves 0 when calendarCache is
        // empty or has no match.
        if (data.COLOR == 0) {
            // fall back to the color of the owning calendar
            Enumeration<String> calendarCacheKeys = CalendarHelper.calendarCache.keys();
            String iKey = "";
            while (calendarCacheKeys.hasMoreElements()) {
                iKey = calendarCacheKeys.nextElement().toString();
                CalendarData calendarData = CalendarHelper.calendarCache.get(iKey);
                if (calendarData._ID == data.CALENDAR_ID) {
                    data.COLOR = calendarData.COLOR;
                    break;
                }
            }
        }

        // All-day events are stored by the provider in UTC, so both ends go through
        // Util.convertUtcCalendarToLocalCalendar4Allday before the millisecond values are kept.
        if (data.bAllDay) {
            // convert to local time
            Calendar localCal = Util.convertUtcCalendarToLocalCalendar4Allday(data.DTSTART);
            data.DTSTART = localCal.getTimeInMillis();
            localCal = Util.convertUtcCalendarToLocalCalendar4Allday(data.DTEND);
            data.DTEND = localCal.getTimeInMillis();
        }

        return data;
    }

    /**
     * Maps the current row of an instances cursor into an InstanceData; the cursor must supply
     * columns up to index 35, and only begin, end, title, calendar id, color, dtstart, dtend,
     * all-day, location and description are kept.
     */
    public static InstanceData extractInstanceFromCursor(Cursor cursor) {
        InstanceData data = new InstanceData();

        // unused columns are still read
        cursor.getLong(0);
        data.BEGIN = cursor.getLong(1);
        data.END = cursor.getLong(2);
        cursor.getString(3);
        cursor.getString(4);
        cursor.getString(5);
        cursor.getString(6);
        data.TITLE = cursor.getString(7);
        data.CALENDAR_ID = cursor.getLong(8);
        cursor.getString(9);
        data.EVENT_COLOR = cursor.getInt(10);
        data.DTSTART = cursor.getLong(11);
        data.DTEND = cursor.getLong(12);
        data.ALL_DAY = cursor.getLong(13);
        cursor.getLong(14);
        cursor.getString(15);
        cursor.getString(16);
        cursor.getString(17);
        cursor.getString(18);
        cursor.getString(20);
        cursor.getString(19);
        cursor.getString(21);
        cursor.getString(22);
        data.EVENT_LOCATION = cursor.getString(23);
        data.DESCRIPTION = cursor.getString(24);
        cursor.getInt(25);
        cursor.getInt(26);
        cursor.getInt(27);
        cursor.getInt(28);
        cursor.getString(29);
        cursor.getInt(30);
        cursor.getInt(31);
        cursor.getInt(32);
        cursor.getInt(34);
        cursor.getString(35);

        if (data.TITLE == null) {
            data.TITLE = "";
        }
        if (data.DESCRIPTION == null) {
            data.DESCRIPTION = "";
        }
        if (data.EVENT_LOCATION == null) {
            data.EVENT_LOCATION = "";
        }
        // Same fallback as in extractEventFromCursor: a 0 color is replaced by the color of the
        // cached calendar whose _ID equals CALENDAR_ID, if any.
        if (data.EVENT_COLOR == 0) {
            // fall back to the color of the owning calendar
            Enumeration<String> calendarCacheKeys = CalendarHelper.calendarCache.keys();
            String iKey = "";
            while (calendarCacheKeys.hasMoreElements()) {
                iKey = calendarCacheKeys.nextElement().toString();
                CalendarData calendarData = CalendarHelper.calendarCache.get(iKey);
                if (calendarData._ID == data.CALENDAR_ID) {
                    data.EVENT_COLOR = calendarData.COLOR;
                    break;
                }
            }
        }

        long dt0 = data.DTSTART;
        // For all-day instances all four times, DTSTART, DTEND, BEGIN and END, are converted from
        // UTC to local time; timed instances keep the provider's values.
        if (data.ALL_DAY == 1) {
            // convert to local time
            Calendar localCal = Util.convertUtcCalendarToLocalCalendar4Allday(dt0);
            data.DTSTART = localCal.getTimeInMillis();
            localCal = Util.convertUtcCalendarToLocalCalendar4Allday(data.DTEND);
            data.DTEND = localCal.getTimeInMillis();

            // BEGIN & END converted
            localCal = Util.convertUtcCalendarToLocalCalendar4Allday(data.BEGIN);
            data.BEGIN = localCal.getTimeInMillis();
            localCal = Util.convertUtcCalendarToLocalCalendar4Allday(data.END);
            data.END = localCal.getTimeInMillis();
        }

        return data;
    }

    /**
     * Linear scan of calendarCache comparing each calendar's _ID to calendarID; returns null when
     * the cache is empty or no calendar matches.
     */
    public static CalendarData getCalendarDataFromCache(long calendarID) {
        CalendarData result = null;
        if (CalendarHelper.calendarCache != null && CalendarHelper.calendarCache.size() != 0) {
            Enumeration<String> it = CalendarHelper.calendarCache.keys();
            String iKey = "";
            CalendarData calendarData = null;
            while (it.hasMoreElements()) {
                iKey = it.nextElement();
                calendarData = CalendarHelper.calendarCache.get(iKey);

                if (calendarData._ID == calendarID) {
                    result = calendarData;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Turns an iCalendar-style date string into epoch milliseconds by one of three branches: an
     * 8-character yyyyMMdd value, a TZID;date value containing a semicolon, or anything else
     * parsed by ical4j DateTime.
     */
    public static long getTimeInMs(String date) {
        TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance()
            .createRegistry();
        // Eight characters are taken as yyyyMMdd: characters 0 to 3 are the year, 4 to 5 the month
        // from 1 to 12 and 6 to 7 the day, and month - 1 is used because Calendar months are
        // zero-based.
        if (date.length() == 8) {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int day = Integer.parseInt(date.substring(6));
            int monthZeroBase = month - 1;
            int dt = day;
            int mon = monthZeroBase;
            int yr = year;

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, dt);
            cal.set(Calendar.MONTH, mon);
            cal.set(Calendar.YEAR, yr);
            Time t = new Time();
            long timeInMS = cal.getTimeInMillis();
            t.set(timeInMS);

            // Change the time in millisecond to astronomical julian day
            // Fractional part of the day will be dropped

            int julianDay = Time.getJulianDay(timeInMS,
                t.gmtoff);
            int z = julianDay;
            if (z >= 588829) {
                int w = (int) ((z - 1867216 - 0.25) / 36524.25);
                z = z + 1 + w - w / 4;
            }
            int b = z + 1524;

            int c = (int) ((b - 2439870 - 122.1) / 365.25 + 6680.0);
            int e = b - (c / 4 + c * 365);

            int f = (int) (e / 30.6001);
            int dayOfMonth = e - (int) (f * 30.6001);
            int m = f - 1;

            if (m > 12) {
                m -= 12;
            }
            int y = c - 4715;

            if (m > 2) {
                y--;
            }

            int[] jdmj = new int[]{dayOfMonth, m, y <= 0 ? y - 1 : y};

            dt = jdmj[0];
            mon = jdmj[1] - 1;
            yr = jdmj[2];

            cal = Calendar.getInstance();
            cal.set(Calendar.DATE, dt);
            cal.set(Calendar.MONTH, mon);
            cal.set(Calendar.YEAR, yr);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // reset to UTC, fixed hour, minute and second zero
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Year, month and day are set again from the parsed string after switching to UTC,
            // with hour, minute and second zero and MILLISECOND still 0 from above, so the
            // returned value is midnight UTC of the given date.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthZeroBase);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            return cal.getTimeInMillis();
        }

        // The part before the semicolon is a TZID looked up in ical4j's registry, and the part
        // after it is yyyyMMdd, optionally followed by T and HHmmss.
        if (date.contains(";")) {
            // TZID;yyyyMMdd[THHmmss]
            String[] sArr = date.split(";");
            String tzid = sArr[0];
            String dateFull = sArr[1];
            int year = Integer.parseInt(dateFull.substring(0, 4));
            int month = Integer.parseInt(dateFull.substring(4, 6));
            int day = Integer.parseInt(dateFull.substring(6, 8));

            GregorianCalendar calendar = new GregorianCalendar();
            // The registry's time zone is applied to the GregorianCalendar, so the wall-clock
            // fields set next are interpreted in that zone rather than in the device zone.
            TimeZone timezone = ((TimeZoneRegistryImpl) registry).getTimeZone(tzid);
            calendar.setTimeZone(timezone);

            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.YEAR, year);

            // The six characters after T give the time, for example 093000 becomes hour 9, minute
            // 30 and second 0; without T the value is midnight in the TZID zone.
            if (dateFull.contains("T")) {
                String sTime = dateFull.split("T")[1];
                int hour = Integer.parseInt(sTime.substring(0, 2));
                int minute = Integer.parseInt(sTime.substring(2, 4));
                int second = Integer.parseInt(sTime.substring(4, 6));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }

            return calendar.getTimeInMillis();
        } else {
            // Any other form is parsed by ical4j DateTime with no time zone passed in.
            Date date_obj = null;
            try {
                date_obj = new DateTime(date, null);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date_obj.getTime();
        }
    }

    /**
     * Rebuilds calendarCache and writableCalendarCache when either is empty or bForce is true,
     * then posts "event_load_calendars" on the default EventBus whether or not a reload happened.
     */
    public static void loadReadWriteCalendarIfRequired(Context context, boolean bForce) {
        // rebuild calendar cache if required!
        try {
            // Both caches are rebuilt together, so if either is empty both are queried again.
            boolean bReload = CalendarHelper.calendarCache == null || CalendarHelper.calendarCache.size() == 0 || CalendarHelper.writableCalendarCache == null || CalendarHelper.writableCalendarCache.size() == 0;
            if (bForce) bReload = true;
            if (bReload) {
                ArrayList<CalendarData> rawCalendarList = CalendarHelper.calendarQuerySYNC(context);
                // Each cache is cleared before it is refilled, so a failed or permission-less
                // query leaves it empty rather than keeping stale entries.
                CalendarHelper.calendarCache.clear();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i != rawCalendarList.size(); i++) {
                    CalendarData calendarData = rawCalendarList.get(i);
                    CalendarHelper.calendarCache.put(String.valueOf(calendarData._ID), calendarData);
                    sb.append(String.valueOf(calendarData._ID));
                    sb.append("\n");
                    Log.d("CalendarBackup", "*** READABLE: " + calendarData.CALENDAR_DISPLAY_NAME + " " + calendarData.ACCOUNT_NAME + " : " + calendarData.OWNER_ACCOUNT + ", " + calendarData.CALENDAR_ACCESS_LEVEL);
                }
                String sCalendarIDs = sb.toString().trim();

                rawCalendarList = CalendarHelper.writableCalendarQuerySYNC(context);
                CalendarHelper.writableCalendarCache.clear();
                for (int i = 0; i != rawCalendarList.size(); i++) {
                    CalendarData calendarData = rawCalendarList.get(i);
                    // writableCalendarQuerySYNC already requires an access level of at least 500
                    // (CAL_ACCESS_CONTRIBUTOR); this check keeps only rows whose level is exactly
                    // one of the four named constants.
                    if (calendarData.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                        || calendarData.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_EDITOR
                        || calendarData.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_OWNER
                        || calendarData.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_ROOT) {
                        CalendarHelper.writableCalendarCache.put(String.valueOf(calendarData._ID), calendarData);
                        Log.d("CalendarBackup", "*** WRITABLE: " + calendarData.CALENDAR_DISPLAY_NAME + ", " + calendarData.ALLOWED_REMINDERS);
                    }
                }
            }
            // Posted after the caches are rebuilt, so listeners that read the caches on this event
            // see the new contents.
            EventBus.getDefault().post("event_load_calendars");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns events of the given cached calendars that fall in the range, sorted by start time.
     */
    public static ArrayList<EventData> rangeEventsQuerySYNC_forCalendar(
        ContentResolver cr,
        Context context,
        ArrayList<String> calenderIDs,
        Calendar cal_start,
        Calendar cal_end) {
        // Returns the events of the cached calendars named in calenderIDs that overlap the
        // whole-day range from cal_start's day to cal_end's day, sorted by dtstart; location texts
        // are also recorded in addressHash.
        List<EventData> result = new ArrayList<>();

        // set hours, minutes, seconds and millisecond to cal_start and cal_end
        cal_start.set(Calendar.HOUR_OF_DAY, 0);
        cal_start.set(Calendar.MINUTE, 0);
        cal_start.set(Calendar.SECOND, 1);
        cal_start.set(Calendar.MILLISECOND, 0);
        // t1 is 00:00:01 on the start day; the caller's cal_start and cal_end objects are
        // themselves changed by these set calls.
        long t1 = cal_start.getTimeInMillis();
        cal_end.set(Calendar.HOUR_OF_DAY, 23);
        cal_end.set(Calendar.MINUTE, 59);
        cal_end.set(Calendar.SECOND, 59);
        // t2 is 23:59:59 on the end day, keeping whatever millisecond cal_end already had.
        long t2 = cal_end.getTimeInMillis();

        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        Cursor cursor = null;

        // An event is in the range when it starts before the range ends and its last occurrence
        // (lastDate, open for an endless series) is not before the range starts.
        String[] mArgs = new String[]{
            String.valueOf(t2), String.valueOf(t1)
        };
        // Builds an IN list from the ids that are present in calendarCache; for example, ids 3 and
        // 7 both cached give " (calendar_id in ( 3,7 ) )", while blank ids and ids not in the
        // cache are skipped.
        String selection = "";
        if (calenderIDs.size() > 0) {
            String mAppendix = "";
            boolean bCalendarIDsExists = false;
            String iCalenderID = "";
            for (int x = 0; x != calenderIDs.size(); x++) {
                iCalenderID = calenderIDs.get(x);
                if (iCalenderID.equals("")) continue;
                if (CalendarHelper.calendarCache.containsKey(iCalenderID)) {
                    CalendarData calendarData = CalendarHelper.calendarCache
                        .get(iCalenderID);
                    if (calendarData != null) {
                        mAppendix += calendarData._ID + ",";
                        bCalendarIDsExists = true;
                    }
                }
            }
            // When none of the given ids is cached, the list becomes just -99999, so only rows
            // with that calendar id can match.
            if (!bCalendarIDsExists) {
                mAppendix += -99999 + ",";
                bCalendarIDsExists = true;
            }
            if (mAppendix.length() == 1 || !bCalendarIDsExists) {
                selection = "";
            } else {
                selection = " (calendar_id in ( " + mAppendix.substring(0, mAppendix.length() - 1) + " ) )";
            }
        } else {
            // An empty calenderIDs list also restricts the query to calendar id -99999.
            selection = " (calendar_id in ( " + -99999 + " ) )";
        }
        try {
            // The placeholders are bound in order, so the first ? (dtstart) gets t2 and the second
            // (lastDate) gets t1.
            cursor = cr.query(builder.build(), CalendarHelper.EVENT_PROJECTION, "dtstart <= ? AND (lastDate IS NULL OR lastDate >= ?) AND" + selection, mArgs, "dtstart ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventData eventData = null;
                    eventData = extractEventFromCursor(cursor);
                    result.add(eventData);
                    // EVENT_LOCATION is non-null here because extractEventFromCursor replaced null
                    // with an empty string.
                    String sLocation = eventData.EVENT_LOCATION.trim();
                    if (!sLocation.equalsIgnoreCase("")) {
                        if (CalendarHelper.addressHash != null) {
                            if (!CalendarHelper.addressHash.containsKey(sLocation)) {
                                CalendarHelper.addressHash.put(sLocation, true);
                            }
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (ArrayList<EventData>) result;
    }

    /**
     * Returns the reminders of one event in event_id order, or an empty list when there are none
     * or the query throws.
     */
    public static ArrayList<ReminderData> reminderQuerySYNC_forEvent(
        ContentResolver cr, long eventID) {
        List<ReminderData> result = new ArrayList<>();
        Uri.Builder builder = CalendarContract.Reminders.CONTENT_URI.buildUpon();
        Cursor cursor = null;

        String[] mArgs = new String[]{

        };
        String selection = "";
        // The event id is a long concatenated into the selection, so no selection arguments are
        // needed.
        selection = " (event_id in ( " + eventID + " ) ) ";
        try {
            cursor = cr.query(
                builder.build(),
                CalendarHelper.REMINDERS_PROJECTION,
                selection,
                mArgs,
                "event_id ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ReminderData reminderData = new ReminderData();
                    long iID = cursor.getLong(0);
                    int iMinutes = cursor.getInt(1);
                    int iMethod = cursor.getInt(2);
                    int iEventID = cursor.getInt(3);
                    // Only the minutes are copied into ReminderData; the id, method and event id
                    // columns are read but not kept.
                    reminderData.MINUTES = iMinutes;
                    result.add(reminderData);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ArrayList<ReminderData>) result;
    }

    /**
     * Returns visible calendars with an access level of 500 or higher, in ascending _ID order, or
     * an empty list without permissions or on error.
     */
    public static ArrayList<CalendarData> writableCalendarQuerySYNC(Context context) {
        ArrayList<CalendarData> list = new ArrayList<>();
        if (!AppHelper.hasPermissions(context, MainActivity.CALENDAR_PERMISSIONS_REQUIRED)) {
            return list;
        } else {
            try {
                String filter = "";
                String[] args = new String[]{

                };
                // 500 is the value of CAL_ACCESS_CONTRIBUTOR, and visible=1 drops calendars the
                // user has hidden.
                filter = "calendar_access_level>=500"
                    + " AND " + "visible=1";
                Uri mainRecordsUri = CalendarContract.Calendars.CONTENT_URI;
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver()
                        .query(mainRecordsUri,
                            CalendarHelper.CALENDAR_PROJECTION, filter, args, "_ID ASC"
                        );
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            CalendarData record = extractCalendarFromCursor(cursor);
                            list.add(record);
                        }
                        cursor.close();
                    }
                } catch (SQLiteException sqliteException) {
                    String msg;
                    msg = sqliteException.getMessage();
                    String sSetLunar = "no such column: setLunar (code 1)";
                    if (msg != null && msg.contains(sSetLunar)) {
                        Toast.makeText(context,
                            context.getString(R.string.cannot_contact_google_calendar),
                            Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Non-static inner class, so it needs a CalendarHelper instance; when its query completes it
     * fills that instance's instanceDataResultList.
     */
    public final class QueryInstanceHandler extends AsyncQueryHandler {
        public QueryInstanceHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token,
                                    Object cookie,
                                    Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {
                if (cursor == null) {
                    return;
                }

                // The list is replaced rather than appended to, so each completed query's rows
                // replace the previous result.
                instanceDataResultList = new ArrayList<>();
                int cx = 0;
                while (cursor.moveToNext()) {
                    InstanceData instanceData = extractInstanceFromCursor(cursor);
                    instanceDataResultList.add(instanceData);
                    cx++;
                    // Reading stops once cx reaches PrefsUtil.maxLineNum; for example, with 50 at
                    // most 50 instances are kept, while a value of 0 or less is never reached
                    // after the first increment, so every row is read.
                    if (PrefsUtil.maxLineNum == cx) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Adds each completed calendar row to the static calendarCache; rows are read by position in
     * CALENDAR_PROJECTION order up to allowedReminders.
     */
    public final class QueryCalendarHandler extends AsyncQueryHandler {
        public QueryCalendarHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token,
                                    Object cookie,
                                    Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {
                StringBuffer sb = new StringBuffer();
                // Entries are put by id without clearing the cache first, so calendars from
                // earlier loads that are not in this result stay cached.
                while (cursor.moveToNext()) {
                    int cx = 0;
                    long idColumn = cursor.getLong(cx++);
                    String sAccountName = cursor.getString(cx++);
                    String sCalendarDisplayName = cursor.getString(cx++);
                    String sOwnerAccount = cursor.getString(cx++);
                    int vis = cursor.getInt(cx++);
                    int color = cursor.getInt(cx++);
                    int maxReminderNum = cursor.getInt(cx++);
                    int accessLevel = cursor.getInt(cx++);
                    String allowedReminders = cursor.getString(cx++); // 8

                    CalendarData calendarData = new CalendarData();
                    calendarData._ID = idColumn;
                    calendarData.ACCOUNT_NAME = sAccountName;
                    calendarData.CALENDAR_DISPLAY_NAME = sCalendarDisplayName;
                    calendarData.OWNER_ACCOUNT = sOwnerAccount;
                    calendarData.COLOR = color;
                    calendarData.CALENDAR_ACCESS_LEVEL = accessLevel;
                    calendarData.ALLOWED_REMINDERS = allowedReminders;
                    CalendarHelper.calendarCache.put(String.valueOf(idColumn), calendarData);
                    sb.append(String.valueOf(idColumn));
                    sb.append("\n");
                }
                cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Same mapping as QueryCalendarHandler, but it writes into writableCalendarCache.
     */
    public final class QueryWritableCalendarHandler extends AsyncQueryHandler {
        public QueryWritableCalendarHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token,
                                    Object cookie,
                                    Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {
                StringBuffer sb = new StringBuffer();
                while (cursor.moveToNext()) {
                    int cx = 0;
                    long idColumn = cursor.getLong(cx++);
                    String sAccountName = cursor.getString(cx++);
                    String sCalendarDisplayName = cursor.getString(cx++);
                    String sOwnerAccount = cursor.getString(cx++);
                    int vis = cursor.getInt(cx++);
                    int color = cursor.getInt(cx++);
                    int maxReminderNum = cursor.getInt(cx++);
                    int accessLevel = cursor.getInt(cx++);
                    String allowedReminders = cursor.getString(cx++); // 8

                    CalendarData calendarData = new CalendarData();
                    calendarData._ID = idColumn;
                    calendarData.ACCOUNT_NAME = sAccountName;
                    calendarData.CALENDAR_DISPLAY_NAME = sCalendarDisplayName;
                    calendarData.OWNER_ACCOUNT = sOwnerAccount;
                    calendarData.COLOR = color;
                    calendarData.CALENDAR_ACCESS_LEVEL = accessLevel;
                    calendarData.ALLOWED_REMINDERS = allowedReminders;
                    // Unlike loadReadWriteCalendarIfRequired, no access-level check is made here,
                    // so every returned row is added to the writable cache.
                    CalendarHelper.writableCalendarCache.put(String.valueOf(idColumn), calendarData);
                    sb.append(String.valueOf(idColumn));
                    sb.append("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads reminder rows in REMINDERS_PROJECTION order once the query completes.
     */
    public final class QueryReminderHandler extends AsyncQueryHandler {
        public QueryReminderHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token,
                                    Object cookie,
                                    Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // Only minutes go into each ReminderData, and the list is local to this callback.
            ArrayList<ReminderData> reminderList = new ArrayList<>();
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long iID = cursor.getLong(0);
                        int iMinutes = cursor.getInt(1);
                        int iMethod = cursor.getInt(2);
                        int iEventID = cursor.getInt(3);
                        ReminderData reminderData = new ReminderData();
                        reminderData.MINUTES = iMinutes;
                        reminderList.add(reminderData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
