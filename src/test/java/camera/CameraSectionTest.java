/*
 * Drives MainActivity's Camera section under Robolectric against a PiServer that records every
 * command sent to it and keeps a home folder. Each test calls start() to store a connection,
 * launch the activity, wait for the shared SSH session and open the section. tearDown stops the
 * camera tasks, drains queued AsyncTask work, destroys the activity and closes the server.
 * Assertions compare the exact shell lines the app sent, so any change to command building shows
 * up here.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.camera.VideoStreamActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.ui2.CameraPreferencesFragment;
import pi.PiServer;

import terminal.PiApp;

/** The Camera section from the app's start, against the stand-in Pi. */
@RunWith(RobolectricTestRunner.class)
public class CameraSectionTest {

    private PiServer pi;
    private ActivityController<MainActivity> controller;
    private CameraPreferencesFragment camera;

    /** Stores a connection to the stand-in Pi, starts the app, waits for the session and opens the Camera section. */
    private void start() throws Exception {
        pi = PiServer.start();
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        PiApp.store(pi, "pi", "");
        RaspManager.preferences.edit().putInt("PREF_PREVIOUS_CHANGELOG", 61).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Passes only once the session handed back by the connect callback is the one ConnectTask
        // last built and is connected, so an earlier session cannot satisfy the wait.
        waitFor(() -> app.sshSession.session == app.sshSession.ssh && app.sshSession.session.isConnected());
        // Clicks drawer position 3, and the idle that follows runs the posted work, so
        // cameraFragment is set before it is read.
        main.drawerList.performItemClick(null, 3, 3);
        idle();
        camera = (CameraPreferencesFragment) main.cameraFragment;
        // Every photo in these tests uses timeout 1, which the photo test expects as -t 1000.
        camera.timeoutInput.setText("1");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the timelapse loop and cancels the stream task, so neither keeps sending commands
        // once the test is over.
        if (camera != null && camera.timelapseTask != null) camera.timelapseTask.running = false;
        if (camera != null && camera.streamTask != null) camera.streamTask.cancel(true);
        // Lets the tasks still queued finish here, not in the next test.
        CountDownLatch drained = new CountDownLatch(1);
        // A task on SERIAL_EXECUTOR runs only after everything queued before it. Once its latch is
        // down and the pool has no active thread, no work from this test is left.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        waitFor(() -> drained.getCount() == 0 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        if (controller != null) controller.pause().stop().destroy();
        if (pi != null) pi.close();
        // FileProvider keeps the storage root it first saw, but each test gets its own: forget it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper now, so work posted by a click, such as a
        // toast or a fragment change, has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        PiApp.await(condition, 60000);
    }

    private long commandsWith(String text) {
        // Counts sent commands containing the text. For example, commandsWith("raspistill") counts
        // each photo the timelapse took.
        return pi.commands().stream().filter(c -> c.contains(text)).count();
    }

    /** Waits for the raspivid kill among the commands the Pi gets from index from on. */
    private void waitForKillAfter(int from) throws InterruptedException {
        // The kill line must match exactly. Skipping the first from commands ignores any kill sent
        // earlier in the test.
        waitFor(() -> pi.commands().stream().skip(from).anyMatch(c -> c.equals("kill $(ps aux | grep 'raspivid' | awk '{print $2}')")));
    }

    @Test
    public void photoIsTakenDownloadedAndOpened() throws Exception {
        start();
        // Creates the pics folder on the server side first, because the photo is written to
        // pics/shot.jpg.
        Files.createDirectories(pi.home().resolve("pics"));
        camera.widthInput.setText("640");
        camera.heightInput.setText("480");
        camera.flipVerticalCheck.setChecked(true);
        camera.outputDirInput.setText("pics");
        camera.customFileNameCheck.setChecked(true);
        camera.fileNameInput.setText("shot.jpg");
        camera.videoFpsInput.setText(""); // a video setting left empty changes nothing of the photo's
        camera.previewButton.performClick();
        // The click disables the button at once, and it is enabled again only after the download,
        // which the wait below checks.
        assertFalse(camera.previewButton.isEnabled());

        File local = new File(Environment.getExternalStorageDirectory(), "RaspManager/shot.jpg");
        waitFor(() -> local.isFile() && camera.previewButton.isEnabled());
        // Traces the inputs. The vertical flip alone gives -vf, 640 and 480 give the size, 80 is
        // the untouched quality, timeout 1 gives -t 1000, and the .jpg name gives -e jpg. The
        // output path joins the folder and the name and is quoted.
        assertTrue(pi.commands().contains("/opt/vc/bin/raspistill -vf -w 640 -h 480 -q 80 -t 1000 -e jpg -o 'pics/shot.jpg'"));
        assertTrue(Files.isRegularFile(pi.home().resolve("pics/shot.jpg")));
        waitFor(() -> {
            // peek leaves the intent queued, so the get below still finds it after the wait.
            Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return viewer != null && Intent.ACTION_VIEW.equals(viewer.getAction());
        });
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("image/jpeg", viewer.getType());
        // Only the suffix is checked, because the FileProvider authority and root come before it.
        assertTrue(viewer.getData().toString().endsWith("/RaspManager/shot.jpg"));
    }

