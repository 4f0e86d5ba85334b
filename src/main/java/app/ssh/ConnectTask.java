/*
 * Opens an SSH session on a background thread, using either a password or a private-key identity
 * added to the shared JSch client. It reports the outcome to a callback on the UI thread. The
 * constructor only creates the session object, doInBackground configures and connects it, and
 * onPostExecute passes the session with either the success message or the exception's message.
 */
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
  
  public ConnectTask(JSch client, ConnectCallback connectCallback, String connectedMessage, String userName, String userPassword, String hostName, int port, String privateKeyFile, String keyPassphrase, boolean withPrivateKey)
  {
    jsch = client;
    callback = connectCallback;
    successMessage = connectedMessage;
    user = userName;
    password = userPassword;
    host = hostName;
    keyFile = privateKeyFile;
    passphrase = keyPassphrase;
    usePrivateKey = withPrivateKey;
    try
    {
      // A null host is raised as a JSchException, so it is logged like a getSession failure. In
      // both cases session stays null.
      if (hostName == null) {
        throw new JSchException("host must not be null.");
      }
      session = client.getSession(userName, hostName, port);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e, new StringBuilder("AndroidSSH Constructor Connect ERROR: "), "RASPMANAGER");
    }
    config = new Properties();
  }
  
  @Override
  public String doInBackground(Void... params)
  {
    String result;
    try
    {
      StringBuilder message = new StringBuilder();
      message.append("Trying connecting to ");
      message.append(host);
      message.append(" - with user = ");
      message.append(user);
      Log.v("RASPMANAGER", message.toString());
      // Password login sets a 30-second timeout on the session. Key login leaves the timeout unset
      // and registers the key with the JSch client rather than the session, so other sessions from
      // that client also see it.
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
      session.connect();
      // The success message is returned only when connect returns normally. Any exception returns
      // its message instead, so callers can tell the cases apart by comparing against
      // successMessage.
      result = successMessage;
    }
    catch (Exception e)
    {
      Log.e("RASPMANAGER", new StringBuilder("AndroidSSH Connect ERROR: ").append(e.getMessage()).toString());
      result = e.getMessage();
    }
    return result;
  }
  
  @Override
  public void onPostExecute(String message)
  {
    if (callback != null) {
      callback.onConnected(session, message);
    }
  }
  
  public static abstract interface ConnectCallback
  {
    public abstract void onConnected(Session session, String message);
  }
}
