package main;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.pelnenia.raspmanager.RaspManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import pi.PiServer;

/** What the tests of the main screen share: waiting on the SSH tasks, stored connections, a key pair. */
final class MainTestSupport {

    /** Idles the main looper (where AsyncTask results land) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        terminal.PiApp.await(condition, 30000);
    }

    /** Stores a password connection to the stand-in Pi, as the editor stores it. */
    static long storePassword(String name, PiServer pi, String password) {
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        return app.database.database.insert("connections", null, app.database.buildConnectionValues(
                name, "127.0.0.1", pi.port(), pi.user(), password, "sudopw", "", false, "", ""));
    }

    /** Writes a new RSA key pair (private key file + .pub) and lets the stand-in Pi accept it. */
    static File authorizedKey(PiServer pi, String passphrase) throws Exception {
        File dir = Files.createTempDirectory("key").toFile();
        File key = new File(dir, "id_rsa");
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        if (passphrase == null) pair.writePrivateKey(key.getPath());
        else pair.writePrivateKey(key.getPath(), passphrase.getBytes());
        pair.writePublicKey(key.getPath() + ".pub", "test");
        pi.authorizeKey(new File(key.getPath() + ".pub").toPath());
        return key;
    }
}
