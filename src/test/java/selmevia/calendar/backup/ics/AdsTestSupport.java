package selmevia.calendar.backup.ics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.android.providers.calendar.CalendarProvider;
import com.applovin.sdk.AppLovinSdk;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the consent, ads, store, rating, About and Settings tests.
 */
public class AdsTestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Puts back the statics earlier tests changed, registers the calendar provider stand-in and
     * grants the calendar permissions, so MainActivity stays. The ad SDK and the event bus are
     * dropped too: an init an earlier test left running never answers, and a bus delivery it left
     * queued on the old main looper blocks the next ones. So is the snackbar queue, where a
     * snackbar an earlier test left can hold back the next one.
     */
    public static void reset() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AppLovinSdk.class, "sdkInstances")).clear();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AdsTestSupport.class.getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        PrefsUtil.instance = null;
        PrefsUtil.bBuyRemoveAd = false;
        PrefsUtil.bBuyFullApp = false;
        PrefsUtil.bOutsideEEA = true;
        PrefsUtil.bAskRate = true;
        PrefsUtil.ageCheckBirthdateTimestampNum = Long.MAX_VALUE;
        ConsentHelper2022.bResponsedConsent = false;
        ConsentHelper2022.bPersonalizedAds = false;
        ConsentHelper2022.bNoConsent = false;
        AppLovingInitHelper.AppLovinStateCountryCode = "";
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * MainActivity started on a device whose mobile network is in that country.
     */
    public static MainActivity startMain(String country) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Runs the main looper, delayed tasks too, until the condition holds (the ad SDK answers
     * from its own thread).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    public static void idle() {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /**
     * Picks an answer of the consent dialog: 0 personalised, 1 not personalised, 2 no ads.
     */
    public static void answerConsent(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(which);
        idle();
    }

    /**
     * Clicks a MainActivity menu item and starts the activity it asked for.
     */
    public static <T extends Activity> T openFromMenu(MainActivity main, int itemId, Class<T> cls) {
        shadowOf(main).clickMenuItem(itemId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Local midnight of today's date the given years back, moved by days.
     */
    public static long birthday(int yearsAgo, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.YEAR, -yearsAgo);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app().getPackageManager()).installPackage(store);
    }
}
