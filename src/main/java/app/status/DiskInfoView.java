/*
 * Fetches disk information over an SSH session and shows it in one of two tables inside rootView:
 * mounted file systems from df, or unmounted block devices from blkid. refreshDisks starts a
 * DiskInfoTask. That task runs the chosen shell command on a JSch exec channel off the UI thread
 * and splits the output into lines. In onPostExecute it hands them to renderMountTable or
 * renderUnmountTable, then calls DiskInfoCallback.onFinished. One isFileSystem flag picks the
 * command, the table and the renderer together. Rendered rows carry buttons whose listeners
 * receive this DiskInfoView, and buildConfirmDialog builds the mount or unmount confirmation.
 */
package app.status;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import app.commands.CommandBuilder;
import app.db2.ConnectionsDbAdapter;
import app.explorer.ActionClickListener;
import app.explorer.DialogClickListener;
import app.ssh.SessionHolder;

public class DiskInfoView {
    /**
     * Only its session field is used here; refreshDisks hands it to each new task.
     */
    public final SessionHolder session;
    public final ConnectionsDbAdapter connectionsController;
    public final long connectionId;
    public final CommandBuilder commandBuilder;
    /**
     * Both renderers and clearTable look up tableMountDisk and tableUnmountDisk inside this view,
     * and every dialog and row takes its Context from it.
     */
    public final View rootView;
    public final DiskInfoCallback diskInfoCallback;

    /**
     * Class constructor
     *
     * @param connectionId - Connection ID
     */
    public DiskInfoView(long connectionId, SessionHolder session,
                        ConnectionsDbAdapter connectionsController,
                        View rootView, DiskInfoCallback diskCallback) {
        this.connectionId = connectionId;
        this.rootView = rootView;
        this.diskInfoCallback = diskCallback;
        this.session = session;
        this.connectionsController = connectionsController;
        commandBuilder = new CommandBuilder(0);
    }

    /**
     * Loads the mounted or unmounted disk list
     *
     */
    public void refreshDisks(boolean isFileSystem) {
        // A new task is built on every call because an AsyncTask instance can execute only once.
        // execute must be called from the main thread.
        DiskInfoTask diskTask = new DiskInfoTask(
                this,
                session.session,
                diskInfoCallback,
                commandBuilder);
        // The flag travels as a Boolean array because doInBackground casts its arguments to
        // Boolean[] and reads element 0.
        diskTask.execute(new Boolean[]{isFileSystem});
    }

    // - Confirmation dialog
    public final AlertDialog buildConfirmDialog(boolean mount, String disk) {
        String btnNo, title, messageText, btn;
        int iconResource;
        Context rootViewContext = rootView.getContext();
        btnNo = rootView.getResources().getString(R.string.btnNo);
        // mount selects the mount strings and icon, otherwise the unmount ones; the disk name is
        // formatted into both title and message.
        if (mount) {
            title = rootView.getResources().getString(R.string.confirm_dialog_mount_title, disk);
            messageText = rootView.getResources().getString(R.string.confirm_dialog_mount_message, disk);
            btn = rootView.getResources().getString(R.string.confirm_dialog_mount_button);
            iconResource = R.drawable.explorer_mount_new;
        } else {
            title = rootView.getResources().getString(R.string.confirm_dialog_umount_title, disk);
            messageText = rootView.getResources().getString(R.string.confirm_dialog_umount_message, disk);
            btn = rootView.getResources().getString(R.string.confirm_dialog_umount_button);
            iconResource = R.drawable.explorer_unmount_new;
        }
        // The dialog is created but not shown, so the caller must call show(). Only the positive
        // button carries an action, built from this view, the mount flag and the disk.
        return new AlertDialog.Builder(rootViewContext)
                .setTitle(title)
                .setMessage(messageText)
                .setIcon(iconResource)
                .setPositiveButton(btn, new DialogClickListener(this, mount, disk))
                .setNegativeButton(btnNo, DismissClickListener.INSTANCE)
                .create();
    }

