package selmevia.calendar.backup.ics;

import net.fortuna.ical4j.model.component.VEvent;

import java.util.Calendar;

/**
 * One VEVENT of the file being imported, with its start and its selection state.
 */
public class VEventHelper {
    public VEvent event;
    public String uid;
    public String summary;
    public Calendar startCalendar;
    public Calendar endCalendar;
    public boolean bSelected4Import = true;

    // TODO(issue 3)
    public VEventHelper(VEvent event, net.fortuna.ical4j.model.Calendar calendar) {
        this.event = event;
    }

    // TODO(issue 3)
    public void parseStartDate() {
    }
}
