/*
 * Handles the camera mode buttons: action 0 starts or stops a timelapse, and any other action
 * starts a live video stream. The timelapse is a CameraPreferencesFragment.TimelapseTask held on
 * the fragment; its running flag decides whether a click starts a new task or stops the current
 * one. The stream path replaces the fragment's shared streamTask, runs a command that pipes camera
 * output into an HTTP stream server on the fragment's port, and then opens VideoStreamActivity
 * with the session host and that port.
 */
package app.ui2;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import app.ssh.CommandTask;
import app.ssh.SftpExplorer;
import app.ui.ConnectionCallbacks;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.camera.VideoStreamActivity;

public final class ModeClickListener implements View.OnClickListener
{
    public final CameraPreferencesFragment owner;
    public final int action;

    public ModeClickListener(CameraPreferencesFragment owner, int action)
    {
        super ();
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        switch (action)
        {
            case 0:
                processTimelapse();
                break;
            default:
                processVideo();
        }
    }

        private void processTimelapse ()
        {
            final CameraPreferencesFragment fragment = owner;
            if (fragment.timelapseTask != null && fragment.timelapseTask.running)
            {
                if (fragment.timelapseTask.running)
                {
                    // cancel(false) does not interrupt a doInBackground already in progress. The
                    // running flag is cleared as well, and it is the same flag this method reads
                    // to choose between start and stop.
                    fragment.timelapseTask.running = false;
                    fragment.timelapseTask.cancel (false);
                    Toast.makeText (fragment.rootView.getContext (), fragment.rootView
                            .getResources ().getString (R.string.camera_msg_timelapse_stopped), Toast.LENGTH_LONG).show ();
                }
                fragment.timelapseButton.setImageResource (R.drawable.start_timelapse);
            } else
            {
                // When validation fails, nothing starts and the button icon stays unchanged.
                if (!fragment.validateInput ())
                    return;

                SftpExplorer explorer = null;
                if (fragment.rootView != null)
                    explorer = new SftpExplorer(fragment.rootView, fragment.sessionHolder.session, null);

                // A task is built only with a live session and an explorer; otherwise the click
                // has no effect.
                if (fragment.sessionHolder.session != null && explorer != null)
                {
                    int duration, interval;

                    final String durationStr = fragment.timelapseDurationInput.getText ().toString ();
                    final String intervalStr = fragment.timelapseIntervalInput.getText ().toString ();

                    // An empty duration becomes 0, and text that is not an integer makes parseInt
                    // throw NumberFormatException.
                    duration = durationStr.isEmpty () ? 0 : Integer.parseInt (durationStr);
                    // An empty or zero interval falls back to 1
                    interval = !intervalStr.isEmpty () && !intervalStr.equals ("0") ? Integer.parseInt (intervalStr) : 1;

                    // The task gets the fragment's current settings and the finish message as
                    // values, so later changes to the settings do not reach a timelapse that is
                    // already running.
                    fragment.timelapseTask = new CameraPreferencesFragment.TimelapseTask (fragment,
                            fragment.sessionHolder, explorer,
                            duration, interval,
                            fragment.flipHorizontal, fragment.flipVertical,
                            fragment.width, fragment.height,
                            fragment.quality, fragment.timeoutMillis, fragment.outputDirectory, fragment.photoFormat,
                            fragment.getString (R.string.camera_msg_timelapse_finished));

                    fragment.timelapseTask.running = true;

                    // startTime is set before the task is executed, so it is already in place when
                    // the background work begins.
                    fragment.timelapseTask.startTime = System.currentTimeMillis ();

                    // The loop runs on the pool, so the photo tasks it starts are not queued
                    // behind it on the serial executor.
                    fragment.timelapseTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);

                    Toast.makeText (fragment.rootView.getContext (), fragment.rootView
                            .getResources ().getString (R.string.camera_msg_timelapse_started), Toast.LENGTH_LONG).show ();

                    // The icon changes to stop only when the task started.
                    fragment.timelapseButton.setImageResource (R.drawable.stop_timelapse);
                }
            }
        }

        private void processVideo()
        {
            final CameraPreferencesFragment fragment = owner;
            if(fragment.validateInput ())
            {
                final boolean flipH = fragment.flipHorizontal;
                final boolean flipV = fragment.flipVertical;
                final int width = fragment.width;
                final int height = fragment.height;
                final int timeout = fragment.timeoutMillis;
                final int fps = fragment.fps;
                final int port = fragment.port;

                SftpExplorer explorer = null;
                ConnectionCallbacks streamMsgCallback = null;
                if (fragment.rootView != null)
                {
                    explorer = new SftpExplorer (fragment.rootView, fragment.sessionHolder.session, null);

                    streamMsgCallback = new ConnectionCallbacks (fragment);

                    if (fragment.streamTask != null &&
                            fragment.streamTask.getStatus () == AsyncTask.Status.RUNNING)
                        fragment.streamTask.cancel (true);
                    // The previous stream task is cancelled with interruption, and the new task
                    // reports through ConnectionCallbacks bound to the fragment.
                    fragment.streamTask = new CommandTask (fragment.sessionHolder.session, streamMsgCallback);
                }
                else
                    fragment.streamTask = null;

                if (fragment.sessionHolder.session != null && explorer != null && fragment.streamTask != null)
                {
                    // The streaming button stays disabled from here; nothing in this method
                    // enables it again.
                    fragment.streamingButton.setEnabled (false);
                    // "-o -" sends the capture to stdout for the pipe below. For example, timeout
                    // 0, width 640, height 480 and fps 25 give "-t 0 -w 640 -h 480 -fps 25".
                    String cmd = "/opt/vc/bin/raspivid -o - -t " + timeout;
                    if (flipH) cmd += " -hf";
                    if (flipV) cmd += " -vf";
                    cmd += " -w " + width;
                    cmd += " -h " + height;
                    cmd += " -fps " + fps;
                    // The server reads H.264 from stdin and serves it as an MPEG-TS stream over
                    // HTTP; port 8090 gives "dst=:8090".
                    cmd += " | /usr/bin/cvlc -vvv stream:///dev/stdin --sout '#standard{access=http,mux=ts,dst=:" + port + "}' :demux=h264";
                    final SparseArray<String> command = new SparseArray<> ();
                    command.put (9999, cmd);
                    fragment.streamTask.execute (command);
                    final Intent intent = new Intent (fragment.rootView.getContext (), VideoStreamActivity.class);
                    intent.putExtra ("CAMERA_STREAM_HOST", fragment.sessionHolder.session.getHost ());
                    // The port is passed as a String extra, so the receiver must read it with
                    // getStringExtra.
                    intent.putExtra ("CAMERA_STREAM_PORT", String.valueOf (fragment.port));
                    // Throws IllegalStateException when the fragment is not attached to an activity.
                    fragment.startActivity (intent);

                }
            }
        }

}
