/*
 * Dialog button handler that deletes one command through the commands content provider, addressing
 * it by appending its id to the provider's content URI. When a row is removed it shows a
 * confirmation toast and has the activity reload its cursor so the list drops the entry. The
 * dialog is dismissed in every case.
 */
package app.commands;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.command.customcmds.CommandsActivity;
import com.pelnenia.raspmanager.command.customcmds.CommandsProvider;

public final class DeleteCommandClickListener implements DialogInterface.OnClickListener {

    public final CommandsActivity activity;
    public final long commandId;
    public final Context context;

    public DeleteCommandClickListener(CommandsActivity activity, long commandId, Context context) {
        this.activity = activity;
        this.commandId = commandId;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Uri uri = Uri.parse(CommandsProvider.CONTENT_URI + "/" + commandId);
        int numRowsDeleted = activity.getContentResolver().delete(uri, null, null);

        // Zero means no row had that id, so no message is shown and the list is not reloaded.
        if (numRowsDeleted != 0) {
            Toast.makeText(
                    context, activity.getResources().getString(R.string.msgDeleteCommandData), Toast.LENGTH_SHORT
            ).show();
            activity.reloadCursor();
        }

        dialog.dismiss();
    }
}
