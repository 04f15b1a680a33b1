package selmevia.calendar.backup.ics;

/**
 * Posted with the exported calendar's text when it is to be shared by e-mail.
 */
public class EventExportedIcsEmail {
    public String calendarDisplayName;
    public String icsText;

    public EventExportedIcsEmail() {
    }
}
