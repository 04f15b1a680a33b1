/*
 * Holds one message string, empty rather than null by default.
 */
package selmevia.calendar.backup.ics;

public class MessageData {
    public String message = "";

    public MessageData() {
    }
}
