/*
 * Keeps a shared preference flag for the premium in-app item in step with Google Play Billing. The
 * constructor connects a BillingClient and, once setup succeeds, queries owned in-app purchases:
 * none clears the flag, otherwise handlePurchases checks each one. launchPurchaseFlow looks up the
 * item's details and opens the purchase screen, whose result arrives in onPurchasesUpdated and
 * goes through handlePurchases again. A verified, acknowledged purchase sets the flag at once,
 * while an unacknowledged one is acknowledged first and acknowledgeListener sets the flag on
 * success. Granting premium recreates the activity so the screen shows the new state.
 */
package premium;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import security.PurchaseVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ui.FileUtils;

public class PremiumBilling implements PurchasesUpdatedListener {

    /**
     * Not final: PremiumFragment swaps in a new client when this one is not ready, and every
     * callback that reads this field then uses the new one.
     */
    public BillingClient
            billingClient;
    /**
     * Held for its context, which PremiumFragment uses to build a replacement client.
     */
    public final View view;
    /**
     * Supplies the application context for toasts and is recreated after premium is granted.
     */
    public final Activity activity;

    public PremiumBilling(Activity context, View layout) {
        activity = context;
        view = layout;

        // Establish connection to billing client
        Context appContext = context.getApplicationContext();
        // enablePendingPurchases lets purchases in the PENDING state reach handlePurchases, and
        // this object is registered to receive purchase updates.
        billingClient = BillingClient.newBuilder(appContext).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Any other setup result leaves the stored flag as it was, and a later disconnect
                // is ignored, so no reconnect happens here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

                    // With no owned in-app purchases the flag is cleared, so premium is revoked on
                    // each connection that finds nothing owned.
                    if((purchases == null) || (purchases.size() <= 0))
                    {
                        savePremiumStatus(false);

                    }
                    else
                        handlePurchases(purchases);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only purchases of the premium item are acted on; any other SKU matches none of the three
     * branches and is skipped.
     */
    public void handlePurchases(List<Purchase> purchases) {

        for (Purchase purchase : purchases) {

            // A purchased item must pass the signature check on its original JSON before it is
            // acknowledged or granted.
            if((purchase.getSkus().contains("premium_raspmanager_item")) && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
            {

                boolean isValid = false;

                String data = purchase.getOriginalJson();
                String sig = purchase.getSignature();
                try {
                    // The key is decoded again for every purchase; an IOException from decoding or
                    // verifying leaves isValid false.
                    if( PurchaseVerifier.verify(FileUtils.decodeKey(FileUtils.encodedKey, "YOUR_KEY_PASSPHRASE"), data, sig))
                        isValid = true;
                }
                catch (IOException e) {
                    // an unreadable key leaves the purchase unverified
                }

                if(!isValid) {
                    Toast.makeText(activity.getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                    // Returning here also skips the remaining purchases in the list, not just this
                    // one.
                    return;
                }


                // A missing "acknowledged" field counts as acknowledged, which goes straight to
                // granting premium.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    // The client answers acknowledgeListener, with a failure status when it is not
                    // connected. None of the failures grants premium.
                    billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
                }
                else {
                    //set the preference to premium

                    boolean isPremium = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);

                    // Users already marked premium get no toast and no recreate, so the restore
                    // run on every fresh connection does not keep recreating the activity.
                    if(!isPremium)
                    {
                        savePremiumStatus(true);
                        Toast.makeText(activity.getApplicationContext(),
                                "Item Purchased", Toast.LENGTH_SHORT).show();
                        activity.recreate();
                    }
                }

            }
            else
            if((purchase.getSkus().contains("premium_raspmanager_item")) && (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING))
            {
                // A pending purchase grants nothing and leaves the flag unchanged.
                Toast.makeText(activity.getApplicationContext(),
                        R.string.premium_while_purchasing, Toast.LENGTH_SHORT).show();
            }
            else
            if((purchase.getSkus().contains("premium_raspmanager_item")) && (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE))
            {
                // An unspecified state clears the flag even if it was set earlier.
                savePremiumStatus(false);

                Toast.makeText(activity.getApplicationContext(),
                        "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Called by the client after acknowledgePurchase; only an OK result sets the flag, shows the
     * toast and recreates the activity, and any other result changes nothing.
     */
    public AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                savePremiumStatus(true);
                Toast.makeText(activity.getApplicationContext(),
                        R.string.premium_item_purchased, Toast.LENGTH_SHORT).show();
                activity.recreate();
            }
        }
    };

    /**
     * Queries in-app details for the single premium SKU. The listener then launches the billing
     * flow for the first result.
     */
    public final void launchPurchaseFlow()
    {
        List<String> skuList = new ArrayList<>();

        // This product id has to match the SKU that handlePurchases checks, or purchases made
        // through this flow would be skipped.
        skuList.add("premium_raspmanager_item");
        //query results asynchronously with listner
        BillingClient billingClient = this.billingClient;

        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                                  List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // An OK result with a null or empty list falls through to the flow error
                    // toast.
                    if ((skuDetailsList != null)&&(skuDetailsList.size() > 0)) {

                        SkuDetails skuDetails = skuDetailsList.get(0);

                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        // A launch that fails is reported to onPurchasesUpdated.
                        PremiumBilling.this.billingClient.launchBillingFlow(activity, purchaseParams);
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.premium_error_flow, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // A client that is not connected answers the listener at once with a null list.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener);

    }

    // Receives the updates made to the user's purchases
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        // On OK with a list, handlePurchases runs once on the whole list because the loop breaks
        // after its first pass; an empty list does nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {

                handlePurchases(purchases);
                break;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //ITEM_ALREADY_OWNED ,queryPurchases() -> Restoring purchase state
            List<Purchase> list = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

            // A null list from the synchronous query skips handling and leaves the flag as it was.
            if(list != null)
                 handlePurchases(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.premium_user_purchase_cancelled, Toast.LENGTH_SHORT).show();
        } else {
            // Handle any other error codes.
            Toast.makeText(activity.getApplicationContext(),
                    "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the flag read by handlePurchases and PremiumFragment; apply updates the in-memory
     * value at once and writes to disk in the background.
     */
    public final void savePremiumStatus(boolean isPremium)
    {

        SharedPreferences.Editor editor = RaspManager.preferences.edit();
        editor.putBoolean("DEFAULT_PREFERENCE", isPremium);
        editor.apply();
    }

}
