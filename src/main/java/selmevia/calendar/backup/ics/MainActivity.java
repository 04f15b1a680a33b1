/*
 * Backs up and restores device calendars as iCalendar data, inside a bottom-navigation screen with
 * four tab fragments (export, import, manage, help) that are shown and hidden rather than
 * replaced. Export runs in a background task: it queries the selected calendar's events over a
 * window of 25 years either side of now and builds an ical4j Calendar. It then either writes that
 * to a document Uri or posts the text over EventBus for an email share. Import parses a content
 * Uri or URL, checks that there is at least one VEVENT, and passes the parsed calendar through a
 * static field to ImportIcsActivity. Request code 3 brings that activity's result back here, which
 * reloads the calendar caches and every tab. The EventBus subscribers run on the main thread only
 * between onStart and onStop, and both tasks do nothing until a fragment has stored a CalendarData
 * in the matching selected field.
 */
package selmevia.calendar.backup.ics;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.safedk.android.utils.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import selmevia.calendar.backup.ics.ui.CalendarData;
import selmevia.calendar.backup.ics.ui.CalendarHelper;
import selmevia.calendar.backup.ics.ui.CalendarLoader;
import selmevia.calendar.backup.ics.ui.ExportFragment;
import selmevia.calendar.backup.ics.ui.HelpFragment;
import selmevia.calendar.backup.ics.ui.ImportFragment;
import selmevia.calendar.backup.ics.ui.ManageFragment;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.Dates;
import net.fortuna.ical4j.util.TimeZones;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The parent class supplies handleConsent2022, called in onCreate, and declares
 * showRatingMessageDialog, which is overridden below.
 */
public class MainActivity extends GDPRAppCompatActivity {
    /**
     * Static flag that onResume sets to true and onPause sets to false, so it follows whether some
     * MainActivity instance is between those two callbacks.
     */
    public static boolean bAppRunning = false;

    /**
     * onCreate checks these with AppHelper.hasPermissions before inflating any layout. Without
     * them the activity hands over to StartActivity and finishes.
     */
    public static final String[] CALENDAR_PERMISSIONS_REQUIRED = new String[]{
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR
    };

    /**
     * Both views stay null until setContentView runs, and it never runs on the permission-missing
     * path. The snackbar helpers check both before use.
     */
    public CoordinatorLayout coordinatorLayout;
    public BottomNavigationView navView;
    /**
     * Holds the rate item from the last menu inflate or prepare. It is hidden each time, so the
     * item never shows in the overflow menu.
     */
    public MenuItem miRate;

    /**
     * Read by the export task and again after an import returns, where its _ID is used to find the
     * same calendar in the reloaded cache. While it is null the export task builds nothing.
     */
    public CalendarData selectedCalendarDataForExport = null;
    /**
     * Target calendar for imports. Its _ID is sent to ImportIcsActivity as the "calendarId" extra,
     * and the import task skips all work while it is null.
     */
    public CalendarData selectedCalendarDataForImport = null;

    /**
     * Points at the activity itself. It is used as the Context for dialogs, toasts, the
     * FileProvider and the background tasks.
     */
    public Context ctx = MainActivity.this;

    /**
     * One instance per tab, created with the activity. onCreate adds all four at once, and the
     * navigation listener only hides and shows them, so each keeps its views and state across tab
     * switches.
     */
    public Fragment exportFragment = new ExportFragment();
    public Fragment importFragment = new ImportFragment();
    public Fragment manageFragment = new ManageFragment();
    public Fragment helpFragment = new HelpFragment();

    /**
     * Tracks the fragment that is currently visible. It starts as exportFragment because onCreate
     * leaves only that one unhidden, and it must stay in step with what is shown, since each tab
     * switch hides it first.
     */
    public Fragment active = exportFragment;

    /**
     * When true, onDestroy leaves App.mainActivity pointing at this instance instead of clearing
     * it.
     */
    public boolean bRecreate = false;

    /**
     * Taken during construction, and used for every fragment transaction in this class.
     */
    public FragmentManager fm = getSupportFragmentManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this instance through a static field. onDestroy clears it unless bRecreate is
        // set.
        App.mainActivity = this;

        try {
            // Turns off ical4j's online time zone updates, so registry lookups during export use
            // the definitions it ships with.
            System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");

            try {
                // These process-wide ical4j hints make the CalendarBuilder in the import task
                // tolerate loosely folded lines, loose syntax, failed validation and Outlook or
                // Notes quirks. They are set here, before any parse can run.
                CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
                CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
                CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
                CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
                CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_NOTES_COMPATIBILITY, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Passing true forces the static formats to be rebuilt on every creation, so a changed
        // locale or 24-hour setting takes effect.
        initDateFormat(ctx, true);

        // Without calendar access, StartActivity takes over with no transition animation and this
        // activity finishes. The return skips setContentView, which leaves coordinatorLayout and
        // navView null.
        if (!AppHelper.hasPermissions(this, CALENDAR_PERMISSIONS_REQUIRED)) {

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, StartActivity.class);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, intent);
            overridePendingTransition(0, 0);
            finish();
            finish();

            return;
        }

        setContentView(R.layout.activity_main);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        navView = findViewById(R.id.nav_view);
        // Each tab hides whichever fragment is active, shows its own fragment, records it as
        // active and sets the matching title. Returning true lets the bar mark the item as
        // selected, and an unknown item id returns false so the selection does not change.
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_export:
                        fm.beginTransaction().hide(active).show(exportFragment).commit();
                        active = exportFragment;

                        setTitle(R.string.title_export_calendar_data);
                        return true;
                    case R.id.navigation_import:
                        fm.beginTransaction().hide(active).show(importFragment).commit();
                        active = importFragment;

                        setTitle(R.string.title_import_calendar_data);

                        return true;
                    case R.id.navigation_manage:
                        fm.beginTransaction().hide(active).show(manageFragment).commit();
                        active = manageFragment;

