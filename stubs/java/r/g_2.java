// Stand-in for Google Play Billing's SkuDetailsResponseListener (obfuscated name r.g_2).
package r;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface g_2 {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
