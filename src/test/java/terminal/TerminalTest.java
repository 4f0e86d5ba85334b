package terminal;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** T1: the terminal section's shell on the stand-in Pi. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    PiApp app;

    @After
    public void stop() throws Exception {
        app.pi.close();
    }

    void send(String line) {
        ((EditText) app.main.findViewById(R.id.edTerminal)).setText(line);
        app.main.findViewById(R.id.btnSend).performClick();
    }

    boolean shows(String text) {
        return ((TextView) app.main.findViewById(R.id.txtTerminal)).getText().toString().contains(text);
    }

    @Test
    public void sendsACommandAndShowsItsOutput() throws Exception {
        app = new PiApp("raspberry");
        app.start(2);
        send("echo $((6*7))");
        PiApp.await(() -> shows("\n42\n"), 10000);
        assertEquals("", ((EditText) app.main.findViewById(R.id.edTerminal)).getText().toString());
    }

    @Test
    public void keyShortcutSendsItsBytes() throws Exception {
        app = new PiApp("raspberry");
        app.start(2);
        app.main.findViewById(R.id.btnMore).performClick();
        PiApp.idle();
        send("sleep 30");
        PiApp.await(() -> app.pi.commands().contains("sleep 30"), 10000);
        Spinner keys = app.main.findViewById(R.id.spinner_key_shortcuts);
        keys.setSelection(5); // Ctrl-C
        PiApp.await(() -> shows("^C\n"), 10000);
        send("echo $((6*7))");
        PiApp.await(() -> shows("\n42\n"), 10000);
        System.err.println("OUT>>" + ((TextView) app.main.findViewById(R.id.txtTerminal)).getText() + "<<");
        System.err.println("CMDS>>" + app.pi.commands());
    }
}
