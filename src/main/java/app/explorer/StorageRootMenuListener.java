/*
 * Menu handler that lists a storage root: the external storage directory when it is removable,
 * otherwise /storage if that exists. When neither applies it lists nothing. It always returns
 * false, leaving the click unconsumed.
 */
package app.explorer;

import android.os.Environment;
import android.view.MenuItem;

import java.io.File;

public final class StorageRootMenuListener implements MenuItem.OnMenuItemClickListener {
    public final ExplorerFragment fragment;

    public StorageRootMenuListener(ExplorerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        File directory = new File("/storage");
        if (Environment.isExternalStorageRemovable()) {
            directory = Environment.getExternalStorageDirectory();
        } else if (!directory.exists()) {
            return false;
        }
        fragment.listDirectory(directory);
        return false;
    }
}
