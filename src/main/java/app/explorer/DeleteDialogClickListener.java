/*
 * Carries out a confirmed delete for either the local or the remote file list and then dismisses
 * the confirmation dialog. Local deletion runs through ExplorerFragment's static FileOperationTask
 * slot and refreshes the explorer when done. Remote deletion hands the remote selection to a new
 * FtpTransfer task on the browser's SFTP session. Both paths reset their list to single choice and
 * hide its action buttons.
 */
package app.explorer;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import app.model.ExplorerMode;
import app.model.FileOperation;
import app.ssh.FtpTransfer;
import app.ssh.SftpExplorer;
import app.ui.FileUtils;

/**
 * Positive button of the delete confirmation. local picks local deletion (true) or remote
 * deletion (false).
 */
public final class DeleteDialogClickListener implements DialogInterface.OnClickListener {
    public final ExplorerFragment fragment;
    public final boolean local;

    public DeleteDialogClickListener(ExplorerFragment fragment, boolean local) {
        this.fragment = fragment;
        this.local = local;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (local) {
            // currentOperation and runningTask are static, so all explorer fragments share them; a
            // still-running earlier task is cancelled before the slot is reused.
            ExplorerFragment.currentOperation = ExplorerMode.DELETE;
            fragment.pendingFiles = fragment.getSelected(true);
            if (!(ExplorerFragment.runningTask == null || ExplorerFragment.runningTask.getStatus() != AsyncTask.Status.RUNNING)) {
                ExplorerFragment.runningTask.cancel(true);
            }
            // Kind 1 only labels the callback; its onFinished calls refreshAll for any kind.
            CameraRecordingCallback cameraRecordingCallback = new CameraRecordingCallback(fragment, 1);
            ExplorerFragment.runningTask = new ExplorerFragment.FileOperationTask(fragment.pendingFiles, fragment.sourceDir, fragment.currentDir, cameraRecordingCallback);
            ExplorerFragment.runningTask.execute(new Void[0]);
            // Leaving multi-select and clearing the entries' selected flags happens right after
            // execute, without waiting for the task to finish.
            fragment.localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            fragment.localButtons.setVisibility(View.GONE);
            FileUtils.clearFlags(fragment.localEntries);
        } else {
            fragment.clipboardFiles = fragment.getSelected(false);
            SftpExplorer sftpExplorer = fragment.remoteBrowser;
            FtpTransfer ftpTransfer = new FtpTransfer(sftpExplorer.context, sftpExplorer.session, sftpExplorer.sftpChannel, sftpExplorer, sftpExplorer.listCallback);
            ftpTransfer.task.op = FileOperation.DELETE;
            ftpTransfer.task.selectedItems = fragment.clipboardFiles;
            if (ftpTransfer.task.getStatus() == AsyncTask.Status.RUNNING) {
                while (!ftpTransfer.task.isCancelled()) {
                    ftpTransfer.task.cancel(true);
                }
            }
            ftpTransfer.task.execute(new Void[0]);
            fragment.remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            fragment.remoteButtons.setVisibility(View.GONE);
            fragment.remoteBrowser.releaseEntries();
        }
        // Dismissed on both branches once the work has been started.
        dialog.dismiss();
    }
}