    @Test
    public void photoNeedsResolution() throws Exception {
        start();
        // An empty width must stop the photo before any command is sent: a toast asks for the
        // resolution and the button stays enabled.
        camera.widthInput.setText("");
        camera.previewButton.performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Enter the resolution"));
        assertTrue(camera.previewButton.isEnabled());
    }

    @Test
    public void recordingEndsWithMessage() throws Exception {
        start();
        // Duration 1 shows up as -t 1000, and the remote file is camera.fileName with .h264 added.
        camera.videoDurationInput.setText("1");
        camera.recordingButton.performClick();
        assertTrue(camera.recording);
        waitFor(() -> !camera.recording);
        assertTrue(ShadowToast.showedToast("Video recording finished"));
        String name = camera.fileName;
        assertTrue(pi.commands().contains("/opt/vc/bin/raspivid -w 1920 -h 1080 -t 1000 -o '" + name + ".h264'"));
        assertTrue(Files.size(pi.home().resolve(name + ".h264")) > 0);
    }

    @Test
    public void recordingIsStopped() throws Exception {
        start();
        // With duration 0 the recording keeps going until the second click stops it.
        camera.videoDurationInput.setText("0");
        camera.recordingButton.performClick();
        waitFor(() -> commandsWith("raspivid") == 1);
        // The count taken here makes the kill be looked for only among commands sent after this
        // point.
        int sent = pi.commands().size();
        camera.recordingButton.performClick();
        assertFalse(camera.recording);
        waitForKillAfter(sent);
        assertTrue(ShadowToast.showedToast("Video recording stopped"));
    }

    @Test
    public void timelapseTakesPhotosWhileRunning() throws Exception {
        start();
        // With duration 0 the timelapse runs until stopped, so at least two raspistill commands
        // show it is still taking photos.
        camera.timelapseDurationInput.setText("0");
        camera.timelapseIntervalInput.setText("1");
        camera.timelapseButton.performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Timelapse started"));
        waitFor(() -> commandsWith("raspistill") >= 2);
        assertEquals(AsyncTask.Status.RUNNING, camera.timelapseTask.getStatus());
        camera.timelapseButton.performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Timelapse stopped"));
        // Stopping clears the running flag instead of cancelling the task, which is why the status
        // was RUNNING just before.
        assertFalse(camera.timelapseTask.running);
    }

    @Test
    public void streamIsServedAndShown() throws Exception {
        start();
        int port;
        // Binding port 0 gets a free port from the system, and the socket is closed right away so
        // the stream can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        camera.videoPortInput.setText(String.valueOf(port));
        camera.timeoutInput.setText("0");
        camera.streamingButton.performClick();
        assertFalse(camera.streamingButton.isEnabled());
        // The click starts VideoStreamActivity at once, and its intent is reused below to build
        // the viewer.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoStreamActivity.class.getName(), intent.getComponent().getClassName());
        waitFor(() -> commandsWith("| /usr/bin/cvlc") == 1);
        // The port comes from the field and -t 0 from timeout 0, with raspivid piped into cvlc
        // serving HTTP on that port.
        assertTrue(pi.commands().contains("/opt/vc/bin/raspivid -o - -t 0 -w 1920 -h 1080 -fps 25 | /usr/bin/cvlc -vvv"
                + " stream:///dev/stdin --sout '#standard{access=http,mux=ts,dst=:" + port + "}' :demux=h264"));
        byte[] data = null;
        long end = System.currentTimeMillis() + 10000;
        // Retries every 100 ms for up to 10 s, since the HTTP server comes up some time after the
        // command. Six bytes are enough to show data is served.
        while (data == null) {
            try (InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
                data = in.readNBytes(6);
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
        assertEquals(6, data.length);

        // The viewer is built from the captured intent, so it can be inspected here.
        VideoStreamActivity viewer = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1:" + port + "/", shadowOf(viewer.videoView).getVideoURIString());

        // Coming back from the viewer ends the stream.
        int sent = pi.commands().size();
        // pause and resume act as leaving for the viewer and coming back. The button is enabled at
        // once, while the kill may arrive later.
        controller.pause().resume();
        assertTrue(camera.streamingButton.isEnabled());
        waitForKillAfter(sent);
    }

    @Test
    public void panelsToggleAndDefaultsComeFromSettings() throws Exception {
        // These are stored before start(), so the section fills its fields from them when it is
        // created.
        RaspManager.preferences.edit().putString("pref_key_camera_streaming_port", "8765")
                .putString("pref_key_camera_default_location", "pics").commit();
        start();
        assertEquals("8765", camera.videoPortInput.getText().toString());
        assertEquals("pics", camera.outputDirInput.getText().toString());
        View body = camera.rootView.findViewById(R.id.lyCameraPhotoBody);
        View header = camera.rootView.findViewById(R.id.btnCameraPhotoHeader);
        // Each header click toggles the photo body between GONE and VISIBLE.
        header.performClick();
        assertEquals(View.GONE, body.getVisibility());
        header.performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
    }
}
