/*
 * Runs the kill for a confirmed process using the connection's stored sudo password. The password
 * is read from the connection row in the database and piped into sudo kill -9 through a
 * CommandTask whose results are ignored. A process fetch is then started right away with the
 * status's current settings. Whatever the outcome, the cursor is closed and the dialog dismissed.
 */
package app.status;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.SparseArray;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;

import app.ssh.CommandTask;
import app.ui2.ToastHelper;

// - Dialog button listener
public final class KillProcessClickListener implements DialogInterface.OnClickListener {
  public final ProcessStatus status;
  public final String processId;

  public KillProcessClickListener(ProcessStatus status, String processId) {
    this.status = status;
    this.processId = processId;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    Cursor connection = status.dbAdapter.getConnection(status.connectionId);
    // If no row exists for the connection id, nothing runs, but the cursor is still closed and the
    // dialog dismissed below.
    if (connection.moveToFirst()) {
      String pswd = connection.getString(connection.getColumnIndexOrThrow("sudo"));
      // An empty or missing stored sudo password stops the kill and shows a toast.
      if (pswd == null || pswd.isEmpty()) {
        ToastHelper.showToast(status.rootView, R.string.msgNoSudo, status.rootView.getContext(), Toast.LENGTH_SHORT);
      } else {
        CommandTask commandTask = new CommandTask(status.sshManager.session, EmptySparseArrayCallback.INSTANCE);
        SparseArray commandArray = new SparseArray();
        // Single-quote the password so the shell takes it literally
        String quotedPswd = pswd == null ? null : "'" + pswd.replace("'", "'\\''") + "'";
        commandArray.put(9999, "echo " + quotedPswd + " | sudo kill -9 " + processId);
        commandTask.execute(new SparseArray[]{commandArray});
        String message = status.rootView.getResources().getString(R.string.status_process_killing, processId);
        Toast.makeText(status.rootView.getContext(), message, Toast.LENGTH_SHORT).show();
        // The refetch reuses the status's connection, builder, show-all flag and listener, and it
        // is started without waiting for the kill command.
        ProcessStatus.ProcessFetchTask fetchTask = new ProcessStatus.ProcessFetchTask(status.sshManager, status, status.commandBuilder, status.showAllProcesses, true, status.listener);
        fetchTask.execute(new Void[0]);
      }
    }
    connection.close();
    dialogInterface.dismiss();
  }
}
