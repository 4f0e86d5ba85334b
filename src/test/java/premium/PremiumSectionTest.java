/*
 * Drives MainActivity under Robolectric and checks the Premium screen and the ad banners against
 * the DEFAULT_PREFERENCE flag in RaspManager.preferences, with no billing service available. Each
 * test calls start first, because open and premium rely on main and on the preferences it
 * prepares. open switches sections by clicking the drawer list and then runs the main looper.
 * tearDown shuts down whatever controller the last start built. The purchase test calls
 * PremiumBilling.onPurchasesUpdated directly, so a purchase is judged without any store.
 */
package premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Premium section and the ad banners from the app's start; no store runs here. */
@RunWith(RobolectricTestRunner.class)
public class PremiumSectionTest {

    /**
     * Holds the activity from the latest start so tearDown can pause, stop and destroy it; it
     * stays null if a test fails before start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void start() {
        // Writes 61 under PREF_PREVIOUS_CHANGELOG with a synchronous commit before the activity is
        // built, so MainActivity reads the value when it starts.
        RaspManager.preferences.edit().putInt("PREF_PREVIOUS_CHANGELOG", 61).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void open(int section) {
        // The section index is passed as both position and id, with no clicked view, then the
        // looper is idled so the posted fragment change runs before the caller reads any view.
        main.drawerList.performItemClick(null, section, section);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean premium() {
        // An unset flag reads as false, so a fresh run counts as the free version.
        return RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
    }

    @After
    public void tearDown() {
        // The null check covers a test that failed before start built a controller.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void freeVersionAndBuyAnswersUnavailable() {
        start();
        open(5);
        PremiumFragment fragment = (PremiumFragment) main.premiumFragment;
        assertEquals("Free version", ((TextView) fragment.getView().findViewById(R.id.edPremiumStatus)).getText().toString());
        // The buy click is answered on the main looper, so it is idled before the toast is read;
        // only the start of the toast text is compared.
        fragment.getView().findViewById(R.id.btnPremiumOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error Billing service unavailable"));
        assertFalse(premium());
    }

    @Test
    public void purchaseWithBadSignatureIsRefused() throws Exception {
        start();
        open(5);
        PremiumBilling billing = ((PremiumFragment) main.premiumFragment).premiumBilling;
        // The JSON has a product id, purchaseState 0 and acknowledged true, so only the signature
        // check can turn it down.
        Purchase purchase = new Purchase("{\"productId\":\"premium_raspmanager_item\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "c2lnbmF0dXJl");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        assertEquals("Error : Invalid Purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(premium());
    }

    @Test
    public void bannersShowUnlessPremium() {
        start();
        // The list order follows the drawer positions 0 to 4, because open(i) uses the index as
        // the drawer position.
        List<Fragment> sections = Arrays.asList(main.statusFragment, main.explorerFragment, main.terminalFragment,
                main.cameraFragment, main.gpioFragment);
        for (int i = 0; i < sections.size(); i++) {
            open(i);
            assertEquals("section " + i, View.VISIBLE, sections.get(i).getView().findViewById(R.id.adView).getVisibility());
        }

        // Turning the flag on is followed by pause and resume, so gpioFragment, the last one
        // opened and still shown, reads the flag again and hides its banner.
        RaspManager.preferences.edit().putBoolean("DEFAULT_PREFERENCE", true).commit();
        controller.pause().resume();
        assertEquals(View.GONE, main.gpioFragment.getView().findViewById(R.id.adView).getVisibility());
        controller.pause().stop().destroy();
        // A new activity brings new fragment objects, so each one is opened to give it a view, and
        // the list is built again from the new MainActivity before it is checked.
        start();
        for (int i = 0; i < sections.size(); i++) {
            open(i);
        }
        sections = Arrays.asList(main.statusFragment, main.explorerFragment, main.terminalFragment,
                main.cameraFragment, main.gpioFragment);
        for (int i = 0; i < sections.size(); i++) {
            assertEquals("section " + i, View.GONE, sections.get(i).getView().findViewById(R.id.adView).getVisibility());
        }
    }
}
