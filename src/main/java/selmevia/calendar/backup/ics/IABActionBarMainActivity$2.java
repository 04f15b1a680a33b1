package selmevia.calendar.backup.ics;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Connection listener that restores purchases once billing is ready.
 */
public class IABActionBarMainActivity$2
  implements BillingClientStateListener
{
  public final IABActionBarMainActivity activity;

  public IABActionBarMainActivity$2(IABActionBarMainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onBillingSetupFinished(BillingResult billingResult)
  {
    // Response code 0 is BillingResponseCode.OK; any other result skips the query.
    if (billingResult.getResponseCode() == 0) {
      UpgradeActivity.queryPurchasedItems(activity, activity.billingClient, null);
    }
  }
  
  @Override
  public void onBillingServiceDisconnected() {}
}
