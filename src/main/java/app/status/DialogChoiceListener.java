/*
 * Handles a click on a confirmation dialog button by calling either reboot or halt on the status
 * fragment and then dismissing that dialog. The fragment, the reboot-or-halt choice and the dialog
 * are fixed at construction, and mode only decides which boolean the fragment call receives.
 */
package app.status;

import android.app.AlertDialog;
import android.view.View;

public final class DialogChoiceListener implements View.OnClickListener {
    public final int mode;
    public final StatusFragment fragment;
    public final boolean rebootSelected;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        // Mode 0 passes false to reboot or halt; any other mode passes true.
        switch (mode) {
            case 0:
                if (rebootSelected) {
                    fragment.reboot(false);
                } else {
                    fragment.halt(false);
                }
                dialog.dismiss();
                return;

            default:
                if (rebootSelected) {
                    fragment.reboot(true);
                } else {
                    fragment.halt(true);
                }
                dialog.dismiss();
                return;
        }
    }

    public DialogChoiceListener(StatusFragment fragment, boolean reboot, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.rebootSelected = reboot;
        this.dialog = dialog;
    }
}
