package app.ui;

import android.content.DialogInterface;

import app.ssh.FtpTransfer;

import com.pelnenia.raspmanager.MainActivity;

/**
 * One dialog button listener shared by two owners; kind is set by the constructor.
 */
public final class DeleteConnectionListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final int kind;

    public DeleteConnectionListener(MainActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public DeleteConnectionListener(FtpTransfer.FtpAsyncTask task) {
        this.kind = 1;
        this.target = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // delete the chosen connection
                MainActivity activity = (MainActivity) target;
                activity.connectionsDb.deleteConnection(activity.connectionId);
                activity.refreshConnections();
                break;
            }
            default: {
                // cancel the transfer: it stops at its next chunk
                ((FtpTransfer.FtpAsyncTask) target).cancelled = true;
                break;
            }
        }
    }
}
