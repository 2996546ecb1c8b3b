package com.dalnono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The carousel on a 320x470 screen: contents rows are 42 px apart from y 63, the character fills
 * the page below y 30, the page labels and arrows sit in the bottom 40 px.
 */
public class CarouselTest extends AppTestCase {

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void contentsEntryRunsToItsPageWhosePictureOpensTheScreen() {
		startApp();
		tap(160, 120); // contents: Images
		assertFalse(carousel.onFirstPage());
		tap(160, 150); // the images page
		assertEquals(DjangoImageActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void trailerCardOpensThePlayerOnItsUrl() {
		startApp();
		tap(160, 160); // contents: Videos
		tap(160, 80); // first card
		Intent player = nextStarted();
		assertEquals(DjangoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://media.example/videos/trailer_a.mp4", player.getStringExtra("url"));
	}

	@Test
	public void ticketsPageOpensTheBrowserOnTheTicketsPage() {
		startApp();
		tap(160, 290); // contents: Tickets
		tap(160, 150);
		Intent web = nextStarted();
		assertEquals(DjangoWebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").contains("movieoverview"));
	}

	@Test
	public void dragAndArrowsStepThroughPagesAndMenuButtonGoesHome() {
		startApp();
		drag(250, 50, 200); // one page right: the first character
		assertFalse(carousel.onFirstPage());
		tap(294, 444); // right arrow: the second character
		tap(26, 444); // left arrow: back to the first
		tap(160, 200); // Django speaks
		assertTrue(clipPlayed(R.raw.django_django_01, R.raw.django_django_02, R.raw.django_django_03));
		tap(30, 20); // menu button
		assertTrue(carousel.onFirstPage());
	}

	@Test
	public void shortDragSnapsBack() {
		startApp();
		drag(200, 150, 200);
		assertTrue(carousel.onFirstPage());
		drag(50, 250, 200); // back across the wrap: the quote, page 12
		drag(200, 150, 200);
		assertFalse(carousel.onFirstPage());
	}

	@Test
	public void backKeyGoesHomeThenLeaves() {
		startApp();
		tap(160, 120);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		settle();
		assertTrue(carousel.onFirstPage());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void characterClipPausesMusicUntilItEnds() {
		startApp();
		activity.findViewById(R.id.imageView1).performClick(); // skip the splash: music on
		idle();
		tap(160, 63 + 15); // contents: Characters
		tap(160, 200);
		MediaPlayer clip = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clip).getState());
		assertFalse(musicPlaying());
		tap(160, 200); // a tap while it plays is ignored
		assertEquals(clip, players.get(players.size() - 1));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());
		assertTrue(musicPlaying());
	}

	private boolean clipPlayed(Integer... ids) {
		for (MediaPlayer p : players) {
			if (List.of(ids).contains(shadowOf(p).getSourceResId())) {
				return true;
			}
		}
		return false;
	}
}
