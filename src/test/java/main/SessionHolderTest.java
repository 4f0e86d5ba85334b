package main;

import static main.MainTestSupport.*;
import static org.junit.Assert.*;

import android.util.SparseArray;

import app.ssh.CommandTask;
import app.ssh.SessionHolder;

import com.jcraft.jsch.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import pi.PiServer;

/** Issue 2: the shared SSH classes against the stand-in Pi. */
@RunWith(RobolectricTestRunner.class)
public class SessionHolderTest {

    PiServer pi;
    Session session;
    String message;

    @Before
    public void startPi() throws Exception {
        pi = PiServer.start();
    }

    @After
    public void stopPi() throws Exception {
        if (session != null) session.disconnect();
        pi.close();
    }

    SessionHolder connect(SessionHolder holder) throws Exception {
        session = null;
        message = null;
        holder.connect((s, m) -> { session = s; message = m; });
        waitFor(() -> message != null);
        return holder;
    }

    @Test
    public void connectsWithPasswordAndWithKeyFile() throws Exception {
        SessionHolder holder = new SessionHolder(RuntimeEnvironment.getApplication());
        holder.setPasswordCredentials(pi.user(), pi.password(), "127.0.0.1", pi.port());
        connect(holder);
        assertEquals("Connected to 127.0.0.1", message);
        assertTrue(session.isConnected());
        assertSame(session, holder.ssh);
        session.disconnect();

        File key = authorizedKey(pi, "secret");
        holder.setCertificateCredentials(pi.user(), key.getPath(), "secret", "127.0.0.1", pi.port());
        connect(holder);
        assertEquals("Connected to 127.0.0.1", message);
        assertTrue(session.isConnected());
    }

    @Test
    public void wrongPasswordReachesTheCallbackAsItsError() throws Exception {
        SessionHolder holder = new SessionHolder(RuntimeEnvironment.getApplication());
        holder.setPasswordCredentials(pi.user(), "wrong", "127.0.0.1", pi.port());
        connect(holder);
        assertTrue(message, message.startsWith("Auth fail"));
        assertFalse(session.isConnected());
    }

    @Test
    public void commandTaskReturnsEachCommandsOutput() throws Exception {
        SessionHolder holder = new SessionHolder(RuntimeEnvironment.getApplication());
        holder.setPasswordCredentials(pi.user(), pi.password(), "127.0.0.1", pi.port());
        connect(holder);
        SparseArray<String> commands = new SparseArray<>();
        commands.put(3, "uname -srm");
        commands.put(7, "printf 'a\\nb\\n'");
        SparseArray<String>[] results = new SparseArray[1];
        new CommandTask(session, r -> results[0] = r).execute(commands);
        waitFor(() -> results[0] != null);
        Process uname = new ProcessBuilder("uname", "-srm").start();
        String here = new String(uname.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(here, results[0].get(3));
        assertEquals("a\nb", results[0].get(7));
    }
}
