/*
 * Receives status command results and SSH connect callbacks for the status fragment and writes
 * them into that fragment's views. Mode 0 fills the CPU and memory figures and any other mode the
 * wlan0 figures, while onConnected stores the new session and either reports it or triggers a
 * refresh. The fragment keeps one boolean flag per pending refresh; each result callback clears
 * one flag and hides the shared loading bar only when no other flag is still set, so the bar stays
 * until the last pending part completes.
 */
package app.status;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;
import com.jcraft.jsch.Session;

import app.ssh.CommandTask;
import app.ssh.ConnectTask;

public final class MetricsResultListener implements CommandTask.ResultCallback, DiskInfoView.DiskInfoCallback, ConnectTask.ConnectCallback {
    /**
     * Selects the branch in onResults and onConnected; onFinished ignores it, and onConnected
     * treats only 3 specially.
     */
    public final int mode;
    public final StatusFragment screen;

    @Override
    public void onFinished() {
        // Clears the wlan0 flag whatever the mode, then checks the other four flags.
        screen.wlan0Refreshed = false;
        if (!(screen.distroRefreshed || screen.eth0Refreshed || screen.cpuRefreshed || screen.processesRefreshed)) {
            screen.loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResults(SparseArray sparseArray) {
        switch (mode) {
            case 0:
                String edCPULoad = (String) sparseArray.get(R.id.edCPULoad);
                String edCPUTemp = (String) sparseArray.get(R.id.edCPUTemp);
                String edCPUFrequency = (String) sparseArray.get(R.id.edCPUFrequency);
                String edCPUVoltage = (String) sparseArray.get(R.id.edCPUVoltage);
                String edAvailableMemory = (String) sparseArray.get(R.id.edAvailableMemory);
                String edTotalMemory = (String) sparseArray.get(R.id.edTotalMemory);
                // Temperature and available memory keep 0 when parsing fails, and load and total
                // memory are set to 0 in their catch blocks, so a bad or missing value gives an
                // empty bar instead of stopping the update.
                float availableMemory = 0.0f;
                float cpuTemp = 0.0f;
                float totalMemory;
                float cpuLoad;
                try {
                    cpuLoad = Float.parseFloat(edCPULoad);
                } catch (Exception e) {
                    cpuLoad = 0.0f;
                    Log.e("RASPMANAGER", "Error CPU Load");
                }
                try {
                    cpuTemp = Float.parseFloat(edCPUTemp);
                } catch (Exception e) {
                    Log.e("RASPMANAGER", "Error CPU Temp");
                }
                try {
                    totalMemory = Float.parseFloat(edTotalMemory);
                } catch (Exception e) {
                    Log.e("RASPMANAGER", "Error Total Memory");
                    totalMemory = 0.0f;
                }
                try {
                    availableMemory = Float.parseFloat(edAvailableMemory);
                } catch (Exception e) {
                    Log.e("RASPMANAGER", "Error Available Memory");
                }

                // Load is treated as a percentage: the bar maximum is 100 and, for example, "37.6"
                // rounds to progress 38.
                screen.cpuLoadBar.setMax(100);
                screen.cpuLoadBar.setProgress(Math.round(cpuLoad));
                edCPULoad = new StringBuilder().append(edCPULoad).append(screen.getString(R.string.status_metric_load)).toString();

                // A temperatureMetric of 1 gets a 100 maximum with the Celsius suffix; any other
                // value gets a 212 maximum with the Fahrenheit suffix.
                if (screen.temperatureMetric == 1) {
                    screen.cpuTempBar.setMax(100);
                    edCPUTemp = new StringBuilder().append(edCPUTemp).append(screen.getString(R.string.status_metric_temp_celsius)).toString();
                } else {
                    screen.cpuTempBar.setMax(212);
                    edCPUTemp = new StringBuilder().append(edCPUTemp).append(screen.getString(R.string.status_metric_temp_fahrenheit)).toString();
                }
                // Set after the maximum, so a Fahrenheit value above 100 is not cut to the old one.
                screen.cpuTempBar.setProgress(Math.round(cpuTemp));

                edCPUFrequency = new StringBuilder().append(edCPUFrequency).append(screen.getString(R.string.status_metric_frequency)).toString();
                // The voltage suffix is appended only when the returned text does not already
                // contain it, so it is not shown twice.
                if (!edCPUVoltage.contains(screen.getString(R.string.status_metric_voltage))) {
                    edCPUVoltage = new StringBuilder().append(edCPUVoltage).append(screen.getString(R.string.status_metric_voltage)).toString();
                }
                // The memory bar is scaled to the total, so it shows available over total; for
                // example, total 3906.5 and available 2100.4 give maximum 3907 and progress 2100.
                // A total that failed to parse gives maximum 0.
                screen.availableMemoryBar.setMax(Math.round(totalMemory));
                screen.availableMemoryBar.setProgress(Math.round(availableMemory));
                edAvailableMemory = new StringBuilder().append(edAvailableMemory).append(screen.getString(R.string.status_metric_memory_size)).toString();
                edTotalMemory = new StringBuilder().append(edTotalMemory).append(screen.getString(R.string.status_metric_memory_size)).toString();
                screen.cpuLoadText.setText(edCPULoad);
                screen.cpuTempText.setText(edCPUTemp);
                screen.cpuFrequencyText.setText(edCPUFrequency);
                screen.cpuVoltageText.setText(edCPUVoltage);
                screen.availableMemoryText.setText(edAvailableMemory);
                screen.totalMemoryText.setText(edTotalMemory);
                // This branch clears distroRefreshed and then tests the other four flags before
                // hiding the loading bar.
                screen.distroRefreshed = false;
                if (!(screen.cpuRefreshed || screen.eth0Refreshed || screen.wlan0Refreshed || screen.processesRefreshed)) {
                    screen.loadingBar.setVisibility(View.INVISIBLE);
                }
                return;
            // Any mode other than 0 reads the four wlan0 entries from the result array.
            default:
                String edNetWlan0_IP = (String) sparseArray.get(R.id.edNetWlan0_IP);
                String edNetWlan0_Mask = (String) sparseArray.get(R.id.edNetWlan0_Mask);
                String edNetWlan0_Download = (String) sparseArray.get(R.id.edNetWlan0_Download);
                String edNetWlan0_Upload = (String) sparseArray.get(R.id.edNetWlan0_Upload);
                // Only download and upload get the network speed suffix; IP and mask are shown
                // unchanged.
                edNetWlan0_Download = new StringBuilder().append(edNetWlan0_Download).append(screen.getString(R.string.status_metric_net_speed)).toString();
                edNetWlan0_Upload = new StringBuilder().append(edNetWlan0_Upload).append(screen.getString(R.string.status_metric_net_speed)).toString();
                screen.wlan0IpText.setText(edNetWlan0_IP);
                screen.wlan0MaskText.setText(edNetWlan0_Mask);
                screen.wlan0DownloadText.setText(edNetWlan0_Download);
                screen.wlan0UploadText.setText(edNetWlan0_Upload);
                // This branch clears cpuRefreshed, then hides the bar only if the other four flags
                // are all false.
                screen.cpuRefreshed = false;
                if (!(screen.distroRefreshed || screen.eth0Refreshed || screen.wlan0Refreshed || screen.processesRefreshed)) {
                    screen.loadingBar.setVisibility(View.INVISIBLE);
                }
        }
    }


    @Override
    public void onConnected(Session session, String message) {
        switch (mode) {
            // Mode 3 stores the session in the fragment and its SSH holder, hides the loading bar
            // and toasts the connect message; no refresh is started.
            case 3:
                screen.session = session;
                screen.sshManager.session = session; // save the connection to the ssh manager
                // GONE, unlike the INVISIBLE used in the result callbacks, also frees the space
                // the bar took in the layout.
                screen.loadingBar.setVisibility(View.GONE);
                Toast.makeText(screen.rootView.getContext(), message, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Every other mode stores the session the same way and then calls refreshStatus on
                // the fragment.
                screen.session = session;
                screen.sshManager.session = session; // save the connection to the ssh manager
                screen.refreshStatus();

                break;
        }
    }
    
    
    /**
     * Each constructor branch stores the same fragment; mode only matters later in the callbacks.
     */
    public MetricsResultListener(StatusFragment screen, int mode) {
        this.mode = mode;
        switch (mode ) {
            case 1:
                this.screen = screen;
                break;
            case 2:
                this.screen = screen;
                break;
            case 3:
                this.screen = screen;
                break;
            default:
                this.screen = screen;
                break;
        }
    }
}
