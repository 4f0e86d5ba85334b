package app.status;

import android.os.Handler;
import android.view.View;

import com.pelnenia.raspmanager.R;

/**
 * Mode 0 reconnects the SSH session. Any other mode asks for confirmation before a shutdown.
 */
public final class MenuClickListener implements View.OnClickListener {
    public final int mode;
    public final StatusFragment fragment;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // reconnect, then show the loading bar
                StatusFragment status = this.fragment;
                // Mode 4 takes the default branch of MetricsResultListener.onConnected, which
                // stores the session and calls refreshStatus.
                MetricsResultListener connectListener = new MetricsResultListener(status, 4);
                status.sshManager.connect(connectListener);
                status.loadingBar.setVisibility(View.VISIBLE);
                return;
            }
            default: {
                StatusFragment status = this.fragment;
                Handler handler = StatusFragment.handler;
                status.showConfirmDialog(status.getString(R.string.confirm_dialog_shutdown_title),
                        status.getString(R.string.confirm_dialog_shutdown_message),
                        status.getString(R.string.btnYesWithSudo), status.getString(R.string.btnYes),
                        status.getString(R.string.btnNo), false).show();
                return;
            }
        }
    }

    public MenuClickListener(StatusFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
}
