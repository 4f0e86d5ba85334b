package app.view;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Pass-through listener: apply returns the very insets object it receives.
 */
public final class DefaultWindowInsets implements ButtonListener {
  public static final DefaultWindowInsets INSTANCE = new DefaultWindowInsets();

  @Override
  public final InsetsPayload apply(InsetsPayload windowInsets) {
    // Reads the shared view map; the value itself is not used
    WeakHashMap<View, String> viewNames = ViewSupport.viewNames;
    return windowInsets;
  }
}
