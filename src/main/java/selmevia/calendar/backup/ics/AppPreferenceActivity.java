/*
 * Settings screen that hosts a preference fragment and tells its caller whether any default shared
 * preference changed. onCreate registers a listener that sets bSpUpdated, and finish turns that
 * flag into RESULT_OK or RESULT_CANCELED. The activity stores itself in the static ctx, which the
 * fragment reads to load pref_main, decide whether to keep the ad row, and reload PrefsUtil. The
 * fragment starts, stops and destroys the MAX banner held by AdPreference in step with its own
 * lifecycle.
 */
package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.internal.special.SpecialsBridge;

public class AppPreferenceActivity extends AppCompatActivity
{
    /**
     * Static so the nested fragment can reach the activity. It is set in onCreate before the
     * fragment is committed.
     */
    public static Context ctx;
    public PreferenceMainFragment prefMain;
    public SharedPreferences sp;
    public SharedPreferences.OnSharedPreferenceChangeListener spListener;
    /**
     * Set to true by any write to the default preferences while the listener is registered, even
     * one that restores a previous value.
     */
    public boolean bSpUpdated = false;

    @Override
    public void finish()
    {
        //if user really made the change, notify the caller using resultCode
        if(bSpUpdated)
        {
            setResult(Activity.RESULT_OK);
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before the transaction below, because PreferenceMainFragment finishes the
        // activity when ctx is null.
        ctx = this;

        setContentView(R.layout.activity_pref);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                bSpUpdated = true;
            }
        };
        // The listener is kept in a field because SharedPreferences holds listeners weakly, and an
        // unreferenced one could be garbage-collected.
        sp.registerOnSharedPreferenceChangeListener(spListener);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            setTitle(ctx.getString(R.string.action_settings));
        }

        // Display the fragment as the main content.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        prefMain = new PreferenceMainFragment();
        ft.replace(R.id.content, prefMain);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button calls finish, so it sets the result code the same way the back button
        // does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // reload updated settings into PrefsUtil
        PrefsUtil prefs = PrefsUtil.getDefault(ctx);
        // Runs on every pause, so PrefsUtil's static flags match the saved values once the screen
        // is left.
        prefs.reloadAll();
    }

    public static class PreferenceMainFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            try
            {
                // A null ctx means the activity's onCreate did not set it, so the screen is closed
                // instead of built.
                if(ctx == null)
                {
                    if(getActivity()!= null) getActivity().finish();
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // With false, values the user already saved are kept, and defaults are written only
            // the first time.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_main, false);
            addPreferencesFromResource(R.xml.pref_main);
            PreferenceScreen prefScreen = findPreference("pref_main");

            //........................................................................................................

            adPreference = getPreferenceScreen().findPreference("ad_preference");
            // The ad row is removed for remove-ad buyers or when offline. Unlike the banner
            // fragment, bBuyFullApp, orientation and consent are not checked here.
            if(adPreference != null)
            {
                boolean bShowAd = true;

                //No-ad customer
                if(PrefsUtil.bBuyRemoveAd)
                    bShowAd = false;

                //only support in network connected mode
                if(!Util.isNetworkConnected(ctx))
                    bShowAd = false;

                if(!bShowAd)
                    getPreferenceScreen().removePreference(adPreference);
            }

            //........................................................................................................

            // init settings
            if(ctx!= null)
            {
                try
                {
                    PrefsUtil prefs = PrefsUtil.getDefault(ctx);
                    prefs.reloadAll();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if(ctx!= null)
            {
                isp = PreferenceManager.getDefaultSharedPreferences(ctx);
                ispListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    }
                };
                isp.registerOnSharedPreferenceChangeListener(ispListener);
            }
        }

        public SharedPreferences isp = null;
        public SharedPreferences.OnSharedPreferenceChangeListener ispListener;
        public AdPreference adPreference;

        @Override
        public boolean onPreferenceTreeClick(@NonNull Preference preference)
        {
            preference.getKey();
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Preferences are loaded in onCreate through addPreferencesFromResource, so this override
         * adds nothing.
         */
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {

        }

        @Override
        public void onResume()
        {
            super.onResume();

            // The AdPreference banner refreshes only while this fragment is resumed; onPause stops
            // it again.
            if(adPreference != null)
            {
                try
                {
                    MaxAdView maxAdView = adPreference.maxAdView;
                    if(maxAdView != null)
                    {
                        maxAdView.startAutoRefresh();
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();

            if(adPreference != null)
            {
                try
                {
                    MaxAdView maxAdView = adPreference.maxAdView;
                    if(maxAdView != null)
                    {
                        maxAdView.stopAutoRefresh();
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();

            if(adPreference != null)
            {
                try
                {
                    MaxAdView maxAdView = adPreference.maxAdView;
                    if(maxAdView != null)
                    {
                        // Refresh is stopped before the view is destroyed, the same order used in
                        // the banner fragment.
                        maxAdView.stopAutoRefresh();
                        SpecialsBridge.maxAdViewDestroy(adPreference.maxAdView);
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
    }
}
