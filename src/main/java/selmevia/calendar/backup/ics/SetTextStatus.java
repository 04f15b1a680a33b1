/*
 * Holds one mutable bSettingText flag, initially false.
 */
package selmevia.calendar.backup.ics;

public class SetTextStatus {
    public boolean bSettingText = false;

    public SetTextStatus() {
    }
}
