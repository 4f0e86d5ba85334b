/*
 * Shows a remote host's status over an SSH session: distribution, CPU load, temperature, frequency
 * and voltage, memory, eth0 and wlan0 address and traffic, disks and processes. onCreateView binds
 * the views and listeners. onActivityCreated resets the views and runs a first refresh when a
 * saved connection exists. onResume reapplies preferences and may reconnect or start the auto
 * refresh loop. refreshStatus is the central path: with a connected session it starts one
 * CommandTask per section, each fed a SparseArray that maps a view id to a shell command, and a
 * result listener tagged by an index; without one it resets the views and retries the connection
 * while attempts remain. reboot and halt send a single command, optionally through sudo with the
 * stored password.
 */
package app.status;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;
import com.jcraft.jsch.Session;

import app.commands.CommandBuilder;
import app.ssh.CommandTask;
import app.ssh.SessionHolder;
import app.db2.ConnectionsDbAdapter;
import app.ui.ButtonListener;
import app.ui.ButtonClickListener;
import app.ui.FileUtils;
import app.ui2.SettingsSwitchListener;
import app.ui2.ToastHelper;

public class StatusFragment extends Fragment {

    public Session session;
    public SessionHolder sshManager;
    /**
     * refreshStatus cancels any of these still RUNNING before it stores a new task, so a slow
     * fetch from an earlier round is asked to stop rather than left to race the new one.
     */
    public CommandTask distroTask;
    public CommandTask cpuTask;
    public CommandTask eth0Task;
    public CommandTask wlan0Task;

    /**
     * Cleared in onCreateView and set to true each time refreshStatus starts a fetch round with a
     * connected session; nothing in this class sets them back to false after that.
     */
    public boolean distroRefreshed;
    public boolean cpuRefreshed;
    public boolean eth0Refreshed;
    public boolean wlan0Refreshed;
    public boolean processesRefreshed;

    public DiskInfoView mountedDisksView;
    public DiskInfoView unmountedDisksView;
    public ProcessStatus processTask;

    public boolean showAllProcesses;

    public boolean autoRefreshEnabled;
    public int refreshIntervalMs;
    public CheckBox autoRefreshCheck;
    /**
     * Static, so the reference is shared by every instance of the class. startAutoRefresh replaces
     * it, and stopAutoRefresh removes this fragment's runnable from whichever handler it holds.
     */
    public static Handler handler;

    public ConnectionsDbAdapter serverDatabase;

    public ViewGroup container;
    public View rootView;
    public ToggleButton connectionToggle;
    public ImageButton refreshButton;
    public ProgressBar loadingBar;

    public TextView distroText;

    public boolean useVcgencmd;
    /**
     * A value of 1 selects the Celsius commands in refreshStatus, and any other value selects
     * Fahrenheit. It starts at 0 and is set from a string preference in onResume.
     */
    public int temperatureMetric;

    public ProgressBar cpuLoadBar;
    public TextView cpuLoadText;
    public ProgressBar cpuTempBar;
    public TextView cpuTempText;
    public TextView cpuVoltageText;
    public TextView cpuFrequencyText;
    public ProgressBar availableMemoryBar;
    public TextView availableMemoryText;
    public TextView totalMemoryText;

    public TextView eth0IpText;
    public TextView eth0MaskText;
    public TextView eth0DownloadText;
    public TextView eth0UploadText;
    public TextView wlan0IpText;
    public TextView wlan0MaskText;
    public TextView wlan0DownloadText;
    public TextView wlan0UploadText;

    public TextView processListText;

    /**
     * reboot and halt do nothing while this is -1. It is also passed to every DiskInfoView and
     * ProcessStatus that refreshStatus builds.
     */
    public long serverId;

    public CommandBuilder commandBuilder;

    /**
     * Each refresh with a disconnected session uses one attempt. Set to 3 on creation and again
     * after every round that finds the session connected.
     */
    public int reconnectAttempts;

