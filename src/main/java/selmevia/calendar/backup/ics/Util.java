package selmevia.calendar.backup.ics;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import selmevia.calendar.backup.ics.ui.CalendarData;

/**
 * Static helpers shared by the screens.
 */
public class Util {
    // TODO(issue 3)
    public static Calendar convertUtcCalendarToLocalCalendar4Allday(long utcMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(utcMs);
        return cal;
    }

    // TODO(issue 3)
    public static String calendarNameLookup(Context ctx, CalendarData data) {
        return data.CALENDAR_DISPLAY_NAME;
    }

    // TODO(issue 3)
    public static String calendarTypeLookup(Context ctx, CalendarData data) {
        return data.ACCOUNT_TYPE;
    }

    // TODO(issue 3)
    public static int getDisplayColorFromColor(int color) {
        return color;
    }

    // TODO(issue 3)
    public static String getSuggestedFileName(String calendarDisplayName) {
        return calendarDisplayName;
    }

    // TODO(issue 3)
    public static void showOkCancelDialog(Context ctx, String title, String message, String okLabel, String cancelLabel,
                                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
    }

    // TODO(issue 3)
    public static void showOkCancelDialogWithSingleChoice(Context ctx, String title, String okLabel, String cancelLabel,
                                                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, String[] items) {
    }

    // TODO(issue 3)
    public static void showOkCancelDialogWithView(Context ctx, String title, String okLabel, String cancelLabel,
                                                  Runnable okRunnable, Runnable cancelRunnable, View view) {
    }

    // TODO(issue 3)
    public static void showSearchDatetimePicker(Context ctx, DurationInfo range, boolean bStart, TextView tvStart, TextView tvEnd, Runnable okRunnable) {
    }

    // TODO(issue 3)
    public static String formatDateOnlyWithYear(Context ctx, long ms) {
        return "";
    }

    // TODO(issue 4)
    public static void showOkDialog(Context ctx, String title, String message, String okLabel, DialogInterface.OnClickListener okListener, int textSizeSp) {
    }

    // TODO(issue 4)
    public static boolean isNetworkConnected(Context ctx) {
        return false;
    }

    // TODO(issue 4)
    public static boolean IsPortrait(Context ctx) {
        return true;
    }

    // TODO(issue 4)
    public static boolean IsAndroid9OrLater() {
        return true;
    }

    // TODO(issue 4)
    public static void setUnderlineLink(TextView tv, String url, Context ctx) {
    }

    // TODO(issue 4)
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        return false;
    }

    // TODO(issue 4)
    public static String xorDecrypt(String data, String key) {
        return "";
    }
}
