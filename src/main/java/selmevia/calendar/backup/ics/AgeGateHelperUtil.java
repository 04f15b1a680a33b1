package selmevia.calendar.backup.ics;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The age gate: a bottom sheet asking for the date of birth.
 */
public class AgeGateHelperUtil {
    // TODO(issue 4)
    public static boolean validateAgeInput(Context ctx, TextView tvErrorMessage, TextInputEditText txtMonth, TextInputEditText txtDay, TextInputEditText txtYear) {
        return false;
    }

    // TODO(issue 4)
    public static void saveBirthday(Context ctx, long birthdayMs, boolean bOutsideEEA) {
    }

    // TODO(issue 4)
    public static void showAgeGate(Context ctx, boolean bOutsideEEA, Runnable showAdRunnable) {
    }
}
