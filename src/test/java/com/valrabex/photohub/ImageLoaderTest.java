/*
 * Checks the image loader and its disk cache in-process. A view given several URLs by level shows
 * the lower level first and then the higher one, a failed URL is reported to its listener, and a
 * view reused for a new load drops the earlier load. The LRU disk cache must evict by recency and
 * size. mEvents collects listener callbacks as strings such as "loaded 1", so tests can compare
 * their order.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.torvania.ImageLoaderListener;
import com.valrabex.torvania.cache.disk.DiskLruCache;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImageLoaderTest extends AppTestCase {

	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Returns a listener that records each callback in mEvents together with its level.
	 */
	private ImageLoaderListener record() {
		return new ImageLoaderListener() {
			@Override
			public void onImageLoaded(int pStateLevel) {
				mEvents.add("loaded " + pStateLevel);
			}

			@Override
			public void onImageLoadFailed(int pStateLevel) {
				mEvents.add("failed " + pStateLevel);
			}
		};
	}

	@Test
	public void aViewShowsTheSmallImageThenTheLargeOneCachedOnDisk() {
		CountDownLatch smallShown = new CountDownLatch(1);
		// The large image waits up to ten seconds for the small one to be reported loaded, which
		// forces the order small, then large.
		serve(url -> {
			if (url.equals("https://img.test/large.png")) {
				try {
					smallShown.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return new IOException(e);
				}
				return GraphAnswers.png(400, 300);
			}
			return url.equals("https://img.test/small.png") ? GraphAnswers.png(40, 30) : null;
		});
		ImageLoader loader = PhotoHubApplication.getImageFetcher(mApp);
		ImageView view = new ImageView(mApp);
		Map<String, Integer> levels = new HashMap<String, Integer>();
		levels.put("https://img.test/small.png", 1);
		levels.put("https://img.test/large.png", 2);

		loader.loadImage(view, levels, 400, new ImageLoaderListener() {
			@Override
			public void onImageLoaded(int pStateLevel) {
				mEvents.add("loaded " + pStateLevel);
				smallShown.countDown();
			}

			@Override
			public void onImageLoadFailed(int pStateLevel) {
				mEvents.add("failed " + pStateLevel);
			}
		});
		// While loading, the view holds an AsyncBitmapDrawable that carries the very map passed to
		// loadImage.
		ImageLoader.AsyncBitmapDrawable loading = (ImageLoader.AsyncBitmapDrawable) view.getDrawable();
		assertSame(levels, loading.getUrlLevels());

		waitFor(() -> mEvents.size() == 2);
		assertEquals("[loaded 1, loaded 2]", mEvents.toString());
		// The view must end on the 400-pixel-wide large image, and the two downloads must leave
		// two files in the cache's http directory.
		assertEquals(400, ((ImageLoader.AsyncBitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(2, new File(mApp.getCacheDir(), "http").list().length);
	}

	@Test
	public void aFailedUrlIsReportedAndAReusedViewDropsItsOldWork() {
		serve(url -> url.endsWith("ok.png") ? GraphAnswers.png(40, 30) : null);
		ImageLoader loader = PhotoHubApplication.getImageFetcher(mApp);
		ImageView view = new ImageView(mApp);
		Map<String, Integer> missing = new HashMap<String, Integer>();
		missing.put("https://img.test/missing.png", 1);
		loader.loadImage(view, missing, 40, record());
		waitFor(() -> mEvents.size() == 1);
		assertEquals("[failed 1]", mEvents.toString());

		Map<String, Integer> first = new HashMap<String, Integer>();
		first.put("https://img.test/first-ok.png", 1);
		// Two loads are started on the same view back to back. Only one more callback may arrive,
		// and the view's drawable must carry the second map.
		loader.loadImage(view, first, 40, record());
		Map<String, Integer> second = new HashMap<String, Integer>();
		second.put("https://img.test/second-ok.png", 1);
		loader.loadImage(view, second, 40, record());
		waitFor(() -> mEvents.size() == 2);
		// Lets any late work run before the test checks that the dropped first load added no
		// event.
		waitFor(() -> true);
		assertEquals("[failed 1, loaded 1]", mEvents.toString());
		assertSame(second, ((ImageLoader.AsyncBitmapDrawable) view.getDrawable()).getUrlLevels());
	}

	@Test
	public void theDiskCacheDropsTheLeastRecentlyUsedFilesPastItsSize() throws IOException {
		File directory = new File(mApp.getCacheDir(), "lru");
		// The cache holds 100 bytes, and each entry is 40 bytes. After putting a and b and then
		// reading a, putting c brings the total to 120 bytes, so the least recently used entry, b,
		// is dropped and 80 bytes remain.
		DiskLruCache cache = new DiskLruCache(directory, 100);
		cache.put("a", file(40));
		cache.put("b", file(40));
		cache.get("a");
		cache.put("c", file(40));

		assertEquals(80, cache.size());
		assertTrue(new File(directory, "a").exists());
		assertFalse(new File(directory, "b").exists());
		assertEquals(null, cache.get("b"));
		// Reopened, the cache knows its files again.
		assertEquals(80, new DiskLruCache(directory, 100).size());
	}

	/**
	 * Writes a temporary file of pBytes zero bytes in the app's cache directory, for the cache to
	 * take in.
	 */
	private File file(int pBytes) throws IOException {
		File file = File.createTempFile("entry", null, mApp.getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[pBytes]);
		out.close();
		return file;
	}
}
