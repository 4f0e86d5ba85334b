package app.ssh;

import android.util.Log;
import android.view.View;

import app.model.FileOperation;

public class CancelDownloadListener
  implements View.OnClickListener
{
  public final FtpTransfer.FtpAsyncTask task;
  
  public CancelDownloadListener(FtpTransfer.FtpAsyncTask paramFtpAsyncTask, FtpTransfer paramFtpTransfer)
  {
    task = paramFtpAsyncTask;
  }
  
  @Override
  public void onClick(View paramView)
  {
    task.op = FileOperation.CANCEL_DOWNLOAD;
    Log.e("RASPMANAGER", "Cancel download!!");
  }
}
