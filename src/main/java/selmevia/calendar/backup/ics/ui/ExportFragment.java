/*
 * Shows which calendar will be exported to an .ics file, lets the user pick another calendar from
 * the cached calendar list, and starts the export. onCreateView loads the calendar cache and all
 * events through CalendarLoader, then reloadUIForCalendars selects the first cached calendar and
 * refreshes the selection row, the details table and the hidden debug event list. The current
 * choice lives in selectedCalendarData and allEventList, which the refresh methods read, and
 * per-calendar counts come from scanning allEventList. The export button checks the choice, stores
 * it on MainActivity, and then either opens a document picker or calls the activity's background
 * export. Calendar reloads arrive as an EventBus string event while the fragment is started.
 */
package selmevia.calendar.backup.ics.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import selmevia.calendar.backup.ics.App;
import selmevia.calendar.backup.ics.AppHelper;
import selmevia.calendar.backup.ics.AppLovingBannerFragment;
import selmevia.calendar.backup.ics.EventData;
import selmevia.calendar.backup.ics.MainActivity;
import selmevia.calendar.backup.ics.R;
import selmevia.calendar.backup.ics.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for the export screen; it inherits the ad-panel handling (hideAdPanel) and a context
 * field from AppLovingBannerFragment.
 */
public class ExportFragment extends AppLovingBannerFragment
{
    public Button btnExportICS;
    public TextView tvMessage;
    public TextView emptyViewDebug;

    public ListView lvInstance;
    public EventListAdapter instanceAdapter;

    public TextView tvTargetCalendarName;
    public TextView tvTargetCalendarEntryCount;
    public ImageView ivIcon;
    public LinearLayout accountLayout;
    public TextView tvEventCount;

    public TextView tvDisplayName;
    public TextView tvAccountType;
    public TextView tvOwner;
    public TextView tvTimezone;

    public RelativeLayout debugListLayout;
    public View rootView;
    public TableRow timezoneRow;
    public TableLayout extraInfoTableLayout;

    public static final int
            DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    public Context ctx = null;
    /**
     * Calendar currently chosen for export, or null when none is chosen; replaced by
     * reloadUIForCalendars, the picker dialog and handleManageCalendarUpdate.
     */
    public CalendarData selectedCalendarData = null;
    /**
     * Every event returned by CalendarLoader.queryAllEventDataSync, across all calendars; used
     * only for per-calendar counts and the export checks.
     */
    public ArrayList<EventData> allEventList = new ArrayList<>();
    /**
     * Events of the selected calendar for the debug list; loadDebugInstanceList replaces this
     * reference and hands it to instanceAdapter.
     */
    public ArrayList<EventData> debugEventList = new ArrayList<>();

    /**
     * Counts, by a linear scan, the events whose CALENDAR_ID equals calendarID; for IDs [1, 2, 1]
     * and calendarID 1 the result is 2. It returns 0 early when the fragment's allEventList field
     * is null, whatever list is passed in.
     */
    public final int getEventCountForCalendarID(ArrayList<EventData> events, long calendarID){
        int ret = 0;

        if ( this.allEventList == null ){
            return ret;
        }

        for (EventData ed : events){
            if ( ed.CALENDAR_ID == calendarID ){
                ret++;
            }
        }

        return ret;
    }

