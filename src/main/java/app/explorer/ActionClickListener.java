/*
 * Handles two unrelated clicks behind one View.OnClickListener, chosen by kind when the object is
 * built. With kind 0 it confirms the explorer's text dialog. The typed text becomes either a new
 * remote folder name or a link to download, each run as a fresh FtpTransfer task bound to the
 * fragment's SFTP session, and the dialog is then dismissed. Any other kind opens the disk popup
 * menu anchored to the given button, and its item clicks go to a WidgetRestartCallback carrying
 * the operation and code strings. The four Object fields are cast back to the types the matching
 * constructor stored, so they must stay in step with kind.
 */
package app.explorer;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;

import androidx.appcompat.widget.PopupMenu;

import app.model.FileOperation;
import app.ssh.FtpTransfer;
import app.ssh.SftpExplorer;
import app.status.DiskInfoView;
import app.ui.WidgetRestartCallback;

public final class ActionClickListener implements View.OnClickListener {
    // 0: confirm button of the name/link dialog, 1: disk popup menu button
    public final int kind;
    /**
     * host, widget, firstArg and secondArg hold the constructor arguments in order; their real
     * types depend on kind and are restored by casts in onClick.
     */
    public final Object host;
    public final Object widget;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Disk popup form: kind 1 sends onClick to its default branch, which builds the menu.
     */
    public ActionClickListener(DiskInfoView view, ImageButton imageButton, String operation, String code) {
        this.kind = 1;
        this.host = view;
        this.widget = imageButton;
        this.firstArg = operation;
        this.secondArg = code;
    }

    /**
     * Dialog form: kind 0, and the dialog is dismissed only after a task has been started.
     */
    public ActionClickListener(ExplorerFragment fragment, EditText editText, ExplorerFragment.DialogType dialogType, AlertDialog dialog) {
        this.kind = 0;
        this.host = fragment;
        this.widget = editText;
        this.firstArg = dialogType;
        this.secondArg = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ExplorerFragment explorerFragment = (ExplorerFragment) this.host;
                EditText editText = (EditText) this.widget;
                ExplorerFragment.DialogType dialogType = (ExplorerFragment.DialogType) this.firstArg;
                AlertDialog alertDialog = (AlertDialog) this.secondArg;
                // The field is read at click time, so whatever it holds when the button is pressed
                // is used.
                String text = editText.getText().toString();
                // Ordinal 0 is handled as a folder name (CREATE_FOLDER) and ordinal 1 as a
                // download link (DOWNLOAD_REMOTE); any other ordinal returns without starting
                // anything or dismissing the dialog.
                switch (dialogType.ordinal()) {
                    case 0:
                        // Empty input shows a toast and returns before the dismiss, so the dialog
                        // stays open for another try.
                        if (text.isEmpty()) {
                            Toast.makeText(explorerFragment.rootView.getContext(), explorerFragment.getResources().getString(R.string.get_name_dir_dialog_no_name), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SftpExplorer sftpExplorer = explorerFragment.remoteBrowser;
                        // A new FtpTransfer is made on every click because an AsyncTask can be
                        // executed only once; it reuses the browser's session, channel and list
                        // callback.
                        FtpTransfer ftpTransfer = new FtpTransfer(sftpExplorer.context, sftpExplorer.session, sftpExplorer.sftpChannel, sftpExplorer, sftpExplorer.listCallback);
                        // The task's fields are filled before execute, which starts the task.
                        ftpTransfer.task.newFolderName = text;
                        ftpTransfer.task.op = FileOperation.CREATE_FOLDER;
                        if (ftpTransfer.task.getStatus() == AsyncTask.Status.RUNNING) {
                            while (!ftpTransfer.task.isCancelled()) {
                                ftpTransfer.task.cancel(true);
                            }
                        }
                        ftpTransfer.task.execute(new Void[0]);
                        break;
                    case 1:
                        if (text.isEmpty()) {
                            Toast.makeText(explorerFragment.rootView.getContext(), explorerFragment.getResources().getString(R.string.get_link_dialog_no_link), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        sftpExplorer = explorerFragment.remoteBrowser;
                        ftpTransfer = new FtpTransfer(sftpExplorer.context, sftpExplorer.session, sftpExplorer.sftpChannel, sftpExplorer, sftpExplorer.listCallback);
                        ftpTransfer.task.downloadLink = text;
                        ftpTransfer.task.op = FileOperation.DOWNLOAD_REMOTE;
                        if (ftpTransfer.task.getStatus() == AsyncTask.Status.RUNNING) {
                            while (!ftpTransfer.task.isCancelled()) {
                                ftpTransfer.task.cancel(true);
                            }
                        }
                        ftpTransfer.task.execute(new Void[0]);
                        break;
                    default:
                        return;
                }
                // Reached only after one of the two tasks was started.
                alertDialog.dismiss();
                return;
            default:
                DiskInfoView diskInfoView = (DiskInfoView) this.host;
                ImageButton imageButton = (ImageButton) this.widget;
                String operation = (String) this.firstArg;
                String code = (String) this.secondArg;
                PopupMenu popupMenu = new PopupMenu(diskInfoView.rootView.getContext(), imageButton);
                popupMenu.getMenuInflater().inflate(R.menu.disk_popup_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new WidgetRestartCallback(diskInfoView, operation, code));
                popupMenu.show();
                return;
        }
    }
}
