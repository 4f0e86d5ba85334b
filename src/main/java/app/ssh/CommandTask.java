/*
 * Runs a batch of shell commands over an existing SSH session on a background thread, opening one
 * exec channel per command. Each command's output is stored under the same integer key it had in
 * the input map. The whole result map goes to the callback on the UI thread once every command has
 * run.
 */
package app.ssh;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;

public class CommandTask
  extends AsyncTask<SparseArray<String>, Void, Void>
{
  public final ResultCallback callback;
  public final Session session;
  public final SparseArray<String> results;
  
  public CommandTask(Session sshSession, ResultCallback resultCallback)
  {
    callback = resultCallback;
    session = sshSession;
    results = new SparseArray();
  }
  
  @Override
  public Void doInBackground(SparseArray<String>... commandLists)
  {
    // Only the first argument is read. SparseArray keeps its keys sorted, so commands run one
    // after another in ascending key order.
    SparseArray<String> commands = commandLists[0];
    for (int i = 0; i < commands.size(); i++)
    {
      int key = commands.keyAt(i);
      String command = commands.get(key);
      // Placeholder so the disconnect calls below always have a target. If the session is null or
      // disconnected, the command is skipped and an empty string is stored for its key.
      Channel channel = new ChannelExec();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (session != null) {
        try
        {
          if (session.isConnected())
          {
            ChannelExec execChannel = (ChannelExec)session.openChannel("exec");
            channel = execChannel;
            execChannel.setOutputStream(output);
            execChannel.setCommand(command);
            // A timeout of 0 makes connect wait without a time limit.
            execChannel.connect(0);
            // Poll until the remote command has finished
            while (!execChannel.isClosed()) {
              Thread.sleep(500L);
            }
            execChannel.disconnect();
          }
        }
        catch (Exception e)
        {
          Log.e("RASPMANAGER", new StringBuilder("SSH RUNNING ERROR: ").append(e.getMessage()).toString());
          channel.disconnect();
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
      String result = output.toString();
      // Strips a single trailing newline, so "42\n" becomes "42". Output ending in "\n\n" keeps
      // one newline.
      if (result.endsWith("\n"))
      {
        int length = result.length();
        result = result.substring(0, length - 1);
      }
      channel.disconnect();
      results.put(key, result);
    }
    return null;
  }
  
  @Override
  public void onPostExecute(Void result)
  {
    super.onPostExecute(result);
    try
    {
      if (callback != null) {
        callback.onResults(results);
      }
    }
    catch (Throwable t)
    {
      Log.e("RASPMANAGER", new StringBuilder("SSH ERROR - ERROR POST EXECUTE: ").append(t.getMessage()).toString());
      callback.onResults(results);
    }
  }
  
  public static abstract interface ResultCallback
  {
    public abstract void onResults(SparseArray<String> results);
  }
}
