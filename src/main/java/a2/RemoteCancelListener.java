package a2;

import android.content.DialogInterface;

import app.ssh.FtpTransfer;

/**
 * Cancel button of the transfer progress dialog: the running transfer stops at its next chunk.
 */
public final class RemoteCancelListener implements DialogInterface.OnClickListener {
    public final FtpTransfer.FtpAsyncTask task;

    public RemoteCancelListener(FtpTransfer.FtpAsyncTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = true;
    }
}
