// Stand-in for Google Play Billing's BillingClientStateListener (obfuscated name r.c_2).
package r;

import com.android.billingclient.api.BillingResult;

public interface c_2 {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
