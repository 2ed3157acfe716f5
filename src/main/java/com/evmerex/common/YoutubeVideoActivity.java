/*
 * Plays one video in the layout's VideoView with playback controls, starting as soon as the screen
 * opens.
 */
package com.evmerex.common;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evmerex.login.BaseActivity;
import com.evmerex.login.R;

/**
 * Plays a help video, given by its YouTube id in the extra VIDEO_ID, when no app on the phone
 * takes the video link.
 */
public class YoutubeVideoActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		SetActivityTitle(getString(R.string.title_VideoList));
		SetActivityIcon();
		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		// The link is built from the VIDEO_ID extra; a missing extra puts the text "null" into it.
		videoView.setVideoURI(Uri.parse("https://www.youtube.com/watch?v=" + getIntent().getStringExtra("VIDEO_ID")));
		videoView.start();
	}
}
