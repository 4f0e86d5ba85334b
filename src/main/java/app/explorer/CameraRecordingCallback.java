/*
 * Callback shared by the camera screen and the file explorer. As a command ResultCallback it ends
 * a video recording on the camera fragment, and as a FileOperationTask finish listener it
 * refreshes the explorer. Which role applies depends on the constructor used, since each method
 * casts sink to its own fragment type.
 */
package app.explorer;

import android.util.SparseArray;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;

import app.ssh.CommandTask;
import app.ui2.CameraPreferencesFragment;

public final class CameraRecordingCallback implements ExplorerFragment.FileOperationTask.OnFinishListener, CommandTask.ResultCallback {
    public final int kind;
    public final Object sink;

    @Override
    public void onResults(SparseArray commandList) {
        // commandList is ignored; only a toast is shown and the camera fragment's button image and
        // recording flag are reset.
        CameraPreferencesFragment fragment = (CameraPreferencesFragment) this.sink;
        Toast.makeText(fragment.rootView.getContext(), R.string.camera_video_recording_finished_msg, Toast.LENGTH_LONG).show();
        fragment.recordingButton.setImageResource(R.drawable.start_recording);
        fragment.recording = false;
    }

    public CameraRecordingCallback(CameraPreferencesFragment fragment) {
        this.kind = 2;
        this.sink = fragment;
    }

    public CameraRecordingCallback(ExplorerFragment fragment, int action) {
        this.kind = action;
        this.sink = fragment;
    }

    @Override
    public void onFinished() {
        // kind is not consulted: every value refreshes the explorer.
        switch (this.kind) {
            default:
                ExplorerFragment.refreshAll((ExplorerFragment) this.sink);
        }
    }
}
