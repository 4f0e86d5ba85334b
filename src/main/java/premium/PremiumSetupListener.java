/*
 * Connection callback used when the fragment rebuilds the billing client: on successful setup it
 * starts the purchase flow through the shared PremiumBilling, otherwise it shows the debug
 * message.
 */
package premium;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class PremiumSetupListener implements BillingClientStateListener {

    public final PremiumBilling
            premiumBilling;

    public PremiumSetupListener(PremiumBilling premiumBill)
    {
        premiumBilling = premiumBill;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // launchPurchaseFlow reads the client from the PremiumBilling field, which the
            // fragment has already set to this newly connected client.
            premiumBilling.launchPurchaseFlow();


        } else {
            Toast.makeText(premiumBilling.activity.getApplicationContext(),
                    "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
