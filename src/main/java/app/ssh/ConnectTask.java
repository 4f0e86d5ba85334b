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
      session = paramJSch.getSession(paramString2, paramString4, paramInt);
    }
    catch (Exception localException)
    {
      ErrorLogger.log(localException, new StringBuilder("AndroidSSH Constructor Connect ERROR: "), "RASPMANAGER");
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
        session.setPassword(password);
        session.setTimeout(30000);
      }
      else if (passphrase.isEmpty()) {
        jsch.addIdentity(keyFile);
      } else {
        jsch.addIdentity(keyFile, passphrase);
      }
      config.put("StrictHostKeyChecking", "no");
      config.put("compression.s2c", "zlib@openssh.com,zlib,none");
      config.put("compression.c2s", "zlib@openssh.com,zlib,none");
      config.put("compression_level", "9");
      session.setConfig(config);
      session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
      session.setX11Host("127.0.0.1");
      session.setX11Port(6000);
      Session localSession = session;
      localSession.connect();
      str = successMessage;
    }
    catch (Exception localException)
    {
      Log.e("RASPMANAGER", new StringBuilder("AndroidSSH Connect ERROR: ").append(localException.getMessage()).toString());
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
