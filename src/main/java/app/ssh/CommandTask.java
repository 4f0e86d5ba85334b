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
  
  public CommandTask(Session paramSession, ResultCallback paramResultCallback)
  {
    callback = paramResultCallback;
    session = paramSession;
    results = new SparseArray();
  }
  
  @Override
  public Void doInBackground(SparseArray<String>... paramVarArgs)
  {
    SparseArray<String> localSparseArray = paramVarArgs[0];
    for (int i = 0; i < localSparseArray.size(); i++)
    {
      int k = localSparseArray.keyAt(i);
      String str = localSparseArray.get(k);
      Session localSession = session;
      Channel localChannel = new ChannelExec();
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      if (localSession != null) {
        try
        {
          if (localSession.isConnected())
          {
            ChannelExec localChannelExec = (ChannelExec)localSession.openChannel("exec");
            localChannel = localChannelExec;
            localChannelExec.setOutputStream(localByteArrayOutputStream);
            localChannelExec.setCommand(str);
            localChannelExec.connect(0);
            // Poll until the remote command has finished
            while (!localChannelExec.isClosed()) {
              Thread.sleep(500L);
            }
            localChannelExec.disconnect();
          }
        }
        catch (Exception localException)
        {
          Log.e("RASPMANAGER", new StringBuilder("SSH RUNNING ERROR: ").append(localException.getMessage()).toString());
          localChannel.disconnect();
        }
        catch (Throwable localThrowable)
        {
          localThrowable.printStackTrace();
        }
      }
      String localObject2 = localByteArrayOutputStream.toString();
      if (localObject2.endsWith("\n"))
      {
        int j = localObject2.length();
        localObject2 = localObject2.substring(0, j - 1);
      }
      localChannel.disconnect();
      results.put(k, localObject2);
    }
    return null;
  }
  
  @Override
  public void onPostExecute(Void paramVoid)
  {
    super.onPostExecute(paramVoid);
    try
    {
      ResultCallback localResultCallback = callback;
      if (localResultCallback != null) {
        localResultCallback.onResults(results);
      }
    }
    catch (Throwable localThrowable)
    {
      Log.e("RASPMANAGER", new StringBuilder("SSH ERROR - ERROR POST EXECUTE: ").append(localThrowable.getMessage()).toString());
      callback.onResults(results);
    }
  }
  
  public static abstract interface ResultCallback
  {
    public abstract void onResults(SparseArray<String> paramSparseArray);
  }
}
