/*
 * Exercises the screens of one Facebook friend against an in-process Graph server: the user screen
 * with its albums and stream pages, an album grid, a multi-photo post opened as a photo set, and
 * an album on a service without albums. signInWithAFriend opens a session, registers a Facebook
 * service with friend u7 in the user table, and installs friendGraph. friendGraph answers each
 * request by matching the text of its FQL query. mAlbums sets how many albums the server lists,
 * and tests raise it mid-test to check that a reload reads the new count. mAlbumPhotoRequests
 * counts album-photo queries so a test can assert that none were sent.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrabex.photohub.GraphAnswers.Post;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.facebook.FacebookRetrievalService;
import com.valrabex.photohub.stream.fragment.BaseStreamGrid;
import com.valrabex.photohub.stream.fragment.StreamGridAdapter;
import com.valrabex.photohub.stream.fragment.StreamList;
import com.valrabex.photohub.stream.instagram.InstagramRetrievalService;
import com.valrabex.photohub.stream.photogroup.PhotoGroupActivity;
import com.valrabex.photohub.stream.photoset.PhotoSetActivity;
import com.valrabex.photohub.stream.user.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screens of one Facebook friend: the user screen, an album and a multi-photo post.
 */
public class FriendScreensTest extends AppTestCase {

	private StreamService mFacebook;
	private int mAlbums = 2;
	private final AtomicInteger mAlbumPhotoRequests = new AtomicInteger();

	@Before
	public void signInWithAFriend() {
		openFacebookSession();
		mFacebook = new StreamService(new FacebookRetrievalService());
		mApp.createService(mFacebook);
		// The friend row is written through an adapter opened and closed here, so every activity
		// built later finds u7 already stored with a name and a picture URL.
		mApp.getDatabaseAdapter().open();
		mApp.getDatabaseAdapter().getUserTable().validateFriend(mFacebook.getID(), "u7", "Dee Ray", "https://img.test/u7.png");
		mApp.getDatabaseAdapter().close();
		serve(this::friendGraph);
	}

	/**
	 * Answers one request URL. A URL without an FQL query gets a 40 by 30 PNG when it is under
	 * img.test and null otherwise. An FQL query is matched by substring, and the first matching
	 * branch wins. Anything unmatched falls through to a stream of one type-65 post by u7 with
	 * photos p6, p7 and p8.
	 */
	private Object friendGraph(String pUrl) {
		String q = GraphAnswers.fql(pUrl);
		try {
			if (q == null) {
				return pUrl.startsWith("https://img.test/") ? GraphAnswers.png(40, 30) : null;
			} else if (q.contains("FROM photo_tag WHERE subject")) {
				// Tagged-photo pages hold whichever of the photos created at 5000, 4000 and 3000
				// seconds lie below the query's cutoff.
				return photosBefore(q, 5000, 4000, 3000);
			} else if (q.contains("FROM album WHERE owner")) {
				JSONArray albums = new JSONArray();
				for (int i = 1; i <= mAlbums; i++) {
					// Album i gets id a plus i. Album 2 reports zero photos and every other album
					// reports 12, and only a1 gets a cover row in query2.
					albums.put(new JSONObject().put("aid", "a" + i).put("name", "Album " + i).put("link", "https://fb.test/a" + i)
						.put("photo_count", i == 2 ? 0 : 12));
				}
				return GraphAnswers.multiquery("query1", albums, "query2", new JSONArray()
					.put(new JSONObject().put("aid", "a1").put("src", "https://img.test/c1s.png").put("src_big", "https://img.test/c1b.png")));
			} else if (q.startsWith("SELECT src, src_big, aid FROM photo")) {
				// Photo queries that start this way get an empty data list.
				return new JSONObject().put("data", new JSONArray()).toString();
			} else if (q.contains("SELECT pic FROM user")) {
				return GraphAnswers.multiquery("query1", new JSONArray().put(new JSONObject().put("pic", "https://img.test/u7.png")));
			} else if (q.contains("FROM photo WHERE aid = \"a1\"")) {
				mAlbumPhotoRequests.incrementAndGet();
				// Album a1's photos are created at 3000, 2000 and 1000 seconds. A query with
				// cutoff 2500 gets the two older ones, and a cutoff of 1000 or lower gets none,
				// which is the empty page the album test relies on.
				return photosBefore(q, 3000, 2000, 1000);
			}
			// The post is dated one minute before now, in seconds.
			return GraphAnswers.facebookStream(pUrl, GraphAnswers.posts(new Post("u7", "Dee Ray", 65, System.currentTimeMillis() / 1000 - 60, "p6", "p7", "p8")));
		} catch (JSONException e) {
			// A JSONException while building an answer is turned into a test failure instead of
			// being returned as a response.
			throw new AssertionError(e);
		}
	}

