/*
 * Robolectric tests of where ads appear. They cover the Import tab banner after each consent
 * answer, its hiding for buyers, without consent, offline and in landscape, and the Settings MREC
 * row. They also cover the age limit that turns personalised ads off. Each test drives the static
 * flags in PrefsUtil, ConsentHelper2022 and AppLovingInitHelper directly, then calls
 * superPrepareBannerAds2022 to apply them. Ad views are created from the ad SDK's own thread, so
 * checks on them wait through waitFor.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.calendar.backup.ics.AdsTestSupport.*;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceViewHolder;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import selmevia.calendar.backup.ics.ui.ImportFragment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    @After
    public void setUp() {
        // Runs before and after each test, because every test here changes static consent,
        // purchase and country flags.
        reset();
    }

    /** After non-personal consent the Import tab gets the plain banner; personal consent gets a MAX banner. */
    @Test
    public void importBannerByConsent() throws Exception {
        MainActivity main = startMain("de");
        ImportFragment fragment = (ImportFragment) main.importFragment;
        // Answer 1 is "not personalised", so the SDK must get no user consent and the plain
        // AppLovin banner is used.
        answerConsent(1);
        waitFor(() -> fragment.appLovinBannerAdView != null);
        RelativeLayout adLayout = fragment.v.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertSame(adLayout, fragment.appLovinBannerAdView.getParent());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app()));

        // Switching to personalised and preparing again must put a MAX banner into the same
        // adLayout.
        ConsentHelper2022.bPersonalizedAds = true;
        fragment.superPrepareBannerAds2022(fragment.ctx, fragment.v);
        waitFor(() -> fragment.maxAdView != null);
        assertSame(adLayout, fragment.maxAdView.getParent());
    }

    /** No banner for buyers, without consent, offline, and in landscape (space kept). */
    @Test
    public void bannerHidden() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImportFragment fragment = (ImportFragment) controller.get().importFragment;
        RelativeLayout adLayout = fragment.v.findViewById(R.id.adLayout);
        // Consent is marked as answered, so each step below is decided only by the flag it
        // changes.
        ConsentHelper2022.bResponsedConsent = true;

        // A buyer gets no banner, and the flag is cleared again before the next case.
        PrefsUtil.bBuyRemoveAd = true;
        fragment.superPrepareBannerAds2022(fragment.ctx, fragment.v);
        assertEquals(View.GONE, adLayout.getVisibility());
        PrefsUtil.bBuyRemoveAd = false;

        ConsentHelper2022.bNoConsent = true;
        fragment.superPrepareBannerAds2022(fragment.ctx, fragment.v);
        assertEquals(View.GONE, adLayout.getVisibility());
        ConsentHelper2022.bNoConsent = false;

        // adLayout is made visible first, so the landscape change must actively turn it INVISIBLE,
        // which keeps its space in the layout.
        Configuration landscape = new Configuration(fragment.ctx.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        adLayout.setVisibility(View.VISIBLE);
        controller.configurationChange(landscape);
        assertEquals(View.INVISIBLE, adLayout.getVisibility());

        // With no active network the layout is GONE and neither ad view exists.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment.superPrepareBannerAds2022(fragment.ctx, fragment.v);
        assertEquals(View.GONE, adLayout.getVisibility());
        assertNull(fragment.maxAdView);
        assertNull(fragment.appLovinBannerAdView);
    }

    /** The Settings ad row gets an MREC after consent, one when bound again; offline or bought it is removed; no consent hides it. */
    @Test
    public void settingsMrecRow() throws Exception {
        // Both consent flags are set before the activity is built, because the row loads its MREC
        // while it is being set up.
        ConsentHelper2022.bResponsedConsent = true;
        ConsentHelper2022.bPersonalizedAds = true;
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        AdPreference row = settings.prefMain.adPreference;
        waitFor(() -> row.maxAdView != null);
        assertSame(row.view, row.maxAdView.getParent());
        assertEquals(View.VISIBLE, row.view.findViewById(R.id.adRelativeLayout).getVisibility());
        MaxAdView first = row.maxAdView;
        // Binding the row again must replace the MREC: the old view is detached and the new one is
        // in the same row view.
        row.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row.view));
        waitFor(() -> row.maxAdView != first);
        assertNull(first.getParent());
        assertSame(row.view, row.maxAdView.getParent());

        // Refused consent keeps the row but hides its ad layout.
        ConsentHelper2022.bNoConsent = true;
        AppPreferenceActivity refused = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, refused.prefMain.adPreference.view.findViewById(R.id.adRelativeLayout).getVisibility());

        // A buyer, and separately an offline device, gets no "ad_preference" row on the screen at
        // all.
        PrefsUtil.bBuyRemoveAd = true;
        assertNull(Robolectric.buildActivity(AppPreferenceActivity.class).setup().get().prefMain.findPreference("ad_preference"));
        PrefsUtil.bBuyRemoveAd = false;
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(Robolectric.buildActivity(AppPreferenceActivity.class).setup().get().prefMain.findPreference("ad_preference"));
    }

    /** Age limit 16 for US/CA, 18 elsewhere, in whole years: under it the user is age-restricted and loses personal ads, in the EEA too. */
    @Test
    public void ageLimit() {
        // A birthday is set before MainActivity starts, because startup already applies the age
        // rule.
        PrefsUtil.ageCheckBirthdateTimestampNum = birthday(17, 0);
        MainActivity main = startMain("us");
        ImportFragment fragment = (ImportFragment) main.importFragment;

        // Columns are country code, full years, day offset, expected age restriction and
        // outside-EEA flag. For example, {"CA",16,0}: born exactly 16 years ago today, which meets
        // the limit of 16, so there is no restriction. {"CA",16,1} is one day short of that, so
        // the user is restricted. {"",17,0} uses the limit of 18 and is restricted.
        Object[][] cases = {{"US", 17, 0, false, true}, {"CA", 16, 0, false, true}, {"CA", 16, 1, true, true}, {"", 17, 0, true, true},
                {"DE", 18, 0, false, true}, {"DE", 18, 1, true, true}, {"DE", 18, 0, false, false}, {"DE", 18, 1, true, false}};
        for (Object[] c : cases) {
            AppLovingInitHelper.AppLovinStateCountryCode = (String) c[0];
            PrefsUtil.bOutsideEEA = (Boolean) c[4];
            PrefsUtil.ageCheckBirthdateTimestampNum = birthday((Integer) c[1], (Integer) c[2]);
            // Personal ads are switched back on each round, so a restriction in an earlier case
            // cannot decide this one.
            ConsentHelper2022.bPersonalizedAds = true;
            fragment.superPrepareBannerAds2022(fragment.ctx, fragment.v);
            boolean bRestricted = (Boolean) c[3];
            // The message names the country and years, so a failure shows which case broke.
            assertEquals(c[0] + " " + c[1], bRestricted, AppLovinPrivacySettings.isAgeRestrictedUser(app()));
            assertEquals(!bRestricted, ConsentHelper2022.bPersonalizedAds);
            assertEquals(!bRestricted, AppLovinPrivacySettings.hasUserConsent(app()));
        }
    }
}