                        setTitle(R.string.title_manage_local_calendar);
                        return true;
                    case R.id.navigation_help:
                        fm.beginTransaction().hide(active).show(helpFragment).commit();
                        active = helpFragment;

                        setTitle(R.string.title_help_calendar_data);
                        return true;
                }

                return false;
            }
        });

        // Four separate transactions, committed in order, add every tab under main_container. Only
        // export stays visible, which matches the initial value of active, and the tags allow
        // lookup by tag later.
        fm.beginTransaction().add(R.id.main_container, exportFragment, "export").commit();
        fm.beginTransaction().add(R.id.main_container, importFragment, "import").hide(importFragment).commit();
        fm.beginTransaction().add(R.id.main_container, manageFragment, "manage3").hide(manageFragment).commit();
        fm.beginTransaction().add(R.id.main_container, helpFragment, "help").hide(helpFragment).commit();

        // Ads apply only when neither purchase flag is set and the device reports a network. In
        // every other case the consent flow is skipped.
        boolean bShowAd = !PrefsUtil.bBuyFullApp && !PrefsUtil.bBuyRemoveAd;

        boolean bDeviceNetworkOnline = Util.isNetworkConnected(ctx);

        if ((!bShowAd) || (!bDeviceNetworkOnline)) {

        } else {
            // The first Runnable flags the import fragment to show ads and builds its banner if
            // the fragment's context and view exist and no banner has been made yet. The second
            // Runnable does nothing.
            handleConsent2022(this, new Runnable() {
                @Override
                public void run() {
                    if (importFragment != null) {
                        ImportFragment fragment = (ImportFragment) importFragment;
                        try {
                            // The flag is set even when the banner cannot be built yet because the
                            // fragment's view is not ready.
                            fragment.bConsentDelayShowAd = true;

                            // load the banner only if it has not been created yet
                            if (fragment.ctx != null && fragment.v != null && fragment.maxAdView == null) {
                                fragment.superPrepareBannerAds2022(fragment.ctx, fragment.v);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            }, true, true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Hiding the item here and again in onPrepareOptionsMenu keeps it hidden whenever the menu
        // is rebuilt or refreshed.
        miRate = menu.findItem(R.id.action_rate);
        if (miRate != null) miRate.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A recreate keeps the static reference so that code reaching the activity through
        // App.mainActivity still finds it. A plain destroy drops it.
        if (!bRecreate) {
            App.mainActivity = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The rate item calls the overridden dialog directly. Because the item is always hidden,
        // this branch runs only if the item is made visible again.
        if (id == R.id.action_rate) {
            showRatingMessageDialog();
        } else if (id == R.id.action_store) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, UpgradeActivity.class);
            // Request code 4 returns to onActivityResult, which reloads the purchase flags and
            // hides the import fragment's ad panel if a purchase is now present.
            safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(MainActivity.this, intent, 4);
        } else if (id == R.id.action_about) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, AboutActivity.class);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, AppPreferenceActivity.class);

            // The settings screen goes through the launcher registered at construction, and its
            // callback reads the result code without acting on it.
            appPrefActivityResultLauncher.launch(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, so the static flag is false whenever this activity is paused.
        bAppRunning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        miRate = menu.findItem(R.id.action_rate);
        if (miRate != null) miRate.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set after super.onResume, once the activity is in the foreground.
        bAppRunning = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Registration in onStart, matched by unregistration in onStop, means the @Subscribe
            // methods below receive posts only while the activity is started. Ordinary posts made
            // while it is stopped reach no subscriber in this class. Any exception, such as one
            // from registering twice, is printed and ignored.
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        Log.d("CalendarBackup", "*** onStop");

        try {
            // Unregistering before super.onStop keeps the subscribers from running once the
            // activity is stopped.
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    /**
     * EventBus delivers every posted String here on the main thread. Only
     * "event_manage_calendar_change" has an effect: it tells the export and import fragments to
     * refresh after the manage tab changed calendars, and all other strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshImportExportFragmentCalendarUpdate(String event) {
        try {
            if (event != null && event.equals("event_manage_calendar_change")) {
                if (exportFragment != null) {
                    ((ExportFragment) exportFragment).handleManageCalendarUpdate();
                }

                if (importFragment != null) {
                    ((ImportFragment) importFragment).handleManageCalendarUpdate();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request codes 1 and 2 hand the returned data Uri to the export or import task. Code 3
     * follows a finished import and reloads everything, and code 4 follows the upgrade screen. For
     * code 1, a result with no data Uri passes null to exportIcsFileAsync, which then takes its
     * email-share branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {// export

            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Uri uri = null;
                    uri = intent.getData();
                    exportIcsFileAsync(ctx, uri);
                }
            }
        } else if (requestCode == 2) {// import
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Uri uri = null;
                    uri = intent.getData();
                    // false means the Uri is opened through the ContentResolver rather than as a
                    // URL. For code 2, a null data Uri makes the import task do nothing.
                    importIcsFileAsync(ctx, uri, false);
                }
            }
        } else if (requestCode == 3) {// import of the ics events finished
            // Runs only when ImportIcsActivity reports RESULT_OK. Events were written to a
            // calendar, so the caches and event lists are rebuilt before the UI is refreshed.
            if (resultCode == RESULT_OK) {
                ExportFragment fragmentExport = (ExportFragment) exportFragment;
                // Helper setup, the calendar cache load and the synchronous query of all events
                // run in this order for each fragment, using that fragment's own context, before
                // its calendar UI reloads.
                CalendarLoader.initCalenderHelper(fragmentExport.ctx);
                CalendarLoader.loadCalendarCache(fragmentExport.ctx);
                fragmentExport.allEventList = CalendarLoader.queryAllEventDataSync(fragmentExport.ctx);
                fragmentExport.reloadUIForCalendars();

                // With no calendar remembered for export, the fragment only reloads its UI.
                // Otherwise the calendar object with the same _ID is looked up in the fresh cache,
                // because the old object predates the reload.
                if (selectedCalendarDataForExport == null) {
                    fragmentExport.reloadUIForCalendars();
                } else if (CalendarHelper.calendarCache != null) {
                    // select the same calendar again from the reloaded cache
                    CalendarData found = null;
                    // The cache is walked through its keys, and the first entry whose _ID matches
                    // wins. If the calendar no longer exists, found stays null and the fragment's
                    // selection is cleared.
                    Enumeration<String> keys = CalendarHelper.calendarCache.keys();
                    while (keys.hasMoreElements()) {
                        CalendarData cdata = CalendarHelper.calendarCache.get(keys.nextElement());
                        if (cdata._ID == selectedCalendarDataForExport._ID) {
                            found = cdata;
                            break;
                        }
                    }

                    // The new selection is stored first, then the selected-calendar row, the
                    // instance list and the export message are redrawn from it.
                    fragmentExport.selectedCalendarData = found;
                    fragmentExport.refreshSelectCalendarRow();
                    fragmentExport.loadDebugInstanceList();
                    fragmentExport.refreshExportMessage();
                }

                ImportFragment fragmentImport = (ImportFragment) importFragment;
                CalendarLoader.initCalenderHelper(fragmentImport.ctx);
                CalendarLoader.loadCalendarCache(fragmentImport.ctx);
                fragmentImport.allEventList = CalendarLoader.queryAllEventDataSync(fragmentImport.ctx);
                fragmentImport.reloadUIForCalendars();

                if (selectedCalendarDataForImport == null) {
                    fragmentImport.reloadUIForCalendars();
                } else if (CalendarHelper.writableCalendarCache != null) {
                    CalendarData found = null;
                    Enumeration<String> keys = CalendarHelper.writableCalendarCache.keys();
                    while (keys.hasMoreElements()) {
                        CalendarData cdata = CalendarHelper.writableCalendarCache.get(keys.nextElement());
                        if (cdata._ID == selectedCalendarDataForImport._ID) {
                            found = cdata;
                            break;
                        }
                    }

                    fragmentImport.selectedCalendarData = found;
                    fragmentImport.refreshSelectCalendarRow();
                    fragmentImport.refreshImportMessage();
                }

                ((ManageFragment)manageFragment).reloadCalendarList();
            }
        } else if (requestCode == 4) {// upgrade result
            // The purchase flags are reloaded from preferences whatever the result code is,
            // because the upgrade screen's outcome is read from there rather than from the result
            // intent.
            PrefsUtil.getDefault(ctx).reloadAll();

            // Either purchase removes the ad panel from the import fragment's view. Failures, such
            // as a view that does not exist yet, are printed and ignored.
            if (PrefsUtil.bBuyFullApp || PrefsUtil.bBuyRemoveAd) {
                if (importFragment != null) {
                    try {
                        ImportFragment fragment = (ImportFragment) importFragment;
                        fragment.hideAdPanel(R.id.adLayout, fragment.v);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows messages that the import task posts from its background thread, for example when a
     * file is not valid or has no events, in a dialog titled for import on the main thread. The OK
     * button only dismisses the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showEventMessage(final MessageData data) {
        if (data != null) {
            try {
                String message = data.message;

                if (ctx != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(getString(R.string.import_ics_file));
                    builder.setMessage(message);
                    builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showIcsFileContentEmailOnEvent(final EventExportedIcsEmail event) {
        if (event != null) {
            try {

                try {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/octet-stream");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The subject is built from the calendar's display name. The body is that
                    // name, a newline, and the current date and time formatted for the device.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_ics_file_email_title, event.calendarDisplayName));

                    Calendar dt = Calendar.getInstance();
                    String dateTimeString = DateUtils.formatDateTime(ctx, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                    intent.putExtra(Intent.EXTRA_TEXT, event.calendarDisplayName + "\n" + dateTimeString);

                    String sugestedFileName = Util.getSuggestedFileName(event.calendarDisplayName);

                    File icsFile = new File(getFilesDir() + File.separator + sugestedFileName + ".ics");
                    // Any file with the same name from an earlier export is deleted before the new
                    // text is written.
                    if (icsFile.exists()) icsFile.delete();//delete if exists
                    FileOutputStream stream = null;
                    stream = new FileOutputStream(icsFile);

                    OutputStreamWriter out = new OutputStreamWriter(stream);
                    out.write(event.icsText);
                    out.close();

                    // If the file cannot be found or read after writing, the user gets a toast and
                    // no share intent is started.
                    if (!icsFile.exists() || !icsFile.canRead()) {
                        Toast.makeText(this, getString(R.string.cannot_create_exported_ics), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // FileProvider needs a provider declared with this authority whose paths cover
                    // getFilesDir(). Otherwise getUriForFile throws IllegalArgumentException,
                    // which the catch below prints.
                    Uri icsFileUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", icsFile);

                    intent.putExtra(Intent.EXTRA_STREAM, icsFileUri);

                    PackageManager pm = getPackageManager();
                    if (pm != null) {
                        // Read access to the file Uri is granted separately to every package that
                        // can handle this ACTION_SEND intent, so whichever app the user picks from
                        // the chooser can open the attachment.
                        List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(
                                    packageName
                                    , icsFileUri
                                    , Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    // The wrapper starts the chooser, and the toast that follows prompts the user
                    // to pick an email client.
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, Intent.createChooser(intent, getString(R.string.select_email_client)));

                    Toast.makeText(this, getString(R.string.ics_file_exported_select_email_client), Toast.LENGTH_LONG).show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showIcsFileContentOnEvent(final EventExportedIcs event) {
        if (event != null) {
            try {
                showSnackBarMessage(ctx, getString(R.string.ics_file_exported));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Exports the calendar in selectedCalendarDataForExport. A non-null uri_from_saf receives the
     * iCalendar data directly, while null sends the text to showIcsFileContentEmailOnEvent. The
     * progress dialog is created with the task and shown in onPreExecute, so execution has to
     * start on the main thread.
     */
    public void exportIcsFileAsync(final Context context, final Uri uri_from_saf) {
        if (context != null) {
            new AsyncTask<Integer, Integer, Void>() {
                ProgressDialog progress = new ProgressDialog(context);

                @Override
                protected Void doInBackground(Integer... params) {

                    // With no export calendar selected, doInBackground returns at once, and the
                    // progress dialog closes without anything being written or posted.
                    if (selectedCalendarDataForExport != null && context != null) {
                        long selectedCalendarId = selectedCalendarDataForExport._ID;
                        TimeZone targetTimezone = CalendarHelper.DEFAULT_TIMEZONE;

                        ArrayList<EventData> list = new ArrayList<EventData>();

                        // The query window is built from now: begin is 25 years earlier and end is
                        // 25 years later. If the task runs at time T, the range passed on is T
                        // minus 25 years to T plus 25 years.
                        Calendar begin = Calendar.getInstance();
                        begin.add(Calendar.YEAR, -25);

                        Calendar end = Calendar.getInstance();
                        end.add(Calendar.YEAR, 25);

                        ArrayList<String> calendarIds = new ArrayList<String>();
                        calendarIds.add(String.valueOf(selectedCalendarId));

                        // Only the single selected calendar id goes into the id list, so the
                        // merged result covers just that calendar within the window.
                        ArrayList<EventData> mergedRangeEventList = CalendarHelper.rangeEventsQuerySYNC_forCalendar(context.getContentResolver(), context, calendarIds, begin, end);

                        Log.d("CalendarBackup", "*** exportIcsFile... ");

                        try {
                            // The two Calendars are reused for every event. Each time, the zone is
                            // set and then the time, and the zone chosen here also picks the
                            // VTIMEZONE and the TZID added below.
                            Calendar cal = Calendar.getInstance();
                            Calendar calEnd = Calendar.getInstance();

                            // Init Calendar
                            net.fortuna.ical4j.model.Calendar calendar = new net.fortuna.ical4j.model.Calendar();
                            PropertyList calendarProperties = calendar.getProperties();
                            // Calendar-level header: product id, iCalendar version 2.0, the
                            // PUBLISH method and the Gregorian scale.
                            calendarProperties.add(new ProdId("-//Sample Vendor//New Calendar//EN"));
                            calendarProperties.add(Version.VERSION_2_0);
                            calendarProperties.add(Method.PUBLISH);
                            calendarProperties.add(CalScale.GREGORIAN);

                            for (EventData tdata : mergedRangeEventList) {
                                if (tdata.bAllDay) {
                                    // All-day times arrive as local midnight (extractEventFromCursor),
                                    // so the zone's offset is added back to give UTC midnight of the
                                    // same date, which is read in UTC, as the dates are written.
                                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    calEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // Worked example: in a zone at UTC+2, local midnight of a day
                                    // is 22:00 UTC the evening before. Adding the 2-hour offset
                                    // gives 00:00 UTC of the intended day.
                                    cal.setTimeInMillis(tdata.DTSTART + TimeZone.getDefault().getOffset(tdata.DTSTART));
                                    calEnd.setTimeInMillis(tdata.DTEND + TimeZone.getDefault().getOffset(tdata.DTEND));
                                } else {
                                    // For timed events the start zone is the event's own zone, or
                                    // else the calendar's zone. The end uses the event's end zone,
                                    // or else the calendar's zone, so start and end can be
                                    // expressed in different zones.
                                    if (!TextUtils.isEmpty(tdata.EVENT_TIMEZONE)) {
                                        cal.setTimeZone(TimeZone.getTimeZone(tdata.EVENT_TIMEZONE));
                                    } else if (!TextUtils.isEmpty(tdata.CALENDAR_TIMEZONE)) {
                                        cal.setTimeZone(TimeZone.getTimeZone(tdata.CALENDAR_TIMEZONE));
                                    }

                                    cal.setTimeInMillis(tdata.DTSTART);

                                    if (!TextUtils.isEmpty(tdata.EVENT_END_TIMEZONE)) {
                                        calEnd.setTimeZone(TimeZone.getTimeZone(tdata.EVENT_END_TIMEZONE));
                                    } else if (!TextUtils.isEmpty(tdata.CALENDAR_TIMEZONE)) {
                                        calEnd.setTimeZone(TimeZone.getTimeZone(tdata.CALENDAR_TIMEZONE));
                                    }

                                    calEnd.setTimeInMillis(tdata.DTEND);
                                }

                                // A registry is built for each event, and the ical4j zone is
                                // looked up by the Java zone id that cal now carries. Any
                                // exception from this lookup, or elsewhere in the loop that is not
                                // caught inside it, ends the whole export.
                                TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
                                net.fortuna.ical4j.model.TimeZone icalTimeZone = registry.getTimeZone(cal.getTimeZone().getID());
                                VTimeZone vTimeZone = icalTimeZone.getVTimeZone();

                                // Recurring events are stored with DURATION and no DTEND, so they
                                // reach this point with an end that falls before the start. For
                                // those, the end is the start plus DURATION, added in calEnd's zone
                                // (UTC for all-day events, so a date stays whole); an all-day event
                                // without DURATION gets one day. Non-recurring events keep the end
                                // they were read with.
                                if (calEnd.before(cal)) {
                                    if (!TextUtils.isEmpty(tdata.RDATE) || !TextUtils.isEmpty(tdata.RRULE)) {
                                        if (!TextUtils.isEmpty(tdata.DURATION)) {
                                            // Worked example: a DURATION of P1DT2H30M has 0 weeks
                                            // and 1 day, so one calendar day is added. Then
                                            // (2*60+30)*60+0 = 9000 seconds are added. Adding days
                                            // through Calendar.DATE keeps the wall-clock time
                                            // across a daylight-saving change in calEnd's zone.
                                            Dur dur = new Dur(tdata.DURATION);
                                            calEnd.setTimeInMillis(cal.getTimeInMillis());
                                            calEnd.add(Calendar.DATE, dur.getWeeks() * 7 + dur.getDays());
                                            calEnd.add(Calendar.SECOND, (dur.getHours() * 60 + dur.getMinutes()) * 60 + dur.getSeconds());
                                        } else if (tdata.bAllDay) {
                                            // An all-day recurring event with no DURATION is made
                                            // to span exactly one date.
                                            calEnd.setTimeInMillis(cal.getTimeInMillis());
                                            calEnd.add(Calendar.DATE, 1);
                                        }
                                    }
                                }

                                // Create the event
                                VEvent vEvent;

                                // All-day events get date-only start and end values built from the
                                // UTC-midnight instants prepared above. Timed events get
                                // date-times built from each Calendar's instant and zone.
                                if (tdata.bAllDay) {
                                    vEvent = new VEvent(
                                            new Date(cal.getTime().getTime())
                                            , new Date(calEnd.getTime().getTime())
                                            , tdata.TITLE
                                    );
                                } else {
                                    vEvent = new VEvent(toDateTime(cal)
                                            , toDateTime(calEnd)
                                            , tdata.TITLE);
                                }

                                PropertyList eventProperties = vEvent.getProperties();

                                if (!tdata.bAllDay) {
                                    // The TZID taken from the event's VTIMEZONE is added only to
                                    // timed events, because all-day dates carry no zone.
                                    eventProperties.add(vTimeZone.getTimeZoneId());
                                }

                                // Generate a UID for the event..
                                if (!TextUtils.isEmpty(tdata.UID_2445)) {
                                    eventProperties.add(new Uid(tdata.UID_2445));
                                } else {
                                    String uidDomain = "@google.com";
                                    if (!TextUtils.isEmpty(selectedCalendarDataForExport.ACCOUNT_TYPE)) {
                                        if (selectedCalendarDataForExport.ACCOUNT_TYPE.contains(".")) {
                                            // The first two dot-separated parts of the account
                                            // type are swapped to form the domain. For
                                            // "org.example" this gives "@example.org", and for
                                            // "a.b.c" it gives "@b.a". An account type of "local"
                                            // in any letter case gives "@local", and any other
                                            // type without a dot keeps the default domain.
                                            String partTmp = selectedCalendarDataForExport.ACCOUNT_TYPE.split("\\.")[0];
                                            uidDomain = "@" + selectedCalendarDataForExport.ACCOUNT_TYPE.split("\\.")[1] + "." + partTmp;
                                        } else if (selectedCalendarDataForExport.ACCOUNT_TYPE.equalsIgnoreCase("local")) {
                                            uidDomain = "@local";
                                        }

                                        if (!TextUtils.isEmpty(tdata.syncID)) {
                                            Uid uid = new Uid(tdata.syncID + uidDomain.trim());
                                            eventProperties.add(uid);
                                        } else {
                                            UUID uuid = UUID.randomUUID();
                                            Uid uid = new Uid(uuid.toString() + "@vendor.example");
                                            eventProperties.add(uid);
                                        }
                                    } else {
                                        UUID uuid = UUID.randomUUID();
                                        Uid uid = new Uid(uuid.toString() + "@vendor.example");
                                        eventProperties.add(uid);
                                    }
                                }

                                // Description and location are written only when non-empty, so
                                // events without them leave the properties out.
                                if (!TextUtils.isEmpty(tdata.DESCRIPTION)) {
                                    Description description = new Description(tdata.DESCRIPTION);
                                    eventProperties.add(description);
                                }

                                if (!TextUtils.isEmpty(tdata.EVENT_LOCATION)) {
                                    Location location = new Location(tdata.EVENT_LOCATION);
                                    eventProperties.add(location);
                                }

                                // Each of the three provider status values maps to the VEVENT
                                // status of the same meaning. Any other value leaves STATUS out.
                                if (tdata.STATUS == CalendarContract.Events.STATUS_CANCELED) {
                                    net.fortuna.ical4j.model.property.Status eventStatus = net.fortuna.ical4j.model.property.Status.VEVENT_CANCELLED;
                                    eventProperties.add(eventStatus);
                                } else if (tdata.STATUS == CalendarContract.Events.STATUS_CONFIRMED) {
                                    net.fortuna.ical4j.model.property.Status eventStatus = net.fortuna.ical4j.model.property.Status.VEVENT_CONFIRMED;
                                    eventProperties.add(eventStatus);
                                } else if (tdata.STATUS == CalendarContract.Events.STATUS_TENTATIVE) {
                                    net.fortuna.ical4j.model.property.Status eventStatus = net.fortuna.ical4j.model.property.Status.VEVENT_TENTATIVE;
                                    eventProperties.add(eventStatus);
                                }

                                // TRANSP has only two values, so busy and tentative availability
                                // both become OPAQUE and free becomes TRANSPARENT. Other values
                                // write no TRANSP.
                                if (tdata.AVAILABILITY == CalendarContract.Events.AVAILABILITY_BUSY) {
                                    Transp transp = Transp.OPAQUE;
                                    eventProperties.add(transp);
                                } else if (tdata.AVAILABILITY == CalendarContract.Events.AVAILABILITY_FREE) {
                                    Transp transp = Transp.TRANSPARENT;
                                    eventProperties.add(transp);
                                } else if (tdata.AVAILABILITY == CalendarContract.Events.AVAILABILITY_TENTATIVE) {
                                    Transp transp = Transp.OPAQUE;
                                    eventProperties.add(transp);
                                }

                                // create the rrule
                                if (!TextUtils.isEmpty(tdata.RRULE)) {
                                    // The provider's rule text is parsed by ical4j as is. A rule
                                    // it cannot parse throws into the outer catch, which ends the
                                    // export before anything is written or posted.
                                    RRule rrule = new RRule(tdata.RRULE);
                                    eventProperties.add(rrule);
                                }

                                // RDATE entries are split on commas. An entry of exactly 8
                                // characters is a yyyyMMdd date, and a longer one is a date-time,
                                // given either as "TZID;yyyyMMdd" with an optional "Thhmmss" part
                                // or as plain iCalendar text. Any failure drops the whole RDATE
                                // for this event but lets the export continue.
                                if (!TextUtils.isEmpty(tdata.RDATE)) {
                                    try {
                                        DateList dateList = new DateList(tdata.bAllDay ? Value.DATE : Value.DATE_TIME);
                                        String[] array = tdata.RDATE.split(",");

                                        for (String dstr : array) {
                                            if (dstr.length() == 8) {
                                                int year = Integer.parseInt(dstr.substring(0, 4));
                                                int month = Integer.parseInt(dstr.substring(4, 6));
                                                int day = Integer.parseInt(dstr.substring(6));

                                                Calendar c1 = Calendar.getInstance();

                                                c1.set(Calendar.YEAR, year);
                                                c1.set(Calendar.MONTH, month - 1);
                                                c1.set(Calendar.DAY_OF_MONTH, day);

                                                Date date = new Date(dstr, "yyyyMMdd");
                                                dateList.add(date);
                                            } else {
                                                DateTime dateTime;

                                                // entry with a time zone id in front of the timestamp
                                                if (dstr.contains(";")) {
                                                    // For "ZONE;yyyyMMddThhmmss", the part before the
                                                    // semicolon names the registry zone and the part
                                                    // after it supplies the date fields. If the time
                                                    // part is missing, the fields are set to midnight in
                                                    // that zone.
                                                    String tzidString = dstr.split(";")[0];
                                                    String timeStamp2 = dstr.split(";")[1];

                                                    int year2 = Integer.parseInt(timeStamp2.substring(0, 4));
                                                    int month2 = Integer.parseInt(timeStamp2.substring(4, 6));
                                                    int day2 = Integer.parseInt(timeStamp2.substring(6, 8));

                                                    Calendar c2 = new GregorianCalendar();
                                                    // If the registry does not know the zone, the
                                                    // failure lands in the surrounding catch, and the
                                                    // event is exported without its RDATE.
                                                    c2.setTimeZone(registry.getTimeZone(tzidString));
                                                    c2.set(Calendar.DAY_OF_MONTH, day2);
                                                    c2.set(Calendar.MONTH, month2 - 1);
                                                    c2.set(Calendar.YEAR, year2);

                                                    if (timeStamp2.contains("T")) {

                                                        String hrMinSec = timeStamp2.split("T")[1];

                                                        int hr = Integer.parseInt(hrMinSec.substring(0, 2));
                                                        int min = Integer.parseInt(hrMinSec.substring(2, 4));
                                                        int sec = Integer.parseInt(hrMinSec.substring(4, 6));

                                                        c2.set(Calendar.HOUR_OF_DAY, hr);
                                                        c2.set(Calendar.MINUTE, min);
                                                        c2.set(Calendar.SECOND, sec);
                                                        c2.set(Calendar.MILLISECOND, 0);
                                                    } else {
                                                        c2.set(Calendar.HOUR_OF_DAY, 0);
                                                        c2.set(Calendar.MINUTE, 0);
                                                        c2.set(Calendar.SECOND, 0);
                                                        c2.set(Calendar.MILLISECOND, 0);
                                                    }

                                                    // The Calendar's fields are turned into an instant
                                                    // in the entry's zone, and that instant becomes the
                                                    // DateTime added to the list.
                                                    dateTime = new DateTime(c2.getTime());
                                                } else {
                                                    // Without a zone prefix the text is parsed by ical4j
                                                    // with no zone given, so the zone comes from the
                                                    // text itself, for example a trailing Z.
                                                    dateTime = new DateTime(dstr, null);
                                                }

                                                dateList.add(dateTime);
                                            }
                                        }
                                        RDate rrDate = new RDate(dateList);
                                        eventProperties.add(rrDate);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // EXDATE entries follow the same rules as RDATE except that no
                                // "TZID;" prefix is handled. 8-character entries become dates and
                                // all others are parsed as date-time text. A failure drops only
                                // the EXDATE.
                                if (!TextUtils.isEmpty(tdata.EXDATE)) {
                                    try {
                                        DateList dateList = new DateList(tdata.bAllDay ? Value.DATE : Value.DATE_TIME);
                                        String[] array = tdata.EXDATE.split(",");

                                        for (String dstr : array) {
                                            if (dstr.length() == 8) {
                                                int year = Integer.parseInt(dstr.substring(0, 4));
                                                int month = Integer.parseInt(dstr.substring(4, 6));
                                                int day = Integer.parseInt(dstr.substring(6));

                                                Calendar c1 = Calendar.getInstance();

                                                c1.set(Calendar.YEAR, year);
                                                c1.set(Calendar.MONTH, month - 1);
                                                c1.set(Calendar.DAY_OF_MONTH, day);

                                                Date date = new Date(dstr, "yyyyMMdd");
                                                dateList.add(date);
                                            } else {
                                                Date date = new DateTime(dstr, null);
                                                dateList.add(date);
                                            }
                                        }

                                        ExDate exDate = new ExDate(dateList);
                                        eventProperties.add(exDate);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Alarm
                                if (tdata.bAlarm) {

                                    ArrayList<ReminderData> reminderList
                                            = CalendarHelper.reminderQuerySYNC_forEvent(getContentResolver(), tdata._ID);

                                    try {
                                        for (ReminderData rdata : reminderList) {
                                            Dur duration;

                                            // The trigger is the reminder's MINUTES before the
                                            // start. MINUTES 15 becomes a duration of minus 15
                                            // minutes. An exception stops adding the remaining
                                            // alarms, keeps those already added, and the event is
                                            // still exported.
                                            duration = new Dur(0, 0, -rdata.MINUTES, 0);

                                            VAlarm reminder = new VAlarm(duration);

                                            reminder.getProperties().add(Action.DISPLAY);
                                            reminder.getProperties().add(new Summary(tdata.TITLE));
                                            reminder.getProperties().add(new Description(""));

                                            vEvent.getAlarms().add(reminder);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // An event without an organizer is written without ORGANIZER.
                                if (!TextUtils.isEmpty(tdata.ORGANIZER)) {
                                    String org = tdata.ORGANIZER + "";

                                    if (!org.startsWith("mailto:")) {
                                        org = "mailto:" + org;
                                    }

                                    Organizer organizer = new Organizer(org);
                                    eventProperties.add(organizer);
                                }

                                // The event joins the calendar only after all of its properties
                                // and alarms are set.
                                calendar.getComponents().add(vEvent);
                            }

                            // A document Uri means the data is written straight to it, followed by
                            // a post that triggers the confirmation snackbar. A null Uri
                            // serializes the calendar to text and posts it with the calendar's
                            // display name for the email share.
                            if (uri_from_saf != null) {
                                OutputStream stream = context.getContentResolver().openOutputStream(uri_from_saf);

                                CalendarOutputter outputter = new CalendarOutputter();
                                outputter.output(calendar, stream);

                                String ics1 = calendar.toString();

                                EventExportedIcs exportedEvent = new EventExportedIcs();
                                EventBus.getDefault().post(exportedEvent);
                            } else {
                                String ics1 = calendar.toString();

                                EventExportedIcsEmail emailEvent = new EventExportedIcsEmail();
                                emailEvent.calendarDisplayName = selectedCalendarDataForExport.CALENDAR_DISPLAY_NAME;
                                emailEvent.icsText = ics1;
                                EventBus.getDefault().post(emailEvent);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    return null;
                }

                // Runs on the main thread after doInBackground. Any exception while dismissing the
                // dialog is printed and ignored, and the reference is then dropped.
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    try {
                        if (progress.isShowing())
                            progress.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    progress = null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    progress.setTitle(getString(R.string.loading));
                    progress.show();
                }
            }.execute(0);
        }
    }

    /**
     * Parses iCalendar data for selectedCalendarDataForImport. With bFromURL false the Uri is
     * opened through the ContentResolver, and with true its string is fetched as a URL. A file
     * that parses and contains at least one VEVENT is passed on to ImportIcsActivity. Otherwise a
     * MessageData explains why the import stopped.
     */
    public void importIcsFileAsync(final Context context, final Uri uri_from_saf, final boolean bFromURL) {
        if (context != null) {
            new AsyncTask<Integer, Integer, Void>() {
                ProgressDialog progress = new ProgressDialog(context);

                @Override
                protected Void doInBackground(Integer... params) {

                    if (selectedCalendarDataForImport != null && uri_from_saf != null && context != null) {

                        CalendarBuilder builder = null;
                        // Clearing the static hand-off field first means a failed parse leaves no
                        // calendar from an earlier run there.
                        ImportIcsActivity.ical4j = null;

                        boolean bRes = true;
                        boolean bHasVEvent = false;

                        net.fortuna.ical4j.model.Calendar calendar = null;

                        try {
                            builder = new CalendarBuilder();

                            InputStream stream = null;

                            if (!bFromURL) {
                                stream = getContentResolver().openInputStream(uri_from_saf);
                            } else {
                                URL url = new URL(uri_from_saf.toString());
                                {
                                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                                    int status = httpUrlConnection.getResponseCode();

                                    // For URLs the stream comes from url.openStream and is wrapped
                                    // in a DataInputStream before being parsed.
                                    stream = new DataInputStream(url.openStream());
                                }
                            }

                            // Get the list of events from the calendar
                            calendar = builder.build(stream);
                            stream.close();

                            // bHasVEvent records only whether at least one VEVENT exists. A file with
                            // other components but no events gets the "no event" message.
                            for (Object vevent : calendar.getComponents().getComponents(Component.VEVENT)) {
                                if (vevent instanceof VEvent) {
                                    Summary sum = (Summary) ((VEvent) vevent).getProperties().getProperty(Property.SUMMARY);
                                    bHasVEvent = true;
                                }
                            }
                        } catch (Exception ex) {
                            bRes = false;
                            ex.printStackTrace();
                        }

                        // The three failure cases post a MessageData, which showEventMessage
                        // displays on the main thread. An exception and a null calendar both give
                        // the not-valid message, and a calendar with no VEVENT gives the no-event
                        // message.
                        if (!bRes) {
                            MessageData eventData = new MessageData();
                            eventData.message = getString(R.string.not_valid_ics_file);
                            EventBus.getDefault().post(eventData);
                        } else if (calendar == null) {
                            MessageData eventData = new MessageData();
                            eventData.message = getString(R.string.not_valid_ics_file);
                            EventBus.getDefault().post(eventData);
                        } else if (!bHasVEvent) {
                            MessageData eventData = new MessageData();
                            eventData.message = getString(R.string.no_event_in_ics_file);
                            EventBus.getDefault().post(eventData);
                        } else {
                            // The intent carries only the target calendar id. The parsed calendar
                            // travels through the static ImportIcsActivity.ical4j, set just before
                            // the start, and request code 3 brings the result back to
                            // onActivityResult.
                            Intent importIntent = new Intent();
                            importIntent.setClass(MainActivity.this, ImportIcsActivity.class);
                            ImportIcsActivity.ical4j = calendar;
                            importIntent.putExtra("calendarId", selectedCalendarDataForImport._ID);
                            safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(MainActivity.this, importIntent, 3);
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // The dialog is closed on the main thread once parsing and any hand-off are
                    // finished.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    progress = null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    progress.setTitle(getString(R.string.loading));
                    progress.show();
                }
            }.execute(0);
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is created, as
     * the Activity Result API requires. Its callback reads the result code and takes no further
     * action.
     */
    public ActivityResultLauncher<Intent> appPrefActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    result.getResultCode();
                }
            });

    /**
     * Builds an ical4j DateTime for the Calendar's instant. On API 26 and higher the instant
     * passes through java.time in the Calendar's own zone, while older versions use cal.getTime()
     * directly. No zone is passed to the DateTime, and the TZID property is added separately by
     * the export code.
     */
    public final DateTime toDateTime(Calendar cal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZoneId zoneId = cal.getTimeZone().toZoneId();

            java.util.Date sourceDate;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sourceDate = java.util.Date.from(LocalDateTime.ofInstant(cal.toInstant(), zoneId).atZone(zoneId).toInstant());
            } else {
                sourceDate = null;
            }

            DateTime dateTime = new DateTime(sourceDate);

            return dateTime;
        } else {
            return new DateTime(cal.getTime());
        }
    }

    /**
     * Shared across the process and rebuilt by initDateFormat. In the Japanese or Chinese branch
     * it is a fixed year-month-day pattern with time, and otherwise it is the system's date
     * format.
     */
    public static DateFormat sysDateFormat = null;

    /**
     * Assigned only in the Japanese or Chinese branch of initDateFormat. The other branch leaves
     * it as it was.
     */
    public static SimpleDateFormat chineseSysDateNoTimeFormat;

    /**
     * The formats are rebuilt when none exists yet or when bRefresh is true, and a null context
     * does nothing. The PrefsUtil locale flags choose between a fixed CJK pattern and the system's
     * own date format.
     */
    public static void initDateFormat(Context context, boolean bRefresh) {
        if (context != null) {
            if (sysDateFormat == null
                    || bRefresh) {
                boolean bJapaneseLocale = PrefsUtil.bJapaneseLocale;
                boolean bChineseLocale = PrefsUtil.bChineseLocale;

                if (bJapaneseLocale
                        || bChineseLocale) {
                    boolean bIs24HourFormat = android.text.format.DateFormat.is24HourFormat(context);

                    Locale locale = Locale.getDefault();

                    // The time part follows the device's 24-hour setting. With a 12-hour clock the
                    // full pattern becomes "yyyy年M月d日 ah:mm", where a adds the AM or PM marker
                    // before the hour.
                    String timeFormatPart = bIs24HourFormat ? "HH:mm" : "ah:mm";

                    String dateFormatFull = "yyyy年M月d日 " + timeFormatPart;

                    String dateFormatNoTime = "yyyy年M月d日";

                    String dateWithoutYearFormatAndTime = "M月d日 " + timeFormatPart;

                    sysDateFormat = new SimpleDateFormat("yyyy年M月d日 " + timeFormatPart, locale);

                    chineseSysDateNoTimeFormat = new SimpleDateFormat("yyyy年M月d日", locale);

                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                    String dateFormat = "yyyy年M月";
                } else {
                    // Outside the Japanese and Chinese cases the system date format for the
                    // context is used, so the output follows the device's locale settings.
                    sysDateFormat = android.text.format.DateFormat.getDateFormat(context);

                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                    SimpleDateFormat monthAndYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                }
            }
        }
    }

    /**
     * Shows a short snackbar anchored to the bottom navigation so it appears above the bar.
     * Nothing is shown if a view is missing, for example on the permission-missing path, or if the
     * message is empty.
     */
    public void showSnackBarMessage(final Context context, final String message) {
        if (context != null && coordinatorLayout != null && navView != null && !TextUtils.isEmpty(message)) {
            Snackbar.make(ctx, coordinatorLayout, message, Snackbar.LENGTH_SHORT)
                    .setAnchorView(navView)
                    .show();
        }
    }

    /**
     * Same as showSnackBarMessage, but the caller supplies the anchor view. A null anchor means
     * nothing is shown.
     */
    public void showSnackBarMessageWithAnchor(final Context context, final String message, final View anchorView) {
        if (context != null && coordinatorLayout != null && anchorView != null && !TextUtils.isEmpty(message)) {
            Snackbar.make(ctx, coordinatorLayout, message, Snackbar.LENGTH_SHORT)
                    .setAnchorView(anchorView)
                    .show();
        }
    }

    /**
     * Asks the user to rate the app. Yes opens the app's store page through a market: Uri, and
     * either button turns off the ask-rate preference so the prompt is marked as answered.
     */
    @Override
    public void showRatingMessageDialog() {
        String title = getString(R.string.rate);
        String message = getString(R.string.do_you_rate);

        String option1Str = getString(R.string.yes);
        String option3Str = getString(R.string.no);


        final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // When no app handles market: Uris, ActivityNotFoundException from startActivity
                // is caught and ignored, and the preference is still cleared.
                try {
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(MainActivity.this, goToMarket);
                } catch (ActivityNotFoundException e) {
                }

                PrefsUtil.getDefault(ctx).setAskRate(false);
            }
        };

        final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtil.getDefault(ctx).setAskRate(false);
            }
        };

        Util.showOkCancelDialog(ctx, title, message, option1Str, option3Str, okClickListener, cancelClickListener);
    }

    /**
     * Every plain activity start in this class goes through this helper. It logs a fixed line
     * through Logger, returns without starting anything when the intent is null, and otherwise
     * calls startActivity, whose exceptions reach the caller.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }

    /**
     * The same pattern for starts that expect a result. After the log line, a null intent is
     * skipped, and otherwise the intent and request code are passed to startActivityForResult,
     * whose result comes back to onActivityResult.
     */
    public static void safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(ComponentActivity p0, Intent p1, int p2) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (p1 == null) {
            return;
        }
        p0.startActivityForResult(p1, p2);
    }
}
