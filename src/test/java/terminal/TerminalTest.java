package terminal;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ssh.SessionHolder;

import com.jcraft.jsch.Session;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pi.PiServer;

/** The terminal section's shell on the stand-in Pi (commands wait behind the status refresh: long time-outs). */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    PiApp app;

    @After
    public void stop() throws Exception {
        app.close();
    }

    void send(String line) {
        ((EditText) app.main.findViewById(R.id.edTerminal)).setText(line);
        app.main.findViewById(R.id.btnSend).performClick();
    }

    boolean shows(String text) {
        return ((TextView) app.main.findViewById(R.id.txtTerminal)).getText().toString().contains(text);
    }

    /** The line as output: on a line of its own, or after the prompt when the command was typed before the prompt came. */
    boolean showsOutput(String line) {
        // The newline on each side makes the text a whole line. So "42" does not match "142", and
        // it does not match the echoed command.
        return shows("\n" + line + "\n") || shows("$ " + line + "\n");
    }

    String input() {
        return ((EditText) app.main.findViewById(R.id.edTerminal)).getText().toString();
    }

    void volume(int keyCode) {
        app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void commandOutputAndKeyShortcut() throws Exception {
        app = new PiApp("raspberry");
        app.start(2);
        send("echo $((6*7))");
        PiApp.await(() -> showsOutput("42"), 60000);
        assertEquals("", input());
        assertTrue(app.main.findViewById(R.id.scrollTerminal).getHeight() > 0);

        // Output that comes while the app is paused, and every line after the resume, still show.
        send("echo $((3*5)); touch paused");
        // The Pi logs the line before the pause. The touch then proves the shell ran it while the
        // activity was paused, so the "15" checked after resume arrived during the pause.
        app.controller.pause();
        PiApp.await(() -> java.nio.file.Files.exists(app.pi.home().resolve("paused")), 60000);
        app.controller.resume();
        PiApp.await(() -> showsOutput("15"), 60000);
        send("echo $((4*6))");
        PiApp.await(() -> showsOutput("24"), 60000);

        // Showing the key bar sends nothing: the next line reaches the shell whole.
        app.main.findViewById(R.id.btnMore).performClick();
        PiApp.idle();
        send("sleep 30");
        // The test waits until the server has logged the sleep, so the Ctrl-C below reaches a
        // running command rather than an empty prompt.
        PiApp.await(() -> app.pi.commands().contains("sleep 30"), 60000);
        ((Spinner) app.main.findViewById(R.id.spinner_key_shortcuts)).setSelection(5); // Ctrl-C
        PiApp.await(() -> shows("^C\n"), 60000);
        send("echo $((7*8))");
        PiApp.await(() -> showsOutput("56"), 60000);
    }

    @Test
    public void pickingAnotherConnectionMovesTheShellToIt() throws Exception {
        app = new PiApp("raspberry");
        try (PiServer other = PiServer.start()) {
            PiApp.store(other, "other", "raspberry");
            app.start(2);
            SessionHolder ssh = ((RaspManager) app.main.getApplication()).sshSession;
            Session first = ssh.session;
            app.main.connectionSpinner.setSelection(1);
            // The session must change from the first one, become the holder's current ssh session,
            // and be connected. Only then is a sent line certain to reach the other server.
            PiApp.await(() -> ssh.session != first && ssh.session == ssh.ssh && ssh.session.isConnected(), 20000);
            send("echo $((6*7))");
            PiApp.await(() -> showsOutput("42"), 120000);
            // The line must be logged only by the newly picked server, not by the first Pi.
            assertTrue(other.commands().contains("echo $((6*7))"));
            assertFalse(app.pi.commands().contains("echo $((6*7))"));
        }
    }

    @Test
    public void volumeKeysMoveThroughHistoryKeptAcrossARestart() throws Exception {
        app = new PiApp("raspberry");
        app.start(2);
        send("echo one");
        send("echo two");
        // After "echo one" then "echo two", volume down steps to the older entry and volume up
        // steps back to the newer one.
        volume(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("echo one", input());
        volume(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("echo two", input());

        // Stopping and starting again builds a new MainActivity. The input starts empty, but the
        // history still holds both lines, with "echo two" as the newest.
        app.controller.pause().stop();
        app.start(2);
        assertEquals("", input());
        volume(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("echo two", input());
        volume(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("echo one", input());
    }
}
