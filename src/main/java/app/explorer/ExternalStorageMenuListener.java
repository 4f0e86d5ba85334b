/*
 * Menu handler that lists the primary external storage directory when it is not removable, and the
 * data directory otherwise; it returns false, so the click is not reported as consumed.
 */
package app.explorer;

import android.os.Environment;
import android.view.MenuItem;

public final class ExternalStorageMenuListener implements MenuItem.OnMenuItemClickListener {
    public final ExplorerFragment fragment;

    public ExternalStorageMenuListener(ExplorerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (!Environment.isExternalStorageRemovable()) {
            fragment.listDirectory(Environment.getExternalStorageDirectory());
        } else {
            fragment.listDirectory(Environment.getDataDirectory());
        }
        return false;
    }
}
