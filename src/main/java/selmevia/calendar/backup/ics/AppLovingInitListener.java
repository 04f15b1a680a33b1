/*
 * Initialization callback for AppLovinSdk.initializeSdk that holds a context given at
 * construction. When the SDK is ready, it saves the country code, then applies the post-init
 * settings and test devices through AppLovingInitHelper.
 */
package selmevia.calendar.backup.ics;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

public class AppLovingInitListener implements AppLovinSdk.SdkInitializationListener
{
    private final Context context;

    public AppLovingInitListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
    {
        AppLovingInitHelper.setCountryCode(configuration);
        // AppLovin SDK is initialized, start loading ads
        AppLovingInitHelper.postInitializedSettings(context);
        AppLovingInitHelper.setTestDevice(context);
        configuration.getConsentDialogState();
    }
}
