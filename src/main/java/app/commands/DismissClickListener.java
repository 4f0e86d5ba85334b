/*
 * Stateless dialog button handler that only closes the dialog; with no fields, the single INSTANCE
 * can serve every caller.
 */
package app.commands;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
