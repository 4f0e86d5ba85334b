/*
 * Handles the camera capture buttons: action 0 takes a single photo, and any other action starts
 * or stops video recording. Each path reads its settings from the owning fragment, replaces the
 * fragment's shared streamTask with a new CommandTask on the session, and executes one shell
 * command stored under key 9999. A photo's result goes to PhotoCallback, which downloads the file
 * and re-enables the preview button. Recording state lives in fragment.recording and the recording
 * button's icon, and each click flips both.
 */
package app.ui2;

import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import app.commands.CommandBuilder;
import app.explorer.CameraRecordingCallback;
import app.explorer.ExplorerEntry;
import app.ssh.CommandTask;
import app.ssh.SftpExplorer;

import com.pelnenia.raspmanager.R;

public final class CaptureClickListener implements View.OnClickListener
{
    public final CameraPreferencesFragment owner;
    public final int action;

    public CaptureClickListener(CameraPreferencesFragment owner, int action)
    {
        super ();
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick (final View view)
    {
        switch (action)
        {
            case 0:
                processPhoto ();
                break;
            default:
                processVideo ();
        }
    }


    private void processPhoto ()
    {
        final CameraPreferencesFragment fragment = owner;
        // The toast is shown before validateInput runs, so it also appears when the input is
        // rejected.
        final Toast photoMsg = Toast.makeText (fragment.rootView.getContext (), R.string.camera_preview_photo_msg, Toast.LENGTH_LONG);
        photoMsg.show ();

            if (fragment.validateInput())
            {

            final boolean flipH = fragment.flipHorizontal;
            final boolean flipV = fragment.flipVertical;
            final int width = fragment.width;
            final int height = fragment.height;
            final int quality = fragment.quality;
            final int timeout = fragment.timeoutMillis;
            final String folder = fragment.outputDirectory;
            final String fileName = fragment.fileName;

            // This one-slot array is shared with PhotoCallback, which stores the entry for the
            // downloaded photo in slot 0.
            final ExplorerEntry[] items = new ExplorerEntry[1];
            SftpExplorer explorer = null;
            if (fragment.rootView != null)
            {
                explorer = new SftpExplorer (fragment.rootView, fragment.sessionHolder.session, null);
                final PhotoCallback callback = new PhotoCallback(fragment, folder, fileName, items, explorer);

                // The fragment holds only one streamTask, so a running one is interrupted with
                // cancel(true) before its reference is overwritten.
                if (fragment.streamTask != null &&
                        fragment.streamTask.getStatus () == AsyncTask.Status.RUNNING)
                    fragment.streamTask.cancel (true);
                fragment.streamTask = new CommandTask (fragment.sessionHolder.session, callback);

            } else
                fragment.streamTask = null;

            // If the session, explorer or task is missing, no command is sent and the preview
            // button stays enabled.
            if (fragment.sessionHolder.session != null && explorer != null && fragment.streamTask != null)
            {
                final CommandBuilder builder = new CommandBuilder(0);

                final SparseArray<String> command;

                // The preview button stays disabled until PhotoCallback re-enables it when results
                // arrive.
                fragment.previewButton.setEnabled (false);

                String path = fileName;
                // An empty folder, or a folder of one space, leaves the bare file name; folder
                // "pics" with "a.jpg" gives "pics/a.jpg".
                if ((!folder.isEmpty ()) && (!folder.equals (" ")))
                    path = folder + "/" + fileName;

                final String cmd = builder.buildCommand (flipH, flipV, width, height, quality, timeout, path);

                command = new SparseArray<>();
                command.put (9999, cmd);
                fragment.streamTask.execute (command);

            }
            }
    }


    private void processVideo ()
    {
        final CameraPreferencesFragment fragment = owner;
        // The recording flag picks the branch: false starts a recording, and true stops it.
        if (!fragment.recording)
        {
            if (!fragment.validateInput ())
                return;

            final boolean flipH = fragment.flipHorizontal;
            final boolean flipV = fragment.flipVertical;

            final int width = fragment.width;
            final int height = fragment.height;

            final int timeout = fragment.recordingDuration;
            final String folder = fragment.outputDirectory;
            final String fileName = fragment.fileName;

            SftpExplorer explorer = null;

            if (fragment.rootView != null)
            {
                explorer = new SftpExplorer (fragment.rootView, fragment.sessionHolder.session, null);

                final CameraRecordingCallback callback = new CameraRecordingCallback(fragment);
                if (fragment.streamTask != null &&
                        fragment.streamTask.getStatus() == AsyncTask.Status.RUNNING)
                    fragment.streamTask.cancel(true);
                fragment.streamTask = new CommandTask(fragment.sessionHolder.session, callback);
            } else
                fragment.streamTask = null;

            if (fragment.sessionHolder.session != null && explorer != null && fragment.streamTask != null)
            {
                String path = fileName;
                if ((!folder.isEmpty ()) && (!folder.equals (" ")))
                    path = folder + "/" + fileName;

                String cmd = "/opt/vc/bin/raspivid";

                if (flipH)
                    cmd += " -hf";

                if (flipV)
                    cmd += " -vf";

                cmd += " -w " + width;
                cmd += " -h " + height;

                // A duration of 5000 adds " -t 5000"; zero or a negative value leaves -t out.
                if (timeout>0) cmd += " -t " + timeout;

                // The path gets ".h264" appended and is then quoted for the shell, so "my clip"
                // becomes 'my clip.h264'.
                cmd += " -o " + shellQuote (path + ".h264");

                final SparseArray<String> command = new SparseArray<> ();
                command.put (9999, cmd);
                fragment.streamTask.execute (command);
            }

            // The flag and the icon switch to recording even when the guard above stopped the
            // command from being sent.
            fragment.recording = true;
            fragment.recordingButton.setImageResource (R.drawable.stop_recording);
        } else
        {
            SftpExplorer explorer = null;

            if (fragment.rootView != null)
            {
                explorer = new SftpExplorer (fragment.rootView, fragment.sessionHolder.session, null);

                if (fragment.streamTask != null &&
                        fragment.streamTask.getStatus () == AsyncTask.Status.RUNNING)
                    fragment.streamTask.cancel (true);

                // A null callback means the output of the kill command is not handled.
                fragment.streamTask = new CommandTask (fragment.sessionHolder.session, null);
            } else
            {
                fragment.streamTask = null;
            }

            if (fragment.sessionHolder.session != null && explorer != null && fragment.streamTask != null)
            {
                fragment.streamingButton.setEnabled (false);
                final SparseArray<String> command = new SparseArray<> ();
                // The pipeline lists the processes, keeps the lines that match the recorder's
                // name, takes the second column (the PID), and passes those PIDs to kill.
                command.put (9999, "kill $(ps aux | grep 'raspivid' | awk '{print $2}')");
                fragment.streamTask.execute (command);
                final Toast stopMsg = Toast.makeText (fragment.rootView.getContext (), R.string.camera_video_stop_recording_finished_msg, Toast.LENGTH_LONG);
                stopMsg.show();
            }

            // The flag and icon go back to the idle state whether or not the kill command was
            // sent.
            fragment.recording = false;
            fragment.recordingButton.setImageResource (R.drawable.start_recording);
        }
    }

    /**
     * Wraps value in single quotes and turns each embedded quote into '\'' (close the quote, add
     * an escaped quote, reopen it). A leading "~/" stays outside the quotes so the shell still
     * expands it; "~/it's" becomes ~/'it'\''s'.
     */
    public static String shellQuote (String value)
    {
        if (value.startsWith ("~/"))
            return "~/" + shellQuote (value.substring (2));
        return "'" + value.replace ("'", "'\\''") + "'";
    }

}
