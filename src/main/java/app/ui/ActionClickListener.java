/*
 * Routes one view click to one of three actions chosen by kind, which the constructor used fixes.
 * Kind 0 closes the first-run dialog and opens the connection editor. Kind 1 returns a picked
 * custom command to the calling activity. Kind 2 shows the mount confirmation for a disk. target
 * and value hold the owner and its argument, and onClick casts them back to the types that
 * constructor took.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.commands.CommandCursorAdapter;
import app.status.DiskInfoView;

import com.pelnenia.raspmanager.MainActivity;

/**
 * One click listener shared by three owners; kind is set by the constructor.
 */
public final class ActionClickListener implements View.OnClickListener {

    public final Object target;
    public final Object value;
    public final int kind;

    public ActionClickListener(MainActivity activity, Dialog dialog) {
        this.kind = 0;
        this.target = activity;
        this.value = dialog;
    }

    public ActionClickListener(CommandCursorAdapter adapter, String command) {
        this.kind = 1;
        this.target = adapter;
        this.value = command;
    }

    public ActionClickListener(DiskInfoView diskInfoView, String device) {
        this.kind = 2;
        this.target = diskInfoView;
        this.value = device;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // first-run dialog: add connection
                ((Dialog) value).dismiss();
                ((MainActivity) target).openConnectionEditor(true);
                break;
            }
            case 1: {
                // custom command picked: back to the terminal
                Activity activity = (Activity) ((CommandCursorAdapter) target).context;
                Intent result = new Intent();
                result.putExtra("CUSTOM_COMMAND", (String) value);
                // The caller reads the command from the CUSTOM_COMMAND extra; the result is set
                // before finish so it goes back as the activity closes.
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
                break;
            }
            default: {
                // mount button of an unmounted disk
                ((DiskInfoView) target).buildConfirmDialog(true, (String) value).show();
                break;
            }
        }
    }
}
