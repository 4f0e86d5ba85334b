/*
 * Camera settings screen that gathers photo, timelapse, recording and streaming options from its
 * inputs and passes this fragment to the click listeners on its mode buttons. onCreateView wires
 * four collapsible panels, the input fields and the buttons, then shows a camera warning dialog.
 * onResume refreshes the ad banner, the streaming port and the default folder from shared
 * preferences, and kills a stream still running. validateInput copies the widgets into the public
 * fields, so those fields hold the values of its last successful call. TimelapseTask loops on a
 * background thread, sending one capture command per interval until its duration passes or running
 * is cleared, then reports its result through the fragment.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.commands.CommandBuilder;
import app.ssh.CommandTask;
import app.ssh.SessionHolder;
import app.ssh.SftpExplorer;
import app.ui.FileUtils;

import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements CameraListener so a TimelapseTask can hold it; the task's onPostExecute casts that
 * listener back to this class to reach rootView and timelapseButton.
 */
public class CameraPreferencesFragment extends Fragment implements CameraListener {

    /**
     * Passed as the index for the preview and timelapse listeners, while recording and streaming
     * get 1.
     */
    public static final int ZERO_VALUE = 0;
    public ImageButton previewButton;
    public CheckBox flipHorizontalCheck;
    public CheckBox flipVerticalCheck;
    /**
     * Filled by validateInput from the inputs; timeoutMillis and recordingDuration are stored in
     * milliseconds, not the seconds typed.
     */
    public int width;
    public int height;
    public int quality;
    public int fps;
    public int timeoutMillis;
    public String outputDirectory;
    public String fileName;
    public String photoFormat;
    public EditText widthInput;
    public EditText heightInput;
    public SeekBar qualitySeekBar;
    public EditText timeoutInput;
    public EditText timelapseDurationInput;
    public EditText timelapseIntervalInput;
    public EditText videoFpsInput;
    public EditText videoDurationInput;
    public EditText videoPortInput;
    public EditText outputDirInput;
    public EditText fileNameInput;
    public CheckBox customFileNameCheck;
    public int port;
    public boolean flipHorizontal;
    public boolean flipVertical;
    public int recordingDuration;
    public ImageButton timelapseButton;
    public ImageButton streamingButton;
    public ImageButton recordingButton;
    /**
     * The stream command task; onResume cancels it if still running and then reuses the field for
     * the kill command it sends.
     */
    public CommandTask streamTask;
    public View rootView;
    /**
     * Builds the timestamps in default file names; the fixed locale keeps the digits the same
     * whatever the device language.
     */
    public SimpleDateFormat dateFormat;
    public SessionHolder sessionHolder;
    public TimelapseTask timelapseTask;
    public boolean recording;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.pelnenia.raspmanager.R.layout.camera_preferences_activity, container, false);
        setHasOptionsMenu(true);

        // When DEFAULT_PREFERENCE is true the banner is hidden and no ad request is made;
        // otherwise an ad is loaded.
        boolean sbDefaultPreference = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView adView = rootView.findViewById(com.pelnenia.raspmanager.R.id.adView);
        if (!sbDefaultPreference) {
            adView.loadAd(FileUtils.buildRequestConfiguration());
        } else {
            adView.setVisibility(View.GONE);
        }

        // getActivity is null when the fragment is detached, and then sessionHolder stays null, so
        // later session checks test it first.
        if (this.getActivity() != null) {
            sessionHolder = ((RaspManager) this.getActivity().getApplicationContext()).sshSession;
        }

        ImageButton buttonHeaderCommons = rootView.findViewById(com.pelnenia.raspmanager.R.id.btnCameraCommonsHeader);
        ImageButton buttonHeaderPhoto = rootView.findViewById(com.pelnenia.raspmanager.R.id.btnCameraPhotoHeader);
        ImageButton buttonHeaderTimelapse = rootView.findViewById(com.pelnenia.raspmanager.R.id.btnCameraTimelapseHeader);
        ImageButton buttonHeaderStreaming = rootView.findViewById(com.pelnenia.raspmanager.R.id.btnCameraStreamingHeader);

        LinearLayout lyCameraCommonsBody = rootView.findViewById(com.pelnenia.raspmanager.R.id.lyCameraCommonsBody);
        LinearLayout lyCameraPhotoBody = rootView.findViewById(com.pelnenia.raspmanager.R.id.lyCameraPhotoBody);
        LinearLayout lyCameraTimelapseBody = rootView.findViewById(com.pelnenia.raspmanager.R.id.lyCameraTimelapseBody);
        LinearLayout lyCameraStreamingBody = rootView.findViewById(com.pelnenia.raspmanager.R.id.lyCameraStreamingBody);

        // Each header button toggles its own body layout; the last argument gives the four panels
        // the indices 0 to 3.
        buttonHeaderCommons.setOnClickListener(new PanelToggleListener(this, lyCameraCommonsBody, buttonHeaderCommons, 0));
        buttonHeaderPhoto.setOnClickListener(new PanelToggleListener(this, lyCameraPhotoBody, buttonHeaderPhoto, 1));
        buttonHeaderTimelapse.setOnClickListener(new PanelToggleListener(this, lyCameraTimelapseBody, buttonHeaderTimelapse, 2));
        buttonHeaderStreaming.setOnClickListener(new PanelToggleListener(this, lyCameraStreamingBody, buttonHeaderStreaming, 3));

        widthInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.edPhotoRes_X);
        heightInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.edPhotoRes_Y);
        qualitySeekBar = rootView.findViewById(com.pelnenia.raspmanager.R.id.barPhotoQuality);
        flipHorizontalCheck = rootView.findViewById(com.pelnenia.raspmanager.R.id.chkPhotoFlipHorizontal);
        flipVerticalCheck = rootView.findViewById(com.pelnenia.raspmanager.R.id.chkPhotoFlipVertical);
        timeoutInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.edPhotoTimeout);
        outputDirInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.edPhotoOutputDirectory);
        Spinner formatSpinner = rootView.findViewById(com.pelnenia.raspmanager.R.id.spnPhotoFormat);
        previewButton = rootView.findViewById(com.pelnenia.raspmanager.R.id.btnPhotoPreview);
        fileNameInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.edPhotoFileName);
        customFileNameCheck = rootView.findViewById(com.pelnenia.raspmanager.R.id.chkCustomPhotoFileName);

        //Timelapse views
        timelapseDurationInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.ed_camera_timelapse_duration);
        timelapseIntervalInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.ed_camera_timelapse_framerate);

        videoFpsInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.ed_camera_video_fps);
        videoDurationInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.ed_camera_video_recording_duration);
        videoPortInput = rootView.findViewById(com.pelnenia.raspmanager.R.id.ed_camera_video_port);

        //Mode Buttons
        timelapseButton = rootView.findViewById(com.pelnenia.raspmanager.R.id.btn_camera_start_stop_timelapse);
        streamingButton = rootView.findViewById(com.pelnenia.raspmanager.R.id.btn_camera_start_stop_streaming);
        recordingButton = rootView.findViewById(com.pelnenia.raspmanager.R.id.btn_camera_start_stop_recording);

        recording = false;
        dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        // Taken once when the view is built, so every name the spinner builds reuses this
        // timestamp until validateInput makes a fresh one.
        @SuppressLint("SimpleDateFormat")
        final String timestamp = dateFormat.format(Calendar.getInstance().getTime());

        // The listener is attached before the box is cleared; setChecked(false) only notifies it
        // if the box was checked.
        customFileNameCheck.setOnCheckedChangeListener(new SettingsSwitchListener(this));
        customFileNameCheck.setChecked(false);

        // Holds a bare trailing dot until the spinner reports a format and appends it.
        fileName = "preview_" + timestamp + ".";

        ArrayAdapter<CharSequence> photoFormatAdapter = ArrayAdapter.createFromResource(this.rootView.getContext(),
                com.pelnenia.raspmanager.R.array.photo_formats, android.R.layout.simple_spinner_item);
        formatSpinner.setAdapter(photoFormatAdapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a format such as png turns the name into preview_<timestamp>.png and
                // writes it to the name field, replacing any custom text there.
                photoFormat = parent.getItemAtPosition(position).toString();
                fileName = "preview_" + timestamp + "." + photoFormat;
                fileNameInput.setText(fileName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No action is needed when the "onNothingSelected" method is called
            }
        });

        // Preview and recording share CaptureClickListener, timelapse and streaming share
        // ModeClickListener; the second argument tells the two buttons of each pair apart.
        previewButton.setOnClickListener(new CaptureClickListener(this, ZERO_VALUE));
        timelapseButton.setOnClickListener(new ModeClickListener(this, ZERO_VALUE));
        recordingButton.setOnClickListener(new CaptureClickListener(this, 1));
        streamingButton.setOnClickListener(new ModeClickListener(this, 1));

        // The port field starts with the session's port, but onResume runs after this and replaces
        // it with the saved streaming port.
        if(sessionHolder != null && sessionHolder.session != null) {
            videoPortInput.setText(String.valueOf(sessionHolder.session.getPort()));
        }


        // Built and shown each time the view is created; the shared listener on the neutral button
        // handles the OK press.
        AlertDialog alertDialog = new AlertDialog.Builder(this.rootView.getContext()).create();
        alertDialog.setTitle(this.rootView.getResources().getString(com.pelnenia.raspmanager.R.string.dr_photo_camera));
        alertDialog.setMessage(this.rootView.getResources().getString(com.pelnenia.raspmanager.R.string.txt_camera_warning));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", DismissDialogListener.instance);
        alertDialog.show();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean sbDefaultPreference = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView adView = rootView.findViewById(com.pelnenia.raspmanager.R.id.adView);
        // Checked on every resume so a preference changed elsewhere shows or hides the banner;
        // visibility is only set when it differs.
        if (!sbDefaultPreference && adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        } else if (sbDefaultPreference && adView.getVisibility() != View.GONE) {
            adView.setVisibility(View.GONE);
        }

        // Saved preferences overwrite the fields: the port falls back to 8080 and the folder to an
        // empty string when nothing is stored.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        if(sharedPreferences != null) {
            String streamingPort = sharedPreferences.getString("pref_key_camera_streaming_port", "8080");
            videoPortInput.setText(streamingPort);
            String defaultPhotoLocation = sharedPreferences.getString("pref_key_camera_default_location", "");
            outputDirInput.setText(defaultPhotoLocation);
        }
        // A stream still running on resume is cancelled, and a shell command that kills each
        // process whose ps line mentions raspivid is sent over the session; streamTask then refers
        // to that kill task.
        if ((streamTask != null) && (streamTask.getStatus() == AsyncTask.Status.RUNNING)) {
            streamTask.cancel(true);
            SparseArray<String> saCommand = new SparseArray<>();
            // Commands are handed to CommandTask in a SparseArray under key 9999, the same key
            // TimelapseTask uses.
            saCommand.put(9999, "kill $(ps aux | grep 'raspivid' | awk '{print $2}')");
            streamTask = new CommandTask(sessionHolder.session, null);
            streamTask.execute(saCommand);
        }
        // Re-enabled on every resume, whether or not a stream was stopped.
        streamingButton.setEnabled(true);
    }

    /**
     * Returns false, with a toast, only when a resolution field or the file name is empty;
     * otherwise it copies the widgets into the fields and returns true, even after a parse error.
     */
    public final boolean validateInput() {
        if (widthInput.getText().toString().isEmpty() || heightInput.getText().toString().isEmpty()) {
            Toast.makeText(rootView.getContext(), getString(com.pelnenia.raspmanager.R.string.txtEnterResolution), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (fileNameInput.getText().toString().isEmpty()) {
            Toast.makeText(rootView.getContext(), getString(com.pelnenia.raspmanager.R.string.txtEnterFileName), Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            flipHorizontal = flipHorizontalCheck.isChecked();
            flipVertical = flipVerticalCheck.isChecked();
            width = Integer.parseInt(widthInput.getText().toString());
            height = Integer.parseInt(heightInput.getText().toString());
            quality = qualitySeekBar.getProgress();
            // An empty video field keeps its previous value, as the timeout does below.
            if (!videoFpsInput.getText().toString().isEmpty()) {
                fps = Integer.parseInt(videoFpsInput.getText().toString());
            }
            if (!videoPortInput.getText().toString().isEmpty()) {
                port = Integer.parseInt(videoPortInput.getText().toString());
            }
            if (!timeoutInput.getText().toString().isEmpty()) {
                // Typed seconds become milliseconds, so 3 becomes 3000.
                this.timeoutMillis = Integer.parseInt(timeoutInput.getText().toString()) * 1000;
            }
            if (!videoDurationInput.getText().toString().isEmpty()) {
                // The field holds seconds, so "5" becomes 5000 ms. An empty field leaves the
                // previous recordingDuration in place.
                this.recordingDuration = Integer.parseInt(videoDurationInput.getText().toString()) * 1000;
            }
        } catch (NumberFormatException nfe){
            // Any unparseable number replaces every setting here with fixed defaults, including
            // ones already parsed: a bad height after a width of 640 still leaves width at 1920.
            flipHorizontal = false;
            flipVertical = false;
            width = 1920;
            height = 1080;
            quality = 80;
            timeoutMillis = 0;
            fps = 25;
            recordingDuration = 5000;
            port = 22;
        }

        // Read exactly as typed; an empty folder is passed on as an empty string.
        outputDirectory = outputDirInput.getText().toString();

        // Without a custom name, a fresh timestamp is built on each call so later captures get new
        // names, one per second at most; with a custom name the field text is kept.
        if(!customFileNameCheck.isChecked()) {
            fileName = "preview_" + dateFormat.format(Calendar.getInstance().getTime()) + "." + photoFormat;
            fileNameInput.setText(fileName);
        }

        // Read back from the field so both branches end with the name the user sees.
        fileName = fileNameInput.getText().toString();

        return true;
    }

    /**
     * Runs a timelapse on the AsyncTask background thread by sending capture commands at a fixed
     * interval. running starts false and the loop turns only while it is true, so the caller must
     * set running and startTime before execute; left at 0, startTime makes the elapsed seconds
     * count from the epoch, and any nonzero duration then ends at once.
     */
    public static class TimelapseTask extends AsyncTask<Void, Void, String> {
        public CameraListener fragment;
        public final SessionHolder session;
        public final SftpExplorer explorer;
        public final int delaySeconds;
        public final boolean hFlip;
        public final boolean vFlip;
        public final int width;
        public final int height;
        public final int quality;
        public final int timeout;
        public final String folder;
        public final String extension;
        public boolean running;
        public final String result;
        public final int duration;
        /**
         * Must hold a System.currentTimeMillis value taken at the start; doInBackground measures
         * elapsed seconds from it.
         */
        public long startTime;

        public TimelapseTask(CameraListener listener, SessionHolder session, SftpExplorer explorer, int duration,
                      int delaySeconds, boolean hFlip, boolean vFlip, int width,
                      int height, int quality, int timeout, String folder,
                      String extension, String result) {
            fragment = listener;
            this.session = session;
            this.explorer = explorer;
            this.duration = duration;
            this.delaySeconds = delaySeconds;
            this.hFlip = hFlip;
            this.vFlip = vFlip;
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.timeout = timeout;
            this.folder = folder;
            this.extension = extension;
            this.result = result;
            running = false;
        }

        @SuppressLint("WrongThread")
        @Override
        public String doInBackground(Void... params) {
            // Turns the flip, size, quality, timeout and file name settings into one shell command
            // per shot.
            CommandBuilder commandBuilder = new CommandBuilder(0);
            // A separate formatter for this thread, because SimpleDateFormat instances are not
            // thread-safe and the fragment's own one is used on the main thread.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            long currentTime;
            long elapsedTime;
            while(running) {
                currentTime = System.currentTimeMillis();
                elapsedTime = (currentTime - startTime)/1000;
                // Elapsed time is counted in whole seconds. A duration of 0 keeps shooting until
                // running is cleared; otherwise shooting stops once more than duration seconds
                // have passed. With duration 60 and delaySeconds 10, shots go out at about 0,
                // 10, … 60 seconds, seven in all.
                if(duration == 0 || elapsedTime < (duration + 1)) {
                    try {
                        // When the session or explorer is missing, this turn sends nothing and
                        // skips the sleep.
                        if (session.session != null && explorer != null) {
                            String fileName = "preview_" + dateFormat.format(Calendar.getInstance().getTime()) + "." + extension;
                            // An empty or single-space folder leaves the bare name, so the path is
                            // relative to the remote shell's working directory.
                            if (!folder.isEmpty() && !folder.equals(" ")) {
                                fileName = folder + "/" + fileName;
                            }
                            String bashCommand = commandBuilder.buildCommand(hFlip, vFlip, width, height, quality, timeout, fileName);
                            SparseArray<String> saCommand = new SparseArray<>();
                            saCommand.put(9999, bashCommand);
                            Log.v("RASPMANAGER", "TimeLapse doInBackground() sCommand = " + bashCommand);
                            // Each shot goes out as its own CommandTask without waiting for it to
                            // finish, so the interval counts from sending, not from completion.
                            new CommandTask(session.session, null).execute(saCommand);
                            // The L suffix keeps the multiplication in long; interrupting this
                            // sleep, as cancel(true) does, ends the loop.
                            Thread.sleep(delaySeconds * 1000L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        running = false;
                    }
                } else {
                    running = false;
                }
            }
            // The result string given to the constructor comes back unchanged, whatever stopped
            // the loop.
            return this.result;
        }

        @Override
        public void onPostExecute(String result) {
            // The listener must be a CameraPreferencesFragment, or this cast throws
            // ClassCastException; after cancel, AsyncTask calls onCancelled instead, so the toast
            // and icon reset happen only when the loop ends on its own.
            CameraPreferencesFragment camera = (CameraPreferencesFragment) fragment;
            Toast.makeText(camera.rootView.getContext(), result, Toast.LENGTH_LONG).show();
            camera.timelapseButton.setImageResource(com.pelnenia.raspmanager.R.drawable.start_timelapse);
        }
    }
}
