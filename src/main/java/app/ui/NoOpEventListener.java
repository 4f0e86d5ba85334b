/*
 * Meets the Google Mobile Ads initialization-complete callback while ignoring the status passed
 * in. One shared INSTANCE serves every caller.
 */
package app.ui;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class NoOpEventListener implements OnInitializationCompleteListener {

    public static final NoOpEventListener INSTANCE = new NoOpEventListener();

    @Override
    public final void onInitializationComplete(InitializationStatus data) {
    }
}
