/*
 * Plays the video at the intent's "url" extra full screen in a VideoView with standard media
 * controls, starting playback at once.
 */
package com.briritra.skydream.webviews;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.briritra.skydream.R;

/**
 * 全屏播放视频
 */
public class FullScreenVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView, so the layout is laid out without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_full_screen_video);

		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		videoView.start();
	}
}
