package selmevia.calendar.backup.ics;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;

import java.util.Calendar;
import java.util.TimeZone;

import selmevia.calendar.backup.ics.ui.CalendarHelper;

/**
 * One VEVENT of the file being imported, with its start and its selection state.
 */
public class VEventHelper {
    public VEvent event;
    public String uid;
    public String summary = "";
    public Calendar startCalendar;
    public Calendar endCalendar;
    public boolean bSelected4Import = true;

    /**
     * Keeps the event with its UID and SUMMARY ("" when absent).
     */
    public VEventHelper(VEvent event, net.fortuna.ical4j.model.Calendar calendar) {
        this.event = event;
        if (event.getUid() != null) {
            uid = event.getUid().getValue();
        }
        if (event.getSummary() != null) {
            summary = event.getSummary().getValue();
        }
    }

    /**
     * Start and end as CalendarHelper.getTimeInMs reads them, the way the import stores DTSTART;
     * the end comes from DTEND, else from the start and DURATION. A date is held in UTC, where its
     * day is. Both stay null when DTSTART is missing or unreadable.
     */
    public void parseStartDate() {
        startCalendar = null;
        endCalendar = null;
        try {
            startCalendar = toCalendar(event.getStartDate().getValue());
            DtEnd dtEnd = event.getEndDate();
            if (dtEnd != null) {
                endCalendar = toCalendar(dtEnd.getValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static Calendar toCalendar(String value) {
        Calendar cal = Calendar.getInstance(value.length() == 8 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        cal.setTimeInMillis(CalendarHelper.getTimeInMs(value));
        return cal;
    }
}
