/*
 * Runs the in-app store screen: it checks Google Play services, connects a BillingClient, fetches
 * details for "remove_ad" and sometimes "donation_repeat", and lists them through
 * ProductListAdapter. Once the details arrive, queryPurchasedItems marks owned and pending entries
 * and syncs the PrefsUtil purchase flags. A row's buy button starts a billing flow, and the result
 * comes back through purchasesUpdatedListener, which verifies the signature, acknowledges or
 * consumes the purchase, then updates the flags and the list. productList is shared by the async
 * callbacks, the adapter and the static helpers, and list and text changes are posted with
 * runOnUiThread. billingClient stays null unless Play services reports SUCCESS, so each use of it
 * checks for null first.
 */
package selmevia.calendar.backup.ics;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity
{	
	/**
	 * Holds this activity once onCreate runs; the purchase callbacks read it and check it for null
	 * before building toasts.
	 */
	public Context  				ctx    = null;
	/**
	 * Rebuilt by queryPurchasedItems as a run of verified, purchased product IDs, each followed by
	 * "; ", for example "remove_ad; all_feature; ".
	 */
	public static String iab_purchased_debug   = "";

	/**
	 * The adapter is built on this same list, so entries added or flagged here show after
	 * notifyDataSetChanged; it is cleared on each successful billing setup before being reloaded.
	 */
	public List<ProductData>                 productList    		  = new ArrayList<ProductData>();
	public ProductListAdapter                adapter;
	public ListView                          lvProduct      		  = null;
	public TextView						     emptyView 				  = null;

	@Override public void onConfigurationChanged(Configuration newConfig) 
	{   
        super.onConfigurationChanged(newConfig);
    } 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		this.ctx = this;

		this.setContentView(R.layout.activity_upgrade);
		
		// The empty view shows the loading text while productList has no entries; later steps swap
		// in the no-product text or a Play services message.
		this.emptyView = findViewById(R.id.emptyView);
		lvProduct = findViewById(R.id.lvProduct);
		this.emptyView.setText(this.ctx.getString(R.string.loading));
		lvProduct.setEmptyView(this.emptyView);

		this.adapter = new ProductListAdapter(this.ctx, R.layout.product_list_row);
		lvProduct.setAdapter(this.adapter);
		
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(this.ctx.getString(R.string.store));
		
		// Starts as UNKNOWN so that a null availability object or any exception ends in the
		// "unavailable, try again later" message below.
		int status = ConnectionResult.UNKNOWN;
		try
		{
			GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
			if (availability != null)
				status = availability.isGooglePlayServicesAvailable(this);
			else
				status = ConnectionResult.UNKNOWN;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status = ConnectionResult.UNKNOWN;
		}
		if(status == ConnectionResult.SUCCESS)
		{
			// The listener field is set by its initializer before onCreate runs, so it is non-null
			// here; enablePendingPurchases lets PENDING purchases reach that listener.
			billingClient = BillingClient.newBuilder(this)
					.setListener(purchasesUpdatedListener)
					.enablePendingPurchases()
					.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
					{
						// Clearing first keeps a repeated setup callback from adding every product
						// a second time.
						productList.clear();

						ArrayList<String> psList = new ArrayList<>();
						psList.add("remove_ad");
						// The repeat donation is offered only when either PrefsUtil purchase flag
						// is already set; "all_feature" is never requested here, although
						// purchases of it are still handled.
						if (PrefsUtil.bBuyFullApp || PrefsUtil.bBuyRemoveAd)
							psList.add("donation_repeat");

						// Query for products
						try
						{
							QueryProductDetailsParams queryProductDetailsParams =
									getQueryProductDetailsParamsV5(psList);
							billingClient.queryProductDetailsAsync(
									queryProductDetailsParams,
									new ProductDetailsResponseListener() {
										public void onProductDetailsResponse(@NonNull BillingResult billingResult,
																			 @NonNull List<ProductDetails> productDetailsList) {
											// Each returned product becomes one ProductData; price
											// stays "" when the product has no one-time offer.
											for (ProductDetails product : productDetailsList) {
												String sku = product.getProductId();
												String price="";
												ProductDetails.OneTimePurchaseOfferDetails opod = product.getOneTimePurchaseOfferDetails();
												if ( opod != null )
													price = opod.getFormattedPrice();

												String title = product.getTitle();
												// Strip the app name in parentheses from the title
												if(title.contains("("))
												{
													// Cuts the title at its first "(", so "Remove Ads
													// (My App)" becomes "Remove Ads " with the trailing
													// space kept.
													int start = title.indexOf("(");

													title = title.substring(0,start);
												}
												String description = product.getDescription();

												final ProductData data = new ProductData();
												data.sku = sku;
												data.title = title;
												data.description = description;
												data.price = price;
												data.productDetails = product;

												productList.add(data);
											} // for(ProductDetails

											try
											{
												// Puts "donation_repeat" after everything else and
												// orders the other IDs alphabetically, so
												// [donation_repeat, remove_ad] sorts to [remove_ad,
												// donation_repeat].
												Collections.sort(productList, new Comparator()
												{
													public int compare(Object o1, Object o2)
													{
														ProductData data1 = (ProductData) o1;
														ProductData data2 = (ProductData) o2;
														return data1.sku.equals("donation_repeat") ? 1 : data2.sku.equals("donation_repeat") ? -1 : data1.sku.compareTo(data2.sku);
													}
												});
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}

											// Runs after the details are in productList so the
											// purchase query has entries to mark. Its listener
											// posts no adapter refresh of its own, so its marks
											// appear at the next notifyDataSetChanged, such as the
											// one in onResume.
											queryPurchasedItems(ctx, billingClient, productList);

											// run on main thread
											final String noProductText = ctx.getString(R.string.no_iab_product);
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													// When the query returned no products, the loading
													// text is replaced by the no-product message.
													if (productList.size() == 0 && emptyView != null)
													{
														emptyView.setText(noProductText);
													}
													if (adapter != null)
														adapter.notifyDataSetChanged();
												}
											});
										}
									});

							// run on main thread
							final String loadingText = ctx.getString(R.string.loading);
							// Posted right after the details query is queued, so it normally keeps
							// the loading text until the details callback updates the list.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (productList.size() == 0 && emptyView != null)
									{
										emptyView.setText(loadingText);
									}
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Any setup response other than OK ends in the no-product message rather
						// than a retry.
						handleBadConnection();
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
				}
			});

		}
		else
		{
			if(emptyView != null)
			{
				String text = "";
				// Turns the ConnectionResult code into a user-facing message; any code not listed
				// gets the generic text.
				if (status == ConnectionResult.UNKNOWN)
					text = "Google Play Service is unavailable. Please try again later.";
				else if (status == ConnectionResult.SERVICE_MISSING)
					text = "Google Play services is missing on this device.";
				else if (status == ConnectionResult.SERVICE_UPDATING)
					text = "Google Play service is currently being updated. Please try again later.";
				else if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
					text = "The installed version of Google Play services is out of date. Please upgrade Google Play Service.";
				else if (status == ConnectionResult.SERVICE_DISABLED)
					text = "The installed version of Google Play services has been disabled.";

				else if (status == ConnectionResult.SERVICE_INVALID)
					text = "Google Play Service is unavailable (invalid).";
				else
					text = "Google Play Service is unavailable.";


				emptyView.setText(text);
			}
		}


		//Remember the last time access store
		if(this.ctx != null)
		{
			// getDefault is called before PrefsUtil.ctx is read on the next line. The time is
			// written with commit, which writes synchronously, and is mirrored in the static
			// field.
			PrefsUtil.getDefault(this.ctx);
			long now = Calendar.getInstance().getTimeInMillis();
			PreferenceManager.getDefaultSharedPreferences(PrefsUtil.ctx).edit()
					.putLong("sp_last_time_open_store_time_num", now).commit();
			PrefsUtil.lastTimeOpenStoreTimeNum = now;
		}
	} 

	/**
	 * Posts to the UI thread: the no-product text is shown only when the list is still empty, then
	 * the list is refreshed.
	 */
	public final void handleBadConnection()
	{

		// run on main thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (productList.size() == 0 && emptyView != null)
				{
					emptyView.setText(R.string.no_iab_product);

				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Same UI-thread refresh as handleBadConnection; purchasesUpdatedListener calls it after
	 * marking an item purchased.
	 */
	public final void notifyAdapterSafe()
	{
		// run on main thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (productList.size() == 0 && emptyView != null)
				{
					emptyView.setText(R.string.no_iab_product);
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshes the rows on return to the screen, which also shows flags that
		// queryPurchasedItems set while nothing else refreshed the list.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases the billing connection; the null check covers the case where Play services was
		// unavailable and no client was built.
		try
		{
			// We need to destroy the helper.
			if ( billingClient != null)
				billingClient.endConnection();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar's up arrow closes the store, as onCreate enabled it.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Row adapter whose count and rows come straight from the outer productList, so it always
	 * shows the activity's current list.
	 */
	public class ProductListAdapter extends ArrayAdapter<ProductData> 
	{
		public int layoutResourceId;
	    public ProductListAdapter(Context context, int layoutResourceId)
	    {    
	    	super(context, layoutResourceId, productList);
	        this.layoutResourceId = layoutResourceId;
	    }

		public int getCount()
		{
			if (productList == null)
				return 0;

			return productList.size();
		}

	    /**
	     * Reuses recycled row views through a ViewHolder stored in the view's tag, so the child
	     * views are looked up only when a row is first inflated.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	ViewHolder vh = null;
	        
	        if(convertView == null)
	        {   
	        	convertView = View.inflate(getContext(), this.layoutResourceId, null);
	        	vh = new ViewHolder(convertView);
	        	convertView.setTag(vh);
	        }
	        else 
	        {
	        	vh = (ViewHolder)convertView.getTag();
	        }
	        	        
	        ProductData data = productList.get(position);
	        
	        vh.tvName.setText(data.title);
	        vh.tvDescription.setText(data.description);
	        vh.btnBuy.setText(data.price);
	        // The row's ProductData rides on the button, so a click buys the item the row shows
	        // now, even after the view is recycled.
	        vh.btnBuy.setTag(data);	        
	        // Owned items get a disabled button. A pending item keeps an enabled button, but its
	        // price text is replaced by the pending label.
	        if(data.bPurchased)
	        {
	        	vh.btnBuy.setEnabled(false);
	        }
	        else
	        {
	        	vh.btnBuy.setEnabled(true);
	        }
	        
	        if(data.bPending)
	        {
				vh.btnBuy.setText(UpgradeActivity.this.getString(R.string.pending_transaction_state));
	        }
	        
	        vh.btnBuy.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
		    		Object tag = v.getTag();
		    		if(tag != null)
		    		{
		    			ProductData data = (ProductData)tag;

			    		//button clicked, request purchase
						try
						{
							// Builds a flow for exactly one product from the ProductDetails stored
							// with the row; the purchase result arrives later in
							// purchasesUpdatedListener, not in this call's return value.
							BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
							List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList  = new ArrayList<>();


							productDetailsParamsList.add( BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(data.productDetails).build() );

							BillingFlowParams billingFlowParams = flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList).build();
							// Launch the billing flow
							if(billingClient!=null) {
								BillingResult billingResult = billingClient.launchBillingFlow(outerActivity(), billingFlowParams);
								billingResult.getResponseCode();
							}

						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

		    		}
	            }
	        });
	        
		    return convertView; 
	    }
	    
	    /**
	     * Gives the anonymous click listener the enclosing activity, which launchBillingFlow needs
	     * as its Activity argument.
	     */
	    final UpgradeActivity outerActivity()
	    {
	    	
	    	return UpgradeActivity.this;
	    }
	}
	
	public static class ViewHolder 
	{
		public TextView tvName;
	    public TextView tvDescription;
	    public Button btnBuy;
	     
	    public ViewHolder(View v) 
	    {	        
	    	tvName = v.findViewById(R.id.tvName);	    	
	    	tvDescription = v.findViewById(R.id.tvDescription);
	    	btnBuy = v.findViewById(R.id.btnBuy);	        
	    }
	}


	/**
	 * "donation_repeat" purchases are consumed so they can be bought again, and the consume result
	 * is ignored. Any other product is acknowledged only if it isn't already acknowledged and a
	 * non-null listener is supplied; otherwise nothing is sent. An empty SKU from getSkuV4 takes
	 * the acknowledge path.
	 */
	public static void ackPurchase(Purchase purchase, BillingClient billingClient,
								   AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener)
	{
		if(billingClient != null)
		{
			try
			{
				String sku = getSkuV4(purchase);

				if ( sku.equals("donation_repeat"))
				{
					// consume need to be done for repeat product
					ConsumeParams consumeParams =
							ConsumeParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					ConsumeResponseListener listener = new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
						}
					};

					// if repeat donation, consume instead of ack
					billingClient.consumeAsync(consumeParams, listener);
				}
				else
				{
					if(!purchase.isAcknowledged())
					{
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						if(acknowledgePurchaseResponseListener != null)
						{
							billingClient.acknowledgePurchase(acknowledgePurchaseParams,
									acknowledgePurchaseResponseListener);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Marks every entry with the matching ID as pending and not purchased; a null list or an ID
	 * not in the list changes nothing.
	 */
	public static void assignPending(List<ProductData> productList, String sku)
	{
		if(productList != null)
		{
			for(int i = 0; i != productList.size(); i++)
			{
		    	ProductData data = productList.get(i);
		    	if(data.sku.equals(sku))
		    	{
		    		data.bPending = true;
		    		data.bPurchased = false;
		    	}
			}
		}
	}
	
	/**
	 * Mirror of assignPending: matching entries become purchased and not pending, which disables
	 * their buy buttons on the next refresh.
	 */
	public static void assignPurchased(List<ProductData> productList, String sku)
	{
		if(productList != null)
		{
			for(int i = 0; i != productList.size(); i++)
			{
		    	ProductData data = productList.get(i);
		    	if(data.sku.equals(sku))
		    	{
		    		data.bPurchased = true;
		    		data.bPending = false;
		    	}
			}
		}
	}    

	/**
	 * Handles results of flows launched from the buy buttons; a non-OK response or a null list is
	 * ignored. Each purchase is checked on its own, and any exception stops the remaining ones.
	 */
	public PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			try
			{

				if (billingResult != null
						&& billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
						&& purchases != null)
				{
					for (Purchase purchase : purchases)
					{
						if (purchase == null)
							continue;
						int purchaseState = purchase.getPurchaseState();
						switch (purchaseState)
						{
							case Purchase.PurchaseState.PENDING:

								// Only the list flag changes in this branch; no adapter refresh is
								// posted here.
								assignPending(productList, getSkuV4(purchase));

								break;

							case Purchase.PurchaseState.PURCHASED:

								if (ctx == null)
									break;

								String originalJson = purchase.getOriginalJson();
								if ( originalJson == null )
									break;

								// Nothing is granted, acknowledged or marked unless the signature
								// over the original JSON verifies.
								if(Util.verifyPurchase(getPublicKey(), originalJson, purchase.getSignature()) == true)
								{

									// The acknowledge or consume request is sent before the local
									// flags and messages, so the handling below does not wait on
									// its result.
									ackPurchase(purchase, billingClient, acknowledgePurchaseResponseListener);

									String sku = getSkuV4(purchase);

									if (sku.equals("remove_ad"))
									{
										PrefsUtil.getDefault(UpgradeActivity.this).setBuyRemoveAd(true);
										final String string = ctx.getString(R.string.ad_removed);
										// run on main thread
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if (ctx != null)
													Toast.makeText(ctx, string, Toast.LENGTH_LONG).show();
											}
										});
									}
									else if (sku.equals("all_feature"))
									{
										// Sets the full-app flag and shows a confirmation dialog
										// whose OK button does nothing beyond closing it.
										PrefsUtil.getDefault(UpgradeActivity.this).setBuyFullApp(true);

										DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface arg0, int arg1)
											{
											}
										};

										Util.showOkDialog(UpgradeActivity.this, getString(R.string.store), getString(R.string.all_preimum_feature_unlocked), getString(R.string.ok), okListener, 16);
									}
									else if (sku.equals("donation_repeat"))
									{
										final String string = ctx.getString(R.string.thankyou_donation);
										// run on main thread
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if (ctx != null)
													Toast.makeText(ctx, string, Toast.LENGTH_LONG).show();
											}
										});
									}

									// Marks the list entry, then posts the refresh so the button
									// greys out.
									assignPurchased(productList, sku);
									notifyAdapterSafe();

								}
								else
								{
									// On failed verification only a toast is shown; the purchase
									// is neither acknowledged nor recorded.
									final String string = ctx.getString(R.string.data_signature_verification_failed);
									// run on main thread
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											if (ctx != null)
												Toast.makeText(ctx, string, Toast.LENGTH_LONG).show();
										}
									});
								}

								break;
							default:
								break;
						}
					}
				}
			}
			catch(Exception e4)
			{
				e4.printStackTrace();
			}
		}
	};


	/**
	 * Null until onCreate builds it after Play services reports SUCCESS.
	 */
	public BillingClient billingClient = null;
	/**
	 * No-op listener; ackPurchase acknowledges only when given a non-null listener, so this field
	 * lets purchasesUpdatedListener acknowledge purchases.
	 */
	public AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

		}
	};


	/**
	 * Reconciles stored purchases with the PrefsUtil flags and productList; it returns without
	 * querying when the client or context is null.
	 */
	public static void queryPurchasedItems(final Context context, final BillingClient billingClient, final List<ProductData> productList)
	{
		
		if(billingClient == null || context == null)
			return;
		
		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
		{
			
			@Override
			public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases){
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// Starts with every known ID and removes each verified, purchased one; the IDs
					// left over get their flags cleared below. For example, owning only
					// "remove_ad" leaves all_feature and donation_repeat, so the full-app flag is
					// set to false; donation_repeat has no flag.
					Hashtable<String,Boolean> psList = new Hashtable<String,Boolean>();
					psList.put("remove_ad", true);
					psList.put("all_feature", true);
					psList.put("donation_repeat", true);

					if(purchases != null)
					{
						UpgradeActivity.iab_purchased_debug = "";
						for (Purchase pur : purchases)
						{
							String oriJson = pur.getOriginalJson();
							int purchaseState = pur.getPurchaseState();
							String signature = pur.getSignature();
							String sku = getSkuV4(pur);

							// A purchase without a signature is skipped, so its ID stays in psList
							// and its flag is cleared.
							if(signature == null || signature.equals(""))
								continue;
							if(Util.verifyPurchase(getPublicKey(), oriJson, signature) == true)
							{
								if(purchaseState == Purchase.PurchaseState.PURCHASED)
								{
									if(psList.containsKey(sku))
										psList.remove(sku);

									if(productList != null)
										assignPurchased(productList, sku);

									if(sku.equals("remove_ad"))
										PrefsUtil.getDefault(context).setBuyRemoveAd(true);
									else if(sku.equals("all_feature"))
										PrefsUtil.getDefault(context).setBuyFullApp(true);

									UpgradeActivity.iab_purchased_debug += sku + "; ";


									// Restored purchases are acknowledged or consumed through
									// ackPurchase with a no-op listener, the same way as fresh
									// ones.
									ackPurchase(pur, billingClient, new AcknowledgePurchaseResponseListener()
									{
										@Override
										public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

										}
									});
								}
								else if(purchaseState == Purchase.PurchaseState.PENDING)
								{
									// Pending purchases only mark the list and leave their ID in
									// psList, so the matching flag is cleared.
									assignPending(productList, getSkuV4(pur));
								}
							}
						}
					}

					// clear the flags of items that are not purchased
					for (Enumeration e = psList.keys();
						 e.hasMoreElements();
						/* blank */)
					{
						String key = e.nextElement().toString();
						if(key.equals("remove_ad"))
							PrefsUtil.getDefault(context).setBuyRemoveAd(false);
						else if(key.equals("all_feature"))
							PrefsUtil.getDefault(context).setBuyFullApp(false);
					}

				}
			}
		};
		
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				purchasesResponseListener);
	}

	/**
	 * Returns the first product ID of the purchase. It returns "" for a null purchase or when the
	 * lookup throws, for example on an empty list, and "" matches none of the product ID
	 * comparisons.
	 */
	public static String getSkuV4(Purchase purchase)
	{
		if(purchase!=null)
		{
			try
			{
				List<String> skus = purchase.getSkus();
				return skus.get(0);
			}
			catch(Exception ese)
			{
				ese.printStackTrace();
			}
			return "";
		}
		return "";
	}

	/**
	 * Builds a query with one in-app product entry for each given ID, in the list's order.
	 */
	@NonNull
	public final QueryProductDetailsParams getQueryProductDetailsParamsV5(ArrayList<String> psList)
	{
		String productType = BillingClient.ProductType.INAPP;

		QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
		ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

		// Add a product for each ID
		for (String id : psList) {
			productList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(id)
							.setProductType(productType)
							.build());
		}

		return builder.setProductList(productList).build();
	}

	/**
	 * Joins the results of two Util.xorDecrypt calls into the key that every Util.verifyPurchase
	 * check uses.
	 */
	public static String getPublicKey()
	{
		return Util.xorDecrypt("", "")
				+ Util.xorDecrypt("", "");
	}
}
