// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (obfuscated name r.b_2).
package r;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
