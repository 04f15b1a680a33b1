/*
 * Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar),
 * which Robolectric lacks; registered by the start example and the tests with
 * Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 * An in-memory SQLite database with the tables calendars, events, reminders and colors and the
 * CalendarContract columns the app uses. The first path segment names the table, a second one the
 * row; query parameters (caller_is_syncadapter, account_name, account_type) are accepted and ignored.
 * Events are read joined with their calendar's columns, as the platform does.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String id = "(_id INTEGER PRIMARY KEY AUTOINCREMENT,";
                String[] sql = {
                    // visible defaults to 1 as on the platform: writableCalendarQuerySYNC filters on it
                    "CREATE TABLE calendars" + id + "account_name TEXT,account_type TEXT,name TEXT,"
                        + "calendar_displayName TEXT,calendar_color INTEGER,calendar_color_index TEXT,"
                        + "calendar_access_level INTEGER,visible INTEGER DEFAULT 1,sync_events INTEGER,"
                        + "calendar_timezone TEXT,ownerAccount TEXT,canModifyTimeZone INTEGER,"
                        + "maxReminders INTEGER,allowedReminders TEXT)",
                    "CREATE TABLE events" + id + "calendar_id INTEGER,title TEXT,description TEXT,"
                        + "eventLocation TEXT,dtstart INTEGER,dtend INTEGER,duration TEXT,eventTimezone TEXT,"
                        + "eventEndTimezone TEXT,allDay INTEGER,eventColor INTEGER,_sync_id TEXT,"
                        + "sync_data1 TEXT,uid2445 TEXT,rrule TEXT,rdate TEXT,exdate TEXT,exrule TEXT,"
                        + "lastDate INTEGER,accessLevel INTEGER,availability INTEGER,eventStatus INTEGER,"
                        + "organizer TEXT,hasAlarm INTEGER)",
                    "CREATE TABLE reminders" + id + "event_id INTEGER,minutes INTEGER,method INTEGER)",
                    "CREATE TABLE colors" + id + "account_name TEXT,account_type TEXT,color_type INTEGER,"
                        + "color_index TEXT,color INTEGER)",
                    // what queries on Events.CONTENT_URI read: each event with its calendar's columns
                    "CREATE VIEW view_events AS SELECT e.*,account_name,account_type,calendar_displayName,"
                        + "calendar_color,calendar_access_level,calendar_timezone,canModifyTimeZone,"
                        + "ownerAccount,visible FROM events e JOIN calendars c ON e.calendar_id=c._id",
                    // a calendar takes its events along, an event its reminders
                    "CREATE TRIGGER cal_del AFTER DELETE ON calendars BEGIN"
                        + " DELETE FROM events WHERE calendar_id=old._id; END",
                    "CREATE TRIGGER ev_del AFTER DELETE ON events BEGIN"
                        + " DELETE FROM reminders WHERE event_id=old._id; END",
                    // derived as on the platform: the export reads reminders only when hasAlarm=1,
                    // and writes the organizer (the calendar's owner when none was given)
                    "CREATE TRIGGER rem_ins AFTER INSERT ON reminders BEGIN"
                        + " UPDATE events SET hasAlarm=1 WHERE _id=new.event_id; END",
                    "CREATE TRIGGER ev_org AFTER INSERT ON events WHEN new.organizer IS NULL BEGIN"
                        + " UPDATE events SET organizer=(SELECT ownerAccount FROM calendars"
                        + " WHERE _id=new.calendar_id) WHERE _id=new._id; END",
                    // a single event's lastDate is its end; a series' stays open (NULL), as for
                    // an endless one on the platform, which works out the last occurrence
                    "CREATE TRIGGER ev_last AFTER INSERT ON events WHEN new.rrule IS NULL AND new.rdate IS NULL"
                        + " BEGIN UPDATE events SET lastDate=new.dtend WHERE _id=new._id; END",
                    // setting CALENDAR_COLOR_KEY sets CALENDAR_COLOR from the account's Colors row
                    "CREATE TRIGGER cal_key AFTER UPDATE OF calendar_color_index ON calendars BEGIN"
                        + " UPDATE calendars SET calendar_color=coalesce((SELECT color FROM colors"
                        + " WHERE account_name=new.account_name AND account_type=new.account_type"
                        + " AND color_type=0 AND color_index=new.calendar_color_index),calendar_color)"
                        + " WHERE _id=new._id; END"
                };
                for (String s : sql) db.execSQL(s);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    // a row URI (…/events/#) adds its _id to the selection
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1
            ? DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection) : selection;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String t = table(uri);
        return helper.getReadableDatabase().query(t.equals("events") ? "view_events" : t,
            projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(),
            helper.getWritableDatabase().insertOrThrow(table(uri), null, values));
        changed(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        changed(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
