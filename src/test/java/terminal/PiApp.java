package terminal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.RaspManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pi.PiServer;

/** The app started against the stand-in Pi: a stored connection to it, MainActivity connected. */
public final class PiApp {
    public final PiServer pi;
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    public PiApp(String sudo) throws Exception {
        pi = PiServer.start();
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        app.database.database.insert("connections", null, app.database.buildConnectionValues("pi", "127.0.0.1",
                pi.port(), pi.user(), pi.password(), sudo, "", false, "", ""));
    }

    /** Starts MainActivity, waits for its SSH session and opens the drawer section at position. */
    public MainActivity start(int section) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        await(() -> app.sshSession.session != null && app.sshSession.session.isConnected(), 20000);
        main.drawerList.performItemClick(null, section, section);
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after ms milliseconds. */
    public static void await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
