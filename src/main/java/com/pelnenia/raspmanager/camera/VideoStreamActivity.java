/*
 * Plays an HTTP video stream in a VideoView. onCreate builds the stream URL from host and port
 * intent extras and finds the view. Each onResume sets the URI, attaches a fresh MediaController
 * and starts playback, and onDestroy stops playback.
 */
package com.pelnenia.raspmanager.camera;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelnenia.raspmanager.R;

import androidx.appcompat.app.AppCompatActivity;

public class VideoStreamActivity extends AppCompatActivity {

	public VideoView videoView;

	public String streamUrl;

	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_video_stream_activity);
		streamUrl = "http://"+
				this.getIntent().getStringExtra("CAMERA_STREAM_HOST")+":"+
				this.getIntent().getStringExtra("CAMERA_STREAM_PORT")+"/";

		videoView = (VideoView)findViewById(R.id.videoStream);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// The URI is set again on every resume, so the stream is reopened whenever the activity
		// comes back to the foreground.
		Uri video = Uri.parse(streamUrl);
		videoView.setVideoURI(video);
		MediaController controller = new MediaController(this);
		videoView.setMediaController(controller);
		videoView.start();
	}
	//----------------------------------------------------------------------------------------------
}
