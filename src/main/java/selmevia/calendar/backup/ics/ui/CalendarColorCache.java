/*
 * Fills a set of account keys with every account that has calendar-type colour rows in
 * CalendarContract.Colors, then notifies the listener. The constructor starts an AsyncQueryHandler
 * query at once, and its completion callback adds one key per row, closes the cursor and calls the
 * listener. The set stays empty until that callback has run.
 */
package selmevia.calendar.backup.ics.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.HashSet;

/**
 * The accounts that offer calendar colours, read once from CalendarContract.Colors.
 */
public class CalendarColorCache {
    /**
     * Holds keys in generateKey form, such as "acct|com.google". A null name or type becomes the
     * text "null".
     */
    public HashSet<String> mCache = new HashSet<>();
    public OnCalendarColorsLoadedListener mListener;

    public interface OnCalendarColorsLoadedListener {
        void onCalendarColorsLoaded();
    }

    /**
     * The listener is stored before the query starts, because the completion callback reads it.
     */
    public CalendarColorCache(Context ctx, OnCalendarColorsLoadedListener listener) {
        mListener = listener;
        new AsyncQueryHandler(ctx.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // When the cursor is null the callback returns early, so the listener is not
                // called and the set stays empty.
                if (cursor == null) {
                    return;
                }
                // Column 0 is ACCOUNT_NAME and column 1 is ACCOUNT_TYPE, in the order of the
                // projection passed to startQuery.
                while (cursor.moveToNext()) {
                    mCache.add(generateKey(cursor.getString(0), cursor.getString(1)));
                }
                cursor.close();
                mListener.onCalendarColorsLoaded();
            }
        }.startQuery(0, null, CalendarContract.Colors.CONTENT_URI,
                new String[]{CalendarContract.Colors.ACCOUNT_NAME, CalendarContract.Colors.ACCOUNT_TYPE},
                CalendarContract.Colors.COLOR_TYPE + "=?",
                new String[]{String.valueOf(CalendarContract.Colors.TYPE_CALENDAR)}, null);
    }

    /**
     * Joins name and type with "|", so that a lookup can use the same form.
     */
    public String generateKey(String accountName, String accountType) {
        return accountName + "|" + accountType;
    }
}
