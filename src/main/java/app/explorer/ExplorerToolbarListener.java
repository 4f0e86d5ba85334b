/*
 * Routes the explorer's other buttons to actions on one ExplorerFragment by the integer given at
 * construction, alongside ExplorerEditListener. Local actions set the static currentOperation and
 * record pendingFiles. Paste (3) then runs them as a FileOperationTask held in the static
 * pasteTask slot, with a callback that refreshes the explorer when it finishes. Remote actions
 * record clipboardFiles or open rename and delete dialogs, and cut sets remoteMoveMode for the
 * later remote paste. Any other action value treats the clicked view's content description as a
 * local directory to list.
 */
package app.explorer;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import app.model.ExplorerMode;
import app.model.FileOperation;
import app.ssh.FtpTransfer;
import app.ssh.SftpExplorer;
import app.ui.FileUtils;

public final class ExplorerToolbarListener implements View.OnClickListener {
    public final int action;
    public final ExplorerFragment explorer;

    public ExplorerToolbarListener(ExplorerFragment explorer, int action) {
        this.action = action;
        // Only a default branch, so every action stores the fragment alike.
        switch (action) {
            default:
                this.explorer = explorer;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                ExplorerFragment fragment;
                fragment = this.explorer;
                fragment.showNameDialog(ExplorerFragment.DialogType.OP_GETLINK);
                return;
            case 1:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.SELECT_ALL;
                fragment.setAllSelected(true, true);
                fragment.pendingFiles = fragment.getSelected(true);
                return;
            case 2:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.COPY;
                // Copy only records the mode and selection; the paste action reads pendingFiles
                // later.
                fragment.pendingFiles = fragment.getSelected(true);
                fragment.localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                return;
            case 3:
                fragment = this.explorer;
                // pasteTask is static and shared, so a running earlier paste is cancelled before
                // it is replaced.
                if (!(ExplorerFragment.pasteTask == null || ExplorerFragment.pasteTask.getStatus() != AsyncTask.Status.RUNNING)) {
                    ExplorerFragment.pasteTask.cancel(true);
                }
                // Kind 0 is not read by the callback; it refreshes the explorer on finish.
                CameraRecordingCallback cameraRecordingCallback = new CameraRecordingCallback(fragment, 0);
                ExplorerFragment.pasteTask = new ExplorerFragment.FileOperationTask(fragment.pendingFiles, fragment.sourceDir, fragment.currentDir, cameraRecordingCallback);
                ExplorerFragment.pasteTask.execute(new Void[0]);
                fragment.localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                fragment.localButtons.setVisibility(View.GONE);
                // Selection is cleared as soon as the task starts, not when it finishes.
                FileUtils.clearFlags(fragment.localEntries);
                return;
            case 4:
                fragment = this.explorer;
                // Resets currentDir to localPath and lists it.
                fragment.currentDir = new File(fragment.localPath);
                fragment.listDirectory(fragment.currentDir);
                return;
            case 5:
                fragment = this.explorer;
                ExplorerFragment.currentOperation = ExplorerMode.SEND_REMOTE;
                fragment.pendingFiles = fragment.getSelected(true);
                SftpExplorer sftpExplorer = fragment.remoteBrowser;
                // The transfer uses sourceDir, not currentDir, as its local folder.
                File sourceDir = fragment.sourceDir;
                FtpTransfer ftpTransfer = new FtpTransfer(sftpExplorer.context, sftpExplorer.session, sftpExplorer.sftpChannel, sftpExplorer, sftpExplorer.listCallback);
                ftpTransfer.task.localFolder = sourceDir;
                ftpTransfer.task.op = FileOperation.RECEIVE_LOCAL_FILE;
                ftpTransfer.task.selectedItems = fragment.pendingFiles;
                if (ftpTransfer.task.getStatus() == AsyncTask.Status.RUNNING) {
                    while (!ftpTransfer.task.isCancelled()) {
                        ftpTransfer.task.cancel(true);
                    }
                }
                ftpTransfer.task.execute(new Void[0]);
                fragment.localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                fragment.localButtons.setVisibility(View.GONE);
                FileUtils.clearFlags(fragment.localEntries);
                return;
            case 6:
                fragment = this.explorer;
                if (fragment.getSelected(false).size() > 0) {
                    // Only the first selected remote entry's name seeds the rename dialog; nothing
                    // opens with no selection.
                    fragment.createRenameDialog(fragment.getSelected(false).get(0).name, false).show();
                }
                return;
            case 7:
                fragment = this.explorer;
                fragment.setAllSelected(false, false);
                fragment.clipboardFiles = fragment.getSelected(false);
                return;
            case 8:
                fragment = this.explorer;
                fragment.clipboardFiles = fragment.getSelected(false);
                // true marks the recorded selection as a move for ExplorerEditListener's remote
                // paste, which passes it on as moveMode.
                fragment.remoteMoveMode = true;
                fragment.remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                return;
            case 9:
                fragment = this.explorer;
                fragment.createDeleteDialog(false).show();
                return;
            default:
                fragment = this.explorer;
                // Any action outside 0 to 9 reads a path from the view's content description, e.g.
                // a view described as /sdcard/Download lists that folder, so the view must carry
                // one.
                fragment.currentDir = new File(v.getContentDescription().toString());
                fragment.listDirectory(fragment.currentDir);
                return;
        }
    }
}
