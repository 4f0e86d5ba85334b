/*
 * Starts a PiServer, stores one connection to it through PiApp.store, launches MainActivity and
 * checks what StatusFragment shows and asks of that server. Figures are compared with this
 * machine's /etc/os-release and /proc/meminfo, commands with pi.commands(), and side effects with
 * files under pi.state(). SSH work runs on background threads, so each check goes through waitFor,
 * which idles the main looper until a condition holds. Each test calls start first. tearDown waits
 * for the AsyncTask pool to empty before it destroys the activity and closes the server, so that
 * no task carries over into the next test.
 */
package status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.explorer.ExplorerFragment;
import app.status.StatusFragment;
import pi.PiServer;

import terminal.PiApp;

/** The Status section from the app's start, against the stand-in Pi. */
@RunWith(RobolectricTestRunner.class)
public class StatusSectionTest {

    /**
     * The server, the controller and the fragment are set by start and released in tearDown; pi is
     * null if start failed before the server came up.
     */
    private PiServer pi;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StatusFragment status;

    /** Stores one connection to the stand-in Pi (sudo password as given), starts the app and waits for the first refresh. */
    private void start(String sudo, boolean showAllProcesses) throws Exception {
        pi = PiServer.start();
        PiApp.store(pi, "pi", sudo);
        // FIRST_STATUS false and the changelog number are stored before launch;
        // pref_key_show_all_process picks the process query that the kill test needs.
        RaspManager.preferences.edit().putInt("PREF_PREVIOUS_CHANGELOG", 61).putBoolean("FIRST_STATUS", false)
                .putBoolean("pref_key_show_all_process", showAllProcesses).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        status = (StatusFragment) activity.statusFragment;
        // The first refresh counts as done once the session is connected, the process table has a
        // row, the unmounted-disk table has more than one row and total memory looks like "1234.5
        // MB".
        waitFor(() -> status.session != null && status.session.isConnected()
                && table(R.id.tableProcess).getChildCount() > 0 && table(R.id.tableUnmountDisk).getChildCount() > 1
                && text(R.id.edTotalMemory).matches("[\\d.]+ MB"));
    }

    @After
    public void tearDown() throws Exception {
        // lets the SSH tasks still running end here, not in the next test
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool counts as idle only when no task is running and none is queued.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        if (controller != null) controller.pause().stop().destroy();
        // The server is closed after the activity is destroyed, so the activity is gone before its
        // server stops.
        if (pi != null) pi.close();
    }

