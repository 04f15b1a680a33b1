/*
 * Android Application subclass that enables multidex when its base context attaches, then on
 * creation runs the DexBridge hook, reloads default preferences and starts the AppLovin SDK with
 * MAX mediation and do-not-sell enabled.
 */
package selmevia.calendar.backup.ics;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class App extends Application {
    public static MainActivity mainActivity;

    private void initAppLovin() {
        AppLovinSdk.getInstance( this ).setMediationProvider(AppLovinMediationProvider.MAX);
        AppLovinPrivacySettings.setDoNotSell( true, this );
        AppLovingInitHelper.setTestDevice(this);
        // Called last so that the mediation provider, the privacy flag and the test device are
        // applied before the SDK initializes.
        AppLovinSdk.initializeSdk( this, new AppLovingInitListener(this) );
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lkfsoft/calendar/backup/ics/App;->onCreate()V");
        DexBridge.appClassOnCreateBefore( this );

        super.onCreate();
        PrefsUtil.getDefault(this).reloadAll();
        initAppLovin();
    }

}
