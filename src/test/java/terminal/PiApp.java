package terminal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.RaspManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pi.PiServer;

/** The app started from MainActivity, with or without a stored connection to the stand-in Pi. */
public final class PiApp implements AutoCloseable {
    public PiServer pi;
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    public PiApp() {
    }

    /** Starts the stand-in Pi and stores a connection to it with this sudo password. */
    public PiApp(String sudo) throws Exception {
        pi = PiServer.start();
        store(pi, "pi", sudo);
    }

    /** Stores a password connection to this Pi with this sudo password. */
    public static long store(PiServer pi, String name, String sudo) {
        return store(name, pi.port(), pi.password(), sudo, "", "");
    }

    /** Stores a connection to 127.0.0.1 as the connection editor saves one: by key file when one is given. */
    public static long store(String name, int port, String password, String sudo, String info, String keyFile) {
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        return app.database.database.insert("connections", null, app.database.buildConnectionValues(name, "127.0.0.1",
                port, "pi", password, sudo, info, !keyFile.isEmpty(), keyFile, ""));
    }

    /** Writes a new RSA key pair (private key file, with a passphrase if given, and .pub) that this Pi accepts. */
    public static File authorizedKey(PiServer pi, String passphrase) throws Exception {
        File key = new File(Files.createTempDirectory("key").toFile(), "id_rsa");
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        if (passphrase == null) pair.writePrivateKey(key.getPath());
        else pair.writePrivateKey(key.getPath(), passphrase.getBytes());
        pair.writePublicKey(key.getPath() + ".pub", "test");
        pi.authorizeKey(new File(key.getPath() + ".pub").toPath());
        return key;
    }

    /** Starts MainActivity, waits for its SSH session (if a Pi runs) and opens the drawer section. */
    public MainActivity start(int section) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        // Robolectric's spinner selects the stored connection twice (setSelection, then layout): waits for the last.
        if (pi != null)
            await(() -> app.sshSession.session == app.sshSession.ssh && app.sshSession.session.isConnected(), 20000);
        main.drawerList.performItemClick(null, section, section);
        idle();
        return main;
    }

    @Override
    public void close() throws Exception {
        if (pi != null) pi.close();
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
