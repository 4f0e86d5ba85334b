package premium;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import billing.BillingStatus;
import billing.SetupListener;

/**
 * Used after a reconnect. Once setup succeeds it starts the purchase flow directly, and any
 * failure is shown with its debug message.
 */
public class PremiumSetupListener implements SetupListener {

    public final PremiumBilling
            premiumBilling;

    public PremiumSetupListener(PremiumBilling premiumBill)
    {
        premiumBilling = premiumBill;
    }

    @Override
    public void onBillingSetupFinished(BillingStatus billingResult) {

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            premiumBilling.launchPurchaseFlow();


        } else {
            Toast.makeText(premiumBilling.activity.getApplicationContext(),
                    "Error " + billingResult.debugMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A disconnect is ignored; a later button click builds a new client.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }
}