    /**
     * This runnable refreshes only while the view is visible, but it keeps rescheduling while
     * hidden. The loop survives and picks up again when the view is shown. It stops once
     * sshManager or handler is null, auto refresh is off, or when stopAutoRefresh removes it.
     */
    public final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
                Log.e("RASPMANAGER", "Refreshing status data");
                if(sshManager != null){
                    if(rootView.getVisibility() == View.VISIBLE) {
                        refreshStatus();
                    }
                    if (handler != null && autoRefreshEnabled) {
                        // postDelayed takes milliseconds. onResume stores the preference seconds times
                        // 1000 here.
                        handler.postDelayed(this, refreshIntervalMs);
                    }
                }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the views bound in onCreateView, which runs before this callback.
        resetViews();
        // With no saved connections the first refresh is skipped, and the views keep the defaults
        // that resetViews wrote.
        if(serverDatabase.countConnections()>0){
            refreshStatus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.status_fragment, container, false);
        // Kept so that showConfirmDialog can inflate its layout with the right layout params.
        this.container = container;

        setHasOptionsMenu(true);

        processesRefreshed = false;
        cpuRefreshed = false;
        distroRefreshed = false;
        eth0Refreshed = false;
        wlan0Refreshed = false;
        // onResume replaces this with the preference value in milliseconds.
        refreshIntervalMs = 30 * 1000;

        // Read from the preferences held by the application object, not from the default shared
        // preferences that onResume uses.
        final boolean removeAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView adView = rootView.findViewById(R.id.adView);

        // Ads are shown unless DEFAULT_PREFERENCE is true, and onResume re-checks this each time it runs.
        if (!removeAds){
        adView.loadAd(FileUtils.buildRequestConfiguration());
        }
        else{
        adView.setVisibility(View.GONE); //Hide ADS view
        }

        //Get the SSH session & database connection
        if(getActivity()!=null){
            // The session holder and the database come from the application object, so they
            // outlive this fragment. The database is opened here if it is closed.
            sshManager = ((RaspManager) getActivity().getApplicationContext()).sshSession;
            serverDatabase = ((RaspManager) getActivity().getApplicationContext()).database;
            if (!serverDatabase.isOpen()){
                serverDatabase.open();
            }
        }

        commandBuilder = new CommandBuilder(0);

        //Get the refresh button & connection toggle
        refreshButton = rootView.findViewById(R.id.btnRefresh);
        connectionToggle = rootView.findViewById(R.id.toggleConnection);

        ImageButton rebootButton = rootView.findViewById(R.id.btnRestart);
        ImageButton shutDownButton = rootView.findViewById(R.id.btnShutdown);

        //Get the expand/collapse button of each section
        ImageButton statusExpander = rootView.findViewById(R.id.btnStatusHeader);
        ImageButton cpuExpander = rootView.findViewById(R.id.btnCPUHeader);
        ImageButton diskExpander = rootView.findViewById(R.id.btnDiskHeader);
        ImageButton eth0Expander = rootView.findViewById(R.id.btnNetHeaderEth0);
        ImageButton wlan0Expander = rootView.findViewById(R.id.btnNetHeaderWlan0);
        ImageButton processExpander = rootView.findViewById(R.id.btnProcessHeader);

        //Get the main body of each section
        LinearLayout statusBody = rootView.findViewById(R.id.lyStatusBody);
        LinearLayout cpuBody = rootView.findViewById(R.id.lyCPUBody);
        LinearLayout diskBody = rootView.findViewById(R.id.lyDiskBody);
        LinearLayout eth0Body = rootView.findViewById(R.id.lyNetBodyEth0);
        LinearLayout wlan0Body = rootView.findViewById(R.id.lyNetBodyWlan0);
        LinearLayout processBody = rootView.findViewById(R.id.lyProcessBody);

        loadingBar = rootView.findViewById(R.id.pbLoading);

        // Keeps this instance across configuration changes, so the tasks, flags and reconnect
        // counter survive a rotation.
        setRetainInstance(true);

        reconnectAttempts = 3;

        //Attach listeners to each button
        statusExpander.setOnClickListener(new ToggleClickListener(this,statusBody,statusExpander,0));
        cpuExpander.setOnClickListener(new ToggleClickListener(this,cpuBody,cpuExpander,1));
        diskExpander.setOnClickListener(new ToggleClickListener(this,diskBody,diskExpander,2));
        eth0Expander.setOnClickListener(new ToggleClickListener(this,eth0Body,eth0Expander,3));
        wlan0Expander.setOnClickListener(new ToggleClickListener(this,wlan0Body,wlan0Expander,4));
        processExpander.setOnClickListener(new ToggleClickListener(this,processBody,processExpander,5));
        refreshButton.setOnClickListener(new MenuClickListener(this,0));
        rebootButton.setOnClickListener(new ButtonListener(this));
        shutDownButton.setOnClickListener(new MenuClickListener(this,1));

