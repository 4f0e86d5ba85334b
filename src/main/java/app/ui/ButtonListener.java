/*
 * Routes clicks from several screens through one View.OnClickListener: each constructor stores its
 * owner in target and fixes a kind code, and onClick switches on kind, casts target back and runs
 * that owner's action. The actions return a picked file or folder, insert a parameter tag into a
 * custom command, launch the file picker, write GPIO settings over SSH with sudo, reload GPIO
 * status, enter a remote directory, confirm a reboot or toggle a toolbar. The GPIO branch hands
 * its commands to a CommandTask whose ConnectionCallbacks re-reads the pin when the batch
 * finishes.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import gpio.GpioEditorDialog;
import gpio.GpioListFragment;
import app.ssh.CommandTask;
import app.ssh.SftpExplorer;
import app.status.StatusFragment;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.SelectFileExplorerActivity;
import com.pelnenia.raspmanager.command.customcmds.NewCommandActivity;
import com.pelnenia.raspmanager.connections.NewConnectionActivity;

public final class ButtonListener implements View.OnClickListener {

    /**
     * The owner passed to the constructor; its runtime type must match kind, or the cast in
     * onClick throws ClassCastException.
     */
    public final Object target;
    /**
     * Kind codes follow the constructor used, not declaration order: the status screen is 6, while
     * the GPIO dialog, GPIO list and SFTP explorer are 3 to 5.
     */
    public final int kind;

    public ButtonListener(SelectFileExplorerActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public ButtonListener(NewCommandActivity activity) {
        this.kind = 1;
        this.target = activity;
    }

    public ButtonListener(NewConnectionActivity activity) {
        this.kind = 2;
        this.target = activity;
    }

    public ButtonListener(StatusFragment fragment) {
        this.kind = 6;
        this.target = fragment;
    }

    public ButtonListener(GpioEditorDialog dialog) {
        this.kind = 3;
        this.target = dialog;
    }

    public ButtonListener(GpioListFragment fragment) {
        this.kind = 4;
        this.target = fragment;
    }

    public ButtonListener(SftpExplorer explorer) {
        this.kind = 5;
        this.target = explorer;
    }

    public ButtonListener(LinearLayout toolbar) {
        this.kind = 7;
        this.target = toolbar;
    }

    // Wraps a value in single quotes so the remote shell takes it literally
    private static String quoteForShell(String value) {
        // Each embedded quote becomes quote, backslash-quote, quote: the quoted run closes, an
        // escaped quote is added and the run reopens, so it's becomes 'it'\''s'.
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                SelectFileExplorerActivity activity = (SelectFileExplorerActivity) target;
                // The picked entry is returned as a file URI string under the SELECTED_FILE extra.
                Uri uri = Uri.fromFile(activity.selectedFile);
                int requestCode = activity.requestCode;
                // Request codes 1 to 3 ask whether to overwrite or add before returning. Any
                // other code returns the directory at once.
                boolean needDialog = requestCode != 0 && (requestCode == 1 || requestCode == 2 || requestCode == 3);

                if (!needDialog) {
                    activity.intent.putExtra("SELECTED_FILE", uri.toString());
                    activity.setResult(Activity.RESULT_OK, activity.intent);
                    activity.finish();
                } else {
                    // Both dialog buttons share this listener, which tells overwrite from add by
                    // the button pressed and then finishes the activity.
                    ImportOverwriteListener listener = new ImportOverwriteListener(activity, uri);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String message = activity.getString(R.string.pref_import_message_overwrite);
                    builder.setMessage(message);
                    String overwriteText = activity.getString(R.string.pref_import_message_button_overwrite);
                    builder.setPositiveButton(overwriteText, listener);
                    String addText = activity.getString(R.string.pref_import_message_button_add);
                    builder.setNegativeButton(addText, listener);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            }
            case 1: {
                NewCommandActivity activity = (NewCommandActivity) target;
                // The text is saved to command as it stood before the tag is inserted.
                activity.command = activity.commandEdit.getText().toString();
                int cursorPos = activity.commandEdit.getSelectionStart();
                StringBuilder builder = new StringBuilder(activity.commandEdit.getText().toString());
                String paramTag = "<param>";
                // The tag goes in at the selection start, so with the text ls -l and the cursor at
                // 3 the result is ls <param>-l.
                builder.insert(cursorPos, paramTag);
                activity.commandEdit.setText(builder);
                EditText editText = activity.commandEdit;
                int fullLength = editText.length();
                // The cursor is then put at the end of the whole text, after the tag and anything
                // that followed it.
                editText.setSelection(fullLength);
                break;
            }
            case 2: {
                NewConnectionActivity activity = (NewConnectionActivity) target;
                Intent intent = new Intent(activity, SelectFileExplorerActivity.class);
                // The same code goes both in the extra and in the request code, so the picker and
                // the returning result carry the same value.
                intent.putExtra("EXPLORER_REQUEST_CODE", NewConnectionActivity.DEFAULT_CODE);
                activity.startActivityForResult(intent, NewConnectionActivity.DEFAULT_CODE);
                break;
            }
            case 3: {
                GpioEditorDialog dialog = (GpioEditorDialog) target;
                // The stored row for this device supplies the sudo password. If there is no row,
                // nothing is sent, but the cursor is still closed and the dialog dismissed.
                Cursor cursor = dialog.database.getConnection(dialog.deviceId);
                if (cursor.moveToFirst()) {
                    int sudoIndex = cursor.getColumnIndexOrThrow("sudo");
                    String password = cursor.getString(sudoIndex);
                    if (password != null && !password.isEmpty()) {
                        // Quoting keeps the password a single literal word for echo, which pipes
                        // it to sudo -S on standard input.
                        String quotedPassword = quoteForShell(password);
                        SparseArray<String> commands = new SparseArray<>();
                        ConnectionCallbacks callbacks = new ConnectionCallbacks(dialog);
                        CommandTask commandTask = new CommandTask(dialog.service.session, callbacks);

                        String exportCmd;
                        // The number written to sysfs is the pin index plus one, so index 16
                        // exports 17.
                        int gpioNum = dialog.gpio.index + 1;
                        // When status is checked the pin is exported, which creates its gpioN
                        // directory. When it is unchecked the pin is unexported.
                        if (dialog.statusSwitch.isChecked()) {
                            exportCmd = "echo " + quotedPassword + " | sudo -S sh -c 'echo " + gpioNum + " > /sys/class/gpio/export'";
                        } else {
                            exportCmd = "echo " + quotedPassword + " | sudo -S sh -c 'echo " + gpioNum + " > /sys/class/gpio/unexport'";
                        }
                        commands.put(0, exportCmd);

                        String directionCmd;
                        String gpioName = "gpio" + (dialog.gpio.index + 1);
                        // Checked means in and unchecked means out. Keys 0, 1 and 2 hold export,
                        // direction and value, and the last two write into the directory that
                        // export creates.
                        if (dialog.directionSwitch.isChecked()) {
                            directionCmd = "echo " + quotedPassword + " | sudo -S sh -c 'echo in > /sys/class/gpio/" + gpioName + "/direction'";
                        } else {
                            directionCmd = "echo " + quotedPassword + " | sudo -S sh -c 'echo out > /sys/class/gpio/" + gpioName + "/direction'";
                        }
                        commands.put(1, directionCmd);

                        String valueCmd;
                        String gpioNameVal = "gpio" + (dialog.gpio.index + 1);
                        // Checked writes 1 to the pin's value file and unchecked writes 0.
                        if (dialog.valueSwitch.isChecked()) {
                            valueCmd = "echo " + quotedPassword + " | sudo -S sh -c 'echo 1 > /sys/class/gpio/" + gpioNameVal + "/value'";
                        } else {
                            valueCmd = "echo " + quotedPassword + " | sudo -S sh -c 'echo 0 > /sys/class/gpio/" + gpioNameVal + "/value'";
                        }
                        commands.put(2, valueCmd);

                        // The callbacks built for this dialog re-read the pin and dismiss the
                        // dialog once results arrive.
                        commandTask.execute(new SparseArray[]{commands});
                    } else {
                        Context ctx = dialog.context;
                        // An empty or missing stored sudo password shows msgNoSudo instead of
                        // sending anything.
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.msgNoSudo), Toast.LENGTH_SHORT).show();
                    }
                }
                cursor.close();
                // The dialog is dismissed here at once, whether or not any commands were sent.
                dialog.dismiss();
                break;
            }
            case 4: {
                GpioListFragment fragment = (GpioListFragment) target;
                fragment.loadAllGpioStatus();
                break;
            }
            case 5: {
                SftpExplorer explorer = (SftpExplorer) target;
                // The clicked view's content description holds the directory name to enter. The
                // explorer's current showHidden setting carries over.
                String dirName = view.getContentDescription().toString();
                boolean showHidden = explorer.showHidden;
                explorer.changeDirectory(dirName, showHidden);
                break;
            }
            case 6: {
                StatusFragment fragment = (StatusFragment) target;
                String title = fragment.getString(R.string.confirm_dialog_reboot_title);
                String message = fragment.getString(R.string.confirm_dialog_reboot_message);
                String yesSudo = fragment.getString(R.string.btnYesWithSudo);
                String yes = fragment.getString(R.string.btnYes);
                String no = fragment.getString(R.string.btnNo);
                // showConfirmDialog builds the dialog from these strings and returns it, and it is
                // shown here.
                fragment.showConfirmDialog(title, message, yesSudo, yes, no, true).show();
                break;
            }
            case 7: {
                LinearLayout toolbar = (LinearLayout) target;
                // Visibility toggles between VISIBLE and GONE. A toolbar that is INVISIBLE also
                // becomes VISIBLE, and GONE frees its layout space.
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
}
