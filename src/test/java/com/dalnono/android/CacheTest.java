/*
 * Exercises the shared image cache through Cache.get().getImage, which returns null while a
 * picture is still being fetched and reports the outcome per URL to the given callback. A later
 * call for the same URL and size then returns the decoded bitmap from the cached file. The tests
 * cover shared requests, a corrupt cached file, a refused URL that yields a placeholder picture,
 * and a network error that leaves nothing cached.
 */
package com.dalnono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalnono.android.net.Cache;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.Device;

public class CacheTest extends AppTestCase {

	/** Records what Cache reports. */
	private static class Calls implements Cache.Callback {
		/**
		 * Callbacks arrive on the main looper, which Device.runUntil drives, so these plain lists
		 * are read on the same thread that fills them.
		 */
		final List<String> loaded = new ArrayList<String>();
		final List<String> failed = new ArrayList<String>();

		public void loaded(String url) {
			loaded.add(url);
		}

		public void failure(String url, Throwable error) {
			failed.add(url);
		}
	}

	@Test
	public void requestsForOneUrlShareOneDownloadThenComeFromTheFile() {
		launch();
		String url = "http://images.example/photos/p2.png";
		Calls first = new Calls();
		Calls second = new Calls();
		assertNull(Cache.get().getImage(url, 240, 160, first));
		// A second request made while the first is pending is also answered with null and gets its
		// own callback.
		assertNull(Cache.get().getImage(url, 240, 160, second));
		assertTrue(Device.runUntil(() -> first.loaded.size() == 1 && second.loaded.size() == 1, 10000));
		Bitmap b = Cache.get().getImage(url, 240, 160, new Calls());
		// 480x320 asked at 240x160 decodes at half size
		assertEquals(240, b.getWidth());
		assertEquals(0x307040, b.getPixel(2, 2) & 0xffffff);
	}

	@Test
	public void unreadableCachedFileIsFetchedAgain() throws Exception {
		launch();
		String url = "http://images.example/photos/p3.png";
		// The cached file's name matches what the URL maps to, so the cache finds text where a
		// picture should be.
		Files.write(cachedFile("images.example_photos_p3.png").toPath(), "not a picture".getBytes());
		Calls calls = new Calls();
		assertNull(Cache.get().getImage(url, 240, 160, calls));
		assertTrue(Device.runUntil(() -> calls.loaded.size() == 1, 10000));
		// A readable picture replaces the bad file, and the next call decodes it.
		assertEquals(240, Cache.get().getImage(url, 240, 160, calls).getWidth());
	}

	@Test
	public void refusedUrlGivesTheBrokenLinkPlaceholder() {
		launch();
		String url = "http://images.example/photos/missing.png";
		Calls calls = new Calls();
		assertNull(Cache.get().getImage(url, 100, 100, calls));
		// A refused URL reports loaded, not failure: the cache stores a placeholder picture in its
		// place.
		assertTrue(Device.runUntil(() -> calls.loaded.size() == 1, 10000));
		Bitmap b = Cache.get().getImage(url, 100, 100, calls);
		assertEquals(0x111111, b.getPixel(90, 90) & 0xffffff);
		assertEquals(0xCC2222, b.getPixel(8, 8) & 0xffffff);
	}

	@Test
	public void networkErrorReportsFailureAndTheNextRequestTriesAgain() {
		launch();
		String url = "http://nowhere.example/photo.png";
		Calls calls = new Calls();
		assertNull(Cache.get().getImage(url, 100, 100, calls));
		assertTrue(Device.runUntil(() -> calls.failed.size() == 1, 10000));
		// A failed fetch caches nothing, so the next call returns null again and starts a new
		// fetch that fails again.
		assertNull(Cache.get().getImage(url, 100, 100, calls));
		assertTrue(Device.runUntil(() -> calls.failed.size() == 2, 10000));
		assertEquals(0, calls.loaded.size());
	}
}
