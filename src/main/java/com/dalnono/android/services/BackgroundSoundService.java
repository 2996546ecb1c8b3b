/*
 * A bound service that owns a looping music player created in onCreate. Bound clients pause or
 * resume it with MSG_PAUSE and MSG_RESUME. Playback starts only when a resume message arrives, and
 * onDestroy stops and releases the player.
 */
package com.dalnono.android.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.dalnono.android.R;

public class BackgroundSoundService extends Service {
	private MediaPlayer player;

	public static final int MSG_PAUSE = 1;
	public static final int MSG_RESUME = 2;

	private Messenger fMessenger;

	public BackgroundSoundService() {
		fMessenger = new Messenger(new IncomingHandler());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return fMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = MediaPlayer.create(this, R.raw.django_music);
		player.setLooping(true); // Set looping
		player.setVolume(1.0f, 1.0f);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed. That runs onCreate
		// again and builds a new player, which stays silent until resumed.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	public IBinder onUnBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		player.stop();
		player.release();
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAUSE:
				doPause();
				break;
			case MSG_RESUME:
				doResume();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Relies on onCreate having run first, since player is null until then.
	 */
	public void doPause() {
		player.pause();
	}

	public void doResume() {
		player.start();
	}
}
