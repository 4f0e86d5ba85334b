/*
 * Dismisses the dialog on any button press; a single shared INSTANCE works because the listener
 * keeps no state.
 */
package app.explorer;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
