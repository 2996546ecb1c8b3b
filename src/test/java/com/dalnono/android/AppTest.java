/*
 * Robolectric tests of the launcher activity and the app's shared parts, each built on
 * AppTestCase's device and server setup. They cover the splash sequence, background music, and the
 * trailer list with its carousel cards. They also cover failure toasts, opening another app or its
 * store page, and crash logging with a report sent on the next start. The main looper is advanced
 * by hand with idle or idleFor, and background work is awaited with Device.runUntil.
 */
package com.dalnono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.dalnono.android.net.Cache;
import com.dalnono.android.net.Connection;
import com.dalnono.android.opengl.AbstractNavView;
import com.dalnono.android.opengl.MoviePage;
import com.dalnono.android.utils.Broadcast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.GLStandIn;

public class AppTest extends AppTestCase {

	@Test
	public void splashImagesFadeInTurnThenMusicAndCarousel() {
		startApp();
		assertFalse(gone(activity.findViewById(R.id.imageView1)));
		// Eight seconds of looper time must let all three splash images take their turns and hide,
		// leaving the music playing and the carousel on its first page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(gone(activity.findViewById(R.id.imageView1)));
		assertTrue(gone(activity.findViewById(R.id.imageView2)));
		assertTrue(gone(activity.findViewById(R.id.imageView3)));
		assertTrue(musicPlaying());
		assertTrue(carousel.onFirstPage());
	}

	@Test
	public void tapOnSplashSkipsItAndStartsMusic() {
		startApp();
		// Tapping any splash image, here the second, skips the rest of the sequence.
		activity.findViewById(R.id.imageView2).performClick();
		idle();
		assertTrue(gone(activity.findViewById(R.id.imageView1)));
		assertTrue(gone(activity.findViewById(R.id.imageView3)));
		assertTrue(musicPlaying());
	}

	@Test
	public void trailerListGivesOneCardPerEntryWithItsThumbnail() {
		final List<String> changes = new ArrayList<String>();
		// Counts "moviechanged" broadcasts and waits for at least three, one per thumbnail.
		Broadcast.registerReceiver("moviechanged", (filter, intent) -> changes.add(filter));
		if (Cache.get() != null) {
			Cache.get().deleteAll(); // the thumbnails come from the server, not an earlier test
		}
		startApp();
		assertTrue(Device.runUntil(() -> changes.size() >= 3, 10000)); // each thumbnail arrived
		List<DjangoApplication.Movie> movies = DjangoApplication.sharedApplication().getMovies();
		assertEquals(3, movies.size());
		assertEquals("http://media.example/videos/trailer_b.mp4", movies.get(1).getVideoUrl());
		List<Integer> hits = new ArrayList<Integer>();
		for (AbstractNavView card : new MoviePage(GLStandIn.create(), activity.getResources()).getChildren()) {
			hits.add(card.getHitCode());
		}
		// Card hit codes run consecutively from 40, one per movie in list order.
		assertEquals(List.of(40, 41, 42), hits);
	}

	@Test
	public void failedRequestToastsAndReportsFailure() {
		startApp();
		final boolean[] failed = { false };
		Connection.send(new Connection.RequestUrl("http://media.example/api/missing.json"), new Connection.Callback() {
			public void success(JSONObject json) {
			}

			public void failure() {
				failed[0] = true;
			}
		});
		assertTrue(Device.runUntil(() -> failed[0], 10000));
		assertEquals("Whoops, this isn't loading. Check your Internet connection.", ShadowToast.getTextOfLatestToast());
		// After the failure toast, a reply lacking the movie list must replace it with a different
		// toast.
		DjangoApplication.sharedApplication().success(new JSONObject()); // a reply without the list
		assertEquals("Network connecton error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appPausesAndResumesTheLoopingMusic() {
		startApp();
		DjangoApplication app = DjangoApplication.sharedApplication();
		app.resumeBackgroundMusic();
		idle();
		assertTrue(musicPlaying());
		// The music loops, and pause and resume move it out of and back into the STARTED state.
		assertTrue(music().isLooping());
		app.pauseBackgroundMusic();
		idle();
		assertFalse(musicPlaying());
		app.resumeBackgroundMusic();
		idle();
		assertTrue(musicPlaying());
	}

	@Test
	public void layarOpensTheStorePageWhenTheAppIsAbsent() {
		startApp();
		activity.doLayar();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// With nothing resolving the app's own link, doLayar falls back to viewing the store page.
		assertEquals("https://play.google.com/store/apps/details?id=com.layar&hl=en", started.getDataString());
	}

	@Test
	public void layarOpensTheLayarAppWhenPresent() {
		startApp();
		Intent layar = new Intent(Intent.ACTION_VIEW, Uri.parse("layar://examplelayer"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.layar";
		info.activityInfo.name = "com.layar.Main";
		// Registering a resolver for the link makes the app look installed, so doLayar starts the
		// link itself.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(layar, info);
		activity.doLayar();
		assertEquals("layar://examplelayer", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void crashLogIsWrittenThenSentFramedOnNextStart() throws Exception {
		// Installs a recording handler before the activity sets up its own, so the test can see
		// the app's handler pass each exception on; finally restores the original.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> chained = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
		try {
			DjangoActivity first = Robolectric.buildActivity(DjangoActivity.class).create().get();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("carousel fell over"));
			// The first start's handler must write crash.log in the cache folder and pass the
			// exception on exactly once.
			File log = new File(first.getCacheDir(), "crash.log");
			assertTrue(log.exists());
			assertEquals(1, chained.size());

			Robolectric.buildActivity(DjangoActivity.class).create();
			// A second start must delete the log and send it, and the report the server receives
			// must carry the message under an "Exception caught:" header.
			assertFalse(log.exists());
			final String[] report = { null };
			assertTrue(Device.runUntil(() -> (report[0] = lastReport()) != null && report[0].contains("carousel fell over"), 10000));
			assertTrue(report[0].contains("Exception caught:"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	/** The last report the bug server stand-in accepted, or null. */
	private static String lastReport() {
		// Any failure to reach the server or read the body counts as no report yet, so runUntil
		// keeps polling.
		try (InputStream in = new URL("http://bugs.example/webharness/bug").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
