/*
 * Keeps app settings in static fields that other code reads directly, backed by the default
 * SharedPreferences. A lazily created single instance holds the preferences and records the
 * application context in the static ctx. reloadAll copies stored values into the statics, each
 * falling back to its current static value, and the setters write a value to storage and then
 * update its static. getDefault has to run before anything uses ctx.
 */
package selmevia.calendar.backup.ics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class PrefsUtil {
    public SharedPreferences sp;
    /**
     * Application context rather than the caller's, so no activity is held; null until the first
     * instance is created.
     */
    public static Context ctx;
    public static PrefsUtil instance = null;
    public static boolean bFirstLaunch = true;
    public static boolean bAskRate = true;
    public static int weekstartIndex = 0;
    public static int maxLineNum = 3000;
    public static long lastTimeOpenStoreTimeNum = 0L;
    public static boolean bExit = false;
    public static boolean bAskUpgrade1 = true;
    public static boolean bOutsideEEA = true;
    /**
     * Long.MAX_VALUE means no birthdate has been recorded.
     */
    public static long ageCheckBirthdateTimestampNum = Long.MAX_VALUE;
    public static boolean bBuyRemoveAd = false;
    public static boolean bBuyFullApp = false;
    public static boolean bChineseLocale = false;
    public static boolean bJapaneseLocale = false;

    public PrefsUtil(Context context) {
        ctx = context.getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Both checks report only whether a birthdate was stored, not an age.
     */
    public static boolean IsAgeVerified_EEAUser() {
        return ageCheckBirthdateTimestampNum != Long.MAX_VALUE;
    }

    public static boolean IsAgeVerified_nonEEAUser() {
        return ageCheckBirthdateTimestampNum != Long.MAX_VALUE;
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static PrefsUtil getDefault(Context context) {
        if (instance == null) {
            instance = new PrefsUtil(context);
        }

        return instance;
    }

    /**
     * Looks up the given context's default preferences on every call instead of using sp; commit
     * writes synchronously on the calling thread.
     */
    public static void putBoolean(Context context, String keyString, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(keyString, value).commit();
    }

    public void reloadAll() {
        // A missing key keeps the current static, so the initial values above act as defaults on a
        // fresh install.
        bFirstLaunch = sp.getBoolean("sp_first_launch", bFirstLaunch);
        bAskRate = sp.getBoolean("sp_ask_rate", bAskRate);
        // The week start is stored as a string and parsed, so "1" gives 1, while a non-numeric
        // value throws NumberFormatException out of this method.
        weekstartIndex = Integer.parseInt(sp.getString("sp_week_start_index", String.valueOf(weekstartIndex)));
        maxLineNum = sp.getInt("sp_max_line_num", maxLineNum);
        lastTimeOpenStoreTimeNum = sp.getLong("sp_last_time_open_store_time_num", lastTimeOpenStoreTimeNum);
        bExit = sp.getBoolean("sp_exit", bExit);
        bAskUpgrade1 = sp.getBoolean("sp_ask_upgrade1", bAskUpgrade1);
        bOutsideEEA = sp.getBoolean("sp_outside_eea", bOutsideEEA);
        ageCheckBirthdateTimestampNum = sp.getLong("sp_age_check_birthdate_timestamp_num",
                ageCheckBirthdateTimestampNum);
        bBuyRemoveAd = sp.getBoolean("sp_buy_remove_ad", bBuyRemoveAd);
        bBuyFullApp = sp.getBoolean("sp_buy_full_app", bBuyFullApp);

        try {
            // Only zh or ja sets a flag; every other language, and any failure reading the locale,
            // leaves both false.
            Locale current = ctx.getResources().getConfiguration().locale;
            if (current.getLanguage().equals("zh")) {
                bChineseLocale = true;
                bJapaneseLocale = false;
            } else if (current.getLanguage().equals("ja")) {
                bChineseLocale = false;
                bJapaneseLocale = true;
            } else if (current.getLanguage().equals("ru")) {
                bChineseLocale = false;
                bJapaneseLocale = false;
            } else {
                bChineseLocale = false;
                bJapaneseLocale = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bChineseLocale = false;
            bJapaneseLocale = false;
        }

    }

    /**
     * Each setter persists first and then mirrors the value into the static, so readers see it
     * without calling reloadAll.
     */
    public void setBuyRemoveAd(boolean bBuyRemoveAd) {
        putBoolean(ctx, "sp_buy_remove_ad", bBuyRemoveAd);
        PrefsUtil.bBuyRemoveAd = bBuyRemoveAd;
    }

    public void setBuyFullApp(boolean bBuyFullApp) {
        putBoolean(ctx, "sp_buy_full_app", bBuyFullApp);
        PrefsUtil.bBuyFullApp = bBuyFullApp;
    }

    public void setAskRate(boolean bAskRate) {
        putBoolean(ctx, "sp_ask_rate", bAskRate);
        PrefsUtil.bAskRate = bAskRate;
    }
}
