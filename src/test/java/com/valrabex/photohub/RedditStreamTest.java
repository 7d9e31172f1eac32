/*
 * Checks that a Reddit service saved with the subreddits pics and aww is rebuilt from storage and
 * fills the home list. Only imgur posts are shown, so the youtube.com post is dropped and three of
 * four remain. Posts appear newest first under the subreddit name. The answering function serves a
 * first page with cursor t3_4 and an empty second page with a null cursor. The test then asks
 * repeatedly until the stream reports no content, and counts that the first page was fetched once.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.StreamList;
import com.valrabex.photohub.stream.reddit.RedditRetrievalService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RedditStreamTest extends AppTestCase {

	/**
	 * Every post's subreddit is "pics", and created_utc is in seconds.
	 */
	private static JSONObject post(String pDomain, String pUrl, String pTitle, long pCreated) throws JSONException {
		return new JSONObject().put("data", new JSONObject().put("domain", pDomain).put("url", pUrl).put("title", pTitle)
			.put("subreddit", "pics").put("created_utc", pCreated));
	}

	/**
	 * Filled by the answering function so the test can count how often the first page was asked.
	 */
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();

	private Object reddit(String pUrl) {
		mRequests.add(pUrl);
		try {
			// The saved subreddits are joined with "+" in the order they were saved.
			if (pUrl.equals("http://reddit.com/r/pics+aww/new/.json")) {
				// Each post is 60 s older than the one before, so the order is One, Two, Crème
				// brûlée, Four.
				long now = System.currentTimeMillis() / 1000;
				JSONArray children = new JSONArray()
					.put(post("i.imgur.com", "https://img.test/1.png", "One", now - 60))
					.put(post("youtube.com", "https://video.test/2", "Two", now - 120))
					.put(post("i.imgur.com", "https://img.test/3.png", "Crème brûlée", now - 180))
					.put(post("i.imgur.com", "https://img.test/4.png", "Four", now - 240));
				// The after cursor t3_4 leads to the second-page URL with count=25&after=t3_4.
				return new JSONObject().put("data", new JSONObject().put("children", children).put("after", "t3_4")).toString();
			} else if (pUrl.equals("http://reddit.com/r/pics+aww/new/.json?count=25&after=t3_4")) {
				// An empty page whose after is JSON null carries no cursor.
				return new JSONObject().put("data", new JSONObject().put("children", new JSONArray()).put("after", JSONObject.NULL)).toString();
			}
			return pUrl.startsWith("https://img.test/") ? GraphAnswers.png(40, 30) : null;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aRestoredRedditServiceShowsTheImgurPostsOfItsSavedSubreddits() {
		RedditRetrievalService reddit = new RedditRetrievalService();
		StreamService service = new StreamService(reddit);
		mApp.createService(service);
		// The subreddits are stored under the service ID; reset and createServices then rebuild
		// every service from storage, so the list uses a restored service rather than this object.
		reddit.addPreferenceSubReddits(mApp, service.getID(), new ArrayList<String>(Arrays.asList("pics", "aww")));
		mApp.reset();
		mApp.createServices();
		serve(this::reddit);

		PhotoHubActivity activity = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		StreamList list = (StreamList) activity.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		// Three of the four posts remain once the youtube.com one is left out.
		waitFor(() -> list.getAdapter().getAllItems().size() == 3);
		for (StreamImage image : list.getAdapter().getAllItems()) {
			assertTrue(image.getSmallImageUrls(0, 0).get(0).startsWith("https://img.test/"));
		}
		assertEquals("One", ((StreamImage) list.getAdapter().getItem(0)).getSubtitle());
		assertEquals("pics", ((StreamImage) list.getAdapter().getItem(0)).getUser().getName());
		// The non-ASCII title comes through unchanged, second because Two is dropped.
		assertEquals("Crème brûlée", list.getAdapter().getAllItems().get(1).getSubtitle());

		// The second page has no cursor, so the next ask ends the stream instead of starting over.
		StreamService restored = list.getAdapter().getServices().get(0);
		// requestImages is called again on each check of the wait until the restored service
		// reports no more content.
		waitFor(() -> {
			list.getAdapter().requestImages();
			return !list.getAdapter().isStreamServiceContentAvailable(restored);
		});
		// The first page was asked for just once, so reaching the end did not start the stream
		// over.
		assertEquals(1, Collections.frequency(mRequests, "http://reddit.com/r/pics+aww/new/.json"));
	}
}
