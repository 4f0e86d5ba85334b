/*
 * Stateless dialog button listener that dismisses the dialog whichever button was pressed, shared
 * through its single instance.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener{
    public static final DismissDialogListener instance = new DismissDialogListener();
    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
    }
}
