package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenia.raspmanager.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pi.PiServer;

import terminal.PiApp;

/**
 * The README's start command (not part of the test suite): the stand-in Pi on loopback, one stored connection to it,
 * RaspManager and MainActivity started as the launcher starts them, then what the Status screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (PiServer pi = PiServer.start()) {
            PiApp.store(pi, "Stand-in Pi", pi.password());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            StringBuilder screen = new StringBuilder();
            print(main.getWindow().getDecorView(), screen);
            System.out.println("---- screen ----\n" + screen + "----------------");
        }
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
