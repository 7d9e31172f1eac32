/*
 * Checks the home screen's Facebook stream against server answers built in-process. It covers how
 * posts become rows, when the tutorial dialog shows, how empty, failing and refreshed requests
 * end, and how the image viewer pages through the stream. Most tests serve
 * GraphAnswers.facebookStream over mPosts, which holds four posts at fixed offsets from mNow.
 * startHome opens a session, registers one Facebook service and builds the activity. Each test
 * then waits for the list adapter to reach a count or a status before it asserts, because loading
 * completes after setup returns.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.valrabex.photohub.GraphAnswers.Post;
import com.valrabex.photohub.stream.ServiceStatus;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.facebook.FacebookRetrievalService;
import com.valrabex.photohub.stream.fragment.StreamList;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeStreamTest extends AppTestCase {

	/**
	 * Seconds since the epoch, the unit of the posts' created_time, so each post's age is an exact
	 * offset: 5 minutes, 3 hours, 2 days and 3 days.
	 */
	private final long mNow = System.currentTimeMillis() / 1000;
	/**
	 * Posts are listed newest first with types 373, 247, 65 and 373. Only the second post has two
	 * photos.
	 */
	private final List<Post> mPosts = GraphAnswers.posts(
		new Post("u1", "Ann Lee", 373, mNow - 5 * 60, "p1"),
		new Post("u2", "Bob Stone", 247, mNow - 3 * 3600, "p2", "p3"),
		new Post("u1", "Ann Lee", 65, mNow - 2 * 86400, "p4"),
		new Post("u3", "Cy Moss", 373, mNow - 3 * 86400, "p5"));

	private PhotoHubActivity startHome() {
		openFacebookSession();
		mApp.createService(new StreamService(new FacebookRetrievalService()));
		return Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
	}

	private static StreamList list(PhotoHubActivity pActivity) {
		return (StreamList) pActivity.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
	}

	private static String text(View pRow, int pId) {
		return ((TextView) pRow.findViewById(pId)).getText().toString();
	}

	@Test
	public void facebookPostsBecomeRowsNewestFirstAndTheTutorialShowsOnce() {
		serve(url -> GraphAnswers.facebookStream(url, mPosts));
		PhotoHubActivity activity = startHome();
		StreamList list = list(activity);
		// The oldest post is held back until the stream ends, so three rows show.
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 3);

		ListView listView = (ListView) list.getView().findViewById(R.id.listView);
		// Row 0 is the newest post, so its details text comes from type 373 and its time from mNow
		// minus 300 seconds.
		View row = list.getAdapter().getView(0, null, listView);
		assertEquals("Ann Lee", text(row, R.id.username));
		assertEquals("changed their cover photo", text(row, R.id.details));
		assertEquals("5 minutes ago", text(row, R.id.time));
		row = list.getAdapter().getView(1, null, listView);
		assertEquals("Bob Stone", text(row, R.id.username));
		assertEquals("3 hours ago", text(row, R.id.time));
		// The two-photo post must show its second image view.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageview2).getVisibility());
		row = list.getAdapter().getView(2, null, listView);
		assertEquals("tagged in Ann Lee's photo", text(row, R.id.details));
		assertEquals("2 days ago", text(row, R.id.time));

		// The first start shows the tutorial. After it is dismissed and the shadow's dialog record
		// is reset, a second home screen with the same three rows must show no dialog, so the
		// shown state has to outlast the activity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
		ShadowDialog.getLatestDialog().dismiss();
		ShadowDialog.reset();
		PhotoHubActivity again = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		waitFor(() -> list(again).getAdapter().getDisplayedItems().size() == 3);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void twoItemsGiveNoTutorialInsteadOfReadingAThirdItem() {
		// Only the two newest posts are served, so the stream ends after them. Both items must
		// count, and no tutorial dialog may appear.
		serve(url -> GraphAnswers.facebookStream(url, mPosts.subList(0, 2)));
		PhotoHubActivity activity = startHome();
		waitFor(() -> list(activity).getAdapter().getAllItems().size() == 2);
		assertEquals(null, ShadowDialog.getLatestDialog());

		// The short list has room for its header and footer at once.
		ListView listView = (ListView) list(activity).getView().findViewById(R.id.listView);
		// Measuring exactly 480 by 4000 pixels and laying out leaves room for every row. The child
		// count must then equal the adapter's items plus the header and the footer, and the first
		// and last children must be different views.
		listView.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 4000);
		assertEquals(list(activity).getAdapter().getCount() + 2, listView.getChildCount());
		assertNotSame(listView.getChildAt(0), listView.getChildAt(listView.getChildCount() - 1));
	}

	@Test
	public void anAlbumPostWithoutAlbumInfoIsShownAsAPlainPost() {
		// Each JSON answer has its photo attachments relabeled as album attachments, while PNG
		// bytes pass through unchanged. The second item must still resolve its user's name.
		serve(url -> {
			Object answer = GraphAnswers.facebookStream(url, mPosts);
			return answer instanceof String ? ((String) answer).replace("\"fb_object_type\":\"photo\"", "\"fb_object_type\":\"album\"") : answer;
		});
		PhotoHubActivity activity = startHome();
		waitFor(() -> list(activity).getAdapter().getDisplayedItems().size() == 3);
		assertEquals("Bob Stone", ((StreamImage) list(activity).getAdapter().getItem(1)).getUser().getName());
	}

	@Test
	public void aStreamWithNoPostsAsksOnceAndEndsItsRequest() {
		AtomicInteger queries = new AtomicInteger();
		// The filter query gets no filters, every other FQL query gets an empty live_stream, and
		// non-FQL URLs get null. Only live_stream queries are counted, and exactly one must be
		// sent before the service goes idle and the adapter stops loading.
		serve(url -> {
			String q = GraphAnswers.fql(url);
			try {
				if (q == null || q.contains("stream_filter")) {
					return q == null ? null : new JSONObject().put("data", new JSONArray()).toString();
				}
				queries.incrementAndGet();
				return GraphAnswers.multiquery("live_stream", new JSONArray());
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		});
		StreamList list = list(startHome());
		StreamService facebook = list.getAdapter().getServices().get(0);
		waitFor(() -> facebook.getCurrentStatus(list.getAdapter()) == ServiceStatus.Idle && !list.getAdapter().isCurrentlyLoading());
		assertEquals(1, queries.get());
	}

	@Test
	public void aRefreshWithNoResultIsReportedAndEndsOnTheMainThread() throws InterruptedException {
		serve(url -> GraphAnswers.facebookStream(url, mPosts));
		StreamList list = list(startHome());
		StreamService facebook = list.getAdapter().getServices().get(0);
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 3);
		// Image requests are disabled and the test waits for Idle, so the refresh starts from a
		// quiet service.
		list.getAdapter().setDisableRequestImages(true);
		waitFor(() -> facebook.getCurrentStatus(list.getAdapter()) == ServiceStatus.Idle);

		// Right after refreshOnThePool the service must read RequestingImages. Once the small
		// notification becomes visible, the service must be back to Idle.
		refreshOnThePool(list.getAdapter());
		assertEquals(ServiceStatus.RequestingImages, facebook.getCurrentStatus(list.getAdapter()));
		View notification = list.getView().findViewById(R.id.smallnotification);
		waitFor(() -> notification.getVisibility() == View.VISIBLE);
		assertEquals(ServiceStatus.Idle, facebook.getCurrentStatus(list.getAdapter()));
	}

	@Test
	public void aFailedRequestShowsTheNotificationAndItsTapRetries() {
		// Every request gets an IOException, so the first load fails and the full notification
		// shows its message.
		serve(url -> new IOException("offline"));
		PhotoHubActivity activity = startHome();
		View notification = list(activity).getView().findViewById(R.id.notification);
		waitFor(() -> notification.getVisibility() == View.VISIBLE);
		assertEquals("An error occured", ((TextView) notification.findViewById(R.id.message)).getText().toString());

		// The handler is swapped before the tap, so the retry the tap starts reaches a working
		// server. The tap must hide the notification at once.
		serve(url -> GraphAnswers.facebookStream(url, mPosts));
		notification.performClick();
		assertFalse(notification.getVisibility() == View.VISIBLE);
		waitFor(() -> list(activity).getAdapter().getDisplayedItems().size() == 3);
	}

	@Test
	public void theViewerTriesAFailingImageOnceMoreAndThenStops() throws InterruptedException {
		AtomicInteger imageRequests = new AtomicInteger();
		// Only photo image URLs under img.test/p fail, and each such request is counted. User
		// pictures and FQL queries still get normal answers.
		serve(url -> {
			if (url.startsWith("https://img.test/p")) {
				imageRequests.incrementAndGet();
				return new IOException("offline");
			}
			return GraphAnswers.facebookStream(url, mPosts);
		});
		StreamList list = list(startHome());
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 3);
		list.getAdapter().setDisableRequestImages(true);
		waitFor(() -> list.getAdapter().getServices().get(0).getCurrentStatus(list.getAdapter()) == ServiceStatus.Idle);
		((ListView) list.getView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		Robolectric.buildActivity(StreamImageViewer.class, shadowOf(list.getActivity()).getNextStartedActivity()).setup();

		// Once the tries are over, no more requests come.
		int[] counts = new int[2];
		// Two rounds of about one second each let pending work run. Equal counts at the end of
		// both rounds show that the viewer has stopped requesting the image.
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 100; i++) {
				waitFor(() -> true);
				Thread.sleep(10);
			}
			counts[round] = imageRequests.get();
		}
		assertEquals(counts[0], counts[1]);
	}

	@Test
	public void theViewerPagesThroughTheStreamFromTheTappedRow() {
		serve(url -> GraphAnswers.facebookStream(url, mPosts));
		PhotoHubActivity activity = startHome();
		StreamList list = list(activity);
		waitFor(() -> list.getAdapter().getDisplayedItems().size() == 3);
		ListView listView = (ListView) list.getView().findViewById(R.id.listView);
		// Row 1 of the items sits below the list's header row.
		listView.performItemClick(null, 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("position", -1));

		StreamImageViewer viewer = Robolectric.buildActivity(StreamImageViewer.class, intent).setup().get();
		assertEquals("Bob Stone", viewer.getSupportActionBar().getTitle().toString());
		assertEquals("Bob Stone", ((TextView) viewer.findViewById(R.id.header_name)).getText().toString());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
		// Paging back to item 0 must switch the title and subtitle to the newest post.
		pager.setCurrentItem(0);
		assertEquals("Ann Lee", viewer.getSupportActionBar().getTitle().toString());
		assertEquals("changed their cover photo", viewer.getSupportActionBar().getSubtitle().toString());

		StreamImage image = (StreamImage) list.getAdapter().getItem(0);
		// The user menu item opens the newest post's user, passing that post's service id and user
		// id u1 as extras.
		shadowOf(viewer).clickMenuItem(R.id.user);
		Intent user = shadowOf(viewer).getNextStartedActivity();
		assertEquals(image.getStreamService().getID(), user.getIntExtra("ServiceID", -1));
		assertEquals("u1", user.getStringExtra("UserID"));
	}
}
