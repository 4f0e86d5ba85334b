/*
 * Handles the positive button of two dialogs, chosen by the constructor that built the listener:
 * id 0 renames selected explorer entries, and id 1 mounts or unmounts a disk on the remote host. A
 * local rename cancels any running task held in ExplorerFragment's static runningTask, then starts
 * a FileOperationTask with the typed name and resets the local list. A remote rename starts a task
 * from a new FtpTransfer. Mount and unmount read the connection's stored sudo password, send one
 * sudo command through a CommandTask and start two DiskInfoTasks. Both paths dismiss the dialog.
 */
package app.explorer;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;

import app.model.ExplorerMode;
import app.model.FileOperation;
import app.ssh.CommandTask;
import app.ssh.FtpTransfer;
import app.ssh.SftpExplorer;
import app.status.DiskInfoView;
import app.status.EmptySparseArrayCallback;
import app.ui.FileUtils;

import java.util.Collections;
import java.util.Vector;

public final class DialogClickListener implements android.content.DialogInterface.OnClickListener
{

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Only the constructor values 0 and 1 occur, so default is the disk dialog.
		switch (id)
		{
		case 0:
			ExplorerFragment explorerFragment = fragment;
			boolean local = renameLocal;
			EditText nameField = editText;
			
			// Rename local files
			  if (local) 
			  {
				  ExplorerFragment.currentOperation = ExplorerMode.RENAME;
			  
				  explorerFragment.pendingFiles = explorerFragment.getSelected(true); // Get all selected items
			  
				  // Only one local task is held in the static runningTask, so a running one is
				  // cancelled before it is replaced.
				  if (ExplorerFragment.runningTask != null && ExplorerFragment.runningTask.getStatus() == AsyncTask.Status.RUNNING)
			      {
			    	  ExplorerFragment.runningTask.cancel(true); // Cancel the current task if it is running
			      }
			  
				  RefreshRunnable refreshRunnable = new RefreshRunnable(explorerFragment, 1);
			  
				  ExplorerFragment.FileOperationTask renameTask = new ExplorerFragment.FileOperationTask(explorerFragment.pendingFiles, explorerFragment.sourceDir, explorerFragment.currentDir, refreshRunnable);
				  // Stored before execute so the next operation can find this task and cancel it.
				  ExplorerFragment.runningTask = renameTask;
				  // The name must be set before execute, because background work can begin as soon
				  // as execute returns.
				  renameTask.newName = nameField.getText().toString(); // Set the new name in the async task
				  renameTask.execute(new Void[0]); // Execute the rename
			  
				  explorerFragment.localList.setChoiceMode(1);
				  explorerFragment.localButtons.setVisibility(View.GONE);
				  
				  FileUtils.clearFlags(explorerFragment.localEntries); // Clear any selected statuses
			  
			  } 
			  else
			  {
				  // Rename remote files
				  explorerFragment.clipboardFiles = explorerFragment.getSelected(false); // Get all selected items

				  SftpExplorer sftpExplorer = explorerFragment.remoteBrowser;
				  // elementAt(0) needs at least one selected remote entry and throws
				  // ArrayIndexOutOfBoundsException with none. Further selected entries are
				  // ignored.
				  ExplorerEntry firstItem = explorerFragment.clipboardFiles.elementAt(0);
				  // A new FtpTransfer is built for each rename from the explorer's context,
				  // session, SFTP channel and list callback, and only its task is kept.
				  FtpTransfer.FtpAsyncTask ftpTask = (new FtpTransfer(sftpExplorer.context, sftpExplorer.session, sftpExplorer.sftpChannel, sftpExplorer, sftpExplorer.listCallback)).task;
			  
				  // op, selectedItems and newName are all set before execute, so the background
				  // work sees them.
				  ftpTask.op = FileOperation.RENAME;
				  ftpTask.selectedItems = new Vector<ExplorerEntry>(Collections.singletonList(firstItem));
				  ftpTask.newName = nameField.getText().toString(); // Set the new name in the async task
			  
				  if (ftpTask.getStatus() == AsyncTask.Status.RUNNING)
					  while (!ftpTask.isCancelled()) 
						  {
							  ftpTask.cancel(true);
						  }

					ftpTask.execute(new Void[0]); // Execute the rename

					explorerFragment.remoteList.setChoiceMode(1);
					explorerFragment.remoteButtons.setVisibility(View.GONE);

					sftpExplorer.releaseEntries(); // Set all selected items to their normal state
			  }
			  dialog.dismiss();
			  break;

		default:
			DiskInfoView diskview = diskInfoView;
			boolean mount = remount;
			String mountPoint = this.mountPoint;
			// remount true runs mount, false runs umount. Both branches read only the first row
			// for the host. An empty or missing stored password shows msgNoSudo and runs nothing.
			if (mount)
			{
				Context context = diskview.rootView.getContext();
				// Only the first row of the connection cursor is read. A cursor with no rows goes
				// straight to close.
				Cursor cursor = diskview.connectionsController.getConnection(diskview.connectionId);
				if (cursor.moveToFirst())
				{
					// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no
					// sudo column.
					String password = cursor.getString(cursor.getColumnIndexOrThrow("sudo"));
					if (password == null || password.isEmpty())
					{
						Toast.makeText(context, diskview.rootView.getResources().getString(R.string.msgNoSudo), Toast.LENGTH_SHORT).show();
					} else
					{
						// The command runs asynchronously on the existing SSH session, so the
						// toast below is shown once the task is queued, not when the command
						// finishes.
						AsyncTask task = new CommandTask(diskview.session.session, EmptySparseArrayCallback.INSTANCE);
						SparseArray<String> commandMap = new SparseArray();
						// sudo -S reads the password from standard input, which echo pipes in. For
						// example, password ab'c and mount point /mnt/usb build echo 'ab'\''c' |
						// sudo -S mount '/mnt/usb'.
						commandMap.put(9999, (new StringBuilder()).append("echo ").append(shellQuote(password)).append(" | sudo -S mount ").append(shellQuote(mountPoint)).toString());
						task.execute(new SparseArray[] { commandMap });
						Toast.makeText(context, diskview.rootView.getResources().getString(R.string.status_diskMount, new Object[] { mountPoint }), Toast.LENGTH_SHORT).show();
						(new DiskInfoView.DiskInfoTask(diskview, diskview.session.session, diskview.diskInfoCallback, diskview.commandBuilder)).execute(new Boolean[] {Boolean.valueOf(true) });
						(new DiskInfoView.DiskInfoTask(diskview, diskview.session.session, diskview.diskInfoCallback, diskview.commandBuilder)).execute(new Boolean[] {Boolean.valueOf(false) });
					}
				}
				cursor.close();
			} else
			{
				Context context = diskview.rootView.getContext();
				Cursor cursor = diskview.connectionsController.getConnection(diskview.connectionId);
				if (cursor.moveToFirst())
				{
					String password = cursor.getString(cursor.getColumnIndexOrThrow("sudo"));
					if (password == null || password.isEmpty())
					{
						Toast.makeText(context, diskview.rootView.getResources().getString(R.string.msgNoSudo), Toast.LENGTH_SHORT).show();
					} else
					{
						AsyncTask task = new CommandTask(diskview.session.session, EmptySparseArrayCallback.INSTANCE);
						SparseArray<String> commandMap = new SparseArray();
						// Same command shape as the mount branch, with umount in place of mount.
						commandMap.put(9999, (new StringBuilder()).append("echo ").append(shellQuote(password)).append(" | sudo -S umount ").append(shellQuote(mountPoint)).toString());
						task.execute(new SparseArray[] { commandMap });
						Toast.makeText(context, diskview.rootView.getResources().getString(R.string.status_diskUnmount, new Object[] { mountPoint }), Toast.LENGTH_SHORT).show();
						(new DiskInfoView.DiskInfoTask(diskview, diskview.session.session, diskview.diskInfoCallback, diskview.commandBuilder)).execute(new Boolean[] {Boolean.valueOf(true) });
						(new DiskInfoView.DiskInfoTask(diskview, diskview.session.session, diskview.diskInfoCallback, diskview.commandBuilder)).execute(new Boolean[] {Boolean.valueOf(false) });
					}
				}
				cursor.close();
			}
			dialog.dismiss();
			break;
		}
	}

	// Wraps a value in single quotes so the remote shell takes it literally
	private static String shellQuote(String value)
	{
		// Each ' becomes '\'' (close quote, escaped quote, reopen), so it's becomes 'it'\''s'.
		// String.valueOf turns null into the text null, giving 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * 0 from the rename constructor and 1 from the disk constructor; onClick switches on it.
	 */
	public final int id;
	/**
	 * Rename fields. The disk constructor sets them to null or false.
	 */
	public final ExplorerFragment fragment;
	public final boolean renameLocal;
	public final EditText editText;

	
	/**
	 * Disk fields. The rename constructor sets them to null or false.
	 */
	public final DiskInfoView diskInfoView;
	public final boolean remount;
	public final String mountPoint;

	/**
	 * Rename dialog. renameLocal true renames local files, false renames the first selected
	 * remote file.
	 */
	public DialogClickListener(ExplorerFragment explorerFragment, boolean renameLocal, EditText editText)
	{
		// [0] Rename
		id = 0;
		fragment = explorerFragment;
		this.renameLocal = renameLocal;
		this.editText = editText;
		diskInfoView = null;
		remount = false;
		mountPoint = null;
	}

	public DialogClickListener(DiskInfoView diskInfoView, boolean remount, String mountPoint)
	{
		id = 1;
		fragment = null;
		renameLocal = false;
		editText = null;
		this.diskInfoView = diskInfoView;
		this.remount = remount;
		this.mountPoint = mountPoint;
	}
}
