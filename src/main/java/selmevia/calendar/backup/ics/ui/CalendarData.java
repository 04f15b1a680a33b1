package selmevia.calendar.backup.ics.ui;

import android.content.Context;

/**
 * One calendar as CalendarHelper.extractCalendarFromCursor reads it.
 */
public class CalendarData {
    public long _ID;
    public String ACCOUNT_NAME;
    public String CALENDAR_DISPLAY_NAME;
    public String OWNER_ACCOUNT;
    public int COLOR;
    public String ACCOUNT_TYPE;
    public int CALENDAR_ACCESS_LEVEL;
    public String ALLOWED_REMINDERS;
    public String CALENDAR_TIME_ZONE;

    public CalendarData() {
    }

    /**
     * The owner line; empty when unknown, so the row that shows it is hidden.
     */
    public String getOwnerText(Context ctx) {
        return OWNER_ACCOUNT == null ? "" : OWNER_ACCOUNT;
    }

    /**
     * True for the provider's LOCAL account type and the import tab's "local" entry.
     */
    public boolean isLocalAccount() {
        return "local".equalsIgnoreCase(ACCOUNT_TYPE);
    }
}
