package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jcraft.jsch.Session;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManagerDataReceiver;
import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.widget.RaspManagerWidget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import pi.PiServer;

import terminal.PiApp;

/** The home-screen widget, as the launcher runs it, against the stand-in Pi. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    PiServer pi;
    ShadowAppWidgetManager widgets;
    int widgetId;

    @Before
    public void setUp() throws Exception {
        pi = PiServer.start();
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        for (String name : new String[]{"alpha", "beta"}) {
            // Insertion order sets the picker order: alpha first, then beta.
            PiApp.store(pi, name, pi.password());
        }
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The id returned here is the one every click, text read and launcher update targets.
        widgetId = widgets.createWidget(RaspManagerWidget.class, R.layout.raspmanager_widget_connections);
    }

    @After
    public void tearDown() throws Exception {
        pi.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        terminal.PiApp.await(condition, 30000);
    }

    void click(int viewId) {
        // The test idles after the click so the work it queued on the main looper runs before the
        // next read of the widget's view.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
    }

    /** The launcher's periodic update of this widget. */
    void launcherUpdate() {
        // This is an explicit update broadcast to RaspManagerWidget that carries only this
        // widget's id, as a launcher's periodic update does.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(RuntimeEnvironment.getApplication(), RaspManagerWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        idle();
    }

    String text(int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The picker lists the stored connections and moves through them both ways. */
    @Test
    public void pickerListsTheConnections() {
        // The list must be loaded before the picker shows a name. Next then wraps from beta back
        // to alpha, and previous wraps from alpha to beta.
        click(R.id.btnRefreshList);
        assertEquals("alpha", text(R.id.btnWidgetSelectConnection));
        click(R.id.btnWidgetNextConnection);
        assertEquals("beta", text(R.id.btnWidgetSelectConnection));
        click(R.id.btnWidgetNextConnection);
        assertEquals("alpha", text(R.id.btnWidgetSelectConnection));
        click(R.id.btnWidgetPrevConnection);
        assertEquals("beta", text(R.id.btnWidgetSelectConnection));

        // After the launcher's periodic update the picker starts again on a connection it knows
        launcherUpdate();
        // Before the update the picker stood on beta. Selecting now shows alpha, so the update
        // reset the picker to its first connection.
        click(R.id.btnWidgetSelectConnection);
        assertEquals("alpha", text(R.id.edWidgetRaspName));
    }

    /** With two widgets, each button acts on its own widget. */
    @Test
    public void twoWidgetsKeepTheirOwnButtons() {
        int second = widgets.createWidget(RaspManagerWidget.class, R.layout.raspmanager_widget_connections);
        click(R.id.btnRefreshList);
        click(R.id.btnWidgetSelectConnection);
        assertEquals("alpha", text(R.id.edWidgetRaspName));
        // The second widget's view has no name field, so selecting on the first widget did not
        // change the second one.
        assertNull(widgets.getViewFor(second).findViewById(R.id.edWidgetRaspName));
    }

    /** Select shows the Pi's status; refresh asks again; restart and shutdown reach the Pi. */
    @Test
    public void selectShowsStatusThenRefreshRestartAndShutdown() throws Exception {
        click(R.id.btnRefreshList);
        click(R.id.btnWidgetNextConnection);
        click(R.id.btnWidgetSelectConnection);
        assertEquals("beta", text(R.id.edWidgetRaspName));
        await(() -> text(R.id.toggleWidgetConnection).equals("ON"));
        // substring(12) drops the 12 characters of "PRETTY_NAME=" and keeps the rest as is. The
        // widget must show exactly this text.
        String distro = Files.readAllLines(Path.of("/etc/os-release")).stream()
                .filter(l -> l.startsWith("PRETTY_NAME=")).findFirst().get().substring(12);
        assertEquals(distro, text(R.id.edWidgetDistro));
        // The message argument puts the shown voltage into the failure report.
        assertTrue(text(R.id.edWidgetCPUVoltage), text(R.id.edWidgetCPUVoltage).startsWith("0."));

        int sent = pi.commands().size();
        click(R.id.btnWidgetRefresh);
        // The test waits for at least seven more logged commands, which is one status round, with
        // the toggle back at ON.
        await(() -> pi.commands().size() >= sent + 7 && text(R.id.toggleWidgetConnection).equals("ON"));
        // the launcher's periodic update asks the Pi again, on a new session that replaces the first
        int updated = pi.commands().size();
        // The receiver keeps each widget's connection in a static map keyed by widget id. Saving
        // the session now lets the test check later that the update replaced it.
        Session first = RaspManagerDataReceiver.connections.get(widgetId).session.session;
        launcherUpdate();
        await(() -> pi.commands().size() >= updated + 7 && text(R.id.toggleWidgetConnection).equals("ON"));
        assertEquals("beta", text(R.id.edWidgetRaspName));
        assertFalse(first.isConnected());

        click(R.id.btnWidgetRestart);
        Path requests = pi.state().resolve("requests");
        await(() -> Files.exists(requests) && readQuietly(requests).contains("reboot"));
        click(R.id.btnWidgetShutdown);
        await(() -> readQuietly(requests).contains("halt"));
    }

    /** For a key-file login, sudo gets the connection's sudo password, not its (empty) login password. */
    @Test
    public void restartWithKeyLoginUsesTheSudoPassword() throws Exception {
        // gamma has an empty login password, a sudo password equal to the Pi's password, and a
        // freshly authorized key without a passphrase. As the third stored connection, it is
        // reached from alpha by one step back.
        PiApp.store("gamma", pi.port(), "", pi.password(), "", PiApp.authorizedKey(pi, null).getPath());

        click(R.id.btnRefreshList);
        click(R.id.btnWidgetPrevConnection);
        click(R.id.btnWidgetSelectConnection);
        assertEquals("gamma", text(R.id.edWidgetRaspName));
        await(() -> text(R.id.toggleWidgetConnection).equals("ON"));
        click(R.id.btnWidgetRestart);
        Path requests = pi.state().resolve("requests");
        await(() -> readQuietly(requests).contains("reboot"));
    }

    /**
     * A missing or unreadable file reads as "", so await keeps polling instead of failing on the
     * exception.
     */
    static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
