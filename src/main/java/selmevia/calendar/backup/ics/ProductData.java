/*
 * Holds one store product's sku, price, title and description, its purchased and pending flags,
 * and optional ProductDetails, null until set.
 */
package selmevia.calendar.backup.ics;

import com.android.billingclient.api.ProductDetails;

public class ProductData {
    public String sku;
    public String price;
    public String title;
    public String description;
    public boolean bPurchased = false;
    public boolean bPending = false;
    @androidx.annotation.Nullable
    public ProductDetails productDetails = null;

    public ProductData() {
    }
}