        //Get the status text and progress views
        distroText = rootView.findViewById(R.id.edDistro);

        cpuLoadBar = rootView.findViewById(R.id.pbCPULoad);
        cpuLoadText = rootView.findViewById(R.id.edCPULoad);
        cpuTempBar = rootView.findViewById(R.id.pbCPUTemp);
        cpuTempText = rootView.findViewById(R.id.edCPUTemp);
        cpuFrequencyText = rootView.findViewById(R.id.edCPUFrequency);
        cpuVoltageText = rootView.findViewById(R.id.edCPUVoltage);
        availableMemoryBar = rootView.findViewById(R.id.pbAvailableMemory);
        availableMemoryText = rootView.findViewById(R.id.edAvailableMemory);
        totalMemoryText = rootView.findViewById(R.id.edTotalMemory);

        eth0IpText = rootView.findViewById(R.id.edNetEth0_IP);
        eth0MaskText = rootView.findViewById(R.id.edNetEth0_Mask);
        eth0DownloadText = rootView.findViewById(R.id.edNetEth0_Download);
        eth0UploadText = rootView.findViewById(R.id.edNetEth0_Upload);
        wlan0IpText = rootView.findViewById(R.id.edNetWlan0_IP);
        wlan0MaskText = rootView.findViewById(R.id.edNetWlan0_Mask);
        wlan0DownloadText = rootView.findViewById(R.id.edNetWlan0_Download);
        wlan0UploadText = rootView.findViewById(R.id.edNetWlan0_Upload);

        processListText = rootView.findViewById(R.id.edListProcess);

        autoRefreshCheck = rootView.findViewById(R.id.chkAutoRefresh);
        autoRefreshCheck.setOnCheckedChangeListener(new SettingsSwitchListener(this));

