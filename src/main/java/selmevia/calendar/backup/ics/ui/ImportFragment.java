/*
 * Lets the user choose a writable calendar as the target for an ICS import, and then starts the
 * import from a picked file or a typed URL. onCreateView loads the calendar cache and every event,
 * then draws the selected calendar's row and summary. When nothing is selected yet, the selection
 * defaults to a placeholder entry with _ID -99999 that stands for "create a new local calendar".
 * Tapping the account row opens a picker dialog. Tapping the import button either asks for a new
 * local calendar name first or goes straight to the import-mode dialog. selectedCalendarData and
 * allEventList are shared by all handlers, and EventBus delivery is active only between onStart
 * and onStop.
 */
package selmevia.calendar.backup.ics.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import selmevia.calendar.backup.ics.App;
import selmevia.calendar.backup.ics.AppHelper;
import selmevia.calendar.backup.ics.AppLovingBannerFragment;
import selmevia.calendar.backup.ics.EventData;
import selmevia.calendar.backup.ics.MainActivity;
import selmevia.calendar.backup.ics.MessageData;
import selmevia.calendar.backup.ics.R;
import selmevia.calendar.backup.ics.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportFragment extends AppLovingBannerFragment {
    /**
     * Threshold for event counts in refreshImportMessage: a count at or below 0 is treated as
     * having no events.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set from getActivity() in onCreateView. Click handlers check it for null and do nothing
     * until the view has been created.
     */
    public Context ctx = null;
    /**
     * Root view inflated in onCreateView. refreshImportMessage and onConfigurationChanged look up
     * their views through it, so they only work after onCreateView has run.
     */
    public View v;

    public TextView tvTargetCalendarName;
    public TextView tvTargetCalendarEntryCount;
    public LinearLayout accountLayout;
    public Button btnImportICS;
    public TableLayout extraInfoTableLayout;
    public TextView tvDisplayName, tvEventCount, tvAccountType, tvOwner, tvTimezone;
    public TextView tvMessage;
    public ImageView ivIcon;
    /**
     * Every event from all calendars, queried in one pass. Per-calendar counts come from scanning
     * this list. It is replaced as a whole on reload, and the picker adapter keeps whichever list
     * was current when its dialog was built.
     */
    public ArrayList<EventData> allEventList = new ArrayList<EventData>();

    public TableRow timezoneRow;
    /**
     * The current import target. It may be the placeholder from newLocalStorage (_ID -99999) until
     * a real calendar has been created for it.
     */
    public CalendarData selectedCalendarData = null;
    /**
     * Banner ads are prepared in onCreateView only when this is true at the time the view is
     * created.
     */
    public boolean bConsentDelayShowAd = false;

    public ImportFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.ctx = this.getActivity();
        // Also fills the inherited context field, which the banner and ad helpers of the
        // superclass can use.
        this.context = ctx;
        v = inflater.inflate(R.layout.fragment_import, container, false);

        if (bConsentDelayShowAd) {
            this.superPrepareBannerAds2022(ctx, v);
        }

        tvTargetCalendarName = v.findViewById(R.id.tvTargetCalendarName);
        tvTargetCalendarEntryCount = v.findViewById(R.id.tvTargetCalendarEntryCount);
        ivIcon = v.findViewById(R.id.ivIcon);
        accountLayout = v.findViewById(R.id.accountLayout);

        TableRow displayNameRow = v.findViewById(R.id.displayNameRow);
        TableRow accountRow = v.findViewById(R.id.accountRow);
        TableRow ownerRow = v.findViewById(R.id.ownerRow);
        TableRow eventCountRow = v.findViewById(R.id.eventCountRow);
        timezoneRow = v.findViewById(R.id.timezoneRow);

        // Opens the target picker. When CalendarHelper.writableCalendarCache is still null, a tap
        // does nothing.
        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (ctx != null) {
                    if (CalendarHelper.writableCalendarCache != null) {

                        // Build dialog
                        String title = ctx.getString(R.string.select_calendar);
                        String ok = ctx.getString(R.string.ok);
                        String cancel = ctx.getString(R.string.cancel);

                        View dialogView;
                        LayoutInflater inflater = LayoutInflater.from(ctx);
                        dialogView = inflater.inflate(R.layout.dialog_select_account, null);

                        TextView emptyView = dialogView.findViewById(R.id.emptyView);
                        final ListView listView = dialogView.findViewById(R.id.lvAccount);
                        listView.setEmptyView(emptyView);

                        // get target calendar list
                        final ArrayList<CalendarData> list = new ArrayList<CalendarData>();
                        // Copies every cached writable calendar into a fresh list. The order
                        // follows the cache's key enumeration, not names or ids.
                        Enumeration<String> keys = CalendarHelper.writableCalendarCache.keys();
                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement().toString();
                            CalendarData calendarData = CalendarHelper.writableCalendarCache.get(key);
                            list.add(calendarData);
                        }

                        // add new a special entry for create new local storage
                        CalendarData newLocalCalendarStorage = newLocalStorage();
                        // Inserting the placeholder at index 0 keeps "create local calendar" as
                        // the first row, so position 0 in the click handler below maps to it.
                        list.add(0, newLocalCalendarStorage);

                        // The adapter shares this same list, so the positions it shows are the
                        // positions list.get(position) reads.
                        ImportPopupCalendarListAdapter adapter = new ImportPopupCalendarListAdapter(ctx, R.layout.popup_account_list_row, list, allEventList);
                        listView.setAdapter(adapter);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ImportFragment.this.ctx);
                        builder.setTitle(title);
                        builder.setCancelable(true);
                        builder.setView(dialogView);

                        final AlertDialog dialog = builder.create();


                        dialog.show();

                        // on click each item
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CalendarData calendarData = list.get(position);

                                if (calendarData != null) {
                                    // Stores the choice first, so both refresh calls below render
                                    // the newly picked calendar.
                                    selectedCalendarData = calendarData;
                                    refreshSelectCalendarRow();
                                    refreshImportMessage();

                                    if (dialog != null) {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        tvMessage = v.findViewById(R.id.tvMessage);

        btnImportICS = v.findViewById(R.id.btnImportICS);
        btnImportICS.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (selectedCalendarData != null) {
                    if (ctx != null) {

                        // The placeholder cannot receive events, so a real local calendar must be
                        // created and named before any import mode is offered.
                        if (selectedCalendarData._ID == -99999L) {
                            //if keep in local storage is selected, means create local calendar
                            // prompt calendar name
                            String title = ctx.getString(R.string.create_local_calendar);
                            String ok = ctx.getString(R.string.ok);
                            String cancel = ctx.getString(R.string.cancel);

                            View dialogView;
                            LayoutInflater inflater = LayoutInflater.from(ImportFragment.this.ctx);
                            dialogView = inflater.inflate(R.layout.dialog_create_new_calendar_storage, null);

                            final EditText calendarNameEdit = dialogView.findViewById(R.id.txtCalendarName);
                            calendarNameEdit.requestFocus();

                            try {


                                // AlertDialog closes itself after a stock button listener runs.
                                // Installing plain View listeners on the buttons in onShow
                                // replaces that behaviour, so a rejected name leaves the dialog
                                // open with its error shown.
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //force disable as we manually close the dialog
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(ImportFragment.this.ctx);
                                builder.setTitle(title);
                                builder.setPositiveButton(ok, onClickListener);
                                builder.setNegativeButton(cancel, onClickListener);
                                builder.setCancelable(true);
                                builder.setView(dialogView);

                                final AlertDialog dialog = builder.create();

                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                    @Override
                                    public void onShow(DialogInterface outerDialog) {

                                        // getButton only returns the buttons once the dialog has
                                        // been shown, which is why the wiring is done inside
                                        // onShow.
                                        Button positiveButton = ((AlertDialog) outerDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                        if (positiveButton != null) {
                                            positiveButton.setOnClickListener(new View.OnClickListener() {

                                                public void onClick(View v2) {

                                                    String calendarName = calendarNameEdit.getText().toString().trim();

                                                    // Lower-casing with Locale.US keeps the prefix test
                                                    // independent of the device language.
                                                    String calendarNameLower = calendarName.toLowerCase(Locale.US);

                                                    boolean bInvalidCalendarName = false;

                                                    // a non-empty name that looks like a URL is rejected
                                                    if (!TextUtils.isEmpty(calendarName.trim())) {
                                                        if (calendarNameLower.startsWith("https://") || calendarNameLower.startsWith("http://") || calendarNameLower.startsWith("http")) {
                                                            bInvalidCalendarName = true;
                                                        }
                                                    }

                                                    // Setting an error on the field keeps the dialog
                                                    // open, because dismiss is only called in the valid
                                                    // branch.
                                                    if (bInvalidCalendarName) {//invalid
                                                        calendarNameEdit.setError(getString(R.string.please_enter_valid_calendar_name));
                                                    } else { // may be valid

                                                        // create calendar

                                                        calendarNameEdit.setError(null);

                                                        if (ctx != null) {
                                                            // Checked again because the selection may have
                                                            // changed since the dialog opened. Only the
                                                            // placeholder leads to creating a calendar.
                                                            if (selectedCalendarData._ID == -99999L) {

                                                                //save into local storage

                                                                Uri uri = AppHelper.addLocalCalendarWithName(ctx, getContext().getContentResolver(), calendarName);
                                                                // The new calendar's id is read as the last path
                                                                // segment of the returned Uri. For example, a Uri
                                                                // ending in "/12" gives 12.
                                                                long newCalendarID = Long.parseLong(uri.getLastPathSegment());
                                                                selectedCalendarData._ID = newCalendarID;

                                                                // Reloading the cache makes the new calendar
                                                                // findable. The next line then replaces the
                                                                // placeholder object with the cached entry, so later
                                                                // checks against -99999 no longer match.
                                                                CalendarLoader.loadCalendarCache(ctx);

                                                                selectedCalendarData = CalendarHelper.getCalendarDataFromCache(selectedCalendarData._ID);

                                                                Log.d("CalendarBackup", "calendar created! " + selectedCalendarData._ID);

                                                                refreshSelectCalendarRow();

                                                            }
                                                        }

                                                        // Runs for both a newly created and an existing
                                                        // selection, then closes the name dialog.
                                                        selectImportModeDialog(ctx, selectedCalendarData);

                                                        outerDialog.dismiss();
                                                    }
                                                }
                                            });
                                        }

                                        Button negativeButton = ((AlertDialog) outerDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                                        if (negativeButton != null) {
                                            negativeButton.setOnClickListener(new View.OnClickListener() {

                                                public void onClick(View v2) {
                                                    // The cancel button closes the dialog without
                                                    // creating anything.
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                });

                                dialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // A real calendar skips naming and goes straight to choosing the
                            // import mode.
                            selectImportModeDialog(ctx, selectedCalendarData);
                        }
                    }
                }
            }
        });

        // Order matters: the helper is initialised, the cache is filled, and events are queried
        // before reloadUIForCalendars reads all three.
        CalendarLoader.initCalenderHelper(this.ctx);

        CalendarLoader.loadCalendarCache(ctx);

        allEventList = CalendarLoader.queryAllEventDataSync(ctx);
        reloadUIForCalendars();

        return v;
    }

    /**
     * Stores the target on MainActivity so the import, which runs through the activity, knows
     * where events go. A failed cast or other error is caught and only printed.
     */
    public final void assignCalendarDataForParent(CalendarData calendarData) {

        try {
            if (this.getActivity() != null) {
                ((MainActivity) this.getActivity()).selectedCalendarDataForImport = calendarData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fragment.hashCode is identity based, so this tests whether MainActivity holds a different
     * ImportFragment instance than this one; if so, a pager reload is triggered.
     */
    public void onResume() {
        super.onResume();

        // check whether the import fragment held by main activity is another instance
        boolean bOtherFragmentShown = (App.mainActivity != null &&
                                       App.mainActivity.importFragment != null &&
                                       App.mainActivity.importFragment.hashCode() != this.hashCode()) ?
                true :
                false;

        if (bOtherFragmentShown) {

            AppHelper.fixViewPagerBugByReload();
        }
    }

    /**
     * Registering in onStart and unregistering in onStop limits refreshColor delivery to the
     * visible period. Errors such as a double registration are caught and printed.
     */
    public void onStart() {
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onStop() {

        Log.d("CalendarBackup", "*** onStop");

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onStop();
    }

    /**
     * The subscription filters plain String events. Only "event_calendar_color_update" is acted
     * on, and only when a calendar other than the "create new" entry is selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshColor(String message) {

        try {
            if (message != null) {
                if (this.ctx != null && message.equals("event_calendar_color_update")) {
                    if (selectedCalendarData != null && selectedCalendarData._ID != -99999L) {
                        CalendarHelper.loadReadWriteCalendarIfRequired(ctx, true);
                        selectedCalendarData = CalendarHelper.getCalendarDataFromCache(selectedCalendarData._ID);
                        refreshSelectCalendarRow();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the ad panel when the screen is not in portrait. Nothing here shows it again on
     * returning to portrait.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);

        if (!Util.IsPortrait(this.ctx)) {
            this.hideAdPanel(R.id.adLayout, v);
        }
    }

    /**
     * Row adapter for the target picker. It reads event counts from the list it was given rather
     * than the fragment's current list.
     */
    public class ImportPopupCalendarListAdapter extends ArrayAdapter<CalendarData> {

        public Context ctx = null;
        public int layoutResourceId;
        public ArrayList<CalendarData> calendarList = new ArrayList<CalendarData>();
        public ArrayList<EventData> allEventList = new ArrayList<EventData>();

        public ImportPopupCalendarListAdapter(@NonNull Context ctx, int layoutResourceId, ArrayList<CalendarData> calendarList, ArrayList<EventData> allEventList) {
            super(ctx, layoutResourceId, calendarList);

            this.ctx = ctx;
            this.layoutResourceId = layoutResourceId;
            this.calendarList = calendarList;
            this.allEventList = allEventList;
        }

        @Override
        public int getCount() {

            // A null list counts as zero rows, so the dialog shows its empty view.
            if (calendarList != null) {
                return calendarList.size();
            } else {
                return 0;
            }
        }


        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag, avoiding repeated findViewById
            // calls.
            View row = convertView;
            ImportViewHolder holder = null;

            if (row == null) {
                View rowView = View.inflate(getContext(), layoutResourceId, null);

                holder = new ImportViewHolder(rowView);

                rowView.setTag(holder);

                row = rowView;
            } else {
                holder = (ImportViewHolder) row.getTag();
            }

            CalendarData calendarData = calendarList.get(position);

            // The selection mark is always hidden in this dialog.
            holder.ivSelect.setVisibility(View.GONE);

            holder.tvTargetCalendarName.setText(Util.calendarNameLookup(ctx, calendarData) + "");

            holder.ivIcon.setColorFilter(Util.getDisplayColorFromColor(calendarData.COLOR), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // Each row runs a linear scan over every event, so drawing the rows costs rows ×
            // events.
            int iEventCount = getEventCountForCalendarID(allEventList, calendarData._ID);

            holder.tvTargetCalendarEntryCount.setText("" + Util.calendarTypeLookup(ctx, calendarData) + " (" + iEventCount + ")");


            // The placeholder row replaces the "type (count)" text with a suggestion string.
            if (calendarData._ID == -99999L) {
                // special entry for creating a new local calendar storage
                holder.tvTargetCalendarEntryCount.setText(getString(R.string.suggest_import_to_new_local_calendar_storage));
                holder.tvTargetCalendarEntryCount.setVisibility(View.VISIBLE);
            } else {
                holder.tvTargetCalendarEntryCount.setVisibility(View.VISIBLE);
            }

            return row;
        }
    }

    /**
     * Caches a row's child views. It is static, so it holds no reference to the fragment.
     */
    public static class ImportViewHolder {
        public TextView tvTargetCalendarName;
        public TextView tvTargetCalendarEntryCount;

        public ImageView ivSelect;
        public ImageView ivIcon;

        LinearLayout accountLayout;

        public ImportViewHolder(View view) {

            tvTargetCalendarName = view.findViewById(R.id.tvTargetCalendarName);
            tvTargetCalendarEntryCount = view.findViewById(R.id.tvTargetCalendarEntryCount);
            ivIcon = view.findViewById(R.id.ivIcon);
            ivSelect = view.findViewById(R.id.ivSelect);

            accountLayout = view.findViewById(R.id.accountLayout);
        }
    }

    public void refreshSelectCalendarRow() {
        // Does nothing until onCreateView has bound these views.
        if (tvTargetCalendarName != null && tvTargetCalendarEntryCount != null) {
            if (selectedCalendarData != null) {
                // Counts events for the selected id. For the placeholder's -99999 this finds no
                // events.
                int iEventCount = getEventCountForCalendarID(allEventList, selectedCalendarData._ID);

                tvTargetCalendarName.setText(Util.calendarNameLookup(ctx, selectedCalendarData));

                if (selectedCalendarData._ID == -99999L) {
                    tvTargetCalendarEntryCount.setVisibility(View.VISIBLE);

                    tvTargetCalendarEntryCount.setText(getString(R.string.all_new_calendar_storage));

                } else {
                    // Shows the type label followed by the count in parentheses. For example, a
                    // calendar with 5 matching events ends in " (5)".
                    tvTargetCalendarEntryCount.setText("" + Util.calendarTypeLookup(ctx, selectedCalendarData) + " (" + iEventCount + ")");
                    tvTargetCalendarEntryCount.setVisibility(View.VISIBLE);
                }

                // Tints the icon with the calendar colour as converted by
                // Util.getDisplayColorFromColor.
                ivIcon.setColorFilter(Util.getDisplayColorFromColor(selectedCalendarData.COLOR), android.graphics.PorterDuff.Mode.SRC_ATOP);

                tvTargetCalendarEntryCount.setVisibility(View.VISIBLE);
            } else {
                // With no selection, the name line shows a notice and the count line is hidden.
                tvTargetCalendarName.setText(getString(R.string.no_readable_calendar_available));
                tvTargetCalendarEntryCount.setText("");
                tvTargetCalendarEntryCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts entries in the given list whose CALENDAR_ID equals calendarID. For example, ids [3,
     * 3, 7] with calendarID 3 give 2. It returns 0 when the fragment's own list is null.
     */
    public final int getEventCountForCalendarID(ArrayList<EventData> allEventList, long calendarID) {

        int iEventCount = 0;

        //get total event count related to each calendar
        if (this.allEventList != null) {
            for (EventData eventData : allEventList) {
                if (eventData.CALENDAR_ID == calendarID) {
                    iEventCount += 1;
                }
            }
        }

        return iEventCount;
    }

    public void refreshImportMessage() {

        // Views are looked up again on every call through v, so it needs onCreateView to have run.
        tvMessage = v.findViewById(R.id.tvMessage);

        extraInfoTableLayout = v.findViewById(R.id.extraInfoTableLayout);
        tvDisplayName = v.findViewById(R.id.tvDisplayName);
        tvEventCount = v.findViewById(R.id.tvEventCount);
        tvAccountType = v.findViewById(R.id.tvAccountType);
        tvOwner = v.findViewById(R.id.tvOwner);
        tvTimezone = v.findViewById(R.id.tvTimezone);

        TableRow displayNameRow = v.findViewById(R.id.displayNameRow);
        TableRow accountRow = v.findViewById(R.id.accountRow);
        TableRow ownerRow = v.findViewById(R.id.ownerRow);
        TableRow eventCountRow = v.findViewById(R.id.eventCountRow);
        timezoneRow = v.findViewById(R.id.timezoneRow);

        // Resets the colour each time, because the non-local warning below turns the text red.
        tvMessage.setTextColor(Color.DKGRAY);//default

        // First case: nothing is selected, so the user is asked to select a calendar.
        if (selectedCalendarData == null || allEventList == null || tvMessage == null || extraInfoTableLayout == null) {
            tvMessage.setText(getString(R.string.please_select_a_calendar_for_import));
            extraInfoTableLayout.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);

        } else if (allEventList.size() <= DEFAULT_VALUE) {
            tvMessage.setText(getString(R.string.calendar_no_event_import_good));
            extraInfoTableLayout.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);

        } else {
            //has event list

            int iEventCount = getEventCountForCalendarID(allEventList, selectedCalendarData._ID);

            // Third case: the target already has events, so the details table is shown instead of
            // the plain message.
            if (iEventCount > DEFAULT_VALUE) {

                tvMessage.setVisibility(View.GONE);
                extraInfoTableLayout.setVisibility(View.VISIBLE);

                String calendarName = "" + selectedCalendarData.CALENDAR_DISPLAY_NAME;
                String accountType = "" + Util.calendarTypeLookup(ctx, selectedCalendarData);
                String owner = selectedCalendarData.getOwnerText(ctx);
                // Concatenating with "" turns a null time zone into the text "null", which the
                // check further down hides.
                String timezone = "" + selectedCalendarData.CALENDAR_TIME_ZONE;
                if (TextUtils.isEmpty(timezone)) {
                    timezone = getString(R.string.not_set);
                }

                tvDisplayName.setText(calendarName);
                tvOwner.setText(owner);
                tvAccountType.setText(accountType);
                tvTimezone.setText(timezone);
                tvEventCount.setText(iEventCount + "");

                // Each empty field is hidden on its own, so the table shows only the values that
                // exist.
                if (TextUtils.isEmpty(calendarName)) {
                    tvDisplayName.setVisibility(View.GONE);
                } else {
                    tvDisplayName.setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(owner)) {
                    tvOwner.setVisibility(View.GONE);
                } else {
                    tvOwner.setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(accountType)) {
                    tvAccountType.setVisibility(View.GONE);
                } else {
                    tvAccountType.setVisibility(View.VISIBLE);
                }

                // The time zone hides its whole row, while the other fields hide only their text
                // views.
                if (TextUtils.isEmpty(timezone)) {
                    timezoneRow.setVisibility(View.GONE);
                } else {

                    if (timezone.equals("null")) {//somehow the value is "null"
                        timezoneRow.setVisibility(View.GONE);
                    } else {
                        timezoneRow.setVisibility(View.VISIBLE);
                    }
                }

                // For a non-local target, a red duplicate warning is shown above the details
                // table.
                if (!selectedCalendarData.isLocalAccount()) {
                    tvMessage.setText(getString(R.string.import_to_this_calendar_duplicate_problem));
                    tvMessage.setVisibility(View.VISIBLE);
                    tvMessage.setTextColor(Color.RED);
                }
            } else {
                // The target exists but has no events, so it is reported as good for import, as in
                // the second case.
                tvMessage.setText(getString(R.string.calendar_no_event_import_good));
                extraInfoTableLayout.setVisibility(View.GONE);
                tvMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    // special entry for creating a new local calendar storage
    public final CalendarData newLocalStorage() {
        // A new object is built on each call, so creating a calendar changes only the instance
        // that is currently selected.
        CalendarData newCD = new CalendarData();
        // -99999 is the marker that every other method compares against to recognise this entry.
        newCD._ID = -99999L;//set a negative number for special case
        newCD.CALENDAR_DISPLAY_NAME = ctx.getString(R.string.create_local_calendar_storage);
        newCD.ACCOUNT_TYPE = "local";

        return newCD;
    }

    public final void reloadUIForCalendars() {

        // Nothing is drawn until the writable calendar cache exists.
        if (CalendarHelper.writableCalendarCache != null) {
            Enumeration<String> keys = CalendarHelper.writableCalendarCache.keys();

            if (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                CalendarData calendarData = CalendarHelper.writableCalendarCache.get(key);
            }

            // An existing selection is kept; otherwise the placeholder becomes the default target.
            if (selectedCalendarData == null) {
                selectedCalendarData = newLocalStorage();
            }

            refreshSelectCalendarRow();
            refreshImportMessage();
        }
    }

    /**
     * Offers the import modes for the given calendar. Both modes record the target on MainActivity
     * before starting.
     */
    public final void selectImportModeDialog(Context ctx, CalendarData calendarData) {

        if (calendarData != null) {
            if (ctx != null) {

                String title = getString(R.string.select_import_mode);
                String ok = getString(R.string.ok);
                String cancel = getString(R.string.cancel);

                //first event listener is ok, second is cancel/no/not
                DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        //get which option is selected
                        AlertDialog alert = ((AlertDialog) dialog);
                        // The choice is read from the dialog's list. Position 0 opens the document
                        // picker and any other position asks for a URL.
                        ListView lv = alert.getListView();
                        int iChecked = lv.getCheckedItemPosition();

                        //iChecked=0: import from directory
                        if (iChecked == 0) {

                            // The picker only opens for a real calendar; with the placeholder
                            // selected, this choice does nothing.
                            if (selectedCalendarData != null && selectedCalendarData._ID != -99999L) {

                                // before import, remember which calendar is selected
                                assignCalendarDataForParent(selectedCalendarData);

                                String mimeType = "application/calendar";// or to support more mimes like "text/*"
                                String mimeType2 = "text/calendar";// support more mimes like "text/*"
                                // EXTRA_MIME_TYPES lets the picker accept both calendar types,
                                // while setType gives the primary one.
                                String[] mimetypes = {mimeType, mimeType2};

                                Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                importIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                importIntent.setType("text/calendar");// or to support more mimes like "text/*"
                                importIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                                // make animation
                                ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                                Bundle bActivityOptions = activityOptions.toBundle();

                                // Request code 2 is sent to the activity, so the picked file's
                                // result arrives there, not in this fragment.
                                ActivityCompat.startActivityForResult(getActivity(), importIntent, 2, bActivityOptions);

                                return;
                            }
                        } else {//iChecked==1: import from URL

                            // Unlike the picker branch, this branch runs even when the selection
                            // is the placeholder.
                            if (selectedCalendarData != null) {
                                // before import, remember which calendar is selected
                                assignCalendarDataForParent(selectedCalendarData);

                                String title = ImportFragment.this.ctx.getString(R.string.ics_url);
                                String ok = ImportFragment.this.ctx.getString(R.string.ok);
                                String cancel = ImportFragment.this.ctx.getString(R.string.cancel);


                                View dialogView;
                                LayoutInflater inflater = LayoutInflater.from(ImportFragment.this.ctx);
                                dialogView = inflater.inflate(R.layout.dialog_ics_url, null);

                                final EditText txtUrl = dialogView.findViewById(R.id.txtUrl);
                                txtUrl.requestFocus();

                                Runnable runnableOk = new Runnable() {
                                    public void run() {

                                        // java.net.URL rejects text without a protocol, such as
                                        // "example.com/a.ics", and toURI rejects characters such
                                        // as spaces. Both errors land in the catch block below.
                                        String uriStr = txtUrl.getText().toString().trim();

                                        if (!TextUtils.isEmpty(uriStr)) {

                                            try {
                                                URL url = new URL(uriStr);
                                                URI uri =  url.toURI();

                                                // retrieve data
                                                Uri dataUri = Uri.parse(uri.toString());

                                                if(App.mainActivity != null){
                                                    // Passes the parsed Uri to MainActivity's async ICS
                                                    // import. Nothing happens if App.mainActivity is
                                                    // null.
                                                    App.mainActivity.importIcsFileAsync(ImportFragment.this.ctx, dataUri, true);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // tell user this is an invalid URL
                                                MessageData md = new MessageData();
                                                // Bad URLs are reported as a MessageData event on
                                                // EventBus rather than a toast.
                                                md.message = getString(R.string.url_invalid);
                                                EventBus.getDefault().post(md);
                                            }
                                        } else {
                                            // Empty input shows a toast instead of trying to
                                            // import.
                                            Toast.makeText(ImportFragment.this.ctx, getString(R.string.no_url_provided), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };

                                Runnable runnableCancel = new Runnable() {
                                    public void run() {
                                        //do nothing
                                    }
                                };

                                Util.showOkCancelDialogWithView(ImportFragment.this.ctx, title, ok, cancel, runnableOk, runnableCancel, dialogView);

                            }
                        }

                    }
                };

                DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                };

                String[] selectOptionStr = getResources().getStringArray(R.array.import_mode_option_array);

                // if selected calendarData is not local account, keep only the first import option
                if (!calendarData.isLocalAccount()) {
                    // A non-local target keeps only the first option, the file picker, in an array
                    // one entry shorter. For example, two options become one.
                    String[] selectOptionStrNew = new String[selectOptionStr.length - 1];
                    selectOptionStrNew[0] = selectOptionStr[0];

                    Util.showOkCancelDialogWithSingleChoice(ImportFragment.this.ctx, title, ok, cancel, onOkClickListener, onCancelClickListener, selectOptionStrNew);
                } else {
                    // show all import option
                    Util.showOkCancelDialogWithSingleChoice(ImportFragment.this.ctx, title, ok, cancel, onOkClickListener, onCancelClickListener, selectOptionStr);
                }
            }
        }
    }

    /**
     * Syncs this screen after calendars were changed elsewhere. Every path queries the event list
     * again before redrawing.
     */
    public void handleManageCalendarUpdate() {

        // after manage calendar has made some changes, check the affected calendar
        // if user has deleted previously selected calendar, calendarData will be null
        // then refresh writeable calendar list from cache

        if (selectedCalendarData != null) {
            // A null result means the selected calendar is no longer in the cache.
            CalendarData latestCalendarData = CalendarHelper.getCalendarDataFromCache(selectedCalendarData._ID);

            if (latestCalendarData == null) {
                //someone has deleted this calendar

                selectedCalendarData = null;
                allEventList = CalendarLoader.queryAllEventDataSync(ctx);
                reloadUIForCalendars();
            } else {
                //calendar still exists, just an update

                selectedCalendarData = latestCalendarData;

                allEventList = CalendarLoader.queryAllEventDataSync(ctx);
                // Only the row is redrawn here; the import message keeps its earlier content.
                refreshSelectCalendarRow();

            }

        } else {
            //currently has no selected calendar

            allEventList = CalendarLoader.queryAllEventDataSync(ctx);
            // With no selection, the reload also sets the placeholder as the default.
            reloadUIForCalendars();
        }
    }
}
