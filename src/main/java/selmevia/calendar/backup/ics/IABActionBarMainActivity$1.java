package selmevia.calendar.backup.ics;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Purchase listener for the billing client; updates are ignored, as purchases are read when setup
 * finishes.
 */
public class IABActionBarMainActivity$1
  implements PurchasesUpdatedListener
{
  public IABActionBarMainActivity$1(IABActionBarMainActivity activity) {}
  
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {}
}
