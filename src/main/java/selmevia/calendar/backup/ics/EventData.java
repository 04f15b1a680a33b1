package selmevia.calendar.backup.ics;

/**
 * One event as CalendarHelper.extractEventFromCursor reads it. All-day DTSTART and DTEND hold
 * local midnight of the stored UTC date.
 */
public class EventData {
    public long _ID;
    public long DTSTART;
    public long DTEND;
    public String TITLE;
    public String DESCRIPTION;
    public long CALENDAR_ID;
    public String EVENT_TIMEZONE;
    public int COLOR;
    public String syncID;
    public String CALENDAR_TIMEZONE;
    public String RRULE;
    public String RDATE;
    public String EXDATE;
    public String EXRULE;
    public String EVENT_LOCATION;
    public String EVENT_END_TIMEZONE;
    public boolean bAllDay = false;
    public int AVAILABILITY;
    public int STATUS;
    public String ORGANIZER;
    public boolean bAlarm = false;
    public String DURATION;
    public String UID_2445;

    public EventData() {
    }
}
