/*
 * Routes a click to one of five actions chosen by kind, which the constructor used fixes. The
 * actions are dismissing a dialog, saving a new connection, opening the new-command screen,
 * showing the GPIO editor, and returning the file picker's current folder. target holds the owner,
 * and onClick casts it back to the type its constructor took, so kind and target stay paired.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.content.Intent;
import android.view.View;

import gpio.GpioEditorDialog;

import com.pelnenia.raspmanager.SelectFileExplorerActivity;
import com.pelnenia.raspmanager.command.customcmds.CommandsActivity;
import com.pelnenia.raspmanager.command.customcmds.NewCommandActivity;
import com.pelnenia.raspmanager.connections.NewConnectionActivity;

/**
 * One click listener shared by five owners; kind is set by the constructor.
 */
public final class ButtonClickListener implements View.OnClickListener {

    public final Object target;
    public final int kind;

    public ButtonClickListener(Dialog dialog) {
        this.kind = 0;
        this.target = dialog;
    }

    public ButtonClickListener(NewConnectionActivity activity) {
        this.kind = 1;
        this.target = activity;
    }

    public ButtonClickListener(CommandsActivity activity) {
        this.kind = 2;
        this.target = activity;
    }

    public ButtonClickListener(GpioEditorDialog dialog) {
        this.kind = 3;
        this.target = dialog;
    }

    public ButtonClickListener(SelectFileExplorerActivity activity) {
        this.kind = 4;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // dialog button (changelog OK, status confirm No): dismiss
                ((Dialog) target).dismiss();
                break;
            }
            case 1: {
                // new connection: save
                NewConnectionActivity.handleSaveClick((NewConnectionActivity) target, view);
                break;
            }
            case 2: {
                // custom commands: new command (request 40)
                CommandsActivity activity = (CommandsActivity) target;
                // The 40 comes back as requestCode in CommandsActivity's onActivityResult, which
                // is how that launch's answer is recognised.
                activity.startActivityForResult(new Intent(activity, NewCommandActivity.class), 40);
                break;
            }
            case 3: {
                // GPIO: show the editor
                ((GpioEditorDialog) target).show();
                break;
            }
            default: {
                // file picker: select path, returned as a file Uri of the folder shown
                SelectFileExplorerActivity activity = (SelectFileExplorerActivity) target;
                activity.intent.putExtra("SELECTED_PATH", Uri.fromFile(activity.currentDirectory).toString());
                // The activity's own intent, now carrying SELECTED_PATH, goes back with RESULT_OK,
                // and finish then closes the picker.
                activity.setResult(Activity.RESULT_OK, activity.intent);
                activity.finish();
                break;
            }
        }
    }
}
