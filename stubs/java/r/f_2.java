// Stand-in for Google Play Billing's PurchasesUpdatedListener (obfuscated name r.f_2).
package r;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
