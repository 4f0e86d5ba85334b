/*
 * Stateless dialog button listener that dismisses the dialog whatever button was pressed; one
 * shared INSTANCE serves every dialog.
 */
package app.explorer;

import android.content.DialogInterface;

public final class CloseDialogListener implements DialogInterface.OnClickListener {
    public static final CloseDialogListener INSTANCE = new CloseDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
