/*
 * Lists the device's calendars and lets the user create a local calendar, and export, recolor,
 * clear, remove or rename any listed calendar. reloadCalendarList rebuilds the list from
 * CalendarHelper's calendar cache and a synchronous query of all events. The inner
 * CalendarListAdapter draws each row with the calendar's name, tinted color icon and event count.
 * Each row's overflow icon opens a popup whose items are enabled by access level and by whether
 * the calendar is local; most actions write through the CalendarContract provider, force a cache
 * reload, rebuild the list and post a string on EventBus. Export first stores the chosen calendar
 * in a MainActivity field.
 */
package selmevia.calendar.backup.ics.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Enumeration;

import selmevia.calendar.backup.ics.App;
import selmevia.calendar.backup.ics.AppHelper;
import selmevia.calendar.backup.ics.CalendarColorPickerDialog;
import selmevia.calendar.backup.ics.EventData;
import selmevia.calendar.backup.ics.MainActivity;
import selmevia.calendar.backup.ics.R;
import selmevia.calendar.backup.ics.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageFragment extends Fragment {

  /**
   * Sentinel meaning "nothing was created"; the create dialog bumps its local result above this
   * value to trigger a reload.
   */
  public static final int NONE = 0;

  /**
   * Set to the hosting activity in onCreateView, so it stays null until the view has been created;
   * dialog and menu handlers check it before use.
   */
  public Context ctx;

  public View v;

  public View footer;
  /**
   * Null until onCreateView builds it, which is why reloadCalendarList skips the adapter refresh
   * on its first call.
   */
  public CalendarListAdapter adapter;
  /**
   * The same list instance is handed to the adapter and to the ArrayAdapter superclass;
   * reloadCalendarList clears and refills it in place, so every holder of it sees the new rows.
   */
  public ArrayList<CalendarData> calendarList = new ArrayList<CalendarData>();
  /**
   * Replaced by a new list on every reload, so the adapter's own reference must be reassigned
   * after each reload to see it.
   */
  public ArrayList<EventData> allEventList = new ArrayList<>();

  public ListView lvCalendar;
  public ExtendedFloatingActionButton fabAddLocalCalendar;
  public TextView emptyView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  // (1) onCreateView
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Cached here rather than in onCreate so that the click handlers below can read it through
    // ManageFragment.this.ctx.
    ctx = getActivity();

    // Inflate the layout for this fragment
    v = inflater.inflate(R.layout.fragment_manage, container, false);

    fabAddLocalCalendar = v.findViewById(R.id.fabAddLocalCalendar);

    emptyView = v.findViewById(R.id.emptyView);
    lvCalendar = v.findViewById(R.id.lvCalendar);
    // The list shows emptyView whenever the adapter reports no calendars.
    lvCalendar.setEmptyView(emptyView);

    // override footer padding
    footer = LayoutInflater.from(ctx).inflate(R.layout.inc_dummy_footer, null);
    // The footer is added before setAdapter, because older ListView versions reject footers added
    // after an adapter is set.
    lvCalendar.addFooterView(footer);

    // load ListView
    reloadCalendarList();
    // reloadCalendarList ran just before this, so the adapter starts with the freshly filled
    // calendarList and the current allEventList.
    adapter = new CalendarListAdapter(ctx, R.layout.manage_local_calendar_list_row, calendarList, allEventList);
    lvCalendar.setAdapter(adapter);

    // event handler on fabAddLocalCalendar
    fabAddLocalCalendar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The do/while(false) block lets any failed check leave with break, without nesting the
        // rest of the handler.
        do {

          // Read from the fragment at click time, because the field can be null before
          // onCreateView has run.
          Context ctx = ManageFragment.this.ctx;
          if (ctx == null) {
            break;
          }

          String title = ctx.getString(R.string.create_local_calendar);

          String okLabel = ctx.getString(R.string.ok);
          String cancelLabel = ctx.getString(R.string.cancel);

          // inflate custom layout
          LayoutInflater layoutInflater = LayoutInflater.from(ctx);
          View dialogView = layoutInflater.inflate(R.layout.dialog_create_new_calendar_storage, null);
          final EditText nameEditText = dialogView.findViewById(R.id.txtCalendarName);

          // Focus goes to the name field so the user can type as soon as the dialog appears.
          nameEditText.requestFocus();

          Util.showOkCancelDialogWithView(ctx, title, okLabel, cancelLabel, new Runnable() {
                @Override
                public void run() {

                  // Only the OK path that actually creates a calendar raises this above NONE; an
                  // empty name leaves it at NONE, so nothing is reloaded.
                  int result = NONE;

                  // Whitespace is trimmed first, so a name made only of spaces counts as empty and
                  // creates nothing.
                  String name = nameEditText.getText().toString().trim();

                  if (ctx != null && !TextUtils.isEmpty(name)) {

                    // The returned URI identifies the new calendar row; its last path segment is
                    // parsed as the calendar id on the next line.
                    Uri uri = AppHelper.addLocalCalendarWithName(ctx, getContext().getContentResolver(), name);
                    // For example, a URI ending in "/42" gives calendarId 42; a non-numeric last
                    // segment would throw NumberFormatException here.
                    long calendarId = Long.parseLong(uri.getLastPathSegment());

                    // The loader cache is refreshed so the new calendar is known before the
                    // snackbar is shown and the list is reloaded below.
                    CalendarLoader.loadCalendarCache(ctx);

                    if (App.mainActivity != null && calendarId >= 0) {
                      App.mainActivity.showSnackBarMessageWithAnchor(ctx, getString(R.string.local_calendar_created, name.trim()), fabAddLocalCalendar);
                    }

                    result = NONE + 1;
                  }

                  // Creation forces the read/write calendar source to reload, then rebuilds the
                  // list so the new calendar row appears.
                  if (result > NONE) { // CREATE

                    // reload source
                    CalendarHelper.loadReadWriteCalendarIfRequired(ctx, true);

                    // reload list
                    reloadCalendarList();
                  }
                }
              }, new Runnable() {
                @Override
                public void run() {
                  // Cancel, do nothing
                }
              }, dialogView
          );

        } while (false);
      }
    });

    return v;
  }

  // (2) onResume
  @Override
  public void onResume() {

    super.onResume();

    // The hash codes are compared to tell whether the activity holds a different ManageFragment
    // instance than this one; if so, AppHelper's reload helper is called.
    if (App.mainActivity != null && App.mainActivity.manageFragment != null && App.mainActivity.manageFragment.hashCode() != this.hashCode()) {
      // another instance of this fragment is registered in the activity
      AppHelper.fixViewPagerBugByReload();
    }
  }

  // (3) onStart
  @Override
  public void onStart() {
    super.onStart();

    try {
      // Registration requires at least one @Subscribe method, which refreshColor provides; the
      // exception thrown when this object is already registered is caught and only printed.
      EventBus.getDefault().register(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // (4) onStop
  @Override
  public void onStop() {
    Log.d("CalendarBackup", "*** onStop");

    try {
      // Unregistering pairs with the register in onStart, so no messages are delivered while the
      // fragment is stopped; an unregister failure is printed and ignored.
      EventBus.getDefault().unregister(this);
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onStop();
  }

  /**
   * Any String posted on the default EventBus reaches this method on the main thread, which lets
   * it touch the adapter directly; only one specific message is acted on.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void refreshColor(String message) {

    try {

      // Other posted strings, including the "event_manage_calendar_change" messages this fragment
      // posts itself, fall through and are ignored.
      if (message != null && message.equals("event_calendar_color_update")) {

        // sanity check
        if (this.ctx == null) {
          // Without a context the cache cannot be reloaded, so the message is dropped.
          return;
        }

        // refresh calendar cache
        CalendarHelper.loadReadWriteCalendarIfRequired(this.ctx, true);

        // reload if possible
        reloadCalendarList();

        // inform data set change
        if (adapter != null) {
          // This call runs a second time, because reloadCalendarList already notifies the adapter
          // when it exists.
          adapter.notifyDataSetChanged();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds calendarList from CalendarHelper.calendarCache in the order the cache enumerates its
   * keys, then re-queries every event synchronously on the calling thread. On the first call
   * adapter is still null, so only the lists are filled.
   */
  public void reloadCalendarList() {

    // Clearing in place, rather than allocating a new list, keeps the reference held by the
    // adapter's superclass valid.
    calendarList.clear();

    // Each key is looked up again in the cache to get its CalendarData; an empty cache leaves the
    // list empty, so emptyView is shown.
    Enumeration<String> items = CalendarHelper.calendarCache.keys();

    while (items.hasMoreElements()) {

      String key = items.nextElement().toString();
      CalendarData calendar = CalendarHelper.calendarCache.get(key);

      calendarList.add(calendar);
    }

    // get all event list
    allEventList = CalendarLoader.queryAllEventDataSync(ctx);

    // refresh
    if (adapter != null) {

      // allEventList was just replaced with a new list, so both adapter fields are reassigned
      // before notifying, or rows would count events from the previous query.
      adapter.calendarList = calendarList;
      adapter.allEventList = allEventList;

      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Binds each CalendarData to a row and owns the per-row popup menu; it listens to
   * CalendarColorCache so rows are redrawn once account colors finish loading.
   */
  public class CalendarListAdapter extends ArrayAdapter<CalendarData> implements CalendarColorCache.OnCalendarColorsLoadedListener {

    public PopupMenu popup;
    public Context ctx;
    public int layoutResourceId;
    public ArrayList<CalendarData> calendarList = new ArrayList<CalendarData>();
    public ArrayList<EventData> allEventList = new ArrayList<EventData>();

    /**
     * Holds the colors loaded per account; the popup enables Change Color only when the calendar's
     * account key is present in it.
     */
    public CalendarColorCache mCache;

    /**
     * The list passed in is kept both here and in the ArrayAdapter superclass, so in-place changes
     * made by reloadCalendarList are seen by both.
     */
    public CalendarListAdapter(Context ctx, int layoutResourceId, ArrayList<CalendarData> calendarList, ArrayList<EventData> eventList) {
      super(ctx, layoutResourceId, calendarList);

      this.layoutResourceId = layoutResourceId;
      this.ctx = ctx;
      this.calendarList = calendarList;
      this.allEventList = eventList;

      // This adapter is passed as the listener, so onCalendarColorsLoaded fires when the cache has
      // loaded.
      mCache = new CalendarColorCache(ctx, this);
    }

    @Override
    public void onCalendarColorsLoaded() {
      // Redraws all rows so that they, and later popups, use the newly loaded color data.
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // The count is read from this adapter's own calendarList field, which may be swapped out by
      // reloadCalendarList; a null list shows as zero rows.
      if (this.calendarList == null)
        return 0;
      else
        return this.calendarList.size();
    }

    /**
     * Counts events by a linear scan of the given list for a matching CALENDAR_ID. For example,
     * three events with calendar id 5 and two with id 7 give 3 for id 5 and 0 for id 9.
     */
    public final int getEventCountForCalendarID(ArrayList<EventData> list, long calendarID) {

      if (allEventList != null) {

        int counter = 0;

        for (EventData e : list) {

          if (e.CALENDAR_ID == calendarID) {
            counter = counter + 1;
          }
        }

        return counter;
      }

      return 0;
    }

    /**
     * Reuses recycled rows through a ViewHolder stored in the row's tag, then rebinds the texts,
     * the icon tint and a fresh click listener for the overflow icon each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View row = convertView;
      ViewHolder holder = null;

      // A fresh row is inflated without a parent and given a new holder; a recycled row reuses the
      // holder saved in its tag.
      if (row == null) {

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = vi.inflate(layoutResourceId, null);

        holder = new ViewHolder(row);

        row.setTag(holder);
      } else {
        holder = (ViewHolder) row.getTag();
      }

      // Captured as final so the click listener below refers to the calendar this row was bound
      // to.
      final CalendarData calendar = calendarList.get(position);

      // The empty-string prefix turns whatever the lookup returns into text, including a null.
      holder.tvTargetCalendarName.setText("" + Util.calendarNameLookup(ctx, calendar));
      // SRC_ATOP tints the icon's visible pixels with the calendar's display color, leaving its
      // transparent areas untouched.
      holder.ivIcon.setColorFilter(Util.getDisplayColorFromColor(calendar.COLOR), PorterDuff.Mode.SRC_ATOP);

      int count = getEventCountForCalendarID(allEventList, calendar._ID);
      // The row shows the type label followed by the event count, so a type label "X" with 3
      // events shows "X (3)".
      holder.tvTargetCalendarEntryCount.setText("" + Util.calendarTypeLookup(ctx, calendar) + " (" + count + ")");

      // The tag records the calendar currently bound to this recycled icon; the click handler
      // compares it with the captured calendar.
      holder.ivMore.setTag(calendar);
      holder.ivMore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // The click handler leaves early when the view's tag no longer matches the captured
          // calendar by _ID, or when there is no context.
          do {

            // sanity check
            if (view.getTag() == null || calendar == null || calendar._ID != ((CalendarData) view.getTag())._ID) {
              break;
            }

            Context ctx = CalendarListAdapter.this.ctx;

            if (ctx == null) {
              break;
            }

            final CalendarData selectedCalendarData = calendar;

            try {

              // Any earlier popup is dismissed first, so at most one row menu is open at a time.
              if (popup != null) {
                popup.dismiss();
                popup = null;
              }

              popup = new PopupMenu(ctx, view);
              popup.getMenuInflater().inflate(R.menu.menu_manage_row, popup.getMenu());

              // disable Change Color if required
              MenuItem itemChangeColor = popup.getMenu().findItem(R.id.action_change_color);

              // build backup menu
              MenuItem itemBackup = popup.getMenu().findItem(R.id.action_backup);

              // build clear OK/Cancel dialog (show event count)
              MenuItem itemClear = popup.getMenu().findItem(R.id.action_clear);

              // build remove (Local calendar only)
              MenuItem itemRemove = popup.getMenu().findItem(R.id.action_remove);

              // build rename
              MenuItem itemRename = popup.getMenu().findItem(R.id.action_rename);

              // clear and remove enabled for local calendars by default
              itemClear.setEnabled(calendar.isLocalAccount());
              // Before the access-level checks, Clear and Remove are enabled only for
              // local-account calendars; the branches below then override these defaults.
              itemRemove.setEnabled(calendar.isLocalAccount());

              // enable or disable menu items by access level
              if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_OWNER) { // 700

                // Owner level (700): a non-local calendar ends with Clear and Remove disabled,
                // while a local calendar ends with both enabled.
                itemClear.setEnabled(calendar.isLocalAccount());
                itemRemove.setEnabled(true);
                itemChangeColor.setEnabled(true);
                itemRename.setEnabled(true);

                if (!calendar.isLocalAccount()) {
                  itemRemove.setEnabled(false);
                }

              } else if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_ROOT) { // 800

                // Root level (800) enables Remove even for calendars that are not local, unlike
                // the owner branch.
                itemClear.setEnabled(calendar.isLocalAccount());
                itemRemove.setEnabled(true);
                itemChangeColor.setEnabled(true);
                itemRename.setEnabled(true);

              } else if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_READ) { // 200

                // Read-only access (200) blocks both deleting actions, yet leaves color and rename
                // enabled.
                itemClear.setEnabled(false);
                itemRemove.setEnabled(false);
                itemChangeColor.setEnabled(true);
                itemRename.setEnabled(true);

              } else if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_RESPOND) { // 300

                // Respond-only access (300) disables all four items.
                itemClear.setEnabled(false);
                itemRemove.setEnabled(false);
                itemChangeColor.setEnabled(false);
                itemRename.setEnabled(false);

              } else if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_FREEBUSY) { // 100

                itemClear.setEnabled(false);
                itemRemove.setEnabled(false);
                itemChangeColor.setEnabled(false);
                itemRename.setEnabled(false);

              } else if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_EDITOR) { // 600

                // Editor (600) and contributor (500) access allow clearing events for any account,
                // but not removing or renaming the calendar.
                itemClear.setEnabled(true);
                itemRemove.setEnabled(false);
                itemChangeColor.setEnabled(true);
                itemRename.setEnabled(false);

              } else if (calendar.CALENDAR_ACCESS_LEVEL == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) { // 500

                itemClear.setEnabled(true);
                itemRemove.setEnabled(false);
                itemChangeColor.setEnabled(true);
                itemRename.setEnabled(false);
              }

              // color change only when the account's colors are cached
              if (calendar.CALENDAR_ACCESS_LEVEL >= CalendarContract.Calendars.CAL_ACCESS_EDITOR) {

                // get result from cache
                boolean result = mCache.mCache.contains(mCache.generateKey(calendar.ACCOUNT_NAME, calendar.ACCOUNT_TYPE));

                // At editor level (600) and above, this cache check decides Change Color. For
                // example, an owner (700) whose account colors are not cached gets Change Color
                // disabled, while a contributor (500) keeps the value from its branch.
                itemChangeColor.setEnabled(result);
              }

              // register listener
              popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // Each handled item returns true to consume the click; unknown ids return
                    // false.
                    switch (menuItem.getItemId()) {

                      case R.id.action_backup:

                        // let the user choose an export mode
                        do {

                          // sanity check
                          if (selectedCalendarData == null || ctx == null) {
                            break;
                          }

                          // Exporting is offered only when the calendar has at least one event in
                          // the last loaded list.
                          if (getEventCountForCalendarID(allEventList, selectedCalendarData._ID) > 0) {

                            // create a dialog here
                            String dialogTitle = getString(R.string.select_export_mode);
                            String okLabel = getString(R.string.ok);
                            String cancelLabel = getString(R.string.cancel);

                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                // The position checked in the single-choice list picks the export
                                // mode: 0 saves through a document picker, and any other position
                                // exports directly.
                                int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                if (pos == 0) {

                                  if (selectedCalendarData == null) {
                                    return;
                                  }

                                  // assign to caller var
                                  assignCalendarDataForParent(selectedCalendarData);

                                  // The system document picker creates a new file of type
                                  // application/calendar; the result comes back to the activity
                                  // under request code 1.
                                  Intent saveFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                  saveFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                  saveFileIntent.setType("application/calendar");
                                  // The suggested file name is derived from the display name with
                                  // ".ics" appended.
                                  saveFileIntent.putExtra(Intent.EXTRA_TITLE, Util.getSuggestedFileName(selectedCalendarData.CALENDAR_DISPLAY_NAME) + ".ics");

                                  Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                          getActivity()).toBundle();

                                  // The activity, not this fragment, is passed as the caller, so
                                  // its own result callback receives request code 1.
                                  startActivityForResultSafely(getActivity(), saveFileIntent, 1, options);

                                } else {

                                  if (selectedCalendarData == null) {
                                    return;
                                  }

                                  // The calendar is stored in the MainActivity field before
                                  // exporting so that the export reads the right calendar.
                                  assignCalendarDataForParent(selectedCalendarData);

                                  if (App.mainActivity != null) {
                                    App.mainActivity.exportIcsFileAsync(getActivity(), null);
                                  }
                                }
                              }
                            };

                            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {

                                // do nothing here

                              }
                            };

                            // The entries of this array are the choices shown in the single-choice
                            // dialog, in position order.
                            String[] options = getResources().getStringArray(R.array.export_mode_option_array);

                            Util.showOkCancelDialogWithSingleChoice(
                                ManageFragment.this.ctx, dialogTitle, okLabel, cancelLabel, okListener, cancelListener, options);

                          } else {

                            // assign to parent var
                            assignCalendarDataForParent(null);

                            // With no events, the shared export selection is cleared to null and a
                            // snackbar explains why nothing is exported.
                            if (App.mainActivity != null) {
                              App.mainActivity.showSnackBarMessageWithAnchor(ctx, getString(R.string.calendar_no_event_cannot_export), fabAddLocalCalendar);
                            }
                          }

                        } while (false);

                        return true;

                      case R.id.action_change_color:

                        do {

                          if (ctx == null || selectedCalendarData == null || mCache == null) {
                            break;
                          }

                          // The cache presence is checked again at click time, because the menu
                          // item could have been enabled before the colors finished loading.
                          boolean result = mCache.mCache.contains(mCache.generateKey(selectedCalendarData.ACCOUNT_NAME, selectedCalendarData.ACCOUNT_TYPE));
                          if (!result) {
                            break;
                          }

                          long calendarId = selectedCalendarData._ID;

                          // The picker gets its title, a 4-column layout and a size of 2 through
                          // its arguments bundle.
                          CalendarColorPickerDialog recentColorPickerDialog = new CalendarColorPickerDialog();
                          Bundle b = new Bundle();
                          b.putInt("title_id", R.string.calendar_color_picker_dialog_title);
                          b.putInt("columns", 4);
                          b.putInt("size", 2);

                          recentColorPickerDialog.setArguments(b);

                          // The calendar id is set and the color query is started only when the
                          // dialog's stored id differs from the selected one.
                          if (calendarId != recentColorPickerDialog.mCalendarId) {
                            recentColorPickerDialog.mCalendarId = calendarId;
                            recentColorPickerDialog.startQuery();
                          }

                          FragmentManager fm = getActivity().getFragmentManager();
                          // Pending fragment transactions are run first, so isAdded reflects any
                          // show that is still queued.
                          fm.executePendingTransactions();
                          if (!recentColorPickerDialog.isAdded()) {
                            recentColorPickerDialog.show(fm, "ColorPickerDialog");
                          }

                        } while (false);

                        return true;

                      case R.id.action_clear:

                        // sanity check
                        if (selectedCalendarData == null || ctx == null || allEventList == null) {
                          // A missing calendar, context or event list still consumes the click,
                          // but no dialog is shown.
                          return true;
                        }

                        // count the number
                        int actualEventCount = getEventCountForCalendarID(allEventList, selectedCalendarData._ID);

                        // create dialog box here
                        String title = getString(R.string.clear_calendar);
                        // The confirmation text lists the calendar's display name and the event
                        // count from the last loaded list, which may differ from what is actually
                        // deleted.
                        String message = getString(R.string.clear_calendar_desc) + "\n\n" + selectedCalendarData.CALENDAR_DISPLAY_NAME + "\n" + getString(R.string.event_count) + ": " + actualEventCount;
                        String okLabel = getString(R.string.ok);
                        String cancelLabel = getString(R.string.cancel);

                        DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // sync to source

                            int rowDeleted = 0;

                            do {
                              try {
                                if (ctx == null || selectedCalendarData == null) {
                                  break;
                                }

                                ContentResolver cr = ctx.getContentResolver();
                                String selection = " (calendar_id = ?) ";
                                String[] selectionArgs = new String[]{String.valueOf(selectedCalendarData._ID)};
                                // Every event row whose calendar_id equals the selected _ID is
                                // deleted from the Events provider; the delete returns the number
                                // of rows removed.
                                rowDeleted = cr.delete(CalendarContract.Events.CONTENT_URI.buildUpon().build(), selection, selectionArgs);
                              } catch (Exception e) {
                                e.printStackTrace();
                              }
                            } while (false);

                            // Only a delete that removed rows reloads the cache, rebuilds the list
                            // and notifies other EventBus subscribers.
                            if (rowDeleted > 0) {

                              // reload source by force
                              CalendarHelper.loadReadWriteCalendarIfRequired(ctx, true);

                              // reload
                              reloadCalendarList();

                              // Message to all Fragments
                              EventBus.getDefault().post("event_manage_calendar_change");

                              // show message here
                              if (App.mainActivity != null) {
                                App.mainActivity.showSnackBarMessageWithAnchor(ctx, getString(R.string.calendar_entry_removed, rowDeleted), fabAddLocalCalendar);
                              }

                            } else if (App.mainActivity != null) {
                              // With zero rows deleted, or after a failed delete, the same
                              // snackbar is shown with a count of 0.
                              App.mainActivity.showSnackBarMessageWithAnchor(ctx, getString(R.string.calendar_entry_removed, rowDeleted), fabAddLocalCalendar);
                            }
                          }
                        };

                        DialogInterface.OnClickListener cancelCallback = new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                          }
                        };

                        Util.showOkCancelDialog(ctx, title, message, okLabel, cancelLabel, okCallback, cancelCallback);

                        return true;

                      case R.id.action_remove:

                        // sanity check
                        if (selectedCalendarData == null || ctx == null || allEventList == null) {
                          // A missing calendar, context or event list still consumes the click,
                          // but no dialog is shown.
                          return true;
                        }

                        // count the number
                        int itemCount = getEventCountForCalendarID(allEventList, selectedCalendarData._ID);

                        // create dialog box here
                        String titleAction = getString(R.string.remove_calendar);
                        // The confirmation shows the calendar's name and its event count from the
                        // last loaded list.
                        String messageAction = getString(R.string.remove_calendar_desc) + "\n\n" + selectedCalendarData.CALENDAR_DISPLAY_NAME + "\n" + getString(R.string.event_count) + ": " + itemCount;
                        String okLabelAction = getString(R.string.ok);
                        String cancelLabelAction = getString(R.string.cancel);

                        DialogInterface.OnClickListener okCallbackAction = new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {

                            int rowDeleted = 0;

                            do {
                              try {
                                if (ctx == null || selectedCalendarData == null) {
                                  break;
                                }

                                // only local calendars can be removed
                                if (selectedCalendarData.isLocalAccount()) {

                                  // Deleting the calendar's own row by its id URI removes the
                                  // calendar entry; non-local calendars skip this, so rowDeleted
                                  // stays 0.
                                  ContentResolver cr = ctx.getContentResolver();
                                  Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, selectedCalendarData._ID);

                                  String selection = null;
                                  String[] selectionArgs = null;

                                  rowDeleted = cr.delete(deleteUri, selection, selectionArgs);
                                }

                              } catch (Exception e) {
                                e.printStackTrace();
                              }
                            } while (false);

                            // No snackbar is shown when nothing was removed; a removal reloads the
                            // cache, rebuilds the list and posts the change message.
                            if (rowDeleted > 0) {

                              // reload source by force
                              CalendarHelper.loadReadWriteCalendarIfRequired(ctx, true);

                              // reload
                              reloadCalendarList();

                              // Message to all Fragments
                              EventBus.getDefault().post("event_manage_calendar_change");

                              // show message here
                              if (App.mainActivity != null) {
                                App.mainActivity.showSnackBarMessageWithAnchor(ctx, getString(R.string.calendar_removed), fabAddLocalCalendar);
                              }
                            }
                          }
                        };

                        DialogInterface.OnClickListener cancelCallbackAction = new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                          }
                        };

                        Util.showOkCancelDialog(ctx, titleAction, messageAction, okLabelAction, cancelLabelAction, okCallbackAction, cancelCallbackAction);

                        return true;

                      case R.id.action_rename:
                        // rename here

                        do {

                            if (ctx == null) {
                              break;
                            }

                            String titleR = ctx.getString(R.string.action_rename);

                            String okLabelR = ctx.getString(R.string.ok);
                            String cancelLabelR = ctx.getString(R.string.cancel);

                            // inflate custom layout
                            LayoutInflater layoutInflaterR = LayoutInflater.from(ctx);
                            View dialogViewR = layoutInflaterR.inflate(R.layout.dialog_create_new_calendar_storage, null);
                            final EditText nameEditTextR = dialogViewR.findViewById(R.id.txtCalendarName);

                            // prefill the text
                            nameEditTextR.setText(selectedCalendarData.CALENDAR_DISPLAY_NAME);

                            // request focus
                            nameEditTextR.requestFocus();

                            DialogInterface.OnClickListener listenerR = new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                // do nothing here
                              }
                            };

                            // Both buttons get a no-op listener here; the real handlers are
                            // attached in the onShow listener below.
                            AlertDialog.Builder adbR = new AlertDialog.Builder(ctx);
                            adbR.setTitle(titleR);
                            adbR.setPositiveButton(okLabelR, listenerR);
                            adbR.setNegativeButton(cancelLabelR, listenerR);
                            adbR.setCancelable(true);
                            adbR.setView(dialogViewR);

                            final AlertDialog diaR = adbR.create();

                            // replace the button handlers so the dialog stays open on invalid input
                            diaR.setOnShowListener(new DialogInterface.OnShowListener() {
                              @Override
                              public void onShow(DialogInterface dialog) {
                                // The AlertDialog buttons only exist once the dialog is shown, so
                                // their click handlers are replaced here; a replaced handler does
                                // not close the dialog by itself.
                                AlertDialog alertDialog = ((AlertDialog) dialog);

                                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (button != null) {
                                  button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                      // The name is trimmed before the check, so input made only
                                      // of spaces is rejected and the dialog stays open.
                                      String name = nameEditTextR.getText().toString().trim();

                                      if (TextUtils.isEmpty(name) == false) {

                                        boolean result = false;
                                        long calendarID = selectedCalendarData._ID;
                                        String oldCalendarDisplayName = selectedCalendarData.CALENDAR_DISPLAY_NAME;
                                        String newCalendarDisplayName = name;

                                        // clean null
                                        oldCalendarDisplayName = TextUtils.isEmpty(oldCalendarDisplayName) ? "" : oldCalendarDisplayName;
                                        newCalendarDisplayName = TextUtils.isEmpty(newCalendarDisplayName) ? "" : newCalendarDisplayName;

                                        // An unchanged name after trimming skips the update but
                                        // still closes the dialog. For example, old "Work" and
                                        // typed " Work " compare equal.
                                        if (oldCalendarDisplayName.trim().equals(newCalendarDisplayName.trim())) {
                                          // do nothing
                                          result = false;
                                        } else {

                                          newCalendarDisplayName = newCalendarDisplayName.trim();

                                          // newCalendarDisplayName can't be ""
                                          if (newCalendarDisplayName.equals("")) {
                                            Toast.makeText(ctx, ctx.getString(R.string.calendar_display_name_is_empty), Toast.LENGTH_SHORT).show();
                                          } else {

                                            // update only display name
                                            int rowUpdate = 0;

                                            try {
                                              // Only the calendar_displayName column is written,
                                              // for the single calendar row addressed by its id.
                                              if (ctx != null && !TextUtils.isEmpty(newCalendarDisplayName)) {
                                                ContentValues values = new ContentValues();
                                                Uri updateUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarID);
                                                values.put("calendar_displayName", newCalendarDisplayName);
                                                rowUpdate = ctx.getContentResolver().update(updateUri, values, null, null);
                                              }
                                            } catch (Exception e) {
                                              e.printStackTrace();
                                              rowUpdate = 0;
                                            }

                                            // A successful update shows the new name in a snackbar
                                            // and marks result, which triggers the reloads below.
                                            if (rowUpdate > 0) {

                                              if (App.mainActivity != null && fabAddLocalCalendar != null) {
                                                App.mainActivity.showSnackBarMessageWithAnchor(ctx, getString(R.string.calendar_renamed, newCalendarDisplayName), fabAddLocalCalendar);
                                              }

                                              result = true;
                                            }
                                          }
                                        }

                                        // Reloading and posting happen only after a real rename,
                                        // so the dialog's other exits leave the cache untouched.
                                        if (result == true) {

                                          // reload source by force
                                          CalendarHelper.loadReadWriteCalendarIfRequired(ctx, true);

                                          // reload
                                          reloadCalendarList();

                                          // Message to all Fragments
                                          EventBus.getDefault().post("event_manage_calendar_change");
                                        }

                                        // The dialog is dismissed by hand for any non-empty input,
                                        // whether or not the update succeeded.
                                        diaR.dismiss();
                                      } else {
                                        // An empty name shows an error on the field and leaves the
                                        // dialog open for correction.
                                        nameEditTextR.setError(getString(R.string.calendar_display_name_is_empty));
                                      }
                                    }
                                  });
                                }

                                // The Cancel handler is also replaced, so that it dismisses
                                // explicitly like the positive handler.
                                Button buttonN = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (buttonN != null) {
                                  buttonN.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                      // do nothing

                                      diaR.dismiss();
                                    }
                                  });
                                }
                              }
                            });

                            // show() triggers onShow, which swaps in the button handlers above.
                            diaR.show();
                          } while (false);

                        return true;

                      default:
                        return false;
                    }
                }
              });

              // Any exception while building or showing the popup is caught and printed, so a
              // failed menu does not crash the list.
              popup.show();

            } catch (Exception e) {
              e.printStackTrace();
            }
          } while (false);
        }
      });

      return row;
    }

  }

  /**
   * Caches the row's child views once per inflated row, so rebinding avoids repeated findViewById
   * calls.
   */
  public static class ViewHolder {

    public TextView tvTargetCalendarName;
    public TextView tvTargetCalendarEntryCount;
    public ImageView ivIcon, ivMore;

    public ViewHolder(View view) {

      tvTargetCalendarName = view.findViewById(R.id.tvTargetCalendarName);
      tvTargetCalendarEntryCount = view.findViewById(R.id.tvTargetCalendarEntryCount);

      ivIcon = view.findViewById(R.id.ivIcon);
      ivMore = view.findViewById(R.id.ivMore);

      LinearLayout accountLayout = view.findViewById(R.id.accountLayout);
    }
  }

  // ###########################################################################
  public final void assignCalendarDataForParent(CalendarData targetObj) {

    try{

      // The calendar is stored in the activity's selectedCalendarDataForExport field; without an
      // attached activity nothing is stored.
      if (getActivity() != null) {

        // The cast assumes the host is MainActivity; any exception, including a failed cast, is
        // caught and printed.
        MainActivity activity = (MainActivity) getActivity();
        activity.selectedCalendarDataForExport = targetObj;
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Starts an activity for a result through ActivityCompat, passing the options bundle along, and
   * does nothing when the intent is null.
   */
  public static void startActivityForResultSafely(
      Activity answeringActivity,
      Intent intent,
      int requestCode,
      Bundle options) {

    // Logs a fixed trace line describing the ActivityCompat call before it is made.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/core/app/ActivityCompat;->startActivityForResult(Landroid/app/Activity;Landroid/content/Intent;ILandroid/os/Bundle;)V");

    // A null intent returns before anything is started.
    if(intent==null)
      return;

    // ActivityCompat forwards the options bundle (the scene-transition animation here) to the
    // framework, and the result returns to answeringActivity under requestCode.
    ActivityCompat.startActivityForResult(answeringActivity, intent, requestCode, options);
  }

}
