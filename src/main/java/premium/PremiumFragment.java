/*
 * Shows whether the stored premium flag is set and lets the user buy the premium item.
 * onCreateView creates a PremiumBilling for the hosting activity and this view, then wires the OK
 * button: a ready client starts the purchase flow directly, otherwise a new client is built,
 * stored in that PremiumBilling and connected with a PremiumSetupListener that starts the flow
 * after setup.
 */
package premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import app.ui.FileUtils;

public class PremiumFragment extends Fragment {

    public PremiumBilling
            premiumBilling;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.premium_fragment,container, false);
        setHasOptionsMenu( true );
        final FragmentActivity fa = getActivity();

        // A new PremiumBilling and billing connection are made on each view creation, including
        // after activity.recreate().
        premiumBilling = new PremiumBilling(fa, v);


        // Read before the connection finishes, so the status shown can lag behind the restore done
        // in the setup callback until the activity is recreated.
        boolean isPremium = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        int message = (isPremium) ? R.string.premium_premium_version:
                R.string.premium_free_version;

        ((TextView) v.findViewById(R.id.edPremiumStatus)).setText(getString(message));
        Toast.makeText(v.getContext(), getString(message), Toast.LENGTH_SHORT).show();

        TextView btnOk;
        btnOk = (TextView) v.findViewById(R.id.btnPremiumOk);

        // Logic to handle ok button click
        btnOk.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try {
                    PremiumBilling billing = premiumBilling;
                    FileUtils.decodeKey(FileUtils.encodedKey, "YOUR_KEY_PASSPHRASE");
                    // isReady is false while the first connection is still setting up or after it
                    // has dropped; either way a new client replaces the old one.
                    if (billing.billingClient.isReady()) {
                        billing.launchPurchaseFlow();
                    } else {
                        // reconnect, then launch the purchase once set up
                        Context context = billing.view.getContext();
                        // Uses the view's context, not the application context as the constructor
                        // does. The new client reports purchases to the same PremiumBilling, and the
                        // listener launches the purchase once setup succeeds.
                        BillingClient client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(billing).build();
                        billing.billingClient = client;
                        client.startConnection(new PremiumSetupListener(billing));
                    }
                }
                catch (Throwable thrown)
                {
                    // Any failure, including a checked IOException from key decoding, leaves the
                    // click handler unchanged and unwrapped.
                    throw sneakyThrow(thrown);
                }
            }
        });
        return v;
    }

    // Rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so this cast lets a checked
        // throwable escape a method that declares none.
        throw (T) thrown;
    }
}
