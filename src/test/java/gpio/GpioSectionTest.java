/*
 * Runs the app's GPIO section against a Pi whose /sys/class/gpio lives under its state folder. It
 * checks the pins the list shows and the files and commands an edit produces. open starts section
 * 4, lays the list out so rows exist and waits for the loading bar to go, while row, pin and edit
 * read and click a row's first-column pin as drawn. One test also switches connection to see the
 * next edit use that connection's sudo password. The other checks that an empty or NULL sudo value
 * yields only a toast.
 */
package gpio;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.ssh.SessionHolder;

import com.jcraft.jsch.Session;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import terminal.PiApp;

/** The GPIO section reads and writes the stand-in Pi's /sys/class/gpio. */
@RunWith(RobolectricTestRunner.class)
public class GpioSectionTest {
    /**
     * Set by each test before starting and closed in stop.
     */
    PiApp app;

    @After
    public void stop() throws Exception {
        app.close();
    }

    /** Opens the GPIO section, draws its list and waits until all 40 pins have been read. */
    ListView open() {
        app.start(4);
        ListView list = app.main.findViewById(R.id.list_gpios);
        // Laid out before waiting, so rows exist while the pins load.
        row(list, 0);
        View progress = app.main.findViewById(R.id.pbLoadingGpio);
        // The loading bar turning GONE marks the end of loading, allowed up to 180000 ms.
        PiApp.await(() -> progress.getVisibility() == View.GONE, 180000);
        // 20 rows for 40 pins, two per row, with column 1 holding the odd ones: row 2 is pin 5 and
        // row 3 is pin 7.
        assertEquals(20, list.getAdapter().getCount());
        return list;
    }

    /** Lays the list out as the screen does and returns the row's view as drawn. */
    static View row(ListView list, int row) {
        // A 1080 by 10000 area is tall enough for all 20 rows, so getChildAt(row) finds the row at
        // its adapter position.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list.getChildAt(row);
    }

    /** The first-column pin of a row as drawn: "name enabled direction value". */
    static String pin(ListView list, int row) {
        // Example result: "Pin 7: GPIO4 false Out Low" gives the name, the unchecked switch, then
        // the direction and value texts.
        View v = row(list, row);
        return ((TextView) v.findViewById(R.id.btn_gpio_name_col_1)).getText() + " "
                + ((CompoundButton) v.findViewById(R.id.btn_gpio_status_col_1)).isChecked() + " "
                + ((TextView) v.findViewById(R.id.btn_gpio_in_out_col_1)).getText() + " "
                + ((TextView) v.findViewById(R.id.btn_gpio_high_low_value_col_1)).getText();
    }

    /** Clicks the first-column pin name of a row and sets the editor's switches. */
    static Dialog edit(ListView list, int row, boolean enabled, boolean input, boolean high) {
        // The list is laid out again, so the click reaches the row's current view.
        row(list, row).findViewById(R.id.btn_gpio_name_col_1).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        ((CompoundButton) editor.findViewById(R.id.btnGpioSetOnOff)).setChecked(enabled);
        ((CompoundButton) editor.findViewById(R.id.btnGpioSetInOut)).setChecked(input);
        ((CompoundButton) editor.findViewById(R.id.btnGpioSetHighLow)).setChecked(high);
        editor.findViewById(R.id.btnGpioCmdSave).performClick();
        return editor;
    }

    static String read(Path file) {
        try {
            // trim drops the trailing newline, and any read failure gives null, so a missing file
            // compares unequal.
            return Files.readString(file).trim();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void listShowsThePinsAndTheEditorWritesThem() throws Exception {
        app = new PiApp("raspberry");
        // The later spinner pick at index 1 and the expected "echo 'nope' | sudo" show this as a
        // second connection whose sudo password is nope.
        PiApp.store(app.pi, "Pi wrong sudo", "nope");
        Path gpio = app.pi.state().resolve("sys/class/gpio");
        // The folder is named after the physical pin number, so gpio5 makes row 2 (pin 5) read
        // true, Out, High. The edits of pin 7 likewise go to gpio7.
        Files.createDirectories(gpio.resolve("gpio5"));
        Files.writeString(gpio.resolve("gpio5/direction"), "out\n");
        Files.writeString(gpio.resolve("gpio5/value"), "1\n");
        ListView list = open();
        assertEquals("Pin 5: GPIO3 SCL true Out High", pin(list, 2));
        assertEquals("Pin 7: GPIO4 false Out Low", pin(list, 3));

        Dialog editor = edit(list, 3, true, false, true);
        // The editor closes on save before the write lands, so the row text is awaited.
        assertFalse(editor.isShowing());
        PiApp.await(() -> "Pin 7: GPIO4 true Out High".equals(pin(list, 3)), 30000);
        assertEquals("out", read(gpio.resolve("gpio7/direction")));
        assertEquals("1", read(gpio.resolve("gpio7/value")));

        // Disabling the pin removes the gpio7 folder again.
        edit(list, 3, false, false, false);
        PiApp.await(() -> "Pin 7: GPIO4 false Out Low".equals(pin(list, 3)), 30000);
        assertFalse(Files.exists(gpio.resolve("gpio7")));

        // A connection picked while the section shows: the next edit uses its sudo password.
        SessionHolder ssh = ((RaspManager) app.main.getApplication()).sshSession;
        Session first = ssh.session;
        // The wait ends once the holder has a new connected session that is also its ssh field.
        app.main.connectionSpinner.setSelection(1);
        PiApp.await(() -> ssh.session != first && ssh.session == ssh.ssh && ssh.session.isConnected(), 20000);
        edit(list, 3, true, false, true);
        // The edit must go out with the other connection's password. gpio7 is not created by it.
        PiApp.await(() -> app.pi.commands().stream().anyMatch(c -> c.startsWith("echo 'nope' | sudo")), 30000);
        assertFalse(Files.exists(gpio.resolve("gpio7")));

        // After a pause and resume the list still has its 20 rows.
        app.controller.pause().resume();
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void noSudoPasswordSendsNothing() throws Exception {
        // An empty sudo password, so an edit only toasts msgNoSudo.
        app = new PiApp("");
        app.start(4);
        ListView list = app.main.findViewById(R.id.list_gpios);
        edit(list, 3, true, false, true);
        assertEquals(app.main.getString(R.string.msgNoSudo), ShadowToast.getTextOfLatestToast());
        // No sudo value at all, as in a row kept from an older version, says the same
        ShadowToast.reset();
        ((RaspManager) app.main.getApplication()).database.database.execSQL("UPDATE connections SET sudo = NULL");
        // The second edit meets the NULL value and gives the same toast.
        edit(list, 3, true, false, true);
        assertEquals(app.main.getString(R.string.msgNoSudo), ShadowToast.getTextOfLatestToast());
        // Neither edit sent any command mentioning sudo to the Pi.
        assertTrue(app.pi.commands().stream().noneMatch(c -> c.contains("sudo")));
    }
}
