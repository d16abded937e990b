/*
 * Screen that sells the in-app upgrade through the Play Billing client, and opens a store page
 * when no product details are available. onCreate leaves at once for Main when Util.isPro already
 * reports the upgrade. Otherwise it builds the BillingClient and connects, and once setup finishes
 * getItems loads the product details into limit. A tap on the limit view calls launchBuy, which
 * makes sure a connection exists and then either starts the billing flow with limit or falls back
 * to google(). Finished purchases come back through purchasesUpdatedListener and are acknowledged
 * in handlePurchase; the connected flag and limit are shared by the callbacks and the click
 * handlers.
 */
package galravik.wifihotspot;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class Pro extends Activity {
    private BillingClient billingClient;
    /**
     * Holds the first product returned by the query in getItems. It stays null until that
     * asynchronous answer arrives, and launchBuy treats null as a reason to open the store page
     * instead.
     */
    SkuDetails limit;
    SharedPreferences pref;
    /**
     * The billing library calls this after a purchase flow. Only an OK response with a non-null
     * list is processed, so cancellations and errors end here, and each purchase in the list goes
     * to handlePurchase.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    };
    /**
     * Set to true when billing setup finishes and back to false on disconnect; launchBuy reads it
     * to decide whether to connect before buying.
     */
    private boolean connected = false;
    /**
     * Shows a toast and closes the screen when Util.isPro reports that the upgrade is already
     * owned.
     */
    private void check() {
        if (Util.isPro(this)) {
            Toast.makeText(this, "Already upgraded", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void connectService() {
        Log.d("ProAdv", "Connecting");
        // Returns early once setup has finished, so an established connection is reused instead of
        // started again.
        if (connected)
            return;

        // The listener runs asynchronously. onBillingSetupFinished calls getItems whatever the
        // result code is, and connected is set only after the details query has been issued.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("ProAdv", "Connected");
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("ProAdv", "finished setup");
                getItems();
                connected = true;
            }
        });
    }

    /**
     * Asks for the in-app details of the two listed product ids and keeps the first returned entry
     * in limit, which the buy button then uses.
     */
    private void getItems() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

            }
        });
        Log.i("ProAdv", "getting items");
        List<String> skuList = new ArrayList<>();
        skuList.add("pr8");
        skuList.add("pro");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                                                          .setSkusList(skuList)
                                                          .setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                                           new SkuDetailsResponseListener() {
                                               @Override
                                               public void onSkuDetailsResponse(BillingResult billingResult,
                                                                                List<SkuDetails> skuDetailsList) {
                                                   // The list can be null when the query fails. When
                                                   // several details come back, only index 0 is kept,
                                                   // in whatever order the library returns them.
                                                   if (skuDetailsList != null) {
                                                       Log.i("ProAdv", "list: " + skuDetailsList.toString());
                                                       if (skuDetailsList.size() > 0)
                                                           limit = skuDetailsList.get(0);
                                                   }
                                               }
                                           });
    }

    /**
     * Opens a store listing for another package id through ACTION_VIEW. It serves the ggl button
     * and is the fallback when no product details are loaded.
     */
    private void google() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                                 Uri.parse("https://play.google.com/store/apps/details?id=galravik.key")));
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged here;
     * pending purchases are skipped, and the result of the acknowledgement is not inspected.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                       .setPurchaseToken(purchase.getPurchaseToken())
                       .build();
                AcknowledgePurchaseResponseListener l = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                  l);
            }
        }
    }
    /**
     * The checks run in order. Without a connection this only starts connecting and returns, so
     * the user must tap again after setup; with a connection but no details it opens the store
     * page instead of the billing flow.
     */
    private void launchBuy(SkuDetails skuDetails) {
        if (!connected) {
            connectService();
            return;
        }
        if (skuDetails == null) {
            google();
            return;
        }
        Log.d("ProAdv", "Launch buy");
        BillingFlowParams params = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
        // The returned result only tells whether the flow could be started; the purchase itself is
        // reported later to purchasesUpdatedListener. MainActivity.getResult turns the code into
        // the message shown in the toast.
        BillingResult responseCode = billingClient.launchBillingFlow(this,
                                                                     params);
        Toast.makeText(Pro.this,
                       MainActivity.getResult(responseCode.getResponseCode()), Toast.LENGTH_SHORT)
             .show();
    }

    /**
     * Any successful result with a request code of 70 or more returns to Main and closes this
     * screen. Only code 70 also copies the stored "rate" value to "pro_rate" in the same
     * preference file and stores the current time under "last_upgrade" through Util.putLong.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK
            && requestCode >= 70) {
            if (requestCode == 70) {
                // A missing "rate" key reads as 0, and pro_rate is then written as 0.
                long rate = getSharedPreferences(Constant.getBlock(""), 0).getLong("rate", 0);
                getSharedPreferences(Constant.getBlock(""),
                                     0).edit()
                                       .putLong("pro_rate", rate)
                                       .apply();
                Util.putLong(this, "last_upgrade", System.currentTimeMillis());
            }
            Intent i = new Intent(this, Main.class);
            // CLEAR_TOP together with NEW_TASK brings an existing Main to the front and removes
            // the activities above it, instead of stacking a new copy.
            i.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file is opened with the mode constant from the vpn superclass; nothing else in this
        // class reads pref.
        pref = getSharedPreferences("kha.prog.mikrotik.pro_pref", kha.prog.mikrotik.vpn.PREFS_MODE);
        setContentView(R.layout.activity_auto_launch); // your layout XML file
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        // Users who already have the upgrade never see the purchase screen. Returning here also
        // skips building the billing client, which is why onDestroy checks it for null.
        if (Util.isPro(this)) {
            Intent i = new Intent(this, Main.class);
            i.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return;
        }
        findViewById(R.id.ggl).setOnClickListener(view -> {
                                                      google();
                                                  });
        check();
        // The library needs enablePendingPurchases before build(), and purchasesUpdatedListener
        // receives every purchase update for this client.
        billingClient = BillingClient.newBuilder(this)
                                     .setListener(purchasesUpdatedListener)
                                     .enablePendingPurchases()
                                     .build();
        connectService();

        // If the details query has not answered yet, limit is null and the tap opens the store
        // page.
        findViewById(R.id.limit).setOnClickListener(view -> {
            launchBuy(limit);
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the connection and drops the client. The null check covers the early return in
        // onCreate, where no client is built.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar up button leaves the same way as the other exits, returning to Main
            // with the same flags.
            case android.R.id.home:
                Intent i = new Intent(this, Main.class);
                i.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish(); // finish current activity

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
