/*
 * Counts imported and skipped items, both starting at zero.
 */
package selmevia.calendar.backup.ics;

public class ImportResult {
    public int importCount = 0;
    public int skippedCount = 0;

    public ImportResult() {
    }
}
