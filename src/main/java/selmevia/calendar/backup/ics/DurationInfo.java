package selmevia.calendar.backup.ics;

/**
 * A date range in epoch milliseconds.
 */
public class DurationInfo {
    public long startTime;
    public long endTime;

    public DurationInfo() {
    }
}
