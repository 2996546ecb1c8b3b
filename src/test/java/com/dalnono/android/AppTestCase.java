package com.dalnono.android;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalnono.android.net.Cache;
import com.dalnono.android.opengl.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Device;

/**
 * Starts the device's part and the server stand-in, and keeps the media players the app makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	protected DjangoActivity activity;
	protected NavigationView carousel;
	protected GL10 gl;

	@Before
	public void startDevice() {
		Device.start();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The app as far as its launcher activity's onCreate, which sets up the network parts. */
	protected static DjangoActivity launch() {
		return Robolectric.buildActivity(DjangoActivity.class).create().get();
	}

	/** The launcher activity, started, with the carousel drawn once and the trailers loaded. */
	protected DjangoActivity startApp() {
		activity = Robolectric.buildActivity(DjangoActivity.class).setup().get();
		carousel = (NavigationView) activity.findViewById(R.id.navigationView1);
		Device.runUntil(() -> !DjangoApplication.sharedApplication().getMovies().isEmpty(), 10000);
		gl = Device.surface(carousel);
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the carousel, then a frame and the time its page animation takes. */
	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	protected void drag(float fromX, float toX, float y) {
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y);
		}
		touch(MotionEvent.ACTION_UP, toX, y);
		settle();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		carousel.onTouchEvent(e);
		e.recycle();
	}

	/** Lets a running carousel animation (1.4 s at most) finish, then draws a frame. */
	protected void settle() {
		try {
			Thread.sleep(1600);
		} catch (InterruptedException e) {
		}
		Device.frame(carousel, gl);
		idle();
	}

	protected MediaPlayer music() {
		for (MediaPlayer p : players) {
			if (shadowOf(p).getSourceResId() == R.raw.django_music) {
				return p;
			}
		}
		return null;
	}

	protected boolean musicPlaying() {
		return music() != null && shadowOf(music()).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/** A file in Cache's folder, named as Cache names a URL's file: no scheme, '/' as '_'. */
	protected static File cachedFile(String name) throws ReflectiveOperationException {
		Field dir = Cache.class.getDeclaredField("fCacheDir");
		dir.setAccessible(true);
		File folder = (File) dir.get(Cache.get());
		folder.mkdirs();
		return new File(folder, name);
	}

	protected static boolean gone(View v) {
		return v.getVisibility() == View.GONE;
	}
}
