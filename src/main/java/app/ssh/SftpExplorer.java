package app.ssh;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.Vector;

import app.explorer.ExplorerAdapter;
import app.explorer.ExplorerEntry;
import app.model.FileOperation;
import app.ui.ButtonListener;
import app.ui.FileUtils;

public class SftpExplorer
  implements ExplorerListener
{
  public ArrayAdapter<ExplorerEntry> adapter;
  public Context context;
  public String currentPath;
  public Vector<ExplorerEntry> entries;
  public final FtpTransfer.OnResultListener listCallback = new FtpTransfer.OnResultListener()
  {
    @Override
    public void onResult(String paramAnonymousString, Vector<ExplorerEntry> paramAnonymousVector)
    {
      if (view != null)
      {
        adapter = new ExplorerAdapter(view.getContext(), paramAnonymousVector);
        ListView localListView = listView;
        if (localListView != null) {
          localListView.setAdapter(adapter);
        }
        LinearLayout localLinearLayout = pathLayout;
        if (localLinearLayout != null)
        {
          char c = File.separatorChar;
          StringBuilder localStringBuilder = new StringBuilder();
          LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-2, -2);
          localLayoutParams.setMargins(1, 1, 1, 1);
          localLinearLayout.removeAllViews();
          // One button per path segment; its description holds the path up to that segment
          while (!paramAnonymousString.isEmpty())
          {
            Button localButton = new Button(view.getContext());
            localButton.setAllCaps(false);
            localButton.setTextSize(0, 18.0F);
            localButton.setLayoutParams(localLayoutParams);
            localButton.setBackgroundResource(R.drawable.path_button);
            localButton.setTextColor(view.getResources().getColor(R.color.white));
            localButton.setMinHeight(0);
            localButton.setMinWidth(0);
            localButton.setMinimumHeight(0);
            localButton.setMinimumWidth(0);
            int i = paramAnonymousString.indexOf(String.valueOf(c)) + 1;
            String str = paramAnonymousString.substring(0, i);
            localButton.setContentDescription(localStringBuilder.toString());
            if (str.isEmpty())
            {
              localButton.setText(paramAnonymousString);
              localStringBuilder.append(paramAnonymousString);
              localButton.setContentDescription(localStringBuilder.toString());
              paramAnonymousString = "";
            }
            else
            {
              localButton.setText(str);
              localStringBuilder.append(str);
              localButton.setContentDescription(localStringBuilder.toString());
              paramAnonymousString = paramAnonymousString.substring(i);
            }
            localButton.setOnClickListener(new ButtonListener(SftpExplorer.this));
            localLinearLayout.addView(localButton);
          }
        }
        entries = paramAnonymousVector;
      }
    }
  };
  public boolean loaded;
  public ExplorerListener listener;
  public ListView listView;
  public final FtpTransfer.OnResultListener openCallback = new FtpTransfer.OnResultListener()
  {
    @Override
    public void onResult(String paramAnonymousString, Vector<ExplorerEntry> paramAnonymousVector)
    {
      loaded = true;
    }
  };
  public LinearLayout pathLayout;
  public Session session;
  public ChannelSftp sftpChannel;
  public boolean showHidden;
  public View view;
  
  public SftpExplorer(View paramView, Session paramSession, ExplorerListener paramExplorerListener)
  {
    try
    {
      view = paramView;
      context = paramView.getContext();
      session = paramSession;
      listener = paramExplorerListener;
      showHidden = false;
      if ((paramSession != null) && (paramSession.isConnected()))
      {
        sftpChannel = ((ChannelSftp)paramSession.openChannel("sftp"));
        currentPath = paramView.getResources().getString(R.string.explorer_current_path);
      }
    }
    catch (JSchException localJSchException)
    {
      Log.e("RASPMANAGER", new StringBuilder("ExplorerSftp ERROR - ERROR CONSTRUCTOR: ").append(localJSchException.getMessage()).toString());
    }
    catch (NullPointerException localNullPointerException)
    {
      String str = view.getResources().getString(R.string.msgNoSession);
      Toast.makeText(view.getContext(), str, 0).show();
    }
  }
  
  public void changeDirectory(String paramString, boolean paramBoolean)
  {
    showHidden = paramBoolean;
    FtpTransfer.FtpAsyncTask localFtpAsyncTask = new FtpTransfer(context, session, sftpChannel, this, listCallback).task;
    localFtpAsyncTask.remotePath = paramString;
    localFtpAsyncTask.showHidden = paramBoolean;
    localFtpAsyncTask.op = FileOperation.CHANGE_DIR;
    if (localFtpAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
      while (!localFtpAsyncTask.isCancelled()) {
        localFtpAsyncTask.cancel(true);
      }
    }
    localFtpAsyncTask.execute(new Void[0]);
  }
  
  public void onEntryClick(int paramInt)
  {
    if ((entries != null) && ((((ExplorerEntry)entries.get(paramInt)).directory) || (((ExplorerEntry)entries.get(paramInt)).locked)))
    {
      String str = ((ExplorerEntry)entries.get(paramInt)).name;
      Object localObject = view.getResources();
      int i = R.string.explorer_goRoot;
      if (str.equals(((Resources)localObject).getString(i))) {
        localObject = view.getResources().getString(R.string.explorer_rootPath);
      } else if (((ExplorerEntry)entries.get(paramInt)).name.equals(view.getResources().getString(R.string.explorer_goUp))) {
        localObject = view.getResources().getString(R.string.explorer_goUp);
      } else {
        localObject = ((ExplorerEntry)entries.get(paramInt)).name;
      }
      changeDirectory((String)localObject, showHidden);
    }
  }
  
  public void openFiles(Vector<ExplorerEntry> paramVector)
  {
    FtpTransfer.FtpAsyncTask localFtpAsyncTask = new FtpTransfer(context, session, sftpChannel, this, openCallback).task;
    localFtpAsyncTask.op = FileOperation.OPEN_IN_LOCAL;
    localFtpAsyncTask.selectedItems = paramVector;
    if (localFtpAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
      while (!localFtpAsyncTask.isCancelled()) {
        localFtpAsyncTask.cancel(true);
      }
    }
    localFtpAsyncTask.localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RaspManager";
    localFtpAsyncTask.execute(new Void[0]);
  }
  
  public void refresh(boolean paramBoolean)
  {
    showHidden = paramBoolean;
    FtpTransfer.FtpAsyncTask localFtpAsyncTask = new FtpTransfer(context, session, sftpChannel, this, listCallback).task;
    localFtpAsyncTask.showHidden = paramBoolean;
    localFtpAsyncTask.op = FileOperation.REFRESH;
    if (localFtpAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
      while (!localFtpAsyncTask.isCancelled()) {
        while (!localFtpAsyncTask.isCancelled()) {
          localFtpAsyncTask.cancel(true);
        }
      }
    }
    localFtpAsyncTask.execute(new Void[0]);
  }
  
  public void releaseEntries()
  {
    Vector<ExplorerEntry> localVector = entries;
    if (localVector != null) {
      FileUtils.clearFlags(localVector);
    }
  }
  
  @Override
  public void notifyFinished()
  {
    ExplorerListener localExplorerListener = listener;
    if (localExplorerListener != null) {
      localExplorerListener.notifyFinished();
    }
  }
}
