package selmevia.calendar.backup.ics.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import selmevia.calendar.backup.ics.EventData;

/**
 * Loads the calendar caches and the events of every cached calendar for the tabs.
 */
public class CalendarLoader {
    public static CalendarHelper calAllHelper;

    public static void initCalenderHelper(Context ctx) {
        calAllHelper = new CalendarHelper();
        calAllHelper.cr = ctx.getContentResolver();
    }

    /**
     * Always rebuilds both caches, so a calendar created a moment ago is found.
     */
    public static void loadCalendarCache(Context ctx) {
        CalendarHelper.loadReadWriteCalendarIfRequired(ctx, true);
    }

    /**
     * Events of all cached calendars, 25 years back and ahead as every other caller queries them.
     */
    public static ArrayList<EventData> queryAllEventDataSync(Context ctx) {
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.YEAR, -25);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 25);
        ArrayList<String> ids = new ArrayList<>(Collections.list(CalendarHelper.calendarCache.keys()));
        return CalendarHelper.rangeEventsQuerySYNC_forCalendar(ctx.getContentResolver(), ctx, ids, begin, end);
    }
}
