// Stand-in for Google Play Billing's PurchasesResponseListener (obfuscated name r.e_2).
package r;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface e_2 {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
