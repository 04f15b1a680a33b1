/*
 * Decides whether a fragment's ad panel shows a banner and, if so, sets AppLovin privacy flags and
 * loads one. superPrepareBannerAds2022 is the entry point: it stores the context and parent view,
 * then hides the panel for ad-free buyers, landscape, no network, or a missing or refused consent.
 * Next it applies the age-restriction and consent flags and picks a loader. Users outside the EEA,
 * or who consent to personalized ads, go through AppLovinMaxMediation, which adds a MaxAdView
 * after SDK initialization; the rest get a plain AppLovinAdView banner. The lifecycle overrides
 * pause, resume and destroy whichever view field has been set.
 */
package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.safedk.android.internal.special.SpecialsBridge;

public class AppLovingBannerFragment extends Fragment
{
    /**
     * Set by superPrepareBannerAds2022 before its own null check, and read by hideAdPanel for the
     * orientation and network tests, so hideAdPanel needs that call to have run first.
     */
    public Context context;
    /**
     * MREC or banner view from the MAX path. It stays null until the SDK init callback creates it,
     * and the lifecycle overrides skip it while it is null.
     */
    public MaxAdView maxAdView;
    /**
     * Created only when AppLovinMaxMediation runs with the INTER type. Only its load and hide
     * callback are wired here.
     */
    public MaxInterstitialAd maxInterAdView;
    /**
     * Searched for the tvAdText label once an ad is shown. It is assigned only after the context
     * and view null checks in superPrepareBannerAds2022 pass.
     */
    public View parentView;
    /**
     * Banner used when a user inside the EEA has no personalized-ads consent. It is created inside
     * an SDK init callback, so it stays null until that callback runs.
     */
    public AppLovinAdView appLovinBannerAdView;

    public Runnable interAfterActionRunnable; // (Interstitial ad type only) Executed after the interstitial ad is hidden

    /**
     * Sets the shared SDK instance to MAX mediation, sets do-not-sell and test devices, then
     * starts asynchronous initialization. Views are built only in the callback, so the view fields
     * stay null until it fires. adsType chooses the unit and size: MREC is 300 by 250 dp, BANNER
     * is full width by 50 dp, and INTER is an interstitial.
     */
    public final void AppLovinMaxMediation(final Context context, final RelativeLayout adLayout, final GDPRAppCompatActivity.AppLovinAdsType adsType)
    {
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance( context );
        appLovinSdk.setMediationProvider( AppLovinMediationProvider.MAX );
        AppLovinPrivacySettings.setDoNotSell(true, context);
        AppLovingInitHelper.setTestDevice(context);
        AppLovinSdk.initializeSdk( context, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                AppLovingInitHelper.setCountryCode(configuration);
                Activity activity = AppLovingBannerFragment.this.getActivity();
                // Stops when the host activity is already finishing by the time the callback runs.
                // A null activity, as in a detached fragment, does not stop it.
                if(activity!=null && activity.isFinishing())
                {
                    return;
                }
                // AppLovin SDK is initialized, start loading ads
                AppLovingInitHelper.postInitializedSettings(context);
                // Applies the do-not-sell and test-device settings again, this time on the
                // initialized SDK.
                AppLovinPrivacySettings.setDoNotSell(true, context);
                AppLovingInitHelper.setTestDevice(context);

                if(adsType== GDPRAppCompatActivity.AppLovinAdsType.MREC)
                {
                    maxAdView = new MaxAdView( "YOUR_MREC_AD_UNIT_ID", context );
                    // dpToPx scales by screen density. At a density of 2.0, 300 dp becomes 600 px
                    // and 250 dp becomes 500 px.
                    int widthPx = AppLovinSdkUtils.dpToPx( context, 300 );
                    int heightPx = AppLovinSdkUtils.dpToPx( context, 250 );
                    maxAdView.setLayoutParams( new FrameLayout.LayoutParams( widthPx, heightPx ) );

                }
                else if(adsType== GDPRAppCompatActivity.AppLovinAdsType.BANNER)
                {
                    maxAdView = new MaxAdView( "YOUR_BANNER_AD_UNIT_ID", context );
                    int heightPx = AppLovinSdkUtils.dpToPx( context, 50 );
                    maxAdView.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, heightPx ) );
                    // The adaptive-banner extra is requested only when Util.IsAndroid9OrLater is
                    // true; otherwise the fixed 50 dp height applies.
                    if(Util.IsAndroid9OrLater())
                        maxAdView.setExtraParameter("adaptive_banner", "true");
                }
                else if(adsType== GDPRAppCompatActivity.AppLovinAdsType.INTER)
                {
                    // Unlike the view types, the interstitial is built with the activity rather
                    // than the context.
                    maxInterAdView = new MaxInterstitialAd( "YOUR_INTERSTITIAL_AD_UNIT_ID", activity );
                }