    // - Graphic rendering
    public static void renderMountTable(DiskInfoView diskInfoView, Vector mountingDiskLines) {
        Context rootViewContext = diskInfoView.rootView.getContext();
        if (mountingDiskLines.size() > 0) {
            TableLayout mountTable = diskInfoView.rootView.findViewById(R.id.tableMountDisk);
            // The table is rebuilt from scratch on each non-empty result: old rows are removed and
            // a fresh header row is added first.
            mountTable.removeAllViews();
            TableRow header = new TableRow(rootViewContext);
            TextView fileSystem = new TextView(rootViewContext);
            TextView mounted = new TextView(rootViewContext);
            TextView size = new TextView(rootViewContext);
            fileSystem.setText(diskInfoView.rootView.getResources().getString(R.string.status_diskFileSystem));
            TableCells.applyLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, fileSystem, Gravity.CENTER_HORIZONTAL);
            fileSystem.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(fileSystem);
            mounted.setText(diskInfoView.rootView.getResources().getString(R.string.status_diskMounted));
            TableCells.applyLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, mounted, Gravity.CENTER_HORIZONTAL);
            mounted.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(mounted);
            size.setText(diskInfoView.rootView.getResources().getString(R.string.status_diskSize));
            TableCells.applyLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, size, Gravity.CENTER_HORIZONTAL);
            size.setTypeface(Typeface.DEFAULT_BOLD);
            header.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            header.addView(size);
            mountTable.addView(header);
            String content;
            Vector line;
            for (int f = 0; f < mountingDiskLines.size(); f++) {
                content = (String) mountingDiskLines.get(f);
                // The header line is skipped case-insensitively. The df command already drops its
                // first line with sed, so this guards against a header that still gets through.
                if (!content.toLowerCase().startsWith("filesystem")) {
                    // Splits on runs of spaces. For "/dev/root 31G 5.2G 25G 18% /" the tokens are
                    // [0] /dev/root, [1] 31G, [2] 5.2G, [3] 25G, [4] 18%, [5] /. A line with fewer
                    // than six tokens makes Vector.get throw, which stops rendering and is caught
                    // in onPostExecute. A mount path containing spaces is split, and only its
                    // first part lands in token 5.
                    line = new Vector(Arrays.asList((content.split(" +"))));
                    TableRow row = new TableRow(rootViewContext);
                    String disk = (String) line.get(0);
                    String path = (String) line.get(5);
                    LinearLayout layout = new LinearLayout(rootViewContext);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(layoutParams);

                    ImageButton mountBtn = new ImageButton(rootViewContext);
                    mountBtn.setImageDrawable(rootViewContext.getResources().getDrawable(R.drawable.explorer_hdd));
                    mountBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // The listener receives this view, the button itself, the device and its mount
                    // path.
                    mountBtn.setOnClickListener(new ActionClickListener(diskInfoView, mountBtn, disk, path));
                    layout.addView(mountBtn);
                    row.addView(layout);
                    // Appends the info column and returns the same row, so reassigning row changes
                    // nothing.
                    row = DiskInfoView.addFileSystemView(rootViewContext, row, line);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    mountTable.addView(row);
                }
            }
        }
    }


    /**
     * Table builder
     *
     * @param diskInfoView        - Owning disk view
     * @param unmountingDiskLines - Unmounted disk info
     */
    public static void renderUnmountTable(DiskInfoView diskInfoView,
                                          Vector unmountingDiskLines) {
        Context activityContext = diskInfoView.rootView.getContext();
        // The unmounted table is cleared before the size check. An empty result therefore still
        // removes earlier rows, unlike the mounted table.
        diskInfoView.clearTable(false);
        if (unmountingDiskLines.size() > 0) {
            TableLayout unmountTable = diskInfoView.rootView.findViewById(R.id.tableUnmountDisk);
            unmountTable.removeAllViews();
            TableRow header = new TableRow(activityContext);
            TextView fileSystem = new TextView(activityContext);
            TextView label = new TextView(activityContext);
            TextView action = new TextView(activityContext);
            fileSystem.setText(diskInfoView.rootView.getResources().getString(R.string.status_diskFileSystem));
            TableCells.applyLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, fileSystem, Gravity.CENTER_HORIZONTAL);
            fileSystem.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(fileSystem);
            label.setText(diskInfoView.rootView.getResources().getString(R.string.status_diskLabel));
            TableCells.applyLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, label, Gravity.CENTER_HORIZONTAL);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(label);
            action.setText(diskInfoView.rootView.getResources().getString(R.string.status_diskAction));
            TableCells.applyLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, action, Gravity.END);
            action.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(action);
            unmountTable.addView(header);
            String content;
            Vector line;
            for (Object diskLine : unmountingDiskLines) {
                content = (String) diskLine;
                line = new Vector(Arrays.asList((content.split(" +"))));
                // A line beginning with a space splits into an empty first token and is skipped.
                // Otherwise tokens 1 to 3 are shown and token 0 is not; for "A B C D" the device
                // is B and the label is "C D". Fewer than four tokens throws in Vector.get and
                // aborts rendering.
                if (!((String) line.get(0)).isEmpty()) {
                    TableRow row = new TableRow(activityContext);
                    TextView device = new TextView(activityContext);
                    String disk = (String) line.get(1);
                    device.setText((String) line.get(1));
                    device.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(device);
                    TextView labelText = new TextView(activityContext);
                    labelText.setText(line.get(2) + " " + line.get(3));
                    labelText.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(labelText);
                    ImageButton mountButton = new ImageButton(activityContext);
                    mountButton.setImageResource(R.drawable.explorer_mount_new);
                    row.addView(mountButton);
                    // The button's listener gets this view and the device name from token 1.
                    mountButton.setOnClickListener(new app.ui.ActionClickListener(diskInfoView, disk));
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    unmountTable.addView(row);
                }
            }
        }
    }


    /**
     * Builds the file system column of a mounted disk row
     *
     * @param context - View context
     * @param row     - Table row to fill
     * @param line    - Mounted disk info
     * @return TableRow - File system table entry
     */
    private static TableRow addFileSystemView(Context context, TableRow row, Vector line) {
        // Builds one vertical column holding the device, its mount path, a usage bar and a
        // "used/size" caption, all read from df tokens 0, 5, 4, 2 and 1.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TableRow.LayoutParams fileSystemParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.setLayoutParams(fileSystemParams);
        TextView fileSystemText = new TextView(context);
        fileSystemText.setText((String) line.get(0));
        fileSystemParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fileSystemText.setLayoutParams(fileSystemParams);
        fileSystemText.setGravity(Gravity.CENTER);
        layout.addView(fileSystemText);
        TextView fileSystemPath = new TextView(context);
        String path = (String) line.get(5);
        fileSystemPath.setText(path);
        fileSystemParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fileSystemPath.setLayoutParams(fileSystemParams);
        fileSystemPath.setGravity(Gravity.CENTER);
        layout.addView(fileSystemPath);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        // A maximum of 100 lets the df percentage be used directly as progress.
        progressBar.setMax(100);
        // Strips every non-digit, so "18%" becomes 18. A token with no digits leaves "", and
        // parseInt then throws NumberFormatException, which is caught in onPostExecute.
        int progress = Integer.parseInt(((String) line.get(4)).replaceAll("[^0-9]", ""));
        progressBar.setProgress(progress);
        progressBar.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(progressBar);
        TextView progressText = new TextView(context);
        // Used over size; for the example tokens this reads "5.2G/31G".
        progressText.setText(((String) line.get(2)).concat("/").concat((String) line.get(1)));
        TableCells.applyLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, progressText, Gravity.CENTER);
        layout.addView(progressText);
        row.addView(layout);

        return row;
    }

    public void clearTable(boolean isFileSystem) {
        TableLayout table;
        if (isFileSystem) {
            // true selects the mounted table, false the unmounted one, matching the flag passed to
            // refreshDisks.
            table = rootView.findViewById(R.id.tableMountDisk);
        } else {
            table = rootView.findViewById(R.id.tableUnmountDisk);
        }
        table.removeAllViews();
    }

    /**
     * SSH Command task handler
     */
    public static class DiskInfoTask extends AsyncTask {
        public DiskInfoView owner;
        public Session session;
        /**
         * May be null if openChannel fails; onPostExecute checks for that before disconnecting.
         */
        public ChannelExec channelExec;
        public DiskInfoCallback callback;
        /**
         * Set in doInBackground and read in onPostExecute to pick the renderer. AsyncTask makes
         * fields written in the background step visible to onPostExecute.
         */
        public boolean isFileSystem;
        public final CommandBuilder commandBuilder;

        /**
         * Class constructor
         *
         * @param diskInfoView - Owning disk view
         * @param session      - JSch session
         */
        public DiskInfoTask(DiskInfoView diskInfoView, Session session, DiskInfoCallback diskCallback,
                            CommandBuilder cmdBuilder) {
            this.owner = diskInfoView;
            this.session = session;
            this.callback = diskCallback;
            this.commandBuilder = cmdBuilder;
        }

        /**
         * Background thread handler
         *
         * @param objects - Mounted disks/Mounting disks flag
         * @return Vector - File system info lines from command output
         */
        @Override
        public Object doInBackground(Object[] objects) {
            // Works only because refreshDisks passes a Boolean[]; any other array type would throw
            // ClassCastException here.
            isFileSystem = ((Boolean[]) objects)[0];
            String command;
            if (isFileSystem) {
                // Lists file systems except tmpfs and devtmpfs, with sizes in powers of 1000. sed
                // drops the header line, and sort orders the rows by column 6, the mount point.
                command = "df -x tmpfs -x devtmpfs -H | sed -n '1!p' | sort -k6";
            } else {
                // awk prints the third field of each odd line without a newline, so every pair of
                // lines becomes one line. ram devices are then removed, and only lines containing
                // "(not mounted)" are kept.
                command = "/sbin/blkid -o list | awk 'NR%2{printf \"%s \",$3;next;}1' | grep -v \"/dev/ram\" | grep \"(not mounted)\"";
            }
            try {
                // Kept in a field because onPostExecute calls disconnect() on it.
                channelExec = (ChannelExec) session.openChannel("exec");
            } catch (JSchException e) {
                // A failure here is only printed; the field stays null and execution continues.
                e.printStackTrace();
            }

            // Runs the command on a new exec channel and collects its output
            Channel channel = channelExec;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Exception failure = null;
            try {
                // Nothing runs unless the session is connected. The output then stays empty and an empty
                // Vector comes back.
                if (session.isConnected()) {
                    ChannelExec exec = null;
                    try {
                        // This second exec channel is the one that runs the command and fills
                        // output.
                        exec = (ChannelExec) session.openChannel("exec");
                    } catch (Exception e) {
                        failure = e;
                    }
                    if (failure == null) {
                        try {
                            // The stream is attached before connect so that all command output is
                            // captured.
                            exec.setOutputStream(output);
                            exec.setCommand(command);
                            exec.connect(0);
                            // Polls every 500 ms with no upper bound, so this background thread
                            // waits as long as the channel stays open.
                            while (!exec.isClosed()) {
                                Thread.sleep(500L);
                            }
                            exec.disconnect();
                        } catch (Exception e) {
                            failure = e;
                            // Switching channel makes the failure path below disconnect the
                            // channel that actually failed.
                            channel = exec;
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Only a recorded failure is logged; the partial output, possibly empty, is still
            // split and returned below.
            if (failure != null) {
                Log.e("RASPMANAGER", "DiskInfoSSH RUNNING ERROR: " + failure.getMessage());
                channel.disconnect();
            }
            String commandOutput = output.toString();
            Vector filteredCommandOutput = new Vector();
            // Empty output gives an empty Vector: the mounted table then stays as it was, the
            // unmounted one is emptied.
            if (!commandOutput.equals("")) {
                // String.split drops trailing empty strings, so "a\nb\n" gives ["a", "b"] with no
                // blank final line.
                String[] lines = commandOutput.split("\n");
                filteredCommandOutput = new Vector(Arrays.asList(lines));
            }
            return filteredCommandOutput;
        }

        /**
         * Calling thread handler
         *
         * @param result - Results from background thread
         */
        @Override
        public void onPostExecute(Object result) {
            Vector filteredCommandOutput = (Vector) result;
            try {
                // The channel is released first, if it could be opened, whatever rendering does.
                if (channelExec != null) {
                    channelExec.disconnect();
                }
                // Runs on the UI thread, as view changes require.
                if (isFileSystem) {
                    DiskInfoView.renderMountTable(owner, filteredCommandOutput);
                } else {
                    DiskInfoView.renderUnmountTable(owner, filteredCommandOutput);
                }
                // The callback fires only if rendering finishes without throwing. Any Throwable is
                // logged and the callback is skipped.
                if (callback != null) {
                    callback.onFinished();
                }

            } catch (Throwable t) {
                Log.e("RASPMANAGER", "DiskInfoSSH_Task ERROR - ERROR POST EXECUTE: " + t.getMessage());
            }
        }
    }

    /**
     * Called on the UI thread once a table has rendered without throwing.
     */
    public interface DiskInfoCallback {
        void onFinished();
    }
}
