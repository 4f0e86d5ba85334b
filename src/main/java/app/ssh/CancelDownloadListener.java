/*
 * Sets a transfer task's op field to CANCEL_DOWNLOAD when clicked and logs it. It only flags the
 * task and does not stop it itself.
 */
package app.ssh;

import android.util.Log;
import android.view.View;

import app.model.FileOperation;

public class CancelDownloadListener
  implements View.OnClickListener
{
  public final FtpTransfer.FtpAsyncTask task;
  
  public CancelDownloadListener(FtpTransfer.FtpAsyncTask downloadTask, FtpTransfer transfer)
  {
    task = downloadTask;
  }
  
  @Override
  public void onClick(View view)
  {
    task.op = FileOperation.CANCEL_DOWNLOAD;
    Log.e("RASPMANAGER", "Cancel download!!");
  }
}