    /**
     * Registration is paired with the unregister in onStop, so string events reach stringEvent
     * only between start and stop; a failed register is printed and ignored.
     */
    @Override
    public void onStart() {
        super.onStart();

        try
        {
            EventBus.getDefault().register(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        Log.d("CalendarBackup", "*** onStop");

        try
        {
            // Unregistering before super.onStop keeps the bus from delivering to a stopped
            // fragment; a failure is printed and ignored.
            EventBus.getDefault().unregister(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Delivered on the main thread, so it may touch views directly; only the exact string
     * "event_load_calendars" reloads the UI, and any other string or null is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEvent(String msg) {
        try
        {
            if (msg != null)
            {
                if (msg.equals("event_load_calendars"))
                {
                    reloadUIForCalendars();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    };

    /**
     * Stores the calendar on the hosting MainActivity's selectedCalendarDataForExport before
     * either export path starts; null is stored when the export checks fail, clearing any earlier
     * choice. A missing activity skips the store, and a cast failure is printed and swallowed.
     */
    public final void assignCalendarDataForParent(CalendarData calendarData){

        try{
            if ( this.getActivity() != null ){
                MainActivity mainActivity = (MainActivity)this.getActivity();
                mainActivity.selectedCalendarDataForExport = calendarData;
            }
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
    }





    /**
     * When the activity's recorded exportFragment is a different instance from this one (compared
     * by hashCode), AppHelper.fixViewPagerBugByReload is called; with no activity or no recorded
     * fragment nothing happens.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ( App.mainActivity != null && App.mainActivity.exportFragment != null){
           boolean bReload =  App.mainActivity.exportFragment.hashCode() != this.hashCode();
            if (bReload) {
                AppHelper.fixViewPagerBugByReload();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    /**
     * In landscape the ad panel under adLayout is hidden again; a switch back to portrait does not
     * show it here.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean bPortrait = Util.IsPortrait(ctx);
        if (false == bPortrait)
        {
            hideAdPanel(R.id.adLayout, this.rootView);
        }

    }

    /**
     * Logs the call, returns without launching when the intent is null, and otherwise starts the
     * activity for a result through ActivityCompat with the given request code and options bundle.
     */
    public static void safedk_ActivityCompat_startActivityForResult_74eed790eeaf1053cab0beb2ce57b465(Activity activity,
            Intent intent, int requestCode, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/core/app/ActivityCompat;->startActivityForResult(Landroid/app/Activity;Landroid/content/Intent;ILandroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    /**
     * Adapter for the debug list of event rows; it is an inner class, and getCount and getView
     * read its own eventList field, so assigning a new list to that field and calling
     * notifyDataSetChanged is enough to switch the data.
     */
    public class EventListAdapter extends ArrayAdapter<EventData>
    {
        public Context ctx;
        public int layoutResourceId;

        // data is passed into the constructor
        public ArrayList<EventData> eventList = new ArrayList<EventData>();

        public EventListAdapter(Context ctx, int layoutResourceId, ArrayList<EventData> eventList)
        {
            super(ctx, layoutResourceId, eventList);

            this.ctx = ctx;
            this.layoutResourceId = layoutResourceId;
            this.eventList = eventList;
        }

        @Override
        public int getCount()
        {
            // A null list is treated as empty, so the ListView shows its empty view instead of
            // failing.
            if (eventList == null)
            {
                return 0;
            }

            return eventList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: a new row is inflated and tagged with a holder only when
            // convertView is null; otherwise the holder is read back from the tag.
            View row = convertView;
            InstanceViewHolder holder = null;

            if (row == null)
            {
                row = View.inflate(getContext(), layoutResourceId, null);

                holder = new InstanceViewHolder(row);
                row.setTag(holder);
            }
            else
            {
                holder = (InstanceViewHolder)row.getTag();
            }


            EventData ed = eventList.get(position);

            holder.tvEvent.setText(ed.TITLE);
            holder.tvAllDay.setText(ed.bAllDay ? "YES":"NO");
            // DTSTART and DTEND are epoch milliseconds, formatted as a numeric date plus time in
            // the device locale.
            holder.tvStart.setText( DateUtils.formatDateTime(
                    this.ctx,
                    ed.DTSTART,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE));
            holder.tvEnd.setText( DateUtils.formatDateTime(
                    this.ctx,
                    ed.DTEND,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE));

            holder.tvTimezone.setText(ed.EVENT_TIMEZONE);
            holder.tvDescription.setText(ed.DESCRIPTION);
            holder.tvSyncID.setText(ed.syncID);
            // Any other STATUS, including an unset one, shows "-".
            if ( ed.STATUS == CalendarContract.Events.STATUS_TENTATIVE ){
                holder.tvStatus.setText("TENTATIVE");
            }
            else if ( ed.STATUS == CalendarContract.Events.STATUS_CONFIRMED ){
                holder.tvStatus.setText("CONFIRMED");
            }
            else if ( ed.STATUS == CalendarContract.Events.STATUS_CANCELED ){
                holder.tvStatus.setText("CANCELED");
            }
            else {
                holder.tvStatus.setText("-");
            }

            // Every recurrence field is set on every bind, so a recycled row never keeps a value
            // from a previous event.
            setFieldIfNotEmpty(holder.tvRRULE, ed.RRULE, "RRULE");
            setFieldIfNotEmpty(holder.tvRDATE, ed.RDATE, "RDATE");
            setFieldIfNotEmpty(holder.tvEXRULE, ed.EXRULE, "EXRULE");
            setFieldIfNotEmpty(holder.tvEXDATE, ed.EXDATE, "EXDATE");

            return row;
        }

        /**
         * Shows "prefix: value" (for example "RRULE: FREQ=WEEKLY") when the value is non-empty;
         * for null or "" the view is set to GONE, which also resets recycled rows.
         */
        public final void setFieldIfNotEmpty(TextView textView, String value, String prefix) {
            if (!TextUtils.isEmpty(value)) {
                textView.setText(prefix+": " + value);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches one debug row's child views so findViewById runs only when a row is first inflated.
     */
    public static class InstanceViewHolder
    {
        public TextView tvEvent;
        public TextView tvAllDay;
        public TextView tvStart;
        public TextView tvEnd;
        public TextView tvTimezone;
        public TextView tvDescription;
        public TextView tvRRULE;
        public TextView tvRDATE;
        public TextView tvEXRULE;
        public TextView tvEXDATE;
        public TextView tvSyncID;
        public TextView tvStatus;


        public InstanceViewHolder(View itemView)
        {
            this.tvEvent = itemView.findViewById(R.id.tvEvent);
            this.tvAllDay = itemView.findViewById(R.id.tvAllDay);
            this.tvStart = itemView.findViewById(R.id.tvStart);
            this.tvEnd = itemView.findViewById(R.id.tvEnd);
            this.tvTimezone = itemView.findViewById(R.id.tvTimezone);
            this.tvDescription = itemView.findViewById(R.id.tvDescription);
            this.tvRRULE = itemView.findViewById(R.id.tvRRULE);
            this.tvRDATE = itemView.findViewById(R.id.tvRDATE);
            this.tvEXRULE = itemView.findViewById(R.id.tvEXRULE);
            this.tvEXDATE = itemView.findViewById(R.id.tvEXDATE);
            TextView tvDuration = itemView.findViewById(R.id.tvDuration);
            this.tvSyncID = itemView.findViewById(R.id.tvSyncID);
            this.tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }

    /**
     * Adapter for the calendar picker dialog; it is an inner class so it can call the fragment's
     * getEventCountForCalendarID, counting against the event list passed in when the dialog was
     * built.
     */
    public class ExportPopupCalendarListAdapter extends ArrayAdapter<CalendarData>
    {
        public Context ctx;
        public int layoutResourceId;

        // data is passed into the constructor
        public ArrayList<CalendarData> calendarList = new ArrayList<CalendarData>();
        public ArrayList<EventData> allEventList = new ArrayList<EventData>();

        public ExportPopupCalendarListAdapter(Context ctx, int layoutResourceId, ArrayList<CalendarData> data, ArrayList<EventData> allEventList)
        {
            super(ctx, layoutResourceId, data);

            this.ctx = ctx;
            this.layoutResourceId = layoutResourceId;
            this.calendarList = data;
            this.allEventList = allEventList;
        }

        @Override
        public int getCount()
        {
            if (calendarList == null)
            {
                return 0;
            }

            return calendarList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ExportViewHolder holder = null;

            if (row == null)
            {
                row = View.inflate(getContext(), layoutResourceId, null);

                holder = new ExportViewHolder(row);
                row.setTag(holder);
            }
            else
            {
                holder = (ExportViewHolder)row.getTag();
            }

            // The selection mark is always hidden; the row shows the calendar name, an icon tinted
            // with the calendar's display colour, and "type (count)", for example the type text
            // followed by " (3)" for three events.
            CalendarData calendarData = calendarList.get(position);

            holder.ivSelect.setVisibility(View.GONE);
            holder.tvTargetCalendarName.setText("" + Util.calendarNameLookup(this.ctx, calendarData));
            holder.ivIcon.setColorFilter(Util.getDisplayColorFromColor(calendarData.COLOR), PorterDuff.Mode.SRC_ATOP);

            int iEventCount = getEventCountForCalendarID(this.allEventList, calendarData._ID);
            holder.tvTargetCalendarEntryCount.setText(  "" + Util.calendarTypeLookup(this.ctx, calendarData)+" ("+iEventCount+")");

            return row;
        }
    }

    /**
     * Caches the picker row's child views for reuse through the row tag.
     */
    public static class ExportViewHolder
    {
        public TextView tvTargetCalendarName;
        public TextView tvTargetCalendarEntryCount;
        public ImageView ivIcon;
        public ImageView ivSelect;


        public ExportViewHolder(View row)
        {
            this.tvTargetCalendarName = row.findViewById(R.id.tvTargetCalendarName);
            this.tvTargetCalendarEntryCount = row.findViewById(R.id.tvTargetCalendarEntryCount);
            this.ivIcon = row.findViewById(R.id.ivIcon);
            this.ivSelect = row.findViewById(R.id.ivSelect);
            LinearLayout accountLayout = row.findViewById(R.id.accountLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both this fragment's ctx and the base class's context field are set to the hosting
        // activity.
        ctx = getActivity();
        context = ctx;

        this.rootView = inflater.inflate(R.layout.fragment_export, container, false);

        // The ad panel starts hidden in every orientation.
        hideAdPanel(R.id.adLayout, this.rootView);

        CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        TextView tvIcsResultSingle = rootView.findViewById(R.id.tvIcsResultSingle);
        TextView tvIcsResultRecur = rootView.findViewById(R.id.tvIcsResultRecur);

        tvTargetCalendarName = rootView.findViewById(R.id.tvTargetCalendarName);
        ivIcon = rootView.findViewById(R.id.ivIcon);
        tvTargetCalendarEntryCount = rootView.findViewById(R.id.tvTargetCalendarEntryCount);
        accountLayout = rootView.findViewById(R.id.accountLayout);
        lvInstance = rootView.findViewById(R.id.lvInstance);

        TableRow displayNameRow = rootView.findViewById(R.id.displayNameRow);
        TableRow accountRow = rootView.findViewById(R.id.accountRow);
        TableRow ownerRow = rootView.findViewById(R.id.ownerRow);
        TableRow eventCountRow = rootView.findViewById(R.id.eventCountRow);
        timezoneRow = rootView.findViewById(R.id.timezoneRow);

        // Tapping the account row opens a dialog listing every calendar in
        // CalendarHelper.calendarCache. A null cache does nothing, and an empty cache shows a
        // snackbar instead of the dialog.
        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( ctx == null ){
                    return;
                }
                Hashtable<String, CalendarData> hashCalendarList = CalendarHelper.calendarCache;
                if ( hashCalendarList == null ){
                    return;
                }
                int iCount = hashCalendarList.size();
                if ( iCount == 0 ){
                    if ( App.mainActivity != null ) {
                        App.mainActivity.showSnackBarMessage(ctx, getString(R.string.no_readable_calendar));
                    }
                    return;
                }

                String strTitle = ctx.getString(R.string.select_calendar);
                String strOK = ctx.getString(R.string.ok);
                String strCancel = ctx.getString(R.string.cancel);

                ArrayList<CalendarData> list = new ArrayList<>();
                View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_select_account, null);

                TextView emptyView = dialogView.findViewById(R.id.emptyView);
                ListView lv = dialogView.findViewById(R.id.lvAccount);

                lv.setEmptyView(emptyView);

               // The list follows Hashtable key enumeration order, which is not sorted and not
               // insertion order.
               for ( Enumeration<String> enumKey = CalendarHelper.calendarCache.keys(); enumKey.hasMoreElements();)
               {
                   String key = enumKey.nextElement().toString();
                   CalendarData oEntry = CalendarHelper.calendarCache.get(key);
                   list.add(oEntry);
               }

                ExportPopupCalendarListAdapter exportPopupListAdapter = new ExportPopupCalendarListAdapter(ctx, R.layout.popup_account_list_row, list, allEventList);
                lv.setAdapter(exportPopupListAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(strTitle);
                builder.setCancelable(true);
                builder.setView(dialogView);
                // The dialog is shown before the item listener is attached; both run on the UI
                // thread, so no tap can arrive in between.
                AlertDialog dialog = builder.create();
                dialog.show();

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Picking a calendar replaces the selection, refreshes the selection row,
                        // the details table and the debug list, then closes the dialog; a null
                        // entry leaves everything unchanged and the dialog open.
                        CalendarData calendarData = list.get(position);

                        if ( calendarData != null ){
                            selectedCalendarData = calendarData;

                            refreshSelectCalendarRow();
                            refreshExportMessage();
                            loadDebugInstanceList();

                            if ( dialog != null && dialog.isShowing() ){
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });

        debugListLayout = rootView.findViewById(R.id.debugListLayout);
        emptyViewDebug = rootView.findViewById(R.id.emptyView);

        lvInstance = rootView.findViewById(R.id.lvInstance);
        lvInstance.setEmptyView(emptyViewDebug);

        // The adapter and debugEventList start out sharing one list; later loads reassign the
        // adapter's eventList field instead of changing this list.
        instanceAdapter = new EventListAdapter(
                this.ctx,
                R.layout.debug_event_list_row,
                debugEventList);
        lvInstance.setAdapter(instanceAdapter);

        // The debug list is built and kept up to date but hidden on this screen.
        debugListLayout.setVisibility(View.GONE);

        tvMessage = rootView.findViewById(R.id.tvMessage);

        btnExportICS = rootView.findViewById(R.id.btnExportICS);
        btnExportICS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The do/while(false) block serves as a breakable block: each failed check clears
                // bGiven and jumps past the rest. Export needs a selected calendar, a non-empty
                // event list and at least one event in that calendar; for example, five loaded
                // events all in other calendars give a count of 0 and block the export.
                boolean bGiven = true;
                do
                {

                    if ( null== selectedCalendarData ){
                        bGiven = false;
                        break;
                    }

                    if ( allEventList == null || allEventList.size() <= 0 ){
                        bGiven = false;
                        break;
                    }

                    int count = getEventCountForCalendarID(allEventList, selectedCalendarData._ID );
                    if ( count == 0 ){
                        bGiven = false;
                        break;
                    }

                }while (false);

                if ( false == bGiven ){
                    assignCalendarDataForParent(null);
                }

                // Let the user choose how to export the selected calendar
                if ( bGiven )
                {
                    // The selection is captured in a final local so the dialog callback exports
                    // the calendar chosen at tap time, even if selectedCalendarData changes before
                    // the user confirms.
                    final CalendarData calendarData = selectedCalendarData;
                    if ( calendarData != null && ctx != null )
                    {
                        String strTitle = getString(R.string.select_export_mode);
                        String strOK = getString(R.string.ok);
                        String strCancel = getString(R.string.cancel);
                        String[] exportModes = getResources().getStringArray(R.array.export_mode_option_array);

                        Util.showOkCancelDialogWithSingleChoice(ctx, strTitle, strOK, strCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The checked item of the single-choice list picks the mode:
                                // position 0 saves to a user-chosen document, and any other
                                // position hands off to MainActivity.exportIcsFileAsync.
                                if ( ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition() == 0 )
                                {
                                    // Ask the user where to save the .ics file
                                    assignCalendarDataForParent(calendarData);
                                    // ACTION_CREATE_DOCUMENT with the openable category and the
                                    // text/calendar type opens the system save picker, suggesting
                                    // the cleaned display name plus ".ics"; the result comes back
                                    // to the activity with request code 1.
                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("text/calendar");
                                    intent.putExtra(Intent.EXTRA_TITLE,
                                            Util.getSuggestedFileName(calendarData.CALENDAR_DISPLAY_NAME) + ".ics");
                                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle();
                                    safedk_ActivityCompat_startActivityForResult_74eed790eeaf1053cab0beb2ce57b465(getActivity(),
                                            intent, 1, bundle);
                                }
                                else
                                {
                                    assignCalendarDataForParent(calendarData);
                                    MainActivity mainActivity = App.mainActivity;
                                    if ( mainActivity != null ){
                                        mainActivity.exportIcsFileAsync(getActivity(), null);
                                    }
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; the calendar stored on MainActivity
                            // is left as it was.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        }, exportModes);
                    }
                }

                // Let MainActivity show the message
                if ( false == bGiven )
                {
                    // use SnackBar on MainActivity to show
                    MainActivity mainActivity = App.mainActivity;
                    // The snackbar is shown only when the activity, its context, its coordinator
                    // layout and its navigation view all exist; otherwise the failure is silent
                    // apart from the message text refresh below.
                    if ( mainActivity != null && mainActivity.ctx != null && mainActivity.coordinatorLayout != null && mainActivity.navView != null){

                        String strMsg = mainActivity.getString(R.string.calendar_no_event_cannot_export);

                        // The default text says the calendar has no events; it changes to "no
                        // calendar available" only when the cache exists but holds no calendars.
                        if ( CalendarHelper.calendarCache != null    ){
                            int iCalendarCacheCount = CalendarHelper.calendarCache.size();
                            if ( iCalendarCacheCount == 0 ) { // no any calendar in phone
                                strMsg = mainActivity.getString(R.string.no_calendar_available);
                            }
                        }
                        Snackbar.make(mainActivity.ctx, mainActivity.coordinatorLayout, strMsg, Snackbar.LENGTH_SHORT).setAnchorView(mainActivity.navView).show();
                    }

                }

                // Runs on every tap, whether or not the export started, so the message area
                // matches the current selection.
                refreshExportMessage();
            }
        });

        // Order matters: the helper and calendar cache must be loaded and allEventList filled
        // before reloadUIForCalendars, which picks the first cached calendar and counts its
        // events.
        CalendarLoader.initCalenderHelper(this.ctx);
        CalendarLoader.loadCalendarCache(ctx);

        allEventList = CalendarLoader.queryAllEventDataSync(ctx);

        reloadUIForCalendars();

        return rootView;
    }

    /**
     * Reacts to calendar changes made elsewhere by reloading events synchronously. If the selected
     * calendar is still cached, it is replaced with the cached copy and only the selection row is
     * refreshed; if it has vanished, or nothing was selected, the whole UI is rebuilt and the
     * selection reset to the first cached calendar.
     */
    public void handleManageCalendarUpdate(){
        CalendarData calendarData = null;

        if ( selectedCalendarData != null ){

            calendarData = CalendarHelper.getCalendarDataFromCache(selectedCalendarData._ID);
            if ( calendarData == null ){
                // selected calendar is not in cache

                // re-load event list
                allEventList = CalendarLoader.queryAllEventDataSync(ctx);

                reloadUIForCalendars();
            }
            else {
                // update selectedCalendarData inside its value then refresh UI
                selectedCalendarData = calendarData;

                allEventList = CalendarLoader.queryAllEventDataSync(ctx);

                refreshSelectCalendarRow();
            }
        }
        else {
            // re-load all from start
            allEventList = CalendarLoader.queryAllEventDataSync(ctx);

            reloadUIForCalendars();
        }
    }

    /**
     * Loads the selected calendar's events for the debug list. It does nothing without a selection
     * or before the adapter exists, and a null ctx leaves the list empty.
     */
    public final void loadDebugInstanceList()
    {
        if ( null == selectedCalendarData ){
            return;
        }

        if ( null == instanceAdapter ){
            return;
        }

        long lCalendarID = selectedCalendarData._ID;
        ArrayList<EventData> events = new ArrayList<EventData>();
        if ( ctx != null )
        {
            // The query window spans 50 years, from 25 years before to 25 years after the current
            // time.
            Calendar oStartCal = Calendar.getInstance();
            oStartCal.add(Calendar.YEAR, -25);

            Calendar oEndCal = Calendar.getInstance();
            oEndCal.add(Calendar.YEAR, 25);

            // The range query takes calendar IDs as strings, here a single-element list.
            ArrayList<String> arryCalendarID = new ArrayList<>();
            arryCalendarID.add(String.valueOf(lCalendarID));

            events = CalendarHelper.rangeEventsQuerySYNC_forCalendar(
                    ctx.getContentResolver(), ctx,  arryCalendarID, oStartCal, oEndCal);
        }

        debugEventList = events;
        // The adapter reads its own eventList field, so pointing it at the new list and notifying
        // is what redraws the rows.
        instanceAdapter.eventList = debugEventList;
        instanceAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the message area and the details table for the current selection. Every view is looked
     * up again from rootView, so this must run only after onCreateView has set rootView.
     */
    public void refreshExportMessage()
    {
        tvMessage = rootView.findViewById(R.id.tvMessage);

        extraInfoTableLayout = rootView.findViewById(R.id.extraInfoTableLayout);
        tvDisplayName = rootView.findViewById(R.id.tvDisplayName);
        tvEventCount = rootView.findViewById(R.id.tvEventCount);
        tvAccountType = rootView.findViewById(R.id.tvAccountType);
        tvOwner = rootView.findViewById(R.id.tvOwner);
        tvTimezone = rootView.findViewById(R.id.tvTimezone);

        TableRow displayNameRow = rootView.findViewById(R.id.displayNameRow);
        TableRow accountRow = rootView.findViewById(R.id.accountRow);
        TableRow ownerRow = rootView.findViewById(R.id.ownerRow);
        TableRow eventCountRow = rootView.findViewById(R.id.eventCountRow);
        timezoneRow = rootView.findViewById(R.id.timezoneRow);

        // Each early exit shows a message and hides the details table: no selection (or no event
        // list) asks the user to pick a calendar, and an empty event list or a zero count for this
        // calendar says it cannot be exported.
        if ( selectedCalendarData == null || allEventList == null ){

            tvMessage.setText(getString(R.string.please_select_a_calendar_for_export));
            extraInfoTableLayout.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);

            return;
        }

        if ( allEventList.size() <= 0 ){
            tvMessage.setText(getString(R.string.calendar_no_event_cannot_export));
            extraInfoTableLayout.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);
            return;
        }

        int count = getEventCountForCalendarID(allEventList, selectedCalendarData._ID );

        if( count <= 0 ){
            tvMessage.setText(getString(R.string.calendar_no_event_cannot_export));
            extraInfoTableLayout.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);
            return;
        }

        tvMessage.setVisibility(View.GONE);
        extraInfoTableLayout.setVisibility(View.VISIBLE);

        {
            // Concatenating with "" turns a null field into the text "null", so these values are
            // never null when passed to setText.
            String strDisplayName = ""+selectedCalendarData.CALENDAR_DISPLAY_NAME;
            String strAccountType = ""+Util.calendarTypeLookup(ctx, selectedCalendarData);
            String strOwner = selectedCalendarData.getOwnerText(ctx);
            String strTimezone = "" + selectedCalendarData.CALENDAR_TIME_ZONE;

            // Only an actually empty time zone string is replaced with the "not set" text; a null
            // one has already become "null".
            if (TextUtils.isEmpty(strTimezone)){
                strTimezone = getString(R.string.not_set);
            }

            tvDisplayName.setText(strDisplayName);
            tvOwner.setText(strOwner);
            tvAccountType.setText(strAccountType);
            tvTimezone.setText(strTimezone);

            tvEventCount.setText( "" + count);

            if ( TextUtils.isEmpty(strDisplayName)){
                tvDisplayName.setVisibility(View.GONE);
            }
            else{
                tvDisplayName.setVisibility(View.VISIBLE);
            }

            if ( TextUtils.isEmpty(strOwner)){
                tvOwner.setVisibility(View.GONE);
            }
            else{
                tvOwner.setVisibility(View.VISIBLE);
            }

            if ( TextUtils.isEmpty(strAccountType)){
                tvAccountType.setVisibility(View.GONE);
            }
            else{
                tvAccountType.setVisibility(View.VISIBLE);
            }

            // A null time zone arrives here as the text "null" from the concatenation above, so
            // that text hides the row too.
            if ( TextUtils.isEmpty(strTimezone)){
                timezoneRow.setVisibility(View.GONE);
            }
            else{
                if ( strTimezone.equals("null")){ // this is special case which timezone is value "null"
                    timezoneRow.setVisibility(View.GONE);
                }
                else {
                    timezoneRow.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Updates the selection row at the top. It returns before the views are bound, and with no
     * selection it shows the no-calendar text and hides the count line.
     */
    public void refreshSelectCalendarRow(){
        if ( null == tvTargetCalendarName ){
            return;
        }
        if ( null == tvTargetCalendarEntryCount ){
            return;
        }
        if ( selectedCalendarData == null ){
            tvTargetCalendarName.setText(getString(R.string.no_readable_calendar_available));
            tvTargetCalendarEntryCount.setText("");
            tvTargetCalendarEntryCount.setVisibility(View.GONE);
            return;
        }

        // The count comes from allEventList, so it can be stale until that list is re-queried, as
        // handleManageCalendarUpdate does before calling this.
        int count = getEventCountForCalendarID(allEventList, selectedCalendarData._ID);

        tvTargetCalendarName.setText(Util.calendarNameLookup(this.ctx, selectedCalendarData));
        tvTargetCalendarEntryCount.setText(Util.calendarTypeLookup(this.ctx, selectedCalendarData) + " ("+count+")");
        tvTargetCalendarEntryCount.setVisibility(View.VISIBLE);
        ivIcon.setColorFilter(Util.getDisplayColorFromColor(selectedCalendarData.COLOR), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Resets the selection to the first calendar from the cache's key enumeration (effectively
     * arbitrary for a Hashtable) and refreshes the selection row, debug list and message in that
     * order. An empty cache clears the selection; a null cache changes nothing.
     */
    public final void reloadUIForCalendars()
    {

        Hashtable<String, CalendarData> hashCalendarList = CalendarHelper.calendarCache;

        if ( hashCalendarList != null )
        {
            // default to the first calendar in the cache
            CalendarData oFirstData = null;

            for ( Enumeration<String> enumKey = CalendarHelper.calendarCache.keys(); enumKey.hasMoreElements();)
            {
                String key = enumKey.nextElement().toString();
                CalendarData oEntry = CalendarHelper.calendarCache.get(key);

                oFirstData = oEntry;
                break;
            }

            if ( oFirstData != null  )
            {
                selectedCalendarData = oFirstData;
            }
            else {
                selectedCalendarData = null;
            }


            refreshSelectCalendarRow();
            loadDebugInstanceList();
            refreshExportMessage();

        }

    }
}
