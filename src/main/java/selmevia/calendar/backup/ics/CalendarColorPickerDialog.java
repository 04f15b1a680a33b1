package selmevia.calendar.backup.ics;

import android.app.DialogFragment;

/**
 * Offers the calendar colours of a calendar's account and sets the one picked.
 */
public class CalendarColorPickerDialog extends DialogFragment {
    public long mCalendarId = -1;

    public CalendarColorPickerDialog() {
    }

    // TODO(issue 3)
    public void startQuery() {
    }
}