                if(adsType== GDPRAppCompatActivity.AppLovinAdsType.MREC || adsType== GDPRAppCompatActivity.AppLovinAdsType.BANNER)
                {
                    if(maxAdView!= null)
                    {
                        // An alpha of 00 makes the background fully transparent, so the panel's
                        // own background shows around the ad.
                        maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));
                        // Optional: Listen to ad-view events
                        maxAdView.setListener(new MaxAdViewAdListener()
                        {
                            @Override
                            public void onAdExpanded(final MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdCollapsed(final MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdLoaded(final MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdDisplayed(final MaxAd ad)
                            {
                                // Remove the "Ad" text
                                try
                                {
                                    // parentView is the view passed to superPrepareBannerAds2022.
                                    // Any exception here is caught, and the label then stays
                                    // visible.
                                    TextView tvAdText = parentView.findViewById(R.id.tvAdText);
                                    if(tvAdText!=null) tvAdText.setVisibility(View.GONE);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdLoadFailed(final String adUnitId, final MaxError error)
                            {

                            }

                            @Override
                            public void onAdClicked(final MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdHidden(final MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
                            {

                            }
                        } );

                        // The load is requested and the view is added to adLayout. The field keeps
                        // only the most recent view, which is the one the lifecycle methods
                        // handle.
                        maxAdView.loadAd();
                        adLayout.addView(maxAdView);
                    }
                }

                else if(adsType== GDPRAppCompatActivity.AppLovinAdsType.INTER)
                {
                    if( maxInterAdView!= null)
                    {
                        // Optional: Listen to interstitial-ad events
                        maxInterAdView.setListener(new MaxAdListener()
                        {
                            @Override
                            public void onAdLoaded(MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdLoadFailed(String adUnitId, MaxError error)
                            {

                            }

                            @Override
                            public void onAdDisplayed(MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdClicked(MaxAd ad)
                            {

                            }

                            @Override
                            public void onAdHidden(MaxAd ad)
                            {
                                try
                                {
                                    // Runs the after-action once the interstitial closes, and
                                    // catches its exceptions so the SDK callback does not throw.
                                    // superPrepareBannerAds2022 resets this field to null, so an
                                    // action meant for an interstitial must be set after that
                                    // call.
                                    if(interAfterActionRunnable!= null)
                                        interAfterActionRunnable.run();
                                }
                                catch (Exception e) {e.printStackTrace();}
                            }

                            @Override
                            public void onAdDisplayFailed(MaxAd ad, MaxError error)
                            {

                            }
                        } );
                        // The interstitial is only loaded here; showing it is left to whatever
                        // code holds maxInterAdView.
                        maxInterAdView.loadAd();
                    }
                }
            }
        });
    }

    /**
     * Returns 16 when the country code saved at SDK initialization is US or CA, and 18 otherwise,
     * including before any code is saved. For example, "CA" gives 16 and "DE" gives 18. The
     * age-restriction checks in superPrepareBannerAds2022 read this value.
     */
    public final int getAgeLimit()
    {
        int ageLimit = 18;

        try
        {
            // TextUtils.isEmpty is also true for null, so equals is never called on a null code.
            if(!TextUtils.isEmpty(AppLovingInitHelper.AppLovinStateCountryCode))
                if(AppLovingInitHelper.AppLovinStateCountryCode.equals("US") || AppLovingInitHelper.AppLovinStateCountryCode.equals("CA"))
                    ageLimit = 16;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ageLimit;
    }

    /**
     * Does nothing if the panel is not found. In portrait the panel is always set to GONE. In
     * landscape it is set to INVISIBLE, keeping its space, when online, and to GONE when offline.
     * Any exception, such as a null view, is caught and printed.
     */
    public void hideAdPanel(int adLayoutResource, View view)
    {
        try
        {
            RelativeLayout adLayout = view.findViewById(adLayoutResource);
            if(adLayout!= null)
            {
                if(Util.IsPortrait(context))
                {
                    adLayout.setVisibility(View.GONE);
                }
                else
                {
                    if(Util.isNetworkConnected(context))
                    {
                        adLayout.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        adLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The parent's onDestroy runs first. Auto-refresh is stopped before the MAX view is destroyed
     * through SpecialsBridge. Exceptions are swallowed so teardown always completes.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            if (maxAdView != null)
            {
                maxAdView.stopAutoRefresh();
                SpecialsBridge.maxAdViewDestroy(maxAdView);
            }
            if(appLovinBannerAdView!= null)
            {
                appLovinBannerAdView.destroy();
            }
        }
        catch (Exception e1)
        {

        }
    }

    /**
     * Stops MAX auto-refresh and pauses the plain banner, so neither one refreshes while the
     * fragment is paused. onResume undoes both steps.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            if (maxAdView != null)
            {
                maxAdView.stopAutoRefresh();
            }
            if(appLovinBannerAdView!= null)
            {
                appLovinBannerAdView.pause();
            }
        }
        catch (Exception e1)
        {

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            if (maxAdView != null)
            {
                maxAdView.startAutoRefresh();
            }
            if(appLovinBannerAdView!= null)
            {
                appLovinBannerAdView.resume();
            }
        }
        catch (Exception e1)
        {

        }
    }

    /**
     * The context is stored before it is null-checked, so a call with null context also clears the
     * field. The decision runs in two passes over the same panel: first purchase, orientation and
     * network, then consent and network again, before any SDK work starts.
     */
    public void superPrepareBannerAds2022(final Context context, final View parentView)
    {
        this.context = context;

        if( context == null)
            return;

        if(parentView== null)
            return;

        this.parentView = parentView;

        //Prepare the ad panel (initial state)

        RelativeLayout adLayout = parentView.findViewById(R.id.adLayout);
        // If the parent view has no adLayout, the method returns without hiding anything.
        if (adLayout == null) return;
        // The panel is made visible first; each rejection branch below hides it again through
        // hideAdPanel.
        adLayout.setVisibility(View.VISIBLE);

        // bShowAd starts true, and each check below can only set it to false. For example, a
        // portrait, online user with no purchase keeps true through this pass.
        boolean bShowAd = true;

        //No-ad customer
        if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp)
        {
            bShowAd = false; //no ad customer
        }

        //Always off the ad in landscape layout
        if (!Util.IsPortrait(context))
        {
            bShowAd = false;
        }

        //Only works when the Internet connection is available
        if (!Util.isNetworkConnected(context))
        {
            bShowAd = false;
        }

        // A rejected ad hides the panel and returns before any SDK call is made.
        if (!bShowAd)
        {
            hideAdPanel(R.id.adLayout, parentView);
            return;
        }

        //================================================================================
        //Show ad

        final GDPRAppCompatActivity.AppLovinAdsType adsType = GDPRAppCompatActivity.AppLovinAdsType.BANNER;

        // The type above is fixed at BANNER, so this path never builds an MREC or an interstitial.
        final Activity activity = getActivity();
        // A finishing activity returns here without hiding the panel.
        if(activity!=null && activity.isFinishing()) return;

        // Banners use no after-action, so an action left over from an earlier interstitial setup
        // is cleared.
        interAfterActionRunnable = null;

        // This is the same adLayout, looked up again; the second pass of checks works on it.
        RelativeLayout adLayout2 = parentView.findViewById(R.id.adLayout);
        if(adLayout2!= null)
        {
            adLayout2.setVisibility( View.VISIBLE );

            // The ad needs a consent response that did not end in no-consent; either static flag
            // from ConsentHelper2022 can turn it off.
            if (!ConsentHelper2022.bResponsedConsent || ConsentHelper2022.bNoConsent)
            {
                bShowAd = false;
            }

            //Only works when the Internet connection is available
            if (!Util.isNetworkConnected(context))
            {
                bShowAd = false;
            }

            if (!bShowAd)
            {
                hideAdPanel(R.id.adLayout, parentView);
            }
            else
            {
                //=========================================================================================
                if( PrefsUtil.bOutsideEEA && PrefsUtil.IsAgeVerified_nonEEAUser())
                {
                    //For applovin Age Restriction
                    if(!AppHelper.IsUserOlderThan(getAgeLimit()))
                    {
                        // Outside the EEA, a verified user under getAgeLimit() is flagged
                        // age-restricted and loses personalized ads. This changes
                        // bPersonalizedAds, which the consent step below reads, so this block
                        // must run first.
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
                        ConsentHelper2022.bPersonalizedAds = false;

                    }
                    else
                    {
                        // A verified user who passes IsUserOlderThan is cleared of the age
                        // restriction, and bPersonalizedAds keeps the value consent gave it.
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
                    }
                }

                // EEA users need to pass the age verification
                if( !PrefsUtil.bOutsideEEA && PrefsUtil.IsAgeVerified_EEAUser())
                {
                    //For applovin Age Restriction
                    if(!AppHelper.IsUserOlderThan(getAgeLimit()))
                    {
                        // In the EEA, as outside it, a verified user under getAgeLimit() is
                        // flagged age-restricted and loses personalized ads, whatever the consent.
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
                        ConsentHelper2022.bPersonalizedAds = false;

                    }
                    else
                    {
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
                    }
                }

                // The consent sent to AppLovin follows bPersonalizedAds after the age checks, so a
                // user flagged age-restricted above always reports no consent.
                if(ConsentHelper2022.bPersonalizedAds)
                {
                    AppLovinPrivacySettings.setHasUserConsent(true, context);
                }
                else
                {
                    AppLovinPrivacySettings.setHasUserConsent(false, context);
                }

                // Outside the EEA, MAX is used whatever the consent. Inside it, MAX is used only
                // with personalized consent; otherwise the plain banner below is used.
                if( PrefsUtil.bOutsideEEA)
                {
                    AppLovinMaxMediation(context, adLayout2, adsType);
                }
                else if(ConsentHelper2022.bPersonalizedAds)
                {
                    //Using AppLovin Max init program
                    AppLovinMaxMediation(context, adLayout2, adsType);
                }
                else if(!ConsentHelper2022.bNoConsent) // has no personalized ads consent
                {
                    //Use the plain AppLovin banner
                    final Activity activity2 = getActivity();
                    // Checked again before this second initialization path starts.
                    if(activity2 != null && activity2.isFinishing())
                        return;

                    AppLovingInitHelper.setTestDevice(context);
                    // User consent is set to false here and again after initialization, so this
                    // path never reports consent.
                    AppLovinPrivacySettings.setHasUserConsent(false, context);

                    // Unlike AppLovinMaxMediation, this initialization neither sets the MAX
                    // mediation provider nor sets the do-not-sell flag.
                    AppLovinSdk.initializeSdk( context, new AppLovinSdk.SdkInitializationListener()
                    {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                        {
                            AppLovingInitHelper.setTestDevice(context);
                            AppLovingInitHelper.setCountryCode(configuration);

                            final Activity activity3 = getActivity();
                            if(activity3 != null && activity3.isFinishing())
                                return;

                            // AppLovin SDK is initialized, start loading ads
                            AppLovingInitHelper.postInitializedSettings(context);
                            AppLovinPrivacySettings.setHasUserConsent(false, context);
                            AppLovinAdSize size = AppLovinAdSize.BANNER;
                            // The view is created only inside this callback, so
                            // appLovinBannerAdView stays null before it and the lifecycle methods
                            // skip it.
                            appLovinBannerAdView = new AppLovinAdView( size, context );
                            appLovinBannerAdView.setAdLoadListener(new AppLovinAdLoadListener()
                            {
                                @Override
                                public void adReceived(AppLovinAd ad)
                                {
                                    //Remove the "Ad" text
                                    try
                                    {
                                        // Reads the fragment's parentView field, which was set
                                        // before any loading started.
                                        TextView tvAdText = AppLovingBannerFragment.this.parentView.findViewById(R.id.tvAdText);
                                        if(tvAdText!= null)tvAdText.setVisibility(View.GONE);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failedToReceiveAd(int errorCode)
                                {

                                }
                            });
                            // generateViewId gives the view an id that does not clash with ids
                            // already in use, before it is added to adLayout2.
                            appLovinBannerAdView.setId(ViewCompat.generateViewId());
                            appLovinBannerAdView.loadNextAd();
                            adLayout2.addView(appLovinBannerAdView);
                        }
                    });
                }
            }
        }
    }
}
