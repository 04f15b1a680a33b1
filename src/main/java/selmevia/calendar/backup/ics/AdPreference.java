package selmevia.calendar.backup.ics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import selmevia.calendar.backup.ics.GDPRAppCompatActivity.AppLovinAdsType;

/**
 * A preference row that hosts an AppLovin ad inside its bound item view.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AdPreference extends Preference {

    public Context ctx;

    /**
     * Does nothing until a row has been bound. It hides only the inner adRelativeLayout, not the
     * row root.
     */
    public void hideAdPanel() {
        if (view == null || ctx == null) {
            return;
        }//if
        RelativeLayout adRelativeLayout = view.findViewById(R.id.adRelativeLayout);
        if (adRelativeLayout != null) {
            adRelativeLayout.setVisibility(View.GONE);
        }//if
    }//method

    public View view;
    public Activity activity;
    public AdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
    }//constructor

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }//constructor

    public AdPreference(Context context) {
        super(context);
        ctx = context;
    }//constructor

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The bound itemView is later cast to RelativeLayout, so the row layout's root must be
        // one.
        view = holder.itemView;

        // The preference's context must be an Activity, or this cast throws.
        activity = (Activity) getContext();

        boolean bNoAd = false;
        boolean bOffline = false;

        // A purchase or no network hides the panel before any consent or age logic runs.
        if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp) {
            bNoAd = true;
        } else {
            bNoAd = false;
        }//if
        if (!Util.isNetworkConnected(ctx)) {
            bOffline = true;
        }//if
        if (bNoAd || bOffline) {
            hideAdPanel();
            return;
        }//if

        AppLovinAdsType bannerOrMrec = AppLovinAdsType.MREC;

        // return directly if ctx is null
        if (ctx == null) {
            return;
        }//if

        if (activity == null || view == null) { return; }
        if (activity.isFinishing()) { return; }

        RelativeLayout adLayout = (RelativeLayout) view;
        // The root is made visible before the show decision; hiding later affects only the inner
        // panel.
        adLayout.setVisibility(View.VISIBLE);

        boolean bShowAd;
        if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp) {
            bShowAd = false;
        } else {
            bShowAd = true;
        }//if

        // if haven't got consent response, then hide ad
        if (!ConsentHelper2022.bResponsedConsent) {
            bShowAd = false;
        }//if

        // no consent, hide ad
        if (ConsentHelper2022.bNoConsent) {
            bShowAd = false;
        }//if

        if (!Util.isNetworkConnected(ctx)) {
            bShowAd = false;
        }//if

        if (!bShowAd) {
            hideAdPanel();
        } else {
            // Age checks must run before setHasUserConsent below. An under-limit user has
            // bPersonalizedAds cleared, which turns consent off.
            if (PrefsUtil.bOutsideEEA && PrefsUtil.IsAgeVerified_nonEEAUser()) {
                if (!AppHelper.IsUserOlderThan( getAgeLimit())) {
                    // < AgeLimit
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(true, ctx);
                    ConsentHelper2022.bPersonalizedAds = false;
                } else {
                    // >= AgeLimit
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(false, ctx);
                }//if
            }//if

            // Inside the EEA, the age flag is set as outside it, whenever the age is verified.
            if (!PrefsUtil.bOutsideEEA && PrefsUtil.IsAgeVerified_EEAUser()) {
                if (!AppHelper.IsUserOlderThan( getAgeLimit())) {
                    // < AgeLimit
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(true, ctx);
                    ConsentHelper2022.bPersonalizedAds = false;
                } else {
                    // >= AgeLimit
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(false, ctx);
                }//if
            }//if

            if (ConsentHelper2022.bPersonalizedAds) {
                AppLovinPrivacySettings.setHasUserConsent(true, ctx);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, ctx);
            }//if

            // Load the ad
            if (PrefsUtil.bOutsideEEA) {
                AppLovinMaxMediation(ctx, adLayout, bannerOrMrec);
            } else {
                if (ConsentHelper2022.bPersonalizedAds) {
                    AppLovinMaxMediation(ctx, adLayout, bannerOrMrec);
                } else if (!ConsentHelper2022.bNoConsent) {
                    AppLovinMaxMediation(ctx, adLayout, bannerOrMrec);
                }//if
            }//if

        }//if
    }//method

    /**
     * Returns 18 by default and 16 only for the exact, case-sensitive codes "US" or "CA". An empty
     * or unset code gives 18.
     */
    public final int getAgeLimit() {
        int ageLimit = 18;
        try {
            if (!TextUtils.isEmpty(AppLovingInitHelper.AppLovinStateCountryCode)) {
                if (AppLovingInitHelper.AppLovinStateCountryCode.equals("US")
                        || AppLovingInitHelper.AppLovinStateCountryCode.equals("CA")) {
                    // 16 (US, CA)
                    ageLimit = 16;
                }//if
            }//if
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ageLimit;
    }//method


    //<editor-fold desc="AppLovin">
    // AppLovin adActivity
    public final void AppLovinMaxMediation(Context context, RelativeLayout adLayout, AppLovinAdsType bannerOrMrec) {
        // Every call sets the provider and do-not-sell and starts SDK initialization again. The
        // flag is reapplied in the callback after initialization.
        AppLovinSdk.getInstance(context).setMediationProvider(AppLovinMediationProvider.MAX);

        // CCPA (California Consumer Privacy Act)
        AppLovinPrivacySettings.setDoNotSell(true, context);

        AppLovingInitHelper.setTestDevice(context);

        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener(){
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                AppLovingInitHelper.setCountryCode(configuration);

                // AppLovin SDK is initialized, start loading ads
                // Do it only if the activity is active.
                if (activity.isFinishing()) {
                    return;
                }//if

                AppLovingInitHelper.postInitializedSettings(context);

                // CCPA (California Consumer Privacy Act)
                AppLovinPrivacySettings.setDoNotSell(true, context);

                AppLovingInitHelper.setTestDevice(context);

                // A row bound again drops the ad view of the bind before, so only one is shown.
                if (maxAdView != null) {
                    if (maxAdView.getParent() != null) {
                        ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                    }//if
                    maxAdView.destroy();
                }//if

                // Load either banner or MREC
                // MREC is 300x250 dp converted to pixels. At density 2.0 that is 600x500 px.
                if (bannerOrMrec == AppLovinAdsType.MREC) {
                    maxAdView = new MaxAdView( "YOUR_MREC_AD_UNIT_ID", context );
                    // Set width and height of MREC adView
                    int width = AppLovinSdkUtils.dpToPx( context, 300 );
                    int height = AppLovinSdkUtils.dpToPx( context, 250 );
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( width, height );
                    maxAdView.setLayoutParams( layoutParams );
                } else if (bannerOrMrec == AppLovinAdsType.BANNER) {
                    // The banner spans the full width at 50 dp high.
                    maxAdView = new MaxAdView( "YOUR_BANNER_AD_UNIT_ID", context );
                    // Set height of Banner
                    int height = AppLovinSdkUtils.dpToPx( context, 50 );
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height );
                    maxAdView.setLayoutParams( layoutParams );

                    // The adaptive banner is requested only on Android 9 or later.
                    if (Util.IsAndroid9OrLater()) {
                        // force to use adaptive banner
                        maxAdView.setExtraParameter("adaptive_banner", "true");
                    }
                }//if

                if (bannerOrMrec == AppLovinAdsType.MREC || bannerOrMrec == AppLovinAdsType.BANNER) {
                    if (maxAdView != null) {
                        // transparent background
                        maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));

                        maxAdView.setListener(new MaxAdViewAdListener() {
                            @Override
                            public void onAdLoaded(MaxAd ad) {
                            }

                            @Override
                            public void onAdDisplayed(MaxAd ad) {
                                try {
                                    // hide the ad placeholder text once the ad is shown
                                    TextView tvAdText = view.findViewById(R.id.tvAdText);
                                    if (tvAdText != null) {
                                        tvAdText.setVisibility(View.GONE);
                                    }//if
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }//try
                            }

                            @Override
                            public void onAdHidden(MaxAd ad) { }

                            @Override
                            public void onAdClicked(MaxAd ad) { }

                            @Override
                            public void onAdLoadFailed(String adUnitId, MaxError error) {
                            }

                            @Override
                            public void onAdDisplayFailed(MaxAd ad, MaxError error) { }

                            @Override
                            public void onAdExpanded(MaxAd ad) { }

                            @Override
                            public void onAdCollapsed(MaxAd ad) { }
                        });

                        // Load the ad
                        maxAdView.loadAd();

                        // The view is added to the row root after loading starts. Each completed
                        // initialization creates and adds a new MaxAdView in place of the last.
                        adLayout.addView(maxAdView);
                    }//if
                }
            }
        });
    }
    public MaxAdView maxAdView;
    //</editor-fold> // AppLovin adActivity
}//class
