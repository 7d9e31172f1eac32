/*
 * Signs into Facebook and Instagram and checks the search screen, which merges friends from both.
 * Instagram follows come in two pages linked by next_url, and Facebook friends and pages come from
 * an FQL multiquery. The list is sorted ignoring case, filtered by the typed text, and opens the
 * user screen for the tapped entry. A refresh fetches again, picking up mExtraFacebookFriend. When
 * one service fails, a toast shows, the other service's friends remain, and the fetch is not
 * marked as done.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrabex.photohub.search.SearchActivity;
import com.valrabex.photohub.search.SearchFriend;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.facebook.FacebookRetrievalService;
import com.valrabex.photohub.stream.instagram.InstagramRetrievalService;
import com.valrabex.photohub.stream.user.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class SearchTest extends AppTestCase {

	private StreamService mInstagram;
	/**
	 * An extra Facebook friend name, left out while null; set mid-test to show that a refresh
	 * fetches again.
	 */
	private String mExtraFacebookFriend = null;

	@Before
	public void signInToBothServices() {
		openFacebookSession();
		mApp.createService(new StreamService(new FacebookRetrievalService()));
		InstagramRetrievalService instagram = new InstagramRetrievalService();
		instagram.setAuthToken("tok");
		mInstagram = new StreamService(instagram);
		mApp.createService(mInstagram);
	}

	private Object friends(String pUrl) {
		try {
			// The first follows page is matched by prefix and the second by the exact next_url it
			// returned.
			if (pUrl.startsWith("https://api.instagram.com/v1/users/self/follows?access_token=tok")) {
				return follows(new JSONObject().put("next_url", "https://api.instagram.com/v1/users/self/follows?cursor=2"), "i1", "Dana");
			} else if (pUrl.equals("https://api.instagram.com/v1/users/self/follows?cursor=2")) {
				return follows(new JSONObject(), "i2", "eve");
			}
			String q = GraphAnswers.fql(pUrl);
			JSONArray users = new JSONArray().put(user("u1", "carl")).put(user("u2", "Ann"));
			if (mExtraFacebookFriend != null) {
				users.put(user("u3", mExtraFacebookFriend));
			}
			// Anything for which fql gives null is answered with null; otherwise two named results
			// come back, friends and pages.
			return q == null ? null : GraphAnswers.multiquery("friends", users,
				"pages", new JSONArray().put(new JSONObject().put("page_id", "pg1").put("name", "Bob's Page").put("pic_big", "https://img.test/pg1.png")));
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static JSONObject user(String pUid, String pName) throws JSONException {
		return new JSONObject().put("uid", pUid).put("name", pName).put("pic", "https://img.test/" + pUid + ".png");
	}

	private static String follows(JSONObject pPagination, String pId, String pName) throws JSONException {
		JSONObject user = new JSONObject().put("id", pId).put("username", pName).put("profile_picture", "https://img.test/" + pId + ".png");
		return new JSONObject().put("data", new JSONArray().put(user)).put("pagination", pPagination).toString();
	}

	/**
	 * Joins the adapter's names with commas in list order, and gives an empty string when there is
	 * no adapter yet.
	 */
	private static String names(ListView pList) {
		ListAdapter adapter = pList.getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.append(i == 0 ? "" : ",").append(((SearchFriend) adapter.getItem(i)).getName());
		}
		return names.toString();
	}

	@Test
	public void theFirstSearchFetchesFriendsSortsFiltersAndOpensTheUserScreen() {
		serve(this::friends);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// Sorting ignores case: carl falls between Bob's Page and Dana, and eve comes last.
		assertEquals("Ann,Bob's Page,carl,Dana,eve", names(list));

		((EditText) activity.findViewById(R.id.edittext)).setText("an");
		// "an" matches anywhere in a name, ignoring case, so Ann and Dana remain; the filter can
		// apply after setText returns, so the test waits.
		waitFor(() -> names(list).equals("Ann,Dana"));

		// Position 1 of the filtered list is Dana, the Instagram user i1.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(mInstagram.getID(), intent.getIntExtra("ServiceID", -1));
		assertEquals("i1", intent.getStringExtra("UserID"));

		// The filter is cleared before the refresh so the full list, now ending with Frank, can be
		// compared.
		mExtraFacebookFriend = "Frank";
		((EditText) activity.findViewById(R.id.edittext)).setText("");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> names(list).equals("Ann,Bob's Page,carl,Dana,eve,Frank"));
	}

	@Test
	public void aFailingServiceShowsTheErrorToast() {
		// Instagram URLs answer with an exception object, so those fetches fail while Facebook is
		// still answered.
		serve(url -> url.contains("instagram") ? new IOException("offline") : friends(url));
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("Could not load friends", ShadowToast.getTextOfLatestToast());
		// Facebook's friend and page entries are still shown, sorted.
		assertEquals("Ann,Bob's Page,carl", names(list));
		// The failed fetch is not taken as done, so the next search fetches again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pPopulatedFriends", false));
	}
}
