package premium;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import security.PurchaseVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.AcknowledgeTimeout;
import billing.BillingStatus;
import billing.BillingStatuses;
import billing.BillingTask;
import billing.BuyIntentTask;
import billing.FlowParams;
import billing.PurchasesListener;
import billing.SetupListener;
import billing.SkuDetailsQuery;
import billing.SkuDetailsResponseListener;
import billing.SkuDetailsTimeout;
import billing.SkuEntry;

import playbilling.BillingUtil;

import app.ui.FileUtils;

/**
 * Connects to billing on construction and keeps the premium flag, a boolean stored under
 * "DEFAULT_PREFERENCE" in RaspManager.preferences, in step with the purchases the client reports.
 * It registers itself as the PurchasesListener, so purchase updates arrive in onPurchasesUpdated.
 */
public class PremiumBilling implements PurchasesListener {

    /**
     * Not final: PremiumFragment replaces this client with a new one when it is not ready at click
     * time.
     */
    public BillingClient
            billingClient;
    public final View view;
    public final Activity activity;

    public PremiumBilling(Activity context, View layout) {
        activity = context;
        view = layout;

        // Establish connection to billing client
        Context appContext = context.getApplicationContext();
        // Fails fast in the constructor, before any client is created.
        if (appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new BillingClientImpl(null, true, appContext, this);
        billingClient.startConnection(new SetupListener() {
            @Override
            public void onBillingSetupFinished(BillingStatus billingResult) {

                // Only a successful setup restores state; any other setup result leaves the stored
                // flag as it was.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).a;

                    // A null or empty owned-purchase list clears the flag, so premium is kept only
                    // while the client still reports a purchase.
                    if((purchases == null) || (purchases.size() <= 0))
                    {
                        savePremiumStatus(false);

                    }
                    else
                        handlePurchases(purchases);
                }
            }
            // A dropped connection is not retried here; the fragment's button reconnects when it
            // finds the client not ready.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only purchases of "premium_raspmanager_item" are acted on; other SKUs are skipped. PURCHASED
     * is verified, then acknowledged or granted; PENDING only shows a message; UNSPECIFIED_STATE
     * clears the flag.
     */
    public void handlePurchases(List<Purchase> purchases) {

        for (Purchase purchase : purchases) {

            if((purchase.getSkus().contains("premium_raspmanager_item")) && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
            {

                // Stays false unless the signature check passes; an IOException while reading the
                // key leaves it false.
                boolean isValid = false;

                String data = purchase.a;
                String sig = purchase.b;
                try {
                    if( PurchaseVerifier.verify(FileUtils.decodeKey(FileUtils.encodedKey, "YOUR_KEY_PASSPHRASE"), data, sig))
                        isValid = true;
                }
                catch (IOException e) {
                    // an unreadable key leaves the purchase unverified
                }

                if(!isValid) {
                    Toast.makeText(activity.getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                    // Returns rather than continues, so one failed check also skips every later
                    // purchase in the list.
                    return;
                }


                // A missing "acknowledged" field defaults to true and is treated as acknowledged,
                // which goes straight to granting premium.
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    JSONObject purchaseJson = purchase.c;
                    // Reads "token" and falls back to "purchaseToken". When both are absent it
                    // yields an empty string, which the isEmpty check below rejects.
                    String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    AcknowledgeParams acknowledgeParams = new AcknowledgeParams();
                    acknowledgeParams.purchaseToken = purchaseToken;
                    AcknowledgeListener listener = acknowledgeListener;
                    BillingClientImpl clientImpl = (BillingClientImpl) billingClient;
                    BillingStatus acknowledgeResult;
                    if (!clientImpl.isReady()) {
                        acknowledgeResult = BillingStatuses.SERVICE_DISCONNECTED;
                    } else if (TextUtils.isEmpty(acknowledgeParams.purchaseToken)) {
                        // Failure statuses in this chain are handed to the listener on this
                        // thread. None of them grants premium.
                        BillingUtil.warn("BillingClient", "Please provide a valid purchase token.");
                        acknowledgeResult = BillingStatuses.INVALID_PURCHASE_TOKEN;
                    } else if (!clientImpl.k) {
                        acknowledgeResult = BillingStatuses.ACKNOWLEDGE_NOT_SUPPORTED;
                    } else {
                        // a running request answers the listener itself
                        if (clientImpl.g(new BillingTask(clientImpl, acknowledgeParams, listener), 30000L,
                                new AcknowledgeTimeout(listener), clientImpl.d()) != null) {
                            // A non-null future means the task, or its 30000 ms timeout, will
                            // answer the listener later. Move on so it is not answered twice.
                            continue;
                        }
                        // No task was started, so the status from clientImpl.f() is reported to
                        // the listener at once.
                        acknowledgeResult = clientImpl.f();
                    }
                    listener.onAcknowledgeResponse(acknowledgeResult);
                }
                else {
                    //set the preference to premium

                    boolean isPremium = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);

                    // Saves and recreates only on the first grant. When the flag is already set, a
                    // restore on a later start does not recreate the activity again.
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
                // A pending purchase leaves the stored flag untouched, so whatever was saved
                // before stays in effect.
                Toast.makeText(activity.getApplicationContext(),
                        R.string.premium_while_purchasing, Toast.LENGTH_SHORT).show();
            }
            else
            if((purchase.getSkus().contains("premium_raspmanager_item")) && (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE))
            {
                // An unknown state revokes premium until a later query reports the item as
                // purchased.
                savePremiumStatus(false);

                Toast.makeText(activity.getApplicationContext(),
                        "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public AcknowledgeListener acknowledgeListener = new AcknowledgeListener() {
        @Override
        public void onAcknowledgeResponse(BillingStatus billingResult) {

            // Only OK grants premium and recreates the activity. Any other code leaves the flag
            // unchanged and shows no message.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                savePremiumStatus(true);
                Toast.makeText(activity.getApplicationContext(),
                        R.string.premium_item_purchased, Toast.LENGTH_SHORT).show();
                activity.recreate();
            }
        }
    };

    /**
     * Queries in-app details for the single premium SKU. The listener then builds a buy intent
     * from the first result and starts ProxyBillingActivity with it.
     */
    public final void launchPurchaseFlow()
    {
        List<String> skuList = new ArrayList<>();

        skuList.add("premium_raspmanager_item");
        List<String> skusToQuery = new ArrayList<>(skuList);
        //query results asynchronously with listner
        BillingClient billingClient = this.billingClient;

        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingStatus billingResult,
                                                  List<SkuDetails> skuDetailsList) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // A null or empty list skips the launch block and ends at the
                    // premium_error_flow toast below.
                    if ((skuDetailsList != null)&&(skuDetailsList.size() > 0)) {

                        SkuDetails skuDetails = skuDetailsList.get(0);

                        ArrayList<SkuDetails> flowSkus = new ArrayList<>();
                        flowSkus.add(skuDetails);
                        if (flowSkus.isEmpty()) {
                            throw new IllegalArgumentException("SkuDetails must be provided.");
                        }
                        int flowSkuCount = flowSkus.size();
                        for (int i = 0; i < flowSkuCount; i++) {
                            if (flowSkus.get(i) == null) {
                                throw new IllegalArgumentException("SKU cannot be null.");
                            }
                        }
                        // With one SKU these checks never run. With several, items of type
                        // "play_pass_subs" are exempt from the same-type and same-package rules.
                        if (flowSkus.size() > 1) {
                            SkuDetails firstSku = flowSkus.get(0);
                            String firstType = firstSku.getType();
                            int typeCount = flowSkus.size();
                            for (int i = 0; i < typeCount; i++) {
                                SkuDetails otherSku = flowSkus.get(i);
                                if (!firstType.equals("play_pass_subs") && !otherSku.getType().equals("play_pass_subs")
                                        && !firstType.equals(otherSku.getType())) {
                                    throw new IllegalArgumentException("SKUs should have the same type.");
                                }
                            }
                            String firstPackage = firstSku.c();
                            int packageCount = flowSkus.size();
                            for (int i = 0; i < packageCount; i++) {
                                SkuDetails otherSku = flowSkus.get(i);
                                if (!firstType.equals("play_pass_subs") && !otherSku.getType().equals("play_pass_subs")
                                        && !firstPackage.equals(otherSku.c())) {
                                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                                }
                            }
                        }

                        FlowParams purchaseParams = new FlowParams();
                        // A non-empty package name alone makes hasExtraParams true below, so the
                        // launch then needs clientImpl.j.
                        purchaseParams.hasSkuPackageName = !flowSkus.get(0).c().isEmpty();
                        purchaseParams.accountId = null;
                        purchaseParams.obfuscatedProfileId = null;
                        purchaseParams.oldSkuPurchaseToken = null;
                        purchaseParams.prorationMode = 0;
                        purchaseParams.skuDetailsList = flowSkus;
                        purchaseParams.vrPurchaseFlow = false;

                        BillingClientImpl clientImpl = (BillingClientImpl) PremiumBilling.this.billingClient;
                        BillingStatus responseCode = BillingStatuses.SERVICE_DISCONNECTED;
                        // Every "break launch" reports responseCode through clientImpl.e. A buy
                        // intent that is started returns without reaching that call.
                        launch:
                        if (clientImpl.isReady()) {
                            ArrayList<SkuDetails> items = new ArrayList<>();
                            items.addAll(purchaseParams.skuDetailsList);
                            SkuDetails firstSku = items.get(0);
                            String skuType = firstSku.getType();
                            if (skuType.equals("subs") && !clientImpl.h) {
                                BillingUtil.warn("BillingClient", "Current client doesn't support subscriptions.");
                                responseCode = BillingStatuses.SUBSCRIPTIONS_NOT_SUPPORTED;
                                break launch;
                            }
                            boolean hasExtraParams = purchaseParams.vrPurchaseFlow || purchaseParams.accountId != null
                                    || purchaseParams.obfuscatedProfileId != null || purchaseParams.prorationMode != 0
                                    || purchaseParams.hasSkuPackageName;
                            if (hasExtraParams && !clientImpl.j) {
                                BillingUtil.warn("BillingClient",
                                        "Current client doesn't support extra params for buy intent.");
                                responseCode = BillingStatuses.EXTRA_PARAMS_NOT_SUPPORTED;
                                break launch;
                            }
                            if (items.size() > 1 && !clientImpl.o) {
                                BillingUtil.warn("BillingClient", "Current client doesn't support multi-item purchases.");
                                responseCode = BillingStatuses.MULTI_ITEM_NOT_SUPPORTED;
                                break launch;
                            }
                            // Used only in log messages. Example: two items give "A, B", using
                            // each item's string form.
                            String skuNames = "";
                            for (int i = 0; i < items.size(); i++) {
                                skuNames = skuNames + items.get(i);
                                if (i < items.size() - 1) {
                                    skuNames = skuNames.concat(", ");
                                }
                            }
                            BillingUtil.verbose("BillingClient",
                                    "Constructing buy intent for " + skuNames + ", item type: " + skuType);
                            Callable<?> buyIntentCall;
                            // With clientImpl.j set, a BuyIntentTask carries the extras bundle.
                            // Otherwise a BillingTask is given only the first SKU and its type.
                            if (clientImpl.j) {
                                Bundle extraParams = new Bundle();
                                extraParams.putString("playBillingLibraryVersion", clientImpl.b);
                                if (purchaseParams.prorationMode != 0) {
                                    extraParams.putInt("prorationMode", purchaseParams.prorationMode);
                                }
                                if (!TextUtils.isEmpty(purchaseParams.accountId)) {
                                    extraParams.putString("accountId", purchaseParams.accountId);
                                }
                                if (!TextUtils.isEmpty(purchaseParams.obfuscatedProfileId)) {
                                    extraParams.putString("obfuscatedProfileId", purchaseParams.obfuscatedProfileId);
                                }
                                if (purchaseParams.vrPurchaseFlow) {
                                    extraParams.putBoolean("vr", true);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putStringArrayList("skusToReplace",
                                            new ArrayList<>(Arrays.asList(new String[]{null})));
                                }
                                if (!TextUtils.isEmpty(purchaseParams.oldSkuPurchaseToken)) {
                                    extraParams.putString("oldSkuPurchaseToken", purchaseParams.oldSkuPurchaseToken);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("paymentsPurchaseParams", null);
                                }
                                if (clientImpl.k && clientImpl.p) {
                                    extraParams.putBoolean("enablePendingPurchases", true);
                                }
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                ArrayList<String> offerIds = new ArrayList<>();
                                ArrayList<Integer> offerTypes = new ArrayList<>();
                                ArrayList<String> serializedDocids = new ArrayList<>();
                                int itemCount = items.size();
                                boolean hasOfferIdToken = false;
                                boolean hasOfferId = false;
                                boolean hasOfferType = false;
                                boolean hasSerializedDocid = false;
                                for (int i = 0; i < itemCount; i++) {
                                    SkuDetails item = items.get(i);
                                    // Only non-empty skuDetailsToken values are collected, so this
                                    // list can be shorter than the items. The four lists below
                                    // keep exactly one entry per item, in item order.
                                    if (!item.b.optString("skuDetailsToken").isEmpty()) {
                                        skuDetailsTokens.add(item.b.optString("skuDetailsToken"));
                                    }
                                    String itemJson = item.a;
                                    String offerIdToken = "";
                                    try {
                                        offerIdToken = new JSONObject(itemJson).optString("offer_id_token");
                                    } catch (JSONException e) {
                                        // unparsable details leave the token empty
                                    }
                                    // Each list below is sent only if at least one item has a
                                    // non-empty value (non-zero for offer_type).
                                    String offerId = item.b.optString("offer_id");
                                    int offerType = item.b.optInt("offer_type");
                                    String serializedDocid = item.b.optString("serializedDocid");
                                    offerIdTokens.add(offerIdToken);
                                    hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                    offerIds.add(offerId);
                                    hasOfferId |= !TextUtils.isEmpty(offerId);
                                    offerTypes.add(offerType);
                                    hasOfferType |= offerType != 0;
                                    hasSerializedDocid |= !TextUtils.isEmpty(serializedDocid);
                                    serializedDocids.add(serializedDocid);
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                // A single non-empty offer_id_token aborts the whole launch when
                                // clientImpl.m is false.
                                if (hasOfferIdToken) {
                                    if (!clientImpl.m) {
                                        responseCode = BillingStatuses.OFFER_ID_TOKEN_NOT_SUPPORTED;
                                        break launch;
                                    }
                                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                }
                                if (hasOfferId) {
                                    extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                }
                                if (hasOfferType) {
                                    extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                }
                                if (hasSerializedDocid) {
                                    extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                                }
                                boolean hasPackageName;
                                if (!TextUtils.isEmpty(firstSku.c())) {
                                    extraParams.putString("skuPackageName", firstSku.c());
                                    hasPackageName = true;
                                } else {
                                    hasPackageName = false;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("accountName", null);
                                }
                                // The first item travels as the main SKU, and these lists carry
                                // the rest. Example: 3 items give additionalSkus and
                                // additionalSkuTypes of 2 entries each.
                                if (items.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(items.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(items.size() - 1);
                                    for (int i = 1; i < items.size(); i++) {
                                        additionalSkus.add(items.get(i).getSku());
                                        additionalSkuTypes.add(items.get(i).getType());
                                    }
                                    extraParams.putStringArrayList("additionalSkus", additionalSkus);
                                    extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                                // Taken from the hosting activity's launching intent. A package
                                // that is not installed is sent with the version text "package not
                                // found".
                                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                    String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                    extraParams.putString("proxyPackage", proxyPackage);
                                    try {
                                        extraParams.putString("proxyPackageVersion",
                                                clientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        extraParams.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                // Example: with clientImpl.n and clientImpl.k both true but an
                                // empty package name, 9 is chosen, not 15.
                                int apiVersion;
                                if (clientImpl.n && hasPackageName) {
                                    apiVersion = 15;
                                } else if (clientImpl.k) {
                                    apiVersion = 9;
                                } else {
                                    apiVersion = purchaseParams.vrPurchaseFlow ? 7 : 6;
                                }
                                buyIntentCall = new BuyIntentTask(clientImpl, apiVersion, firstSku, skuType,
                                        purchaseParams, extraParams);
                            } else {
                                buyIntentCall = new BillingTask(clientImpl, firstSku, skuType);
                            }
                            // Passes no timeout callback here. Instead the get below waits at most
                            // 5000 ms and blocks the thread running this listener.
                            Future<?> future = clientImpl.g(buyIntentCall, 5000L, null, clientImpl.c);
                            try {
                                Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int code = BillingUtil.getResponseCode(buyIntentBundle, "BillingClient");
                                String debugMessage = BillingUtil.getDebugMessage(buyIntentBundle, "BillingClient");
                                // A non-zero code is reported through clientImpl.e and returns, so
                                // no toast is shown.
                                if (code != 0) {
                                    BillingUtil.warn("BillingClient", "Unable to buy item, Error response code: " + code);
                                    BillingStatus errorResult = new BillingStatus();
                                    errorResult.responseCode = code;
                                    errorResult.debugMessage = debugMessage;
                                    clientImpl.e(errorResult);
                                    return;
                                }
                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                activity.startActivity(intent);
                            } catch (TimeoutException | CancellationException e) {
                                // A timeout or cancellation is reported as SERVICE_TIMEOUT.
                                BillingUtil.warn("BillingClient", "Time out while launching billing flow: ; for sku: "
                                        + skuNames + "; try to reconnect");
                                responseCode = BillingStatuses.SERVICE_TIMEOUT;
                                break launch;
                            } catch (Exception e) {
                                // Any other failure keeps the initial SERVICE_DISCONNECTED as the
                                // reported status.
                                BillingUtil.warn("BillingClient", "Exception while launching billing flow: ; for sku: "
                                        + skuNames + "; try to reconnect");
                                break launch;
                            }
                            responseCode = BillingStatuses.OK;
                            return;
                        }
                        clientImpl.e(responseCode);
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.premium_error_flow, Toast.LENGTH_SHORT).show();

                } else {
                    // A failed details query shows its debug message, which may be empty.
                    Toast.makeText(activity.getApplicationContext(),
                            " Error " + billingResult.debugMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Follows the acknowledge path: a status known at once is passed to the listener with a
        // null list.
        BillingClientImpl clientImpl = (BillingClientImpl) billingClient;
        BillingStatus queryResult;
        if (!clientImpl.isReady()) {
            queryResult = BillingStatuses.SERVICE_DISCONNECTED;
        } else if (TextUtils.isEmpty("inapp")) {
            BillingUtil.warn("BillingClient", "Please fix the input params. SKU type can't be empty.");
            queryResult = BillingStatuses.EMPTY_SKU_TYPE;
        } else {
            List<SkuEntry> skuEntries = new ArrayList<>();
            for (String sku : skusToQuery) {
                // Any empty SKU throws before a query is submitted.
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skuEntries.add(new SkuEntry(sku));
            }
            // a running query answers the listener itself
            if (clientImpl.g(new SkuDetailsQuery(clientImpl, "inapp", skuEntries, skuDetailsResponseListener), 30000L,
                    new SkuDetailsTimeout(skuDetailsResponseListener), clientImpl.d()) != null) {
                // A non-null future means the query, or its 30000 ms timeout, will call the
                // listener.
                return;
            }
            queryResult = clientImpl.f();
        }
        skuDetailsResponseListener.onSkuDetailsResponse(queryResult, null);

    }

    // Receives the updates made to the user's purchases
    public void onPurchasesUpdated(BillingStatus billingResult,
                                   List<Purchase> purchases) {

        // The loop body runs at most once and handles the whole list. An empty list therefore does
        // nothing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {

                handlePurchases(purchases);
                break;
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //ITEM_ALREADY_OWNED ,queryPurchases() -> Restoring purchase state
            List<Purchase> list = billingClient.queryPurchases(BillingClient.SkuType.INAPP).a;

            // For an owned item, the owned purchases are queried again so that state is restored.
            // A null list is ignored.
            if(list != null)
                 handlePurchases(list);
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.premium_user_purchase_cancelled, Toast.LENGTH_SHORT).show();
        } else {
            // Handle any other error codes.
            Toast.makeText(activity.getApplicationContext(),
                    "Error " + billingResult.debugMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background. A
     * getBoolean right after sees the new value.
     */
    public final void savePremiumStatus(boolean isPremium)
    {

        SharedPreferences.Editor editor = RaspManager.preferences.edit();
        editor.putBoolean("DEFAULT_PREFERENCE", isPremium);
        editor.apply();
    }

}