    @Test
    public void refreshFillsEveryPanelFromThePi_andSettingsChangeWhatIsAsked() throws Exception {
        start("raspberry", false);
        // substring(12) drops the 12 characters of "PRETTY_NAME=", and whatever follows, quotes
        // included, is what the Distro field must show.
        String distro = Files.readAllLines(Paths.get("/etc/os-release")).stream()
                .filter(l -> l.startsWith("PRETTY_NAME=")).findFirst().get().substring(12);
        waitFor(() -> !text(R.id.edDistro).equals("-"));
        assertEquals(distro, text(R.id.edDistro));
        // the stand-in's figures follow this machine's, so they may move a little between two reads
        assertTrue(text(R.id.edCPUTemp), text(R.id.edCPUTemp).matches("\\d+ °C"));
        // A tolerance of 5 degrees covers the machine's temperature moving between the two reads.
        assertEquals(piTemperature(), Float.parseFloat(text(R.id.edCPUTemp).replace(" °C", "")), 5f);
        assertTrue(text(R.id.edCPUFrequency), text(R.id.edCPUFrequency).matches("[1-9]\\d* MHz"));
        assertTrue(text(R.id.edCPUVoltage), text(R.id.edCPUVoltage).matches("\\d\\.\\d{4}V"));
        assertTrue(text(R.id.edCPULoad), text(R.id.edCPULoad).matches("[\\d.]+ %"));
        // Removing every non-digit turns "MemTotal: 8000000 kB" into 8000000, and 8000000 / 1024 ≈
        // 7812.5 MB, which must match within 1 MB.
        long totalKb = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal"))
                .map(l -> Long.parseLong(l.replaceAll("\\D", ""))).findFirst().get();
        assertEquals(totalKb / 1024f, Float.parseFloat(text(R.id.edTotalMemory).replace(" MB", "")), 1f);
        assertTrue(text(R.id.edAvailableMemory).matches("\\d+ MB"));
        // Disks: this machine's root file system is mounted, the stand-in disk is not
        assertTrue(rowWith(table(R.id.tableMountDisk), "/") != null);
        // Column 1 of an unmounted row joins the file system type and the disk label.
        TableRow unmounted = rowWith(table(R.id.tableUnmountDisk), "/dev/sda1");
        assertEquals("vfat PIDISK", ((TextView) unmounted.getChildAt(1)).getText().toString());
        // Processes of user 1000 only (none here): the header row and the table is shown
        assertTrue(pi.commands().contains(
                "top -bn 1 -U 1000 | awk '{ printf(\" %-8s\\%-8s\\t%-8s\\t%-8s \\n\", $1, $9, $10, $12); }' | sed '1,6d'"));
        // Before vcgencmd is switched on, no measure_temp or measure_clock command may be sent.
        assertFalse(pi.commands().stream().anyMatch(c -> c.contains("measure_temp") || c.contains("measure_clock")));

        // vcgencmd, Fahrenheit and eth0 only: back from the settings, the section asks vcgencmd and shows °F
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_key_use_vcgencmd_cpu_info", true)
                .putString("pref_key_temperature_metric", "2").putString("pref_key_LAN_option", "2").commit();
        // Pause and resume make the fragment read the changed settings again and refresh.
        controller.pause().resume();
        waitFor(() -> text(R.id.edCPUTemp).endsWith(" °F"));
        // The conversion is C × 9/5 + 32, so 50 °C gives 122 °F; the tolerance of 9 is the 5 °C
        // tolerance after conversion.
        assertEquals(piTemperature() * 9 / 5 + 32, Float.parseFloat(text(R.id.edCPUTemp).replace(" °F", "")), 9f);
        // The bar's maximum is 212, which is 100 °C in Fahrenheit.
        assertEquals(212, ((android.widget.ProgressBar) view(R.id.pbCPUTemp)).getMax());
        assertEquals(View.GONE, view(R.id.lyNetBodyWlan0).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.lyNetBodyEth0).getVisibility());
        assertTrue(pi.commands().stream().anyMatch(c -> c.startsWith("/opt/vc/bin/vcgencmd measure_clock arm")));
    }

    @Test
    public void refreshButtonAndAutoRefreshAskThePiAgain() throws Exception {
        start("raspberry", false);
        // Refreshes are counted through the distro query, which is sent once on each refresh.
        int before = distroAsked();
        view(R.id.btnRefresh).performClick();
        waitFor(() -> distroAsked() == before + 1);

        // checking the box refreshes at once, then every interval (30 s by default), until unchecked
        view(R.id.chkAutoRefresh).performClick();
        // Clicking the box also stores the setting, and the manual button is hidden while auto
        // refresh is on.
        assertTrue(RaspManager.preferences.getBoolean("pref_key_enable_autorefresh_status", false));
        assertEquals(View.INVISIBLE, view(R.id.btnRefresh).getVisibility());
        // The second query comes from the refresh that runs at once when the box is checked.
        waitFor(() -> distroAsked() == before + 2);
        // Advancing the looper clock by 30 s lets the delayed runnable run, which starts the third
        // refresh.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        waitFor(() -> distroAsked() == before + 3);
        view(R.id.chkAutoRefresh).performClick();
        assertEquals(View.VISIBLE, view(R.id.btnRefresh).getVisibility());
        // Unchecking must remove the pending runnable, otherwise refreshes would go on.
        assertFalse(StatusFragment.handler.hasCallbacks(status.autoRefreshRunnable));
    }

    private int distroAsked() {
        // Counts the commands that start with the distro query, giving one for each refresh the
        // fragment made.
        return (int) pi.commands().stream().filter(c -> c.startsWith("cat /etc/*-release")).count();
    }

    @Test
    public void rebootWithSudoAndShutdownReachThePi() throws Exception {
        start("raspberry", false);
        view(R.id.btnRestart).performClick();
        // The sudo button pipes the stored password into sudo -S, and the server records "reboot"
        // in its requests file.
        confirmDialogButton(R.id.btnYesWithSudo);
        waitFor(() -> requests().contains("reboot"));
        assertTrue(pi.commands().contains("echo 'raspberry' | sudo -S /sbin/reboot"));

        view(R.id.btnShutdown).performClick();
        // The plain Yes button sends /sbin/halt without sudo.
        confirmDialogButton(R.id.btnYes);
        waitFor(() -> requests().contains("halt"));
        assertTrue(pi.commands().contains("/sbin/halt"));
    }

    @Test
    public void withNoSudoPasswordStoredShutdownSaysSoAndSendsNothing() throws Exception {
        // The empty sudo password makes the sudo choice stop at a toast.
        start("", false);
        view(R.id.btnShutdown).performClick();
        confirmDialogButton(R.id.btnYesWithSudo);
        // Idling shows the toast before it is read.
        idle();
        assertEquals(activity.getString(R.string.msgNoSudo), ShadowToast.getTextOfLatestToast());
        assertFalse(pi.commands().stream().anyMatch(c -> c.contains("halt")));
    }

    @Test
    public void killsAProcessFromTheList() throws Exception {
        // A real process on this machine, which the server lists once all processes are shown.
        Process sleeper = new ProcessBuilder("sleep", "300").start();
        try {
            start("raspberry", true);
            String pid = String.valueOf(sleeper.pid());
            TableRow row = rowWith(table(R.id.tableProcess), pid);
            // Column 3 of a process row holds the command name, and the kill button is the row's
            // last child.
            assertEquals("sleep", ((TextView) row.getChildAt(3)).getText().toString());
            row.getChildAt(row.getChildCount() - 1).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Success is judged by the process ending, then by the exact sudo kill command.
            waitFor(() -> !sleeper.isAlive());
            // the list is fetched again after the kill
            waitFor(() -> rowWith(table(R.id.tableProcess), pid) == null && table(R.id.tableProcess).getChildCount() > 1);
            assertTrue(pi.commands().contains("echo 'raspberry' | sudo kill -9 " + pid));
        } finally {
            // The process is killed in finally, so a failed test leaves nothing running.
            sleeper.destroyForcibly();
        }
    }

    @Test
    public void mountsOpensAndUnmountsTheDisk() throws Exception {
        start("raspberry", false);
        // The server mounts the disk under media/usb next to its state directory, and the
        // "mounted" file holds that path.
        Path mountPoint = pi.state().getParent().resolve("media/usb");
        TableRow unmounted = rowWith(table(R.id.tableUnmountDisk), "/dev/sda1");
        // Child 2 of an unmounted row is its mount button, which asks for confirmation first.
        unmounted.getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowWith(table(R.id.tableMountDisk), mountPoint.toString()) != null);
        assertEquals(mountPoint.toString(), read(pi.state().resolve("mounted")));
        waitFor(() -> rowWith(table(R.id.tableUnmountDisk), "/dev/sda1") == null);

        // Its popup opens the mount point in the explorer's remote tab
        diskPopupItem(mountPoint.toString(), 0);
        ExplorerFragment explorer = (ExplorerFragment) activity.explorerFragment;
        waitFor(() -> explorer.isVisible() && !status.isVisible());
        // Tab 1 is the remote tab.
        assertEquals(1, explorer.tabHost.getCurrentTab());
        // the listing is the disk's (its one file), not the home's
        waitFor(() -> explorer.remoteBrowser.entries != null
                && explorer.remoteBrowser.entries.stream().anyMatch(e -> e.name.equals("readme.txt")));

        // ... and unmounts it after the confirm dialog
        activity.showSection(0);
        idle();
        // Position 1 of the same popup unmounts after confirmation; success means the "mounted"
        // file is gone and the row has moved back to the unmounted table.
        diskPopupItem(mountPoint.toString(), 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowWith(table(R.id.tableUnmountDisk), "/dev/sda1") != null);
        assertFalse(Files.exists(pi.state().resolve("mounted")));
        assertTrue(rowWith(table(R.id.tableMountDisk), mountPoint.toString()) == null);
    }

    @Test
    public void aPanelCollapsesAndExpands() throws Exception {
        start("raspberry", false);
        View body = view(R.id.lyCPUBody);
        // The header button toggles the body between GONE and VISIBLE.
        view(R.id.btnCPUHeader).performClick();
        assertEquals(View.GONE, body.getVisibility());
        view(R.id.btnCPUHeader).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
    }

    // --- helpers

    /** Clicks the hdd button of the mounted disk row showing this text, then the popup menu item at this position. */
    private void diskPopupItem(String rowText, int position) {
        TableRow row = rowWith(table(R.id.tableMountDisk), rowText);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        idle();
        // The menu is found through the latest PopupWindow of the application, then the first
        // ListView inside its content.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        // The click passes the adapter's item id for that position, as a real tap would.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Depth-first search that returns the first ListView it finds, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    private void confirmDialogButton(int buttonId) {
        // Idling first lets the dialog show before its button is looked up.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(buttonId).performClick();
    }

    private float piTemperature() throws Exception {
        // The thermal file holds an integer divided here by 1000, so 48312 gives 48.312.
        return Integer.parseInt(read(pi.state().resolve("sys/class/thermal/thermal_zone0/temp"))) / 1000f;
    }

    private String requests() {
        // A missing requests file reads as "", and checked exceptions are wrapped so the method
        // can be used inside a BooleanSupplier.
        try {
            Path file = pi.state().resolve("requests");
            return Files.exists(file) ? read(file) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(Path file) throws Exception {
        // trim removes the trailing newline, so the content can be compared as is.
        return Files.readString(file).trim();
    }

    private View view(int id) {
        // Looks up views in the fragment's rootView, so it relies on start having set status.
        return status.rootView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private TableLayout table(int id) {
        return (TableLayout) view(id);
    }

    /** The row of the table that has a text view (at any depth) showing exactly this text. */
    private static TableRow rowWith(TableLayout table, String text) {
        // Returns the first matching child, cast to TableRow, or null when no child shows the
        // text.
        for (int i = 0; i < table.getChildCount(); i++)
            if (shows(table.getChildAt(i), text)) return (TableRow) table.getChildAt(i);
        return null;
    }

    private static boolean shows(View view, String text) {
        // Matches the whole text exactly, so "/" does not match "/boot".
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the SSH tasks run on background threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 60000 ms, passed to PiApp.await.
        terminal.PiApp.await(condition, 60000);
    }
}