        // FIRST_STATUS defaults to true, so the help dialog shows on the first creation only.
        // Writing false with apply() skips it on later ones.
        if(RaspManager.preferences.getBoolean("FIRST_STATUS", true)) {
            RaspManager.showHelpDialog(rootView.getContext(), R.drawable.help_status_section);

            SharedPreferences.Editor spe = RaspManager.preferences.edit();
            spe.putBoolean("FIRST_STATUS", false);
            spe.apply();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            RaspManager.showHelpDialog(rootView.getContext(), R.drawable.help_status_section);
            // Both paths return false, so the menu item is not marked as consumed, even after the
            // help dialog is shown.
            return false;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Becomes true only when a preference that changes the commands or the process list
        // differs from the cached field: vcgencmd use, temperature metric or show-all processes.
        // Changes to the interval or the LAN option alone do not trigger a reconnect.
        boolean refresh = false;

        final boolean removeAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView adView = rootView.findViewById(R.id.adView);

        if (!removeAds && adView.getVisibility() != View.VISIBLE){
            adView.setVisibility(View.VISIBLE);
        }
        else if (removeAds && adView.getVisibility() != View.GONE){
            adView.setVisibility(View.GONE);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        if (preferences!=null) {

            String key;

            //Get the preferences
            key = "pref_key_use_vcgencmd_cpu_info";

            boolean cached_useVcgencmd = preferences.getBoolean(key, false);
            // useVcgencmd starts false, so the first resume marks a refresh only if the preference
            // is true.
            if (cached_useVcgencmd != useVcgencmd) {
                useVcgencmd = cached_useVcgencmd;
                refresh = true;
            }

            key = "pref_key_autorefresh_interval";
            String intervalValue = preferences.getString(key, String.valueOf(30));
            if(intervalValue.isEmpty()){
                intervalValue = String.valueOf(30);
            }
            // The preference is in seconds, so "30" gives 30000 ms; it is read before auto refresh
            // starts, so the first wait uses it too. An empty value falls back to 30. A
            // non-numeric value throws NumberFormatException.
            refreshIntervalMs = Integer.parseInt(intervalValue)*1000;

            key = "pref_key_enable_autorefresh_status";
            autoRefreshEnabled = preferences.getBoolean(key, false);
            autoRefreshCheck.setChecked(autoRefreshEnabled);

            // With auto refresh enabled and a connection saved, startAutoRefresh calls
            // refreshStatus at once through the runnable.
            if (!autoRefreshEnabled){
                stopAutoRefresh();
            }else if(serverDatabase.countConnections()>0) {
                startAutoRefresh();
            }

            key = "pref_key_temperature_metric";
            // temperatureMetric starts at 0. With the default "1", the first resume sees 1 != 0
            // and sets refresh. A non-numeric stored value throws NumberFormatException.
            int cached_tempMetric = Integer.parseInt(preferences.getString(key, "1"));
            if (cached_tempMetric != temperatureMetric) {
                temperatureMetric = cached_tempMetric;
                refresh = true;
            }

            key = "pref_key_LAN_option";
            int cached_option = Integer.parseInt(preferences.getString(key, "4"));
            LinearLayout eth0Head = rootView.findViewById(R.id.lyNetHeaderEth0);
            LinearLayout eth0Body = rootView.findViewById(R.id.lyNetBodyEth0);
            LinearLayout wlan0Head = rootView.findViewById(R.id.lyNetHeaderWlan0);
            LinearLayout wlan0Body = rootView.findViewById(R.id.lyNetBodyWlan0);
            // Option 1 hides both interfaces, 2 shows only eth0, 3 shows only wlan0, and any other
            // value, including the default 4, shows both. Only visibility changes: refreshStatus
            // still fetches both interfaces.
            switch(cached_option){
                case 2:
                    eth0Head.setVisibility(View.VISIBLE);
                    eth0Body.setVisibility(View.VISIBLE);
                    wlan0Head.setVisibility(View.GONE);
                    wlan0Body.setVisibility(View.GONE);
                    break;
                case 1:
                    eth0Head.setVisibility(View.GONE);
                    eth0Body.setVisibility(View.GONE);
                    wlan0Head.setVisibility(View.GONE);
                    wlan0Body.setVisibility(View.GONE);
                    break;
                case 3:
                    eth0Head.setVisibility(View.GONE);
                    eth0Body.setVisibility(View.GONE);
                    wlan0Head.setVisibility(View.VISIBLE);
                    wlan0Body.setVisibility(View.VISIBLE);
                    break;
                default:
                    eth0Head.setVisibility(View.VISIBLE);
                    eth0Body.setVisibility(View.VISIBLE);
                    wlan0Head.setVisibility(View.VISIBLE);
                    wlan0Body.setVisibility(View.VISIBLE);
                    break;
            }

            key = "pref_key_show_all_process";
            boolean cached_showAll = preferences.getBoolean(key, false);
            if (cached_showAll != showAllProcesses) {
                showAllProcesses = cached_showAll;
                refresh = true;
            }

        }

        // Connects again through the shared holder and shows the loading bar. The result goes to
        // the listener tagged 4, not straight to refreshStatus.
        if(refresh && serverDatabase.countConnections()>0){
            NetworkResultListener connectListener = new NetworkResultListener(this,4);
            sshManager.connect(connectListener);
            loadingBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts all status fetches in parallel when the shared session is connected. Otherwise it
     * resets the views and asks the holder to reconnect while reconnectAttempts lasts.
     */
    public void refreshStatus(){
        if (rootView!=null) {
            //Get server database
            serverDatabase = ((RaspManager) rootView.getContext().getApplicationContext()).database;
            if(getActivity()!=null){
                //Get the SSH session
                sshManager = ((RaspManager) getActivity().getApplicationContext()).sshSession;
                session = sshManager.session;
                //Check if SSH session is ready
                if (session!=null && session.isConnected()){
                    Log.v("RASPMANAGER","Session connected, getting data");

                    //FETCH FRESH DATA
                    loadingBar.setVisibility(View.VISIBLE);
                    //Set refresh status values
                    distroRefreshed = true;
                    cpuRefreshed = true;
                    eth0Refreshed = true;
                    wlan0Refreshed = true;
                    processesRefreshed = true;
                    //Mark the connection toggle as connected
                    connectionToggle.setChecked(true);
                    //Hide the process list text
                    processListText.setVisibility(View.GONE);

                    //Get the linux distribution (command)
                    SparseArray<String> distroCommand = new SparseArray<>();
                    // The key is the view id that should receive the output. The command prints
                    // the PRETTY_NAME value from the release files as written, with any quotes it
                    // has.
                    distroCommand.put(R.id.edDistro,"cat /etc/*-release | grep 'PRETTY_NAME=' | cut -d'=' -f 2");
                    //Get the linux distribution (process)
                    NetworkResultListener distroListener = new NetworkResultListener(this,0);
                    // Each section runs on THREAD_POOL_EXECUTOR, so the four command tasks can run
                    // at the same time instead of queuing on the serial default executor.
                    if(distroTask!=null && distroTask.getStatus()== AsyncTask.Status.RUNNING){
                        distroTask.cancel(true);
                    }
                    distroTask = new CommandTask(session,distroListener);
                    distroTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,distroCommand);


                    //Get the cpu usage, temp, freq, voltage & Memory (command)
                    SparseArray<String> cpuCommands = new SparseArray<>();
                    // Adds fields 2, 4 and 6 of the last %Cpu line from top. For example,
                    // "%Cpu(s):  3.1 us,  1.0 sy,  0.0 ni, ..." prints 4.1.
                    cpuCommands.put(R.id.edCPULoad, "top -bn 1 -d 0 | grep '^%Cpu' | tail -n 1 | awk '{print $2+$4+$6}'");
                    //Temperature in Celsius (metric 1) or Fahrenheit
                    String tempCommand;
                    // The sysfs value is in millidegrees and shell arithmetic is integer. For
                    // 48312, Celsius gives 48312/1000 = 48, and Fahrenheit gives 48312/100 = 483,
                    // *18 = 8694, /100 = 86, +32 = 118, printed as 118.00. With vcgencmd,
                    // splitting "temp=48.3'C" on = and ' leaves 48.3 in field 2, or 48.3*9/5+32 =
                    // 118.94.
                    if (temperatureMetric == 1) {
                        tempCommand = useVcgencmd ? "/opt/vc/bin/vcgencmd measure_temp | awk -F \"[=\\']\" '{print $2}'"
                                : "echo $((`cat /sys/class/thermal/thermal_zone0/temp`/1000))";
                    } else {
                        tempCommand = useVcgencmd ? "/opt/vc/bin/vcgencmd measure_temp | awk -F \"[=\\']\" '{print ($2 * 9/5) + 32}'"
                                : "echo $((`cat /sys/class/thermal/thermal_zone0/temp`/100 * 18 / 100 + 32)) | awk '{printf(\"%.2f\\n\", $1)}'";
                    }
                    cpuCommands.put(R.id.edCPUTemp, tempCommand);
                    // Both branches give MHz: the vcgencmd clock is in Hz, divided by 1000000, and
                    // scaling_cur_freq is in kHz, divided by 1000 and printed as an integer, for
                    // example 1500000 becomes 1500.
                    cpuCommands.put(R.id.edCPUFrequency, useVcgencmd ? "/opt/vc/bin/vcgencmd measure_clock arm | awk -F \"[=\\']\" '{print $2 / 1000000}'"
                            : "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq | awk '{printf(\"%d\\n\", $1 / 1000)}'");
                    // Voltage always uses vcgencmd, whatever useVcgencmd says, and cut keeps the
                    // text after '=', for example 1.2000V.
                    cpuCommands.put(R.id.edCPUVoltage, "/opt/vc/bin/vcgencmd measure_volts core | cut -d '=' -f 2");
                    // Field 3 on the second line of free -m is the used column of the Mem row, in
                    // MB. The total is the first /proc/meminfo line in kB divided by 1024.
                    cpuCommands.put(R.id.edAvailableMemory, "free -m | awk '{print $3 }' | sed -n '2 p'");
                    cpuCommands.put(R.id.edTotalMemory, "cat /proc/meminfo | awk '{print $2/1024}' | head -n 1");
                    //Get the Cpu usage, temp, freq, voltage & memory (process)
                    MetricsResultListener cpuListener = new MetricsResultListener(this,0);
                    if(cpuTask!=null && cpuTask.getStatus()==AsyncTask.Status.RUNNING){
                        cpuTask.cancel(true);
                    }
                    cpuTask = new CommandTask(session,cpuListener);
                    cpuTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,cpuCommands);


                    //get eth0 values (command)
                    SparseArray<String> ethCommands = new SparseArray<>();
                    ethCommands.put(R.id.edNetEth0_IP,"/sbin/ifconfig eth0 | grep -Eo 'inet (addr:)?([0-9]*.){3}[0-9]*' | grep -Eo '([0-9]*\\.){3}[0-9]*'");
                    ethCommands.put(R.id.edNetEth0_Mask,"/sbin/ifconfig eth0 | grep -E 'inet (addr:)?([0-9]*.){3}[0-9]*' | awk '{print $4}' | cut -f2 -d:");
                    // ifstat takes 3 samples 0.5 s apart, and tail keeps the last one. Column 1 is
                    // incoming traffic and column 2 is outgoing. Download and upload each start
                    // their own ifstat run.
                    ethCommands.put(R.id.edNetEth0_Download,"ifstat -i eth0 0.5 3 | awk '{print $1}' | tail -n 1");
                    ethCommands.put(R.id.edNetEth0_Upload,"ifstat -i eth0 0.5 3 | awk '{print $2}' | tail -n 1");
                    //get eth0 values (process)
                    NetworkResultListener eth0Listener = new NetworkResultListener(this,1);
                    if(eth0Task!=null && eth0Task.getStatus()==AsyncTask.Status.RUNNING){
                        eth0Task.cancel(true);
                    }
                    eth0Task = new CommandTask(session,eth0Listener);
                    eth0Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ethCommands);

                    //get wlan0 values (command)
                    SparseArray<String> wlanCommands = new SparseArray<>();
                    wlanCommands.put(R.id.edNetWlan0_IP,"/sbin/ifconfig wlan0 | grep -Eo 'inet (addr:)?([0-9]*.){3}[0-9]*' | grep -Eo '([0-9]*\\.){3}[0-9]*'");
                    wlanCommands.put(R.id.edNetWlan0_Mask,"/sbin/ifconfig wlan0 | grep -E 'inet (addr:)?([0-9]*.){3}[0-9]*' | awk '{print $4}' | cut -f2 -d:");
                    wlanCommands.put(R.id.edNetWlan0_Download,"ifstat -i wlan0 0.5 3 | awk '{print $1}' | tail -n 1");
                    wlanCommands.put(R.id.edNetWlan0_Upload,"ifstat -i wlan0 0.5 3 | awk '{print $2}' | tail -n 1");
                    //get wlan0 values (process)
                    MetricsResultListener wlanListener = new MetricsResultListener(this,1);
                    if(wlan0Task!=null && wlan0Task.getStatus()==AsyncTask.Status.RUNNING){
                        wlan0Task.cancel(true);
                    }
                    wlan0Task = new CommandTask(session,wlanListener);
                    wlan0Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,wlanCommands);

                    //Get  disk usage fetcher
                    NetworkResultListener mountedDiskListener = new NetworkResultListener(this,2);
                    MetricsResultListener unmountedDiskListener = new MetricsResultListener(this,2);
                    mountedDisksView = new DiskInfoView(serverId,sshManager,serverDatabase,rootView, mountedDiskListener);
                    mountedDisksView.refreshDisks(true);
                    unmountedDisksView = new DiskInfoView(serverId,sshManager,serverDatabase,rootView,unmountedDiskListener);
                    unmountedDisksView.refreshDisks(false);


                    //Get process usage fetcher
                    NetworkResultListener processesListener = new NetworkResultListener(this,3);
                    // The process fetch is started with execute(), so unlike the command tasks
                    // above it goes through the serial default executor.
                    processTask = new ProcessStatus(serverId,sshManager,serverDatabase,rootView,showAllProcesses,true,processesListener);
                    ProcessStatus.ProcessFetchTask processFetchTask = new ProcessStatus.ProcessFetchTask(sshManager,processTask,processTask.commandBuilder,showAllProcesses,true,processesListener);
                    processFetchTask.execute();

                    // A connected round restores the full retry budget for later disconnects.
                    reconnectAttempts = 3;

                } else {
                    // Once the counter reaches 0, calls with a disconnected session do nothing
                    // here until a connected round resets it.
                    if(reconnectAttempts>0) {
                        reconnectAttempts = reconnectAttempts - 1;
                        connectionToggle.setChecked(false);
                        Log.v("RASPMANAGER","Session NOT connected, trying reconnect");
                        //Reset the values
                        resetViews();
                        //Reconnect
                        MetricsResultListener reconnectListener = new MetricsResultListener(this,3);
                        // The outcome goes to the listener tagged 3. This method does not wait for
                        // the connection.
                        sshManager.connect(reconnectListener);
                    }
                }
            }
        } else {
            loadingBar.setVisibility(View.GONE);
            ToastHelper.showToast(rootView,R.string.msgNoConnections,rootView.getContext(),Toast.LENGTH_SHORT);
        }

