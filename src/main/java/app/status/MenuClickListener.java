/*
 * Handles a click on one of the status screen's menu actions, chosen by the mode given at
 * construction. Mode 0 starts a new SSH connection whose callback updates the fragment, and any
 * other mode opens the shutdown confirmation dialog built by the fragment.
 */
package app.status;

import android.view.View;

import com.pelnenia.raspmanager.R;

public final class MenuClickListener implements View.OnClickListener {
    public final int mode;
    public final StatusFragment fragment;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // reconnect, then show the loading bar
                // Mode 4 takes the default branch of MetricsResultListener.onConnected, which
                // stores the session and calls refreshStatus.
                MetricsResultListener connectListener = new MetricsResultListener(fragment, 4);
                fragment.sshManager.connect(connectListener);
                fragment.loadingBar.setVisibility(View.VISIBLE);
                return;
            }
            default: {
                // Every other mode builds the dialog from string resources, with the
                // btnYesWithSudo, btnYes and btnNo labels in that order, and shows it at once.
                fragment.showConfirmDialog(fragment.getString(R.string.confirm_dialog_shutdown_title),
                        fragment.getString(R.string.confirm_dialog_shutdown_message),
                        fragment.getString(R.string.btnYesWithSudo), fragment.getString(R.string.btnYes),
                        fragment.getString(R.string.btnNo), false).show();
                return;
            }
        }
    }

    public MenuClickListener(StatusFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
}
