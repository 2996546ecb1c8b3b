/*
 * Plays the video whose address arrives in the "url" extra. Playback starts at once, with a
 * MediaController anchored to the video view, and closing slides the screen out downward.
 */
package com.dalnono.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "url" extra with media controls.
 */
public class DjangoPlayerActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.playerlayout);

		VideoView videoView = (VideoView) findViewById(R.id.videoPlayer);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		videoView.start();
	}

	/**
	 * Overridden so every close of the player uses the push-bottom animations.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
	}
}
