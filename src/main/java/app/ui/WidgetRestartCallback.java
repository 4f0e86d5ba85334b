/*
 * One class serves three roles chosen by kind: a command-result callback and a connect callback
 * for the home screen widget's data receiver, and a popup menu listener for a disk entry. After a
 * command batch it broadcasts a restart reply carrying the widget id to the widget and then has
 * the receiver refresh its status. After connecting it stores the session in the connection
 * holder, shows the message and refreshes. For the disk menu it either confirms an unmount or
 * opens the mount point in the explorer.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.ssh.CommandTask;
import app.ssh.ConnectTask;
import app.status.DiskInfoView;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManagerDataReceiver;
import com.jcraft.jsch.Session;

public final class WidgetRestartCallback implements CommandTask.ResultCallback, ConnectTask.ConnectCallback, PopupMenu.OnMenuItemClickListener {

    /**
     * The three Object fields hold different types for each kind. For the disk menu they are the
     * hostname string, the DiskInfoView and the partition string; otherwise they are a Context,
     * the data receiver and its ConnectionHolder.
     */
    public final Object context;
    public final Object receiver;
    public final Object info;
    public final int kind;

    public WidgetRestartCallback(DiskInfoView diskInfoView, String hostname, String partition) {
        this.kind = 3;
        this.receiver = diskInfoView;
        this.context = hostname;
        this.info = partition;
    }

    public WidgetRestartCallback(RaspManagerDataReceiver receiver, RaspManagerDataReceiver.ConnectionHolder holder, Context context) {
        this.kind = 1;
        this.receiver = receiver;
        this.info = holder;
        this.context = context;
    }

    /**
     * Lets the caller choose kind. In onResults, 0 and any other value take the same steps.
     */
    public WidgetRestartCallback(RaspManagerDataReceiver receiver, Context context, RaspManagerDataReceiver.ConnectionHolder holder, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.context = context;
        this.info = holder;
    }

    @Override
    public void onResults(SparseArray results) {
        switch (kind) {
            case 0: {
                RaspManagerDataReceiver receiver = (RaspManagerDataReceiver) this.receiver;
                Context ctx = (Context) this.context;
                RaspManagerDataReceiver.ConnectionHolder holder = (RaspManagerDataReceiver.ConnectionHolder) this.info;

                Intent intent = new Intent();
                // The explicit class name sends the broadcast straight to the widget provider, and
                // WIDGET_ID says which widget instance it is for.
                intent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
                intent.setAction("WIDGET_COMMAND_CONN_RESTART_REPLY");
                intent.putExtra("WIDGET_ID", receiver.widgetId);
                Context rctx = receiver.context;
                // While the receiver has no context no broadcast is sent, but the status refresh
                // still runs.
                if (rctx != null) {
                    rctx.sendBroadcast(intent);
                }
                receiver.refreshStatus(ctx, holder);
                break;
            }
            default: {
                RaspManagerDataReceiver receiver = (RaspManagerDataReceiver) this.receiver;
                Context ctx = (Context) this.context;
                RaspManagerDataReceiver.ConnectionHolder holder = (RaspManagerDataReceiver.ConnectionHolder) this.info;

                Intent intent = new Intent();
                intent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
                intent.setAction("WIDGET_COMMAND_CONN_RESTART_REPLY");
                intent.putExtra("WIDGET_ID", receiver.widgetId);
                Context rctx = receiver.context;
                if (rctx != null) {
                    rctx.sendBroadcast(intent);
                }
                receiver.refreshStatus(ctx, holder);
                break;
            }
        }
    }

    @Override
    public void onConnected(Session session, String message) {
        RaspManagerDataReceiver receiver = (RaspManagerDataReceiver) this.receiver;
        RaspManagerDataReceiver.ConnectionHolder holder = (RaspManagerDataReceiver.ConnectionHolder) this.info;
        Context ctx = (Context) this.context;

        // The session is stored in the holder before refreshStatus, so the refresh can use the new
        // connection.
        holder.session.session = session;
        Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        receiver.refreshStatus(ctx, holder);
    }

    /**
     * Disk popup menu (kind 3): unmount asks to confirm for the device; open shows the mount point
     * in the explorer's remote tab.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        DiskInfoView diskInfoView = (DiskInfoView) this.receiver;
        if (item.getItemId() == R.id.action_disk_unmount) {
            // The stored hostname string is passed to buildConfirmDialog, which returns the dialog
            // shown here.
            diskInfoView.buildConfirmDialog(false, (String) this.context).show();
        } else {
            // The root view's context is cast to MainActivity. The partition string is set as
            // GO_TO_DIRECTORY on the explorer fragment before showSection(1) switches to it.
            MainActivity activity = (MainActivity) diskInfoView.rootView.getContext();
            Bundle args = new Bundle();
            args.putString("GO_TO_DIRECTORY", (String) this.info);
            activity.explorerFragment.setArguments(args);
            activity.showSection(1);
        }
        // Returns true for any item, marking the click as handled.
        return true;
    }
}
