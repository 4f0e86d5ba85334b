package app.status;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;

import app.ssh.CommandTask;
import app.ui2.ToastHelper;

// - Dialog button listener
public final class KillProcessClickListener implements DialogInterface.OnClickListener {
  public final ProcessStatus row;
  public final String processId;

  public KillProcessClickListener(ProcessStatus row, String processId) {
    this.row = row;
    this.processId = processId;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    ProcessStatus status = row;
    String str = processId;
    // If no stored connection row is found, nothing runs and the dialog is only dismissed.
    Cursor dbAdapter = status.dbAdapter.getConnection2(status.connectionId);
    if (dbAdapter.moveToFirst()) {
      String pswd = dbAdapter.getString(dbAdapter.getColumnIndexOrThrow("sudo"));
      // An empty or missing stored sudo password stops the kill and shows a toast.
      if (pswd == null || pswd.isEmpty()) {
        View rootView = status.rootView;
        Context context = rootView.getContext();
        ToastHelper.showToast(rootView, R.string.msgNoSudo, context, 0);
      } else {
        EmptySparseArrayCallback resultCallback = EmptySparseArrayCallback.INSTANCE;
        CommandTask commandTask = new CommandTask(status.sshManager.session, resultCallback);
        SparseArray commandArray = new SparseArray();
        // Single-quote the password so the shell takes it literally
        String quotedPswd = pswd == null ? null : "'" + pswd.replace("'", "'\\''") + "'";
        // kill -9 sends SIGKILL, which the process cannot catch or ignore.
        commandArray.put(9999, "echo " + quotedPswd + " | sudo kill -9 " + str);
        commandTask.execute(new SparseArray[]{commandArray});
        String message = status.rootView.getResources().getString(R.string.status_process_killing, str);
        Context context = status.rootView.getContext();
        Toast.makeText(context, message, 0).show();
        // The kill is queued, not awaited, before this refetch starts, so the refreshed list need
        // not reflect it yet.
        ProcessStatus.ProcessFetchTask taskHandler = new ProcessStatus.ProcessFetchTask(status.sshManager, status, status.commandBuilder, status.showAllProcesses, true, status.listener);
        taskHandler.execute(new Void[0]);
      }
    }
    dbAdapter.close();
    // Reached on every path, including when no stored row exists.
    dialogInterface.dismiss();
  }
}
