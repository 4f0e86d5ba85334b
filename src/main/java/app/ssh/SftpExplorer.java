/*
 * Drives a remote SFTP browser by opening an sftp channel on a given session and starting a new
 * FtpTransfer task for each change-directory, refresh or open request. Listing results return
 * through listCallback. It rebuilds the list adapter and a row of clickable path-segment buttons,
 * then stores the entries that onEntryClick indexes into. The showHidden and entries fields carry
 * state between requests. Every task gets this explorer as its listener, and finish notifications
 * are relayed to the outer listener. The listView and pathLayout fields are used only when
 * non-null.
 */
package app.ssh;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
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
    public void onResult(String path, Vector<ExplorerEntry> listing)
    {
      // When view is null nothing happens, and entries keeps its previous listing.
      if (view != null)
      {
        adapter = new ExplorerAdapter(view.getContext(), listing);
        if (listView != null) {
          listView.setAdapter(adapter);
        }
        if (pathLayout != null)
        {
          char separator = File.separatorChar;
          StringBuilder pathSoFar = new StringBuilder();
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          layoutParams.setMargins(1, 1, 1, 1);
          pathLayout.removeAllViews();
          // One button per path segment; its description holds the path up to that segment
          while (!path.isEmpty())
          {
            Button button = new Button(view.getContext());
            button.setAllCaps(false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0F);
            button.setLayoutParams(layoutParams);
            button.setBackgroundResource(R.drawable.path_button);
            button.setTextColor(view.getResources().getColor(R.color.white));
            button.setMinHeight(0);
            button.setMinWidth(0);
            button.setMinimumHeight(0);
            button.setMinimumWidth(0);
            // A segment keeps its trailing separator, and the last segment has none, so it takes
            // the empty-segment branch. For example, "/home/pi" gives buttons "/", "home/" and
            // "pi". Their descriptions hold the cumulative paths "/", "/home/" and "/home/pi".
            int segmentEnd = path.indexOf(String.valueOf(separator)) + 1;
            String segment = path.substring(0, segmentEnd);
            button.setContentDescription(pathSoFar.toString());
            if (segment.isEmpty())
            {
              button.setText(path);
              pathSoFar.append(path);
              button.setContentDescription(pathSoFar.toString());
              path = "";
            }
            else
            {
              button.setText(segment);
              pathSoFar.append(segment);
              button.setContentDescription(pathSoFar.toString());
              path = path.substring(segmentEnd);
            }
            button.setOnClickListener(new ButtonListener(SftpExplorer.this));
            pathLayout.addView(button);
          }
        }
        // entries is set to the same listing handed to the adapter, so positions in onEntryClick
        // match the rows shown.
        entries = listing;
      }
    }
  };
  public boolean loaded;
  public ExplorerListener listener;
  public ListView listView;
  public final FtpTransfer.OnResultListener openCallback = new FtpTransfer.OnResultListener()
  {
    @Override
    public void onResult(String path, Vector<ExplorerEntry> listing)
    {
      // Only records that an open request completed; the listing argument is ignored.
      loaded = true;
    }
  };
  public LinearLayout pathLayout;
  public Session session;
  public ChannelSftp sftpChannel;
  public boolean showHidden;
  public View view;
  
  public SftpExplorer(View rootView, Session sshSession, ExplorerListener finishListener)
  {
    try
    {
      view = rootView;
      context = rootView.getContext();
      session = sshSession;
      listener = finishListener;
      showHidden = false;
      // Without a connected session, sftpChannel and currentPath stay null. JSch's openChannel
      // creates the channel but does not connect it.
      if ((sshSession != null) && (sshSession.isConnected()))
      {
        sftpChannel = ((ChannelSftp)sshSession.openChannel("sftp"));
        currentPath = rootView.getResources().getString(R.string.explorer_current_path);
      }
    }
    catch (JSchException e)
    {
      Log.e("RASPMANAGER", new StringBuilder("ExplorerSftp ERROR - ERROR CONSTRUCTOR: ").append(e.getMessage()).toString());
    }
    catch (NullPointerException e)
    {
      String message = view.getResources().getString(R.string.msgNoSession);
      Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Stores the hidden-files flag so later entry clicks reuse it, then starts a CHANGE_DIR task
   * whose listing goes to listCallback.
   */
  public void changeDirectory(String path, boolean includeHidden)
  {
    showHidden = includeHidden;
    FtpTransfer.FtpAsyncTask task = new FtpTransfer(context, session, sftpChannel, this, listCallback).task;
    task.remotePath = path;
    task.showHidden = includeHidden;
    task.op = FileOperation.CHANGE_DIR;
    if (task.getStatus() == AsyncTask.Status.RUNNING) {
      while (!task.isCancelled()) {
        task.cancel(true);
      }
    }
    task.execute(new Void[0]);
  }
  
  public void onEntryClick(int position)
  {
    // Only directory and symlink rows navigate. File rows, and clicks before any listing has
    // arrived, are ignored. The position must be a valid index into entries.
    if ((entries != null) && ((entries.get(position).directory) || (entries.get(position).symlink)))
    {
      String name = entries.get(position).name;
      String target;
      // The go-root row maps to the root path resource. The go-up row passes its own label
      // through, and any other row passes its name as given.
      if (name.equals(view.getResources().getString(R.string.explorer_goRoot))) {
        target = view.getResources().getString(R.string.explorer_rootPath);
      } else if (entries.get(position).name.equals(view.getResources().getString(R.string.explorer_goUp))) {
        target = view.getResources().getString(R.string.explorer_goUp);
      } else {
        target = entries.get(position).name;
      }
      changeDirectory(target, showHidden);
    }
  }
  
  /**
   * Starts an OPEN_IN_LOCAL task for the given entries, targeting a RaspManager folder under
   * external storage. Completion only sets loaded, through openCallback.
   */
  public void openFiles(Vector<ExplorerEntry> files)
  {
    FtpTransfer.FtpAsyncTask task = new FtpTransfer(context, session, sftpChannel, this, openCallback).task;
    task.op = FileOperation.OPEN_IN_LOCAL;
    task.selectedItems = files;
    if (task.getStatus() == AsyncTask.Status.RUNNING) {
      while (!task.isCancelled()) {
        task.cancel(true);
      }
    }
    task.localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RaspManager";
    task.execute(new Void[0]);
  }
  
  /**
   * Same flow as changeDirectory, but with the REFRESH operation and no remotePath set on the
   * task.
   */
  public void refresh(boolean includeHidden)
  {
    showHidden = includeHidden;
    FtpTransfer.FtpAsyncTask task = new FtpTransfer(context, session, sftpChannel, this, listCallback).task;
    task.showHidden = includeHidden;
    task.op = FileOperation.REFRESH;
    if (task.getStatus() == AsyncTask.Status.RUNNING) {
      while (!task.isCancelled()) {
        while (!task.isCancelled()) {
          task.cancel(true);
        }
      }
    }
    task.execute(new Void[0]);
  }
  
  public void releaseEntries()
  {
    // Does nothing before the first listing has arrived.
    if (entries != null) {
      FileUtils.clearFlags(entries);
    }
  }
  
  @Override
  public void notifyFinished()
  {
    if (listener != null) {
      listener.notifyFinished();
    }
  }
}
