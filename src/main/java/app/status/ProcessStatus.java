package app.status;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import app.db2.ConnectionsDbAdapter;
import app.ssh.SessionHolder;
import app.commands.CommandBuilder;
import logging.ErrorLogger;

/**
 * This class is responsible for getting the process status.
 * It populates the table in status page with the result.
 */
public class ProcessStatus {

    public final long connectionId;
    public final View rootView;
    public final SessionHolder sshManager;
    public final ConnectionsDbAdapter dbAdapter;
    public final boolean showAllProcesses;
    public final ProcessListener listener;
    public final CommandBuilder commandBuilder;

	/* ------------------------------------------------------------------------
	 * PROCESS INFORMATION
	 * ------------------------------------------------------------------------
	*/

    /**
     * Builds the Process table with the data passed as argument
     *
     * @param vProcess contains the data to be displayed
     */
    public static void populateProcessTable(ProcessStatus screen, Vector<String> vProcess) {

        //get the table layout
        TableLayout table = screen.rootView.findViewById(R.id.tableProcess);

        //Clear the previous process table
        table.removeAllViews();

        //Create the cells (Header info)
        TableRow row = new TableRow(screen.rootView.getContext());
        // The header row is rebuilt on every call, after removeAllViews, so repeated refreshes
        // never stack old rows. Data rows below use the same five columns: PID, CPU, memory,
        // process name and the kill button.
        TextView tvPid = new TextView(screen.rootView.getContext());
        TextView tvCPU = new TextView(screen.rootView.getContext());
        TextView tvMem = new TextView(screen.rootView.getContext());
        TextView tvProcess = new TextView(screen.rootView.getContext());
        TextView tvAction = new TextView(screen.rootView.getContext());

        //Set up the cells layout and values
        tvPid.setText(screen.rootView.getResources().getString(R.string.status_process_pid));
        TableCells.applyLayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT,
                1.0f,
                tvPid,
                Gravity.CENTER_HORIZONTAL
        );
        tvPid.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tvPid);
        tvCPU.setText(screen.rootView.getResources().getString(R.string.status_process_cpu));
        TableCells.applyLayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT,
                1.0f,
                tvCPU,
                Gravity.CENTER_HORIZONTAL
        );
        tvCPU.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tvCPU);
        tvMem.setText(screen.rootView.getResources().getString(R.string.status_process_memory));
        TableCells.applyLayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT,
                1.0f,
                tvMem,
                Gravity.CENTER_HORIZONTAL
        );
        tvMem.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tvMem);
        tvProcess.setText(screen.rootView.getResources().getString(R.string.status_process_process));
        TableCells.applyLayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT,
                1.0f,
                tvProcess,
                Gravity.CENTER_HORIZONTAL
        );
        tvProcess.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tvProcess);
        tvAction.setText(screen.rootView.getResources().getString(R.string.status_diskAction));
        TableCells.applyLayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT,
                1.0f,
                tvAction,
                Gravity.CENTER_HORIZONTAL
        );
        tvAction.setTypeface(Typeface.DEFAULT_BOLD);
        tvAction.setGravity(Gravity.END);
        row.addView(tvAction);

        //Set up the table with everything created
        table.addView(row);

        //get the table layout
        TableLayout processTable = screen.rootView.findViewById(R.id.tableProcess);

        //Populate the table with the available process
        for (int i = 1; i<vProcess.size(); i++){

            //Create a temporary array containing all the Strings of the process
            //info, separated by one or more blank spaces
            Vector<String> vProcessInfo = new Vector<>(Arrays.asList(vProcess.get(i).split(" +")));
            // A blank line holds no process and is skipped.
            if (vProcess.get(i).trim().isEmpty())
                continue;

            //Create the row
            TableRow processRow = new TableRow(screen.rootView.getContext());
            TextView tvPidCell = new TextView(screen.rootView.getContext());

            // Each line starts with the space printed by the awk format, so split(" +") yields an
            // empty token at index 0. For example, " 1234     3.5 0.8 sshd " gives ["", "1234",
            // "3.5", "0.8", "sshd"], so PID is index 1, CPU 2, memory 3 and name 4. A line with too
            // few tokens throws here. onPostExecute logs it, and rows after it
            // are not added.
            final String pid = vProcessInfo.get(1);
            final String processName;
            // A missing name shows as "(empty)", and that text is also what the kill button's
            // listener receives.
            if (vProcessInfo.size() > 4)
                processName = vProcessInfo.get(4);
            else
                processName = "(empty)";

            //Populate the columns with the available data
            tvPidCell.setText(vProcessInfo.get(1));
            tvPidCell.setLayoutParams(new TableRow.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));
            processRow.addView(tvPidCell);

            // The CPU and memory cells are added only when present. A short line therefore shifts
            // the later cells left, under the wrong headers.
            if (vProcessInfo.size() > 2) {
                TextView t = new TextView(screen.rootView.getContext());
                t.setText(vProcessInfo.get(2));
                t.setLayoutParams(new TableRow.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));
                processRow.addView(t);
            }

            if (vProcessInfo.size() > 3) {
                TextView t = new TextView(screen.rootView.getContext());
                t.setText(vProcessInfo.get(3));
                t.setLayoutParams(new TableRow.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));
                processRow.addView(t);
            }

            TextView tvProcessCell = new TextView(screen.rootView.getContext());
            tvProcessCell.setText(processName);
            tvProcessCell.setLayoutParams(new TableRow.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));
            processRow.addView(tvProcessCell);

            // The listener below captures this row's pid and name, so each button acts on its own
            // row.
            ImageButton killButton = new ImageButton(screen.rootView.getContext());

            //static icon
            killButton.setImageResource(R.drawable.status_kill_process);

            //add the action button to the row
            processRow.addView(killButton);
			
			/*
			 * Actions for each button
			 */
            killButton.setOnClickListener(new ActionClickListener(screen, pid, processName));

            // Centres the text cells vertically against the image button.
            processRow.setGravity(Gravity.CENTER_VERTICAL);

            //add the row to the table
            processTable.addView(processRow);
        }
    }

    public ProcessStatus(long connectionId, SessionHolder sshManager, ConnectionsDbAdapter dbAdapter, View rootView, boolean showAllProcesses, boolean display, ProcessListener listener) {
        this.connectionId = connectionId;
        this.rootView = rootView;
        this.sshManager = sshManager;
        this.dbAdapter = dbAdapter;
        this.showAllProcesses = showAllProcesses;
        this.listener = listener;
        commandBuilder = new CommandBuilder(0);
    }

    /**
     * This interface declares no methods. ProcessFetchTask casts its listener to
     * NetworkResultListener to call onFinished.
     */
    public interface ProcessListener{}

    /**
     * Contacts the server a gets the process table
     *
     * The mode (filter) for the data can be specified as the following:
     *      - mode==true: all processes
     *      - mode==false: only the processes of user 1000
     */
    public static class ProcessFetchTask extends AsyncTask<Void, Void, Vector<String>> {

        public final SessionHolder sshManager;
        public ProcessStatus owner;
        public final CommandBuilder commandBuilder;
        public final boolean showAllProcesses;
        public final boolean display;
        public ProcessListener listener;

        /**
         * owner supplies rootView for the table. The display flag decides whether
         * onPostExecute touches the table at all.
         */
        public ProcessFetchTask(SessionHolder sshManager, ProcessStatus owner, CommandBuilder commandBuilder, boolean showAllProcesses, boolean display, ProcessListener listener) {
            this.sshManager = sshManager;
            this.owner = owner;
            this.commandBuilder = commandBuilder;
            this.showAllProcesses = showAllProcesses;
            this.display = display;
            this.listener = listener;
        }

        /**
         * Runs off the UI thread. top runs once in batch mode, and awk keeps fields 1, 9, 10 and
         * 12 of each line. In top's default layout these are PID, %CPU, %MEM and COMMAND. sed then
         * deletes the first six lines. The method returns an empty Vector, never null, when
         * nothing is captured.
         */
        @Override
        public Vector<String> doInBackground(Void... params) {
            // all processes, or only those of user 1000
            String command = showAllProcesses
                    ? "top -bn 1 | awk '{ printf(\" %-8s\\%-8s\\t%-8s\\t%-8s \\n\", $1, $9, $10, $12); }' | sed '1,6d'"
                    : "top -bn 1 -U 1000 | awk '{ printf(\" %-8s\\%-8s\\t%-8s\\t%-8s \\n\", $1, $9, $10, $12); }' | sed '1,6d'";

            // Run the command over SSH and collect its output
            // Stays empty if sshSession is null or not connected, because then no command
            // runs.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Channel channel = null;
            try {
                Session sshSession = sshManager.session;
                if (sshSession != null && sshSession.isConnected()) {
                    ChannelExec exec = (ChannelExec) sshSession.openChannel("exec");
                    channel = exec;
                    // send the command output to the stream
                    exec.setOutputStream(output);
                    exec.setCommand(command);
                    exec.connect(0);
                    // Polls every 500 ms. An interrupt during the sleep is handled by the
                    // Exception branch below.
                    while (!exec.isClosed()) {
                        Thread.sleep(500L);
                    }
                    exec.disconnect();
                }
            } catch (Exception e) {
                // Execution falls through after logging, so anything already written to output is
                // still parsed below.
                ErrorLogger.log(e, new StringBuilder("ProcessInfoSSH RUNNING ERROR: "), "RASPMANAGER");
                if (channel != null && channel.isConnected()) {
                    channel.disconnect();
                }
            } catch (Throwable t) {
                // Only Errors reach here, since Exceptions are caught above. They are printed, not
                // sent to ErrorLogger.
                t.printStackTrace();
            }

            // Decodes the captured bytes with the platform default charset.
            String results = output.toString();

            Vector<String> vProcess = new Vector<>();

            //If we have information, fill the process vector
            if(!results.equals("")){
                    // Tabs and backslashes from the printf format are stripped so that only spaces
                    // separate fields for the split in populateProcessTable.
                    results = results.replace("\t","")
                            .replace("\\","");

                    // split drops trailing empty strings, so the final newline adds no empty row.
                    vProcess = new Vector<>(Arrays.asList(results.split("\n")));// generates the full process vector
            }
            return vProcess;
        }

        @Override
        public void onPostExecute(Vector<String> result) {
            // Runs on the UI thread. Any Throwable from building the table or from the listener
            // cast is logged and swallowed.
            try{
                // With display false the table is left untouched, but the listener is still
                // notified.
                if (display)
                    populateProcessTable(owner, result);

                // A ProcessListener that is not a NetworkResultListener throws ClassCastException
                // here. The catch below handles it, and onFinished is not called.
                if(listener!=null)
                    ((NetworkResultListener)listener).onFinished();

            }catch(Throwable t){
                Log.e("RASPMANAGER", "ProcessInfoSSH ERROR - ERROR POST EXECUTE: "+t.getMessage());
            }
        }
    }

}
