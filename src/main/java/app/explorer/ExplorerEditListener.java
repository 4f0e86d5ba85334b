/*
 * Routes clicks from the explorer's buttons to actions on one ExplorerFragment, picking the action
 * by the integer given at construction. The local-list actions mostly set the static
 * currentOperation and record the current selection in pendingFiles for a later paste or task. The
 * remote actions work on clipboardFiles and start FtpTransfer tasks through the fragment's remote
 * browser. A remote copy here, like the remote cut in ExplorerToolbarListener, only records the
 * selection and remoteMoveMode; action 9 then pastes them as one COPY task.
 */
package app.explorer;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Vector;

import app.model.ExplorerMode;
import app.model.FileOperation;
import app.ssh.FtpTransfer;
import app.ssh.SftpExplorer;
import app.ui.FileUtils;

public final class ExplorerEditListener implements View.OnClickListener {
    public final int action;
    public final ExplorerFragment explorer;

    public ExplorerEditListener(ExplorerFragment explorer, int action) {
        this.action = action;
        // The switch has only a default branch, so every action value stores the fragment the same
        // way.
        switch (action) {
            default:
                this.explorer = explorer;
        }
    }

    @Override
    public final void onClick(View v) {
        // Any action outside 0 to 9 falls to the default branch.
        switch (this.action) {
            case 0:
                ExplorerFragment fragment = this.explorer;
                // A new folder can be created only when a session exists and it is connected.
                if (fragment.sshSession != null && fragment.sshSession.isConnected()) {
                    fragment.showNameDialog(ExplorerFragment.DialogType.OP_MKDIR);
                }
                return;
            case 1:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.RENAME;
                // Only the first selected local entry's name seeds the rename dialog; with nothing
                // selected no dialog appears.
                if (fragment.getSelected(true).size() > 0) {
                    fragment.createRenameDialog(fragment.getSelected(true).get(0).name, true).show();
                }
                return;
            case 2:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.SELECT_NONE;
                fragment.setAllSelected(false, true);
                // pendingFiles is re-read after deselecting so it reflects the selection as it now
                // stands.
                fragment.pendingFiles = fragment.getSelected(true);
                return;
            case 3:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.CUT;
                // Nothing is moved here; the paste action in ExplorerToolbarListener later hands
                // pendingFiles to a FileOperationTask.
                fragment.pendingFiles = fragment.getSelected(true);
                fragment.localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                return;
            case 4:
                fragment = this.explorer;
                fragment.createDeleteDialog(true).show();
                return;
            case 5:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.REFRESH;
                // Re-lists currentDir in place without changing directory.
                fragment.listDirectory(fragment.currentDir);
                return;
            case 6:
                fragment = this.explorer;
                fragment.remoteBrowser.changeDirectory("", fragment.showHidden);
                return;
            case 7:
                fragment = this.explorer;
                fragment.setAllSelected(true, false);
                // Selects every remote entry and snapshots them as the remote clipboard.
                fragment.clipboardFiles = fragment.getSelected(false);
                return;
            case 8:
                fragment = this.explorer;
                fragment.clipboardFiles = fragment.getSelected(false);
                // remoteMoveMode is the move flag for the remote paste. false here means copy,
                // and the cut button sets true.
                fragment.remoteMoveMode = false;
                fragment.remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                return;
            case 9:
                fragment = this.explorer;
                SftpExplorer sftpExplorer = fragment.remoteBrowser;
                Vector files = fragment.clipboardFiles;
                // moveMode is whatever the last remote copy (false) or cut (true) click left, so
                // one COPY task serves both copy and move.
                boolean moveMode = fragment.remoteMoveMode;
                // A fresh transfer per click, since an AsyncTask instance can be executed only
                // once.
                FtpTransfer ftpTransfer = new FtpTransfer(sftpExplorer.context, sftpExplorer.session, sftpExplorer.sftpChannel, sftpExplorer, sftpExplorer.listCallback);
                ftpTransfer.task.op = FileOperation.COPY;
                ftpTransfer.task.selectedItems = files;
                ftpTransfer.task.moveMode = moveMode;
                if (ftpTransfer.task.getStatus() == AsyncTask.Status.RUNNING) {
                    while (!ftpTransfer.task.isCancelled()) {
                        ftpTransfer.task.cancel(true);
                    }
                }
                ftpTransfer.task.execute(new Void[0]);
                fragment.remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                fragment.remoteButtons.setVisibility(View.GONE);
                fragment.remoteBrowser.releaseEntries();
                return;
            default:
                fragment = this.explorer;
                // Default branch: the remote selection becomes clipboardFiles and is transferred
                // under SEND_TO_REMOTE with the local currentDir as targetFolder.
                fragment.clipboardFiles = fragment.getSelected(false);
                SftpExplorer browser = fragment.remoteBrowser;
                File currentDir = fragment.currentDir;
                FtpTransfer transfer = new FtpTransfer(browser.context, browser.session, browser.sftpChannel, browser, browser.listCallback);
                transfer.task.targetFolder = currentDir;
                transfer.task.op = FileOperation.SEND_TO_REMOTE;
                transfer.task.selectedItems = fragment.clipboardFiles;
                if (transfer.task.getStatus() == AsyncTask.Status.RUNNING) {
                    while (!transfer.task.isCancelled()) {
                        transfer.task.cancel(true);
                    }
                }
                transfer.task.execute(new Void[0]);
                fragment.remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                fragment.remoteButtons.setVisibility(View.GONE);
                fragment.remoteBrowser.releaseEntries();
                // Both lists leave selection mode: the remote one through releaseEntries, the
                // local one by clearing flags and then emptying localEntries.
                FileUtils.clearFlags(fragment.localEntries);
                fragment.localEntries.clear();
                return;
        }
    }
}
