/*
 * Handles the overwrite-or-add import dialog: either button returns the chosen file's URI to the
 * picker's caller, along with the choice, and finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelnenia.raspmanager.SelectFileExplorerActivity;

public final class ImportOverwriteListener implements DialogInterface.OnClickListener {

    public final SelectFileExplorerActivity activity;
    public final Uri uri;

    public ImportOverwriteListener(SelectFileExplorerActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean replaceAll = false;
        // Any other button, such as neutral, does nothing and leaves the activity open.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Overwrite sets the flag and falls through to the shared return path, so add
                // sends IMPORT_CONNECTIONS_REPLACE_ALL as false.
                replaceAll = true;
                // fall through
            case DialogInterface.BUTTON_NEGATIVE: {
                activity.intent.putExtra("SELECTED_FILE", uri.toString());
                activity.intent.putExtra("IMPORT_CONNECTIONS_REPLACE_ALL", replaceAll);
                activity.setResult(Activity.RESULT_OK, activity.intent);
                activity.finish();
                break;
            }
        }
    }
}