        //Kill any running raspivid process
        SparseArray<String> killCommand = new SparseArray<>();
        killCommand.put(9999,"kill $(ps aux | grep 'raspivid' | awk '{print $2}')");
        new CommandTask(sshManager.session,null).execute(killCommand);

    }

    /**
     * Puts the status views back to their default strings, empties the progress bars, shows the
     * loading bar and unchecks the connection toggle. It also clears the process table and both
     * disk tables once those objects exist. The views must already be bound by onCreateView.
     */
    public void resetViews(){
        loadingBar.setVisibility(View.VISIBLE);
        connectionToggle.setChecked(false);

        distroText.setText(rootView.getResources().getString(R.string.status_default_distro));

        cpuLoadText.setText(rootView.getResources().getString(R.string.status_default_load));
        cpuLoadBar.setProgress(0);
        cpuTempText.setText(rootView.getResources().getString(R.string.status_default_temp));
        cpuTempBar.setProgress(0);
        cpuVoltageText.setText(rootView.getResources().getString(R.string.status_default_volt));
        cpuFrequencyText.setText(rootView.getResources().getString(R.string.status_default_freq));
        availableMemoryText.setText(rootView.getResources().getString(R.string.status_default_memory));
        totalMemoryText.setText(rootView.getResources().getString(R.string.status_default_memory));
        availableMemoryBar.setProgress(0);

        eth0IpText.setText(rootView.getResources().getString(R.string.status_default_ip));
        eth0MaskText.setText(rootView.getResources().getString(R.string.status_default_ip));
        eth0DownloadText.setText(rootView.getResources().getString(R.string.status_default_net_speed));
        eth0UploadText.setText(rootView.getResources().getString(R.string.status_default_net_speed));

        wlan0IpText.setText(rootView.getResources().getString(R.string.status_default_ip));
        wlan0MaskText.setText(rootView.getResources().getString(R.string.status_default_ip));
        wlan0DownloadText.setText(rootView.getResources().getString(R.string.status_default_net_speed));
        wlan0UploadText.setText(rootView.getResources().getString(R.string.status_default_net_speed));

        if(processTask!=null){
            // The table is looked up through the ProcessStatus object's root view, which
            // refreshStatus sets to this fragment's root view.
            TableLayout table = processTask.rootView.findViewById(R.id.tableProcess);
            table.removeAllViews();
        }
        if(mountedDisksView!=null){
            mountedDisksView.clearTable(true);
        }
        if(unmountedDisksView!=null){
            unmountedDisksView.clearTable(false);
        }

        processListText.setText(rootView.getResources().getString(R.string.status_process_list_empty));
    }

    /**
     * Reads the "sudo" column of the saved connection for serverId. With useSudo and a null or
     * empty password it only shows a toast. Otherwise it sends the reboot command on the session
     * cached by the last refreshStatus.
     */
    public final void reboot(boolean useSudo){
        if(serverId!=-1) {
            Cursor connection = serverDatabase.getConnection(serverId);
            if(connection.moveToFirst()) {
                String sudoPass = connection.getString(connection.getColumnIndexOrThrow("sudo"));
                if (useSudo && (sudoPass==null || sudoPass.isEmpty())){
                    ToastHelper.showToast(rootView,R.string.msgNoSudo,rootView.getContext(),Toast.LENGTH_SHORT);
                }
                else if (useSudo ? sudoPass!=null : true) {
                    CommandTask task = new CommandTask(session,NoOpResultListener.INSTANCE);
                    SparseArray<String> command = new SparseArray<>();
                    //The password is single-quoted so the shell takes it literally
                    String commandText = useSudo ? "echo '" + sudoPass.replace("'", "'\\''") + "' | sudo -S /sbin/reboot" : "/sbin/reboot";
                    command.put(9999,commandText);
                    task.execute(command);
                }
            }
            // The cursor is closed whether or not a row was found.
            connection.close();
        }
    }

    /**
     * Works the same way as reboot, including the sudo password check and quoting, but sends
     * /sbin/halt.
     */
    public final void halt(boolean useSudo){
        if(serverId!=-1) {
            Cursor connection = serverDatabase.getConnection(serverId);
            if(connection.moveToFirst()) {
                String sudoPass = connection.getString(connection.getColumnIndexOrThrow("sudo"));
                if (useSudo && (sudoPass==null || sudoPass.isEmpty())){
                    ToastHelper.showToast(rootView,R.string.msgNoSudo,rootView.getContext(),Toast.LENGTH_SHORT);
                }
                else if (useSudo ? sudoPass!=null : true) {
                    CommandTask task = new CommandTask(session,NoOpResultListener.INSTANCE);
                    SparseArray<String> command = new SparseArray<>();
                    //The password is single-quoted so the shell takes it literally
                    String commandText = useSudo ? "echo '" + sudoPass.replace("'", "'\\''") + "' | sudo -S /sbin/halt" : "/sbin/halt";
                    command.put(9999,commandText);
                    task.execute(command);
                }
            }
            connection.close();
        }
    }

    /**
     * Builds the confirmation dialog but does not show it, so the caller must call show(). The
     * first button, labelled withoutText, passes choice 0, and the sudo button, labelled withText,
     * passes choice 1. Both also receive fromRebootBtn and the dialog.
     */
    public final AlertDialog showConfirmDialog(String title, String message, String withText, String withoutText, String cancelText, boolean fromRebootBtn){

        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(rootView.getContext());
        final AlertDialog confirmDialog = confirmDialogBuilder.create();
        // Inflated with container only for layout params, since attachToRoot is false. The dialog
        // adds the view itself through setView.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.confirm_dialog, container, false);

        TextView edTitle = dialogView.findViewById(R.id.edTitle);
        TextView edMessage = dialogView.findViewById(R.id.edMessage);
        edTitle.setText(title);
        edMessage.setText(message);

        Button btnYes = dialogView.findViewById(R.id.btnYes);
        btnYes.setText(withoutText);
        btnYes.setOnClickListener(new DialogChoiceListener(this,fromRebootBtn,confirmDialog,0));

        Button btnYesSudo = dialogView.findViewById(R.id.btnYesWithSudo);
        btnYesSudo.setText(withText);
        btnYesSudo.setOnClickListener(new DialogChoiceListener(this,fromRebootBtn,confirmDialog,1));

        Button btnNo = dialogView.findViewById(R.id.btnNo);
        btnNo.setText(cancelText);
        // The cancel button gets only the dialog.
        btnNo.setOnClickListener(new ButtonClickListener(confirmDialog));

        confirmDialog.setView(dialogView);

        return confirmDialog;

    }

    public void startAutoRefresh(){
        // Nothing starts without a database that has at least one saved connection, which matches
        // the check in onResume.
        if(serverDatabase!=null && serverDatabase.countConnections()>0) {
            // Calling run() directly refreshes at once instead of waiting a full interval. The
            // runnable then schedules the next refresh itself, on a new handler, after any earlier
            // chain is removed so that only one runs.
            stopAutoRefresh();
            handler = new Handler();
            autoRefreshRunnable.run(); // Start periodic refresh
            Log.e("RASPMANAGER", "Autorefresh status started");
        }
    }

    // Stops the periodic status refresh
    public void stopAutoRefresh() {
        if (handler != null) {
            handler.removeCallbacks(autoRefreshRunnable); // Remove scheduled tasks
            Log.e("RASPMANAGER", "Autorefresh status stopped");
        }
    }

}
