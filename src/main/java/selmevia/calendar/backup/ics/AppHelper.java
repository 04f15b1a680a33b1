package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.PermissionChecker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The app's own helpers for permissions, the age check, the main screen's reload and local
 * calendars.
 */
public class AppHelper {
    public static boolean hasPermissions(Context ctx, String[] permissions) {
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs onGranted when the permissions are now held; otherwise shows the message.
     */
    public static void onRequestPermissionHandler(Activity activity, Runnable onGranted, String message, int requestCode, String[] permissions) {
        if (hasPermissions(activity, permissions)) {
            onGranted.run();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Whole years from the kept birthday to today.
     */
    public static boolean IsUserOlderThan(int ageLimit) {
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(PrefsUtil.ageCheckBirthdateTimestampNum);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age >= ageLimit;
    }

    /**
     * A fragment restored with a recreated MainActivity is not the one it shows, so MainActivity
     * is started afresh, once, and the old one ends.
     */
    public static void fixViewPagerBugByReload() {
        MainActivity mainActivity = App.mainActivity;
        if (mainActivity == null || mainActivity.bRecreate) {
            return;
        }
        mainActivity.bRecreate = true;
        mainActivity.startActivity(new Intent(mainActivity, MainActivity.class));
        mainActivity.finish();
        mainActivity.overridePendingTransition(0, 0);
    }

    /**
     * Adds a calendar of the device's local account as its sync adapter would, owned by the user,
     * visible and synced, and returns the new row's URI.
     */
    public static Uri addLocalCalendarWithName(Context ctx, ContentResolver cr, String name) {
        String accountName = ctx.getPackageName();
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1E88E5);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        return cr.insert(uri, values);
    }
}
