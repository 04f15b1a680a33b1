/*
 * Holds a reminder's MINUTES value, zero by default.
 */
package selmevia.calendar.backup.ics;

public class ReminderData {
    public int MINUTES = 0;

    public ReminderData() {
    }
}
