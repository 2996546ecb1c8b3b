/*
 * Drives the browsing screens (photo gallery, wallpaper grid and pager, trailer player and web
 * page) under Robolectric and checks what they draw, where they scroll and which screen they
 * start. Pictures load off the main thread, so most checks poll with Device.runUntil, which idles
 * the main looper in 20 ms steps until the condition holds or the time runs out. Pixel checks draw
 * a view into an offscreen bitmap, and scroll and arrow checks follow each click with a short
 * looper idle so posted scrolls take effect first.
 */
package com.dalnono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dalnono.android.views.HorizontalImageView;
import com.dalnono.android.views.HorizontalPagingScroll;
import com.dalnono.android.views.ImageTableView;

import java.io.FileOutputStream;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWallpaperManager;

import standin.Device;

public class BrowseScreensTest extends AppTestCase {

	/**
	 * Draws the whole view into a fresh bitmap of its size and masks off alpha, so results compare
	 * as plain 0xRRGGBB; each call redraws, so it reflects pictures that arrived since the last
	 * call.
	 */
	private static int drawnColour(View view, int x, int y) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b.getPixel(x, y) & 0xffffff;
	}

	private static int arrow(ImageView v) {
		// Returns the drawable resource id the view's current drawable was inflated from, which
		// tells faded from active arrow images apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static void layout() {
		// Idling 100 ms of main-looper time lets posted layout and smooth-scroll work finish
		// before scroll positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void galleryPagesThroughPhotosWithCaptions() {
		launch();
		DjangoImageActivity gallery = Robolectric.buildActivity(DjangoImageActivity.class).setup().get();
		HorizontalImageView pages = (HorizontalImageView) gallery.findViewById(R.id.pageImages);
		// Three 320 px pages side by side give 960, so this waits until the pager is laid out at
		// full width.
		assertTrue(Device.runUntil(() -> pages.getWidth() == 3 * 320, 10000));
		// The first draw's colour is not checked; the loop below then redraws at each step until
		// the loaded photo's colour shows at the first page's centre column.
		drawnColour(pages, 0, 0);
		assertTrue(Device.runUntil(() -> drawnColour(pages, 160, 235) == 0x704030, 10000));
		// the caption is drawn in white under the photo
		Bitmap b = Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888);
		pages.draw(new Canvas(b));
		boolean caption = false;
		// Any non-black pixel in the first page's columns 0..319, in the band 40 to 20 px above
		// the bottom, counts as caption.
		for (int x = 0; x < 320; x++) {
			for (int y = pages.getHeight() - 40; y < pages.getHeight() - 20; y++) {
				caption |= (b.getPixel(x, y) & 0xffffff) != 0;
			}
		}
		assertTrue(caption);

		ImageView left = (ImageView) gallery.findViewById(R.id.leftButton);
		ImageView right = (ImageView) gallery.findViewById(R.id.rightButton);
		// The left arrow starts faded because the pager opens on its first page.
		assertEquals(R.drawable.left_arrow_fade, arrow(left));
		right.performClick();
		layout();
		HorizontalPagingScroll scroll = (HorizontalPagingScroll) gallery.findViewById(R.id.pageScroll);
		// One right click moves exactly one page width: 0 becomes 320.
		assertEquals(320, scroll.getScrollX());
		assertEquals(R.drawable.left_arrow, arrow(left));
		right.performClick();
		layout();
		// A second click reaches the third and last page (scroll 640), so the right arrow fades
		// instead.
		assertEquals(R.drawable.right_arrow_fade, arrow(right));
	}

	@Test
	public void wallpaperListShowsTheGridAndATapOpensThePagerThere() {
		launch();
		DjangoWallpaperListActivity list = Robolectric.buildActivity(DjangoWallpaperListActivity.class).setup().get();
		View table = list.findViewById(R.id.showsTable);
		assertTrue(Device.runUntil(() -> table.getHeight() > 8, 10000));
		// cells are 104 px wide from x 8; the second is wallpaper w2
		drawnColour(table, 0, 0);
		// With cells 104 wide from x 8, the second cell spans x 112..215, so x 130 here and x 150
		// below both land in it.
		assertTrue(Device.runUntil(() -> drawnColour(table, 130, 40) == 0x206020, 10000));
		long now = android.os.SystemClock.uptimeMillis();
		table.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 150, 60, 0));
		table.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 150, 60, 0));
		Intent pager = shadowOf(list).getNextStartedActivity();
		assertEquals(DjangoWallpaperActivity.class.getName(), pager.getComponent().getClassName());
		// A tap in the second cell (index 1) opens the pager with extra "page" set to that index.
		assertEquals(1, pager.getIntExtra("page", -1));
	}

	@Test
	public void gridCellWhosePictureIsExactlyTheCellSizeIsDrawn() throws Exception {
		launch();
		// The cache file name comes from the URL with the scheme dropped and slashes turned into
		// underscores, so this picture is served without a download.
		Bitmap exact = Bitmap.createBitmap(88, 122, Bitmap.Config.ARGB_8888); // a cell, 320 px wide
		new Canvas(exact).drawColor(0xff405060);
		try (FileOutputStream out = new FileOutputStream(cachedFile("wallpapers.example_images_cell.png"))) {
			exact.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageTableView table = new ImageTableView(RuntimeEnvironment.getApplication());
		table.setDataSource(new ImageTableView.DataSource() {
			public int getNumber() {
				return 1;
			}

			public String getImageUrl(int index) {
				return "http://wallpapers.example/images/cell.png";
			}

			public void select(int i) {
			}
		});
		// Laying out at 320 wide gives cells of exactly 88x122, so the picture is drawn without
		// any scaling step.
		table.layout(0, 0, 320, 146);
		assertEquals(0x405060, drawnColour(table, 50, 50));
		assertEquals(0x405060, drawnColour(table, 50, 50)); // again from the kept copy
	}

	/** The device keeps its own copy of a wallpaper it is given, as a phone writes it to a file. */
	@Implements(WallpaperManager.class)
	public static class CopyingWallpaperManager extends ShadowWallpaperManager {
		@Implementation
		protected int setBitmap(Bitmap bitmap, Rect visibleCrop, boolean allowBackup, int which) {
			// The copy is immutable (second argument false), so later changes to or recycling of
			// the caller's bitmap leave the stored wallpaper intact.
			return super.setBitmap(bitmap.copy(bitmap.getConfig(), false), visibleCrop, allowBackup, which);
		}
	}

	@Test
	@Config(shadows = CopyingWallpaperManager.class)
	public void savedWallpaperIsFittedAndCentredOnADoubleWidthBlackCanvas() {
		DjangoWallpaperActivity.setWallpaper(List.of("http://wallpapers.example/images/w1.png",
				"http://wallpapers.example/images/w2.png"));
		// Page 1 is the second URL, w2, so the pager opens scrolled one page (320 px) across.
		Intent intent = new Intent().putExtra("page", 1);
		launch();
		DjangoWallpaperActivity pager = Robolectric.buildActivity(DjangoWallpaperActivity.class, intent).setup().get();
		layout();
		HorizontalPagingScroll scroll = (HorizontalPagingScroll) pager.findViewById(R.id.pageScroll);
		assertEquals(320, scroll.getScrollX());
		pager.findViewById(R.id.wallpaper_save).performClick();
		WallpaperManager wm = WallpaperManager.getInstance(pager);
		assertTrue(Device.runUntil(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, 10000));
		Bitmap set = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// w2 is 1000x800: fitted to 320 wide it is 255 high, centred at x 160..480
		assertEquals(640, set.getWidth());
		// The canvas is twice the 320 screen width by the 470 screen height; a picture about 255
		// high, centred vertically, spans roughly y 107 to 362.
		assertEquals(470, set.getHeight());
		assertEquals(0x206020, set.getPixel(320, 235) & 0xffffff);
		// x 150 lies left of the picture's 160..480 span, and y 100 above its top edge, so both
		// stay black.
		assertEquals(0, set.getPixel(150, 235) & 0xffffff);
		assertEquals(0, set.getPixel(320, 100) & 0xffffff);
	}

	@Test
	public void pagerSettlesOnTheNearestWholePageAfterADrag() {
		DjangoWallpaperActivity.setWallpaper(List.of("http://wallpapers.example/images/w1.png",
				"http://wallpapers.example/images/w2.png", "http://wallpapers.example/images/w3.png"));
		launch();
		DjangoWallpaperActivity pager = Robolectric.buildActivity(DjangoWallpaperActivity.class).setup().get();
		layout();
		HorizontalPagingScroll scroll = (HorizontalPagingScroll) pager.findViewById(R.id.pageScroll);
		scroll.scrollTo(500, 0);
		long now = android.os.SystemClock.uptimeMillis();
		// Releasing at scroll 500 is 1.56 pages across, so the pager settles on the nearer whole
		// page, 2, at 640.
		scroll.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
		layout();
		assertEquals(640, scroll.getScrollX());
		scroll.scrollTo(420, 0);
		// A cancelled gesture settles too: 420 is 1.31 pages, so it goes back to page 1 at 320.
		scroll.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_CANCEL, 100, 100, 0));
		layout();
		assertEquals(320, scroll.getScrollX());
	}

	@Test
	public void playerPlaysTheTrailerUrlWithControls() {
		launch();
		Intent intent = new Intent().putExtra("url", "http://media.example/videos/trailer_a.mp4");
		DjangoPlayerActivity player = Robolectric.buildActivity(DjangoPlayerActivity.class, intent).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoPlayer);
		assertEquals("http://media.example/videos/trailer_a.mp4", shadowOf(video).getVideoURIString());
		// START means the player was told to play as soon as the URL was set, with no user action.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void browserLoadsTheUrlRefreshesAndIsDone() {
		Intent intent = new Intent().putExtra("url", "http://www.fandango.com/djangounchained_145508/movieoverview");
		DjangoWebActivity web = Robolectric.buildActivity(DjangoWebActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertEquals("http://www.fandango.com/djangounchained_145508/movieoverview", shadowOf(view).getLastLoadedUrl());
		// Back and forward stay hidden on a freshly loaded page that has no history yet.
		assertEquals(View.INVISIBLE, web.findViewById(R.id.back).getVisibility());
		assertEquals(View.INVISIBLE, web.findViewById(R.id.next).getVisibility());
		web.findViewById(R.id.refresh).performClick();
		// The refresh button reloads the current page once rather than loading the URL anew.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		web.findViewById(R.id.webdone).performClick();
		assertTrue(web.isFinishing());
	}
}
