/*
 * Checks the Store screen, purchase signature checks and the flags read at start, by driving the
 * activities, calling their listeners and result callbacks directly, and asserting on PrefsUtil's
 * static flags and the kept preferences. The helpers come from AdsTestSupport.
 */
package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static selmevia.calendar.backup.ics.AdsTestSupport.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import selmevia.calendar.backup.ics.ui.ImportFragment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * With both annotations on one method, the same reset runs before and after each test.
     */
    @Before
    @After
    public void setUp() {
        reset();
    }

    /** The Store shows the Play-services status of this device, records the visit; back re-reads the flags. */
    @Test
    public void storeFromMenu() throws Exception {
        MainActivity main = startMain("de");
        answerConsent(0);
        ImportFragment fragment = (ImportFragment) main.importFragment;
        waitFor(() -> fragment.maxAdView != null);
        // Taken just before the Store opens. The stored visit time must not be earlier, and >=
        // lets both fall on the same millisecond.
        long before = System.currentTimeMillis();
        UpgradeActivity store = openFromMenu(main, R.id.action_store, UpgradeActivity.class);

        assertEquals("Google Play Service is unavailable (invalid).", ((TextView) store.findViewById(R.id.emptyView)).getText().toString());
        // Play services are unavailable on this device, so the Store is expected to show that
        // status and create no billing client.
        assertNull(store.billingClient);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("sp_last_time_open_store_time_num", 0) >= before);

        PrefsUtil.putBoolean(app(), "sp_buy_remove_ad", true);
        // Before this call only the kept preference changed. The static flag turning true shows
        // that the main activity re-reads the flags on a returning result, even a cancelled one,
        // and then hides the ad layout.
        main.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertTrue(PrefsUtil.bBuyRemoveAd);
        assertEquals(View.GONE, fragment.v.findViewById(R.id.adLayout).getVisibility());
    }

    /** A purchase with a signature that does not verify is refused and nothing is unlocked. */
    @Test
    public void fakePurchaseRefused() throws Exception {
        UpgradeActivity store = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        for (String sku : new String[]{"remove_ad", "all_feature"}) {
            // Response code 0 is OK and the JSON carries no pending state, so only the signature
            // check can refuse each purchase.
            Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
            store.purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                    Collections.singletonList(purchase));
            // Idling runs the work queued by the listener before the latest toast is read, once
            // per sku.
            idle();
            assertEquals(app().getString(R.string.data_signature_verification_failed), ShadowToast.getTextOfLatestToast());
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app());
        assertFalse(PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp);
        assertFalse(sp.getBoolean("sp_buy_remove_ad", false) || sp.getBoolean("sp_buy_full_app", false));
    }

    /** At start: the kept purchase, EEA, birthday and locale flags are read back when the app starts; a buyer gets no consent flow. */
    @Test
    public void keptFlagsReadAtStart() {
        // commit writes synchronously, so the values are in place before the application's
        // onCreate is called by hand below to read them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("sp_buy_remove_ad", true)
                .putBoolean("sp_outside_eea", false).putLong("sp_age_check_birthdate_timestamp_num", 1234L).commit();
        RuntimeEnvironment.setQualifiers("zh");
        app().onCreate();
        assertTrue(PrefsUtil.bBuyRemoveAd);
        assertFalse(PrefsUtil.bOutsideEEA);
        assertEquals(1234L, PrefsUtil.ageCheckBirthdateTimestampNum);
        assertTrue(PrefsUtil.bChineseLocale);

        MainActivity main = startMain("de");
        // A kept remove-ads purchase means no billing client, no consent dialog and no consent
        // answer.
        assertNull(main.billingClient);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ConsentHelper2022.bResponsedConsent);
        assertTrue(PrefsUtil.bBuyRemoveAd);
    }
}
