package main;

import java.util.function.BooleanSupplier;

/** What the tests of the main screen share: waiting on the SSH tasks. */
final class MainTestSupport {

    /** Idles the main looper (where AsyncTask results land) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        terminal.PiApp.await(condition, 30000);
    }
}
