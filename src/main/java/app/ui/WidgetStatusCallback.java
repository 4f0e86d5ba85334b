/*
 * Two owners share this class. As a result callback it forwards a status batch from the widget's
 * data receiver to the home screen widget, and as a connect callback it gives an explorer fragment
 * the new session and a remote SFTP browser on it. onResults casts to the receiver-constructor
 * types and onConnected to the explorer-constructor types.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.explorer.ExplorerFragment;
import app.ssh.CommandTask;
import app.ssh.ConnectTask;
import app.ssh.SftpExplorer;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManagerDataReceiver;
import com.jcraft.jsch.Session;

public final class WidgetStatusCallback implements CommandTask.ResultCallback, ConnectTask.ConnectCallback {

    /**
     * Per constructor, owner holds the receiver or the fragment and view holds the
     * ConnectionHolder or the root view.
     */
    public final Object owner;
    public final Object view;

    public WidgetStatusCallback(RaspManagerDataReceiver receiver, RaspManagerDataReceiver.ConnectionHolder holder) {
        this.owner = receiver;
        this.view = holder;
    }

    public WidgetStatusCallback(ExplorerFragment fragment, View rootView) {
        this.owner = fragment;
        this.view = rootView;
    }

    @Override
    public void onResults(SparseArray results) {
        RaspManagerDataReceiver receiver = (RaspManagerDataReceiver) this.owner;
        RaspManagerDataReceiver.ConnectionHolder holder = (RaspManagerDataReceiver.ConnectionHolder) this.view;

        // Results are keyed by the status screen's view ids. A missing key gives null, which is
        // sent as a null extra.
        String distro = (String) results.get(R.id.edDistro);
        String cpuLoad = (String) results.get(R.id.edCPULoad);
        String cpuTemp = (String) results.get(R.id.edCPUTemp);
        String cpuFrequency = (String) results.get(R.id.edCPUFrequency);
        String cpuVoltage = (String) results.get(R.id.edCPUVoltage);
        String availableMemory = (String) results.get(R.id.edAvailableMemory);
        String totalMemory = (String) results.get(R.id.edTotalMemory);

        Intent intent = new Intent();
        intent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
        intent.setAction("WIDGET_SET_STATUS_DATA");
        intent.putExtra("WIDGET_ID", receiver.widgetId);
        Session session = holder.session.session;
        // Reported true only when the holder has a session and that session is still connected.
        intent.putExtra("WIDGET_GET_STATUS_CONNECTION", session != null && session.isConnected());
        intent.putExtra("WIDGET_GET_STATUS_DISTRO", distro);
        intent.putExtra("WIDGET_GET_STATUS_CPU_LOAD", cpuLoad);
        intent.putExtra("WIDGET_GET_STATUS_CPU_TEMP", cpuTemp);
        intent.putExtra("WIDGET_GET_STATUS_CPU_FREQ", cpuFrequency);
        intent.putExtra("WIDGET_GET_STATUS_CPU_VOLT", cpuVoltage);
        intent.putExtra("WIDGET_GET_STATUS_MEMORY_FREE", availableMemory);
        intent.putExtra("WIDGET_GET_STATUS_MEMORY_TOTAL", totalMemory);
        Context ctx = receiver.context;
        // Without a receiver context, the broadcast is dropped.
        if (ctx != null) {
            ctx.sendBroadcast(intent);
        }
    }

    @Override
    public void onConnected(Session session, String message) {
        ExplorerFragment fragment = (ExplorerFragment) this.owner;
        View view = (View) this.view;
        // Both the fragment's own field and its session holder get the session before the
        // SftpExplorer is built on it.
        fragment.sshSession = session;
        fragment.sessionHolder.session = session;
        fragment.remoteBrowser = new SftpExplorer(view, session, fragment);
    }
}
