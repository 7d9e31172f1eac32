/*
 * Drives the Instagram stream through the app's screens against canned JSON answers. Each test
 * signs in with the token "tok" and registers the service with the app. The instagram function
 * then answers every URL by exact match and records it in mRequests. The feed has two pages linked
 * by the cursor "m2", user i9 has three posts of his own, and any img.test URL gets a small PNG.
 * The tests build activities with Robolectric, wait for the adapter to reach a state, and then
 * check the shown items, the URLs asked and whether the service still reports more content.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valrabex.photohub.stream.ServiceStatus;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.facebook.FacebookRetrievalService;
import com.valrabex.photohub.stream.fragment.BaseStreamGrid;
import com.valrabex.photohub.stream.fragment.StreamList;
import com.valrabex.photohub.stream.instagram.InstagramRetrievalService;
import com.valrabex.photohub.stream.user.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstagramStreamTest extends AppTestCase {

	/**
	 * Base of every URL matched in instagram; a request must equal it plus path and token exactly,
	 * or it falls through to the image or null answer.
	 */
	private static final String API = "https://api.instagram.com/v1";
	/**
	 * Seconds since the epoch, taken once per test so the post times and the expected times agree;
	 * post n is n * 600 seconds older, so post 1 is mNow - 600.
	 */
	private final long mNow = System.currentTimeMillis() / 1000;
	/**
	 * A copy-on-write list, so adds from the answering thread and reads from the test thread need
	 * no locking.
	 */
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private StreamService mInstagram;

	/**
	 * The token is set before wrapping so every request carries access_token=tok; tests that need
	 * other answers call serve again, replacing this default.
	 */
	@Before
	public void signIn() {
		InstagramRetrievalService instagram = new InstagramRetrievalService();
		instagram.setAuthToken("tok");
		mInstagram = new StreamService(instagram);
		mApp.createService(mInstagram);
		serve(this::instagram);
	}

	/**
	 * Builds one media item with three square image sizes of 150, 306 and 612 pixels; URLs are
	 * ig<n>_<i>.png with i the size index, so ig1_0 is post 1's thumbnail.
	 */
	private JSONObject post(int pNumber, String pUser) throws JSONException {
		JSONObject images = new JSONObject();
		int[] widths = {150, 306, 612};
		String[] sizes = {"thumbnail", "low_resolution", "standard_resolution"};
		for (int i = 0; i < sizes.length; i++) {
			images.put(sizes[i], new JSONObject().put("url", "https://img.test/ig" + pNumber + "_" + i + ".png").put("width", widths[i]).put("height", widths[i]));
		}
		// created_time is a decimal string of seconds, so higher post numbers are older and post 1
		// comes first in a newest-first list.
		return new JSONObject().put("created_time", String.valueOf(mNow - pNumber * 600)).put("images", images)
			.put("caption", new JSONObject().put("text", "Caption " + pNumber))
			.put("user", new JSONObject().put("id", pUser).put("username", "user_" + pUser).put("profile_picture", "https://img.test/" + pUser + ".png"));
	}

	/**
	 * The first feed page gives posts 1 to 3 and cursor m2, and the m2 page gives posts 4 and 5
	 * with an empty pagination object that ends the feed.
	 */
	private Object instagram(String pUrl) {
		mRequests.add(pUrl);
		try {
			if (pUrl.equals(API + "/users/self/feed?access_token=tok")) {
				return page(new JSONObject().put("next_max_id", "m2"), post(1, "i1"), post(2, "i2"), post(3, "i1"));
			} else if (pUrl.equals(API + "/users/self/feed?access_token=tok&max_id=m2")) {
				return page(new JSONObject(), post(4, "i2"), post(5, "i1"));
			} else if (pUrl.equals(API + "/users/i9/media/recent?access_token=tok")) {
				return page(new JSONObject(), post(6, "i9"), post(7, "i9"), post(8, "i9"));
			} else if (pUrl.equals(API + "/users/i9?access_token=tok")) {
				return new JSONObject().put("data", new JSONObject().put("profile_picture", "https://img.test/i9.png")).toString();
			}
			// Any other img.test URL gets a 40 x 30 PNG, and every unknown URL gets null.
			return pUrl.startsWith("https://img.test/") ? GraphAnswers.png(40, 30) : null;
		} catch (JSONException e) {
			// JSONException is checked, so rethrowing it as an AssertionError lets this fit a
			// function without a throws clause and still fail the test.
			throw new AssertionError(e);
		}
	}

	/**
	 * An empty pagination object carries no next_max_id, which marks the last page.
	 */
	private static String page(JSONObject pPagination, JSONObject... pPosts) throws JSONException {
		return new JSONObject().put("pagination", pPagination).put("data", new JSONArray(java.util.Arrays.asList(pPosts))).toString();
	}

	@Test
	public void theFeedFillsTheHomeListAndTheNextPageIsAskedNearTheEnd() {
		// Five items means both pages, 3 + 2, were loaded without the test scrolling, so the
		// second page was asked for on the adapter's own request.
		PhotoHubActivity activity = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		StreamList list = (StreamList) activity.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 5);

		assertTrue(mRequests.contains(API + "/users/self/feed?access_token=tok&max_id=m2"));
		assertFalse(list.getAdapter().isStreamServiceContentAvailable(mInstagram));
		StreamImage newest = (StreamImage) list.getAdapter().getItem(0);
		assertEquals("user_i1", newest.getUser().getName());
		assertEquals("Caption 1", newest.getSubtitle());
		// Seconds become milliseconds: post 1 was created 600 s before mNow, so (mNow - 600) *
		// 1000.
		assertEquals((mNow - 600) * 1000, newest.getTime().getTimeInMillis());
		// A 100 x 100 request yields the 150-pixel thumbnail URL first.
		assertEquals("https://img.test/ig1_0.png", newest.getSmallImageUrls(100, 100).get(0));
	}

	@Test
	public void afterTheFeedEndsFacebookItemsStillShowAndLoadingEnds() {
		openFacebookSession();
		mApp.createService(new StreamService(new FacebookRetrievalService()));
		// Facebook posts are 5 minutes, 3 hours, 2 days and 3 days old, so all but the first trail
		// behind the Instagram posts, which are 10 to 50 minutes old.
		long now = System.currentTimeMillis() / 1000;
		List<GraphAnswers.Post> posts = GraphAnswers.posts(new GraphAnswers.Post("u1", "Ann Lee", 373, now - 5 * 60, "p1"),
			new GraphAnswers.Post("u2", "Bob Stone", 373, now - 3 * 3600, "p2"), new GraphAnswers.Post("u3", "Cy Moss", 373, now - 2 * 86400, "p3"),
			new GraphAnswers.Post("u4", "Di Fox", 373, now - 3 * 86400, "p4"));
		CountDownLatch requestsDisabled = new CountDownLatch(1);
		serve(url -> {
			try {
				requestsDisabled.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Graph URLs go to the Facebook fake and all others to instagram, which still records
			// them.
			return url.startsWith("https://graph.facebook.com") ? GraphAnswers.facebookStream(url, posts) : instagram(url);
		});
		PhotoHubActivity activity = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		StreamList list = (StreamList) activity.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		list.getAdapter().setDisableRequestImages(true);
		requestsDisabled.countDown();
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 3 && !list.getAdapter().isCurrentlyLoading());

		// Facebook has nothing older, then the feed ends: Facebook's waiting items still show,
		// all but its oldest, which waits for more.
		for (int shown : new int[] {5, 8}) {
			// Requests are enabled only around the explicit requestImages call and then disabled
			// again, so the count the wait expects comes from the test's own request.
			list.getAdapter().setDisableRequestImages(false);
			list.getAdapter().requestImages();
			list.getAdapter().setDisableRequestImages(true);
			waitFor(() -> list.getAdapter().getDisplayedItems().size() == shown && !list.getAdapter().isCurrentlyLoading());
		}
		// After both rounds Instagram reports no more content, its second page having no cursor.
		assertFalse(list.getAdapter().isStreamServiceContentAvailable(mInstagram));
	}

	@Test
	public void theEndOfTheFeedOnAWorkerThreadChangesTheShownListOnlyOnTheMainThread() throws Exception {
		CountDownLatch requestsDisabled = new CountDownLatch(1);
		serve(url -> {
			try {
				// Only feed requests wait on the latch; image requests get a PNG at once.
				if (!url.contains("/users/self/feed")) {
					return GraphAnswers.png(40, 30);
				}
				requestsDisabled.await();
				// The same single page with no cursor is returned every time, so any fetch returns
				// posts 1 to 3 and ends the feed.
				return page(new JSONObject(), post(1, "i1"), post(2, "i2"), post(3, "i1"));
			} catch (JSONException | InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		PhotoHubActivity activity = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		StreamList list = (StreamList) activity.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		list.getAdapter().setDisableRequestImages(true);
		requestsDisabled.countDown();
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 2 && mInstagram.getCurrentStatus(list.getAdapter()) == ServiceStatus.Idle);

		// Calls the retrieval service directly off the main thread with the adapter's data for
		// this service, as a background fetch would.
		Thread worker = new Thread(() -> {
			try {
				mInstagram.getRetrievalService().getStreamImages(list.getAdapter().getStreamData(mInstagram.getID()));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		worker.start();
		worker.join();
		// Right after join nothing shown has changed and content is still reported, because the
		// end of the feed is applied only on the main thread.
		assertEquals(2, list.getAdapter().getDisplayedItems().size());
		assertTrue(list.getAdapter().isStreamServiceContentAvailable(mInstagram));

		// Running the main looper's queued work applies it: the held-back post is shown, nothing
		// stays invisible and the feed is over.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getDisplayedItems().size());
		assertEquals(0, list.getAdapter().getInvisibleItems().size());
		assertFalse(list.getAdapter().isStreamServiceContentAvailable(mInstagram));
	}

	@Test
	public void theUserScreenShowsTheUsersPictures() throws InterruptedException {
		// Stores i9 as a friend named Ivy; open() returns the adapter used to reach the user
		// table, and it is closed again before the activity starts.
		mApp.getDatabaseAdapter().open().getUserTable().validateFriend(mInstagram.getID(), "i9", "Ivy", "https://img.test/i9.png");
		mApp.getDatabaseAdapter().close();
		Intent intent = new Intent(mApp, UserActivity.class).putExtra("ServiceID", mInstagram.getID()).putExtra("UserID", "i9");
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

		// The grid is found by the pager page tag of the form android:switcher:<pager
		// id>:<position>, here the only page, 0.
		BaseStreamGrid stream = (BaseStreamGrid) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		waitFor(() -> stream.getAdapter().getDisplayedItems().size() == 3);
		// Post 6 is 3600 s old, newer than 7 and 8, so it comes first.
		assertEquals("Caption 6", ((StreamImage) stream.getAdapter().getItem(0)).getSubtitle());

		// A refresh of the user's pictures ends on the main thread.
		stream.getAdapter().setDisableRequestImages(true);
		// Waiting for Idle means the refresh starts from rest rather than during the initial load.
		waitFor(() -> mInstagram.getCurrentStatus(stream.getAdapter()) == ServiceStatus.Idle);
		refreshOnThePool(stream.getAdapter());
		// Right after the pool work the status is still RequestingImages, since the end of the
		// refresh has not yet run on the main thread.
		assertEquals(ServiceStatus.RequestingImages, mInstagram.getCurrentStatus(stream.getAdapter()));
	}
}
