package app.ssh;

import android.app.Activity;
import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.pelnenia.raspmanager.R;

/**
 * The SSH connection every screen shares: the credentials last set up, the session ConnectTask
 * last built (ssh) and the session its callback handed back (session).
 */
public class SessionHolder {

    public final Context context;
    public Session session;
    public Session ssh;
    public Activity activity;

    public String user;
    public String password;
    public String host;
    public int port;
    public String keyFile;
    public String passphrase;
    public boolean usePrivateKey;

    public SessionHolder(Context context) {
        this.context = context;
    }

    public void setPasswordCredentials(String user, String password, String host, int port) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.keyFile = "";
        this.passphrase = "";
        this.usePrivateKey = false;
    }

    public void setCertificateCredentials(String user, String keyFile, String passphrase, String host, int port) {
        this.user = user;
        this.password = "";
        this.host = host;
        this.port = port;
        this.keyFile = keyFile;
        this.passphrase = passphrase;
        this.usePrivateKey = true;
    }

    public void connect(ConnectTask.ConnectCallback callback) {
        // A JSch of its own, so the login offers only this connection's key
        ConnectTask task = new ConnectTask(new JSch(), callback, context.getString(R.string.msgConnected, host),
                user, password, host, port, keyFile, passphrase, usePrivateKey);
        ssh = task.session;
        task.execute();
    }
}