	/** The photos created before the query's cutoff, as a photos and tags multiquery answer. */
	private static String photosBefore(String pQuery, long... pCreated) throws JSONException {
		// The regex keeps only the digits after "created < ", so a query containing "created <
		// 2500" gives a cutoff of 2500. A query without that clause leaves the whole text in
		// place, and parseLong then throws.
		long cutoff = Long.parseLong(pQuery.replaceAll("(?s).*created < (\\d+).*", "$1"));
		JSONArray photos = new JSONArray();
		for (long created : pCreated) {
			// Only photos strictly older than the cutoff are returned, so a photo created exactly
			// at the cutoff is left out.
			if (created < cutoff) {
				photos.put(GraphAnswers.photo("f" + created, "u7").put("created", created));
			}
		}
		return GraphAnswers.multiquery("photos", photos, "tags", new JSONArray());
	}

	/**
	 * Each friend screen is given the ServiceID and UserID extras, which name friend u7 on the
	 * registered Facebook service.
	 */
	private Intent friendIntent(Class<? extends Activity> pScreen) {
		return new Intent(mApp, pScreen).putExtra("ServiceID", mFacebook.getID()).putExtra("UserID", "u7");
	}

	/**
	 * Counts the rows of the album list on the pager's first page. That page is found by the tag
	 * FragmentPagerAdapter gives its fragments: "android:switcher:" followed by the pager id, a
	 * colon and the position.
	 */
	private static int labels(UserActivity pActivity) {
		View albums = pActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		return ((ListView) albums.findViewById(R.id.listview)).getAdapter().getCount();
	}

	@Test
	public void theUserScreenShowsAlbumsAndStreamPagesAndReloadsAlbumsAfterAPermissionResult() {
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, friendIntent(UserActivity.class)).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("ALBUMS", pager.getAdapter().getPageTitle(0));
		assertEquals("STREAM", pager.getAdapter().getPageTitle(1));
		assertEquals("Dee Ray", activity.getSupportActionBar().getTitle().toString());

