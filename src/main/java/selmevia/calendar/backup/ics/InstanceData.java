/*
 * Mutable holder for one event instance: its begin, end, start and end times, calendar id, colour,
 * all-day value, and title, description and location text.
 */
package selmevia.calendar.backup.ics;

import java.util.regex.Pattern;

public class InstanceData {
    static {
        Pattern.compile("\\[i([0-9]*)\\]");
    }

    public long BEGIN;
    public long END;
    public long CALENDAR_ID;
    public int EVENT_COLOR;
    public long ALL_DAY;
    public long DTSTART;
    public long DTEND;
    public String TITLE;
    public String DESCRIPTION;
    public String EVENT_LOCATION;

    public InstanceData() {
    }
}
