/*
 * Static helpers for SDK setup before and after initialization. setCountryCode stores the country
 * from the init configuration in a static field that the age-limit check reads. setTestDevice
 * registers a fixed list of advertising ids as test devices. postInitializedSettings turns off
 * location collection and mutes ads. The two helpers that take a context return at once when it is
 * null.
 */
package selmevia.calendar.backup.ics;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.ArrayList;

public class AppLovingInitHelper
{
    /**
     * Keeps its initial value until an SDK init callback has called setCountryCode. Any exception
     * while reading the configuration leaves the old value in place.
     */
    public static String AppLovinStateCountryCode = "";

    public static void setCountryCode(AppLovinSdkConfiguration configuration)
    {
        try
        {
            AppLovinStateCountryCode = configuration.getCountryCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setTestDevice(Context context)
    {
        if(context== null) return;
        //----------------------------------------------------------------------------------------------------------
        final ArrayList<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_1");
        testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_2");
        testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_3");

        AppLovinSdk.getInstance(context).getSettings().setTestDeviceAdvertisingIds(testDeviceIds);
        //----------------------------------------------------------------------------------------------------------
    }

    public static void postInitializedSettings(Context context)
    {
        if(context== null) return;
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(context);
        appLovinSdk.getSettings().setLocationCollectionEnabled(false);
        appLovinSdk.getSettings().setMuted(true);
    }
}