		// Both albums from friendGraph must arrive before their rows are checked: album 1 with 12
		// photos and album 2 with 0.
		waitFor(() -> labels(activity) == 2);
		ListView albums = (ListView) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.listview);
		View first = albums.getAdapter().getView(0, null, albums);
		assertEquals("Album 1", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("12 photos", ((TextView) first.findViewById(R.id.count)).getText().toString());
		assertEquals("0 photos", ((TextView) albums.getAdapter().getView(1, null, albums).findViewById(R.id.count)).getText().toString());

		// Page 1 of the pager holds the friend's stream, which must show at least two items from
		// the fallthrough stream answer.
		BaseStreamGrid stream = (BaseStreamGrid) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		waitFor(() -> stream.getAdapter().getDisplayedItems().size() >= 2);

		// The album count is raised before the activity result with request code 64206, so the
		// reload shows up as three rows instead of two.
		mAlbums = 3;
		shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, null);
		waitFor(() -> labels(activity) == 3);
	}

	@Test
	public void aRecreatedUserScreenKeepsItsPagesAndShowsAlbumsInTheNewScreen() {
		ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class, friendIntent(UserActivity.class)).setup();
		waitFor(() -> labels(controller.get()) == 2);
		// recreate destroys the activity and builds a new one. The new instance must load both
		// albums again, and its rows must be bound to the new activity.
		UserActivity activity = controller.recreate().get();
		waitFor(() -> labels(activity) == 2);

		ListView albums = (ListView) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.listview);
		View first = albums.getAdapter().getView(0, null, albums);
		assertSame(activity, first.getContext());
		// Album 2 has no cover, so the row reused for it shows none.
		assertNull(((ImageView) albums.getAdapter().getView(1, first, albums).findViewById(R.id.img)).getDrawable());

		mAlbums = 3;
		shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, null);
		waitFor(() -> labels(activity) == 3);
	}

	@Test
	public void anAlbumOfAServiceWithoutAlbumsShowsTheErrorNotification() {
		// This Instagram service has a token, but the album extras are an empty Bundle with no
		// album id. The album screen is expected to end with its error notification visible.
		InstagramRetrievalService instagram = new InstagramRetrievalService();
		instagram.setAuthToken("tok");
		StreamService service = new StreamService(instagram);
		mApp.createService(service);
		mApp.getDatabaseAdapter().open().getUserTable().validateFriend(service.getID(), "i9", "Ivy", "https://img.test/i9.png");
		mApp.getDatabaseAdapter().close();
		Intent intent = new Intent(mApp, PhotoGroupActivity.class).putExtra("ServiceID", service.getID()).putExtra("UserID", "i9")
			.putExtra("ePhotoGroupExtras", new Bundle()).putExtra("ePhotoGroupName", "Album");
		PhotoGroupActivity activity = Robolectric.buildActivity(PhotoGroupActivity.class, intent).setup().get();
		View notification = activity.getSupportFragmentManager().findFragmentByTag("PhotoGroupGrid").getView().findViewById(R.id.notification);
		waitFor(() -> notification.getVisibility() == View.VISIBLE);
	}

	@Test
	public void anAlbumShowsItsPhotosUntilAnEmptyPageEndsIt() {
		Bundle album = new Bundle();
		album.putString("aid", "a1");
		Intent intent = friendIntent(PhotoGroupActivity.class).putExtra("ePhotoGroupExtras", album).putExtra("ePhotoGroupName", "Album 1");
		PhotoGroupActivity activity = Robolectric.buildActivity(PhotoGroupActivity.class, intent).setup().get();
		assertEquals("Album 1", activity.getSupportActionBar().getSubtitle().toString());
		BaseStreamGrid grid = (BaseStreamGrid) activity.getSupportFragmentManager().findFragmentByTag("PhotoGroupGrid");

		// The cutoffs walk down the album until the grid settles at three photos. The service must
		// then report that no more content is available, and the adapter count must stay 3.
		waitFor(() -> grid.getAdapter().getDisplayedItems().size() == 3);
		StreamService service = grid.getAdapter().getServices().get(0);
		assertFalse(grid.getAdapter().isStreamServiceContentAvailable(service));
		assertEquals(3, grid.getAdapter().getCount());

		// A Facebook result rebuilds the grid.
		StreamGridAdapter before = grid.getAdapter();
		shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, null);
		assertNotSame(before, grid.getAdapter());
	}

	@Test
	public void aMultiPhotoPostOpensThePhotoSetWithOneTilePerPhotoAndNoRequest() {
		// The home stream is the fallthrough answer, one post with three photos, which becomes a
		// single item. That item may sit among the invisible items, so the test waits for the
		// combined count and then moves it into the displayed list before building its row.
		PhotoHubActivity home = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		StreamList list = (StreamList) home.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		waitFor(() -> list.getAdapter().getInvisibleItems().size() + list.getAdapter().getDisplayedItems().size() == 1);
		list.getAdapter().putInvisIntoDisplay(mFacebook.getID());
		ListView listView = (ListView) list.getView().findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, listView);
		assertEquals("tagged in Dee Ray's photos", ((TextView) row.findViewById(R.id.details)).getText().toString());

		// Tapping the first photo tile starts a photo set. The test builds that activity from the
		// intent captured by the shadow.
		row.findViewById(R.id.imageview1).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PhotoSetActivity.class.getName(), intent.getComponent().getClassName());
		PhotoSetActivity activity = Robolectric.buildActivity(PhotoSetActivity.class, intent).setup().get();
		BaseStreamGrid grid = (BaseStreamGrid) activity.getSupportFragmentManager().findFragmentByTag("PhotoSetGrid");
		// Lets pending work run once. The set must then show the post's three photos, and
		// mAlbumPhotoRequests must still be 0, so no album-photo query was sent.
		waitFor(() -> true);
		assertEquals(3, grid.getAdapter().getCount());
		GridView gridView = (GridView) grid.getView().findViewById(R.id.gridView);
		assertEquals(View.VISIBLE, gridView.getVisibility());
		assertEquals(0, mAlbumPhotoRequests.get());

		// After an activity result with request code 64206, the grid's adapter is expected to have
		// image requests disabled.
		shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, null);
		assertTrue(grid.getAdapter().isDisableRequestImages());
	}
}
