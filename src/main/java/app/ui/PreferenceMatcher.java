/*
 * Checks whether the fragment's string resource for titleId equals the expected text. A null
 * expected value throws NullPointerException.
 */
package app.ui;

import app.explorer.ExplorerFragment;

public final class PreferenceMatcher {

    public static boolean matchesPreference(ExplorerFragment fragment, int titleId, String expected) {
        String title = fragment.getResources().getString(titleId);
        return expected.equals(title);
    }
}
