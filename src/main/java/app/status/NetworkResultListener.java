/*
 * Receives connect, command and process-list callbacks for the status fragment and writes them
 * into its views. onConnected stores the session and calls refreshStatus regardless of mode. In
 * onResults, mode 0 shows the distribution text and any other mode the eth0 figures; in
 * onFinished, mode 2 clears the eth0 flag and any other mode the processes flag. Each
 * flag-clearing path hides the shared loading bar only once the other four flags are false.
 */
package app.status;

import android.util.SparseArray;
import android.view.View;

import com.pelnenia.raspmanager.R;
import com.jcraft.jsch.Session;

import app.ssh.CommandTask;
import app.ssh.ConnectTask;

public final class NetworkResultListener implements CommandTask.ResultCallback, DiskInfoView.DiskInfoCallback, ProcessStatus.ProcessListener, ConnectTask.ConnectCallback {
    public final int mode;
    public final StatusFragment screen;

    @Override
    public void onConnected(Session session, String message) {
        screen.session = session;
        screen.sshManager.session = session; // save the connection to the ssh manager
        screen.refreshStatus();
    }

    @Override
    public void onResults(SparseArray sparseArray) {
        switch (mode ) {
            case 0:
                // The distro branch only sets the text; it clears no refresh flag and leaves the
                // loading bar as it is.
                String edDistro = (String) sparseArray.get(R.id.edDistro);
                screen.distroText.setText(edDistro);

                break;
            default:
                String edNetEth0_IP = (String) sparseArray.get(R.id.edNetEth0_IP);
                String edNetEth0_Mask = (String) sparseArray.get(R.id.edNetEth0_Mask);
                String edNetEth0_Download = (String) sparseArray.get(R.id.edNetEth0_Download);
                String edNetEth0_Upload = (String) sparseArray.get(R.id.edNetEth0_Upload);
                edNetEth0_Download = new StringBuilder().append(edNetEth0_Download).append(screen.getString(R.string.status_metric_net_speed)).toString();
                edNetEth0_Upload = new StringBuilder().append(edNetEth0_Upload).append(screen.getString(R.string.status_metric_net_speed)).toString();
                screen.eth0IpText.setText(edNetEth0_IP);
                screen.eth0MaskText.setText(edNetEth0_Mask);
                screen.eth0DownloadText.setText(edNetEth0_Download);
                screen.eth0UploadText.setText(edNetEth0_Upload);
                // This branch clears cpuRefreshed and then checks the other four flags.
                screen.cpuRefreshed = false;
                if (!(screen.distroRefreshed || screen.eth0Refreshed || screen.wlan0Refreshed || screen.processesRefreshed)) {
                    screen.loadingBar.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void onFinished() {
        switch (mode) {
            case 2:
                screen.eth0Refreshed = false;

                if (!(screen.distroRefreshed || screen.wlan0Refreshed || screen.cpuRefreshed || screen.processesRefreshed)) {
                    screen.loadingBar.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // ProcessFetchTask.onPostExecute casts its listener to this class and calls this
                // method, so a listener built with any mode but 2 clears processesRefreshed when
                // the process table is done.
                screen.processesRefreshed = false;
                if (!(screen.distroRefreshed || screen.eth0Refreshed || screen.wlan0Refreshed || screen.cpuRefreshed)) {
                    screen.loadingBar.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * All branches store the same fragment; mode only chooses the callback branches.
     */
    public NetworkResultListener(StatusFragment screen, int mode) {
        this.mode = mode;
        switch (mode ) {
            case 1:
                this.screen = screen;
                break;
            case 2:
                this.screen = screen;
                break;
            default:
                this.screen = screen;
                break;
        }
    }
}
