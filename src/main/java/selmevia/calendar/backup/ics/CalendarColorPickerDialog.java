/*
 * Lets the user recolour one calendar with the colours its account defines. The caller sets
 * mCalendarId and calls startQuery, which fills mColorKeys and mColors side by side, one entry per
 * colour row. onCreateDialog then draws one swatch per entry of mColors. A click takes the same
 * position from both lists, writes the key and the colour to the calendar row, posts the update
 * string on the default EventBus and dismisses. When the calendar row is not found, the lists stay
 * empty and the grid shows no swatches.
 */
package selmevia.calendar.backup.ics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Offers the calendar colours of a calendar's account and sets the one picked.
 */
public class CalendarColorPickerDialog extends DialogFragment {
    /**
     * Stays -1 until the caller sets it. Both startQuery and the click handler address the
     * calendar row by this id.
     */
    public long mCalendarId = -1;
    /**
     * mColorKeys and mColors are parallel lists: index i in each comes from the same colour row,
     * so they are filled together and read by the same position.
     */
    public ArrayList<String> mColorKeys = new ArrayList<>();
    public ArrayList<Integer> mColors = new ArrayList<>();

    public CalendarColorPickerDialog() {
    }

    /**
     * Reads the calendar colours of mCalendarId's account. It runs before show(), while the dialog
     * has no activity yet, so it reads through the main activity.
     */
    public void startQuery() {
        ContentResolver cr = App.mainActivity.getContentResolver();
        Cursor cursor = cr.query(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, mCalendarId),
                new String[]{CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE}, null, null, null);
        // The three values bind the three ?s of the colour query in order. The last one limits
        // rows to calendar colours, so the account's event colours are left out.
        String[] args = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1),
                String.valueOf(CalendarContract.Colors.TYPE_CALENDAR)} : null;
        cursor.close();
        if (args == null) {
            return;
        }
        cursor = cr.query(CalendarContract.Colors.CONTENT_URI,
                new String[]{CalendarContract.Colors.COLOR_KEY, CalendarContract.Colors.COLOR},
                CalendarContract.Colors.ACCOUNT_NAME + "=? AND " + CalendarContract.Colors.ACCOUNT_TYPE + "=? AND "
                        + CalendarContract.Colors.COLOR_TYPE + "=?", args, null);
        while (cursor.moveToNext()) {
            mColorKeys.add(cursor.getString(0));
            mColors.add(cursor.getInt(1));
        }
        cursor.close();
    }

    /**
     * A grid of swatches, "columns" wide; "size" 2 gives the small swatch. A pick sets the
     * calendar's colour and posts "event_calendar_color_update".
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // For example, density 2.0 with size 2 gives 2.0 × 48 = 96 px per swatch. Any other size
        // gives 2.0 × 64 = 128 px.
        final int swatchPx = (int) (getResources().getDisplayMetrics().density * (args.getInt("size") == 2 ? 48 : 64));
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(args.getInt("columns"));
        grid.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, mColors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused, so the layout params and colour are set again on
                // every call.
                View swatch = convertView != null ? convertView : new View(getContext());
                swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, swatchPx));
                // OR-ing in full alpha makes the swatch opaque whatever alpha the stored colour
                // carries.
                swatch.setBackgroundColor(Util.getDisplayColorFromColor(mColors.get(position)));
                return swatch;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues values = new ContentValues();
                // The key and the colour value are written together, so the row's colour matches
                // the key that was picked.
                values.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, mColorKeys.get(position));
                values.put(CalendarContract.Calendars.CALENDAR_COLOR, mColors.get(position));
                getActivity().getContentResolver().update(
                        ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, mCalendarId), values, null, null);
                EventBus.getDefault().post("event_calendar_color_update");
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title_id"))
                .setView(grid)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
