package com.velviro.moonbotutils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the url in extra URLEXTRA full screen with media controls, and closes when it ends.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setOnCompletionListener(this);
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("URLEXTRA")));
		video.start();
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}
}
