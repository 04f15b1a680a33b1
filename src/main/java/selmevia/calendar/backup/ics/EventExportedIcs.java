package selmevia.calendar.backup.ics;

/**
 * Posted when an export to a picked document has been written.
 */
public class EventExportedIcs {
    public EventExportedIcs() {
    }
}
