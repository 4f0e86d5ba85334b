package app.ssh;

import android.os.AsyncTask;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Properties;

import logging.ErrorLogger;

public class ConnectTask
  extends AsyncTask<Void, Void, String>
{
  public final ConnectCallback callback;
  public final Properties config;
  public final String host;
  public final String keyFile;
  public final JSch jsch;
  public final String password;
  public Session session;
  public final String successMessage;
  public final String user;
  public final boolean usePrivateKey;
  public final String passphrase;
  
  public ConnectTask(JSch paramJSch, ConnectCallback paramConnectCallback, String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, String paramString5, String paramString6, boolean paramBoolean)
  {
    jsch = paramJSch;
    callback = paramConnectCallback;
    successMessage = paramString1;
    user = paramString2;
    password = paramString3;
    host = paramString4;
    keyFile = paramString5;
    passphrase = paramString6;
    usePrivateKey = paramBoolean;
    try
    {
      if (paramString4 == null) {
        throw new JSchException("host must not be null.");
      }
      session = new Session(paramJSch, paramString2, paramString4, paramInt);
    }
    catch (Exception localException)
    {
      ErrorLogger.log(localException, androidx.activity.result.a_2.a("AndroidSSH Constructor Connect ERROR: "), "RASPMANAGER");
    }
    config = new Properties();
  }
  
  @Override
  public String doInBackground(Void... paramVarArgs)
  {
    String str;
    try
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("Trying connecting to ");
      localStringBuilder.append(host);
      localStringBuilder.append(" - with user = ");
      localStringBuilder.append(user);
      Log.v("RASPMANAGER", localStringBuilder.toString());
      if (!usePrivateKey)
      {
        session.x(password);
        session.y(30000);
      }
      else if (passphrase.isEmpty()) {
        jsch.b(keyFile, null);
      } else {
        jsch.a(keyFile, passphrase);
      }
      config.put("StrictHostKeyChecking", "no");
      config.put("compression.s2c", "zlib@openssh.com,zlib,none");
      config.put("compression.c2s", "zlib@openssh.com,zlib,none");
      config.put("compression_level", "9");
      session.w(config);
      session.v("PreferredAuthentications", "publickey,keyboard-interactive,password");
      session.z("127.0.0.1");
      session.A(6000);
      Session localSession = session;
      localSession.d(localSession.F);
      str = successMessage;
    }
    catch (Exception localException)
    {
      Log.e("RASPMANAGER", androidx.activity.result.a_2.a("AndroidSSH Connect ERROR: ").append(localException.getMessage()).toString());
      str = localException.getMessage();
    }
    return str;
  }
  
  @Override
  public void onPostExecute(String paramString)
  {
    ConnectCallback localConnectCallback = callback;
    if (localConnectCallback != null) {
      localConnectCallback.onConnected(session, paramString);
    }
  }
  
  public static abstract interface ConnectCallback
  {
    public abstract void onConnected(Session paramSession, String paramString);
  }
}
