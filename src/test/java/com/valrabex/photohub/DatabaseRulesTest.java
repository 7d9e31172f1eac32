/*
 * Checks the rules of the user table against a database that is opened again for each test.
 * Syncing a service's friend list adds, renames and removes friends, linking accounts across
 * services merges them into one user, and removing a service drops its users. Every test works
 * through mUsers from the adapter opened in openDatabase, which closeDatabase closes afterward. A
 * test that closes or reopens the adapter itself must leave mDatabase holding an open adapter when
 * it ends.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valrabex.photohub.database.DatabaseAdapter;
import com.valrabex.photohub.database.UserTable;
import com.valrabex.photohub.search.SearchFriend;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.instagram.InstagramRetrievalService;
import com.valrabex.photohub.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DatabaseRulesTest extends AppTestCase {

	private DatabaseAdapter mDatabase;
	private UserTable mUsers;

	@Before
	public void openDatabase() {
		mDatabase = mApp.getDatabaseAdapter().open();
		mUsers = mDatabase.getUserTable();
	}

	@After
	public void closeDatabase() {
		mDatabase.close();
	}

	/**
	 * Builds a map from alternating key and value arguments, so map("a", "Ann", "b", "Bob") gives
	 * {a=Ann, b=Bob}. Callers must pass an even count, because an odd one throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static HashMap<String, String> map(String... pKeysAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pKeysAndValues.length; i += 2) {
			map.put(pKeysAndValues[i], pKeysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void validateServiceFriendsAddsRenamesAndRemovesFriends() {
		mUsers.validateServiceFriends(1, map("a", "Ann", "b", "Bob"), map("a", "pa", "b", "pb"));
		// The second sync gives a a new name and picture, leaves out b and adds c. The asserts
		// expect a to be updated, c to be added and b's name to read "Error Name".
		mUsers.validateServiceFriends(1, map("a", "Anna", "c", "Cy"), map("a", "pa2", "c", "pc"));

		assertEquals("Anna", mUsers.getUserName(1, "a"));
		assertEquals("pa2", mUsers.getUserDisplayPicture(1, "a"));
		assertEquals("Error Name", mUsers.getUserName(1, "b"));
		assertEquals("Cy", mUsers.getUserName(1, "c"));

		// A friend who drops the display picture keeps the sync going.
		mUsers.validateServiceFriends(1, map("a", "Anna", "c", "Cy"), map("a", null, "c", "pc"));
		assertEquals(null, mUsers.getUserDisplayPicture(1, "a"));
	}

	@Test
	public void getFriendNamesListsUnlinkedAccountsAndEachLinkedUserOnce() {
		mUsers.validateServiceFriends(1, map("a", "Ann", "b", "Bob"), map("a", "pa", "b", "pb"));
		mUsers.validateServiceFriends(2, map("x", "Ann X"), map("x", "px"));
		// Linking a on service 1 to x on service 2 makes them one user, so the list must hold two
		// entries: a listed once under service 1, and the unlinked b.
		mUsers.createLink(1, "a", 2, "x");

		ArrayList<SearchFriend> names = mUsers.getFriendNames();
		assertEquals(2, names.size());
		assertEquals("Ann", names.get(0).getName());
		assertEquals("a", names.get(0).getUserID());
		assertEquals("Bob", names.get(1).getName());
	}

	@Test
	public void linkedUsersShowOnceUnderTheirShownServiceAndLinkingTwoMergesThem() {
		mUsers.validateServiceFriends(1, map("a", "Ann", "b", "Bob"), map("a", "pa", "b", "pb"));
		mUsers.validateServiceFriends(2, map("x", "Ann X", "y", "Bob Y"), map("x", "px", "y", "py"));
		mUsers.createLink(1, "a", 2, "x");
		mUsers.createLink(2, "y", 1, "b");

		ArrayList<SearchFriend> names = mUsers.getFriendNames();
		assertEquals(2, names.size());
		assertEquals("Ann", names.get(0).getName());
		assertEquals("Bob Y", names.get(1).getName());

		// a already shares a user with x, and y already shares one with b, so linking a to y joins
		// both linked users into one. All four accounts must then resolve to the same id, and
		// users_links must hold a single row.
		mUsers.createLink(1, "a", 2, "y");
		long user = mUsers.getUserID(1, "a");
		assertEquals(user, mUsers.getUserID(1, "b"));
		assertEquals(user, mUsers.getUserID(2, "x"));
		assertEquals(user, mUsers.getUserID(2, "y"));
		assertEquals(1, mDatabase.getDB().rawQuery("select * from users_links", null).getCount());
	}

	@Test
	public void aUserGivenAServiceWithoutAnIdIsNotTheSameAsOneWithIt() {
		StreamService instagram = new StreamService(new InstagramRetrievalService());
		User added = new User();
		added.addService(instagram);
		HashMap<StreamService, String> ids = new HashMap<StreamService, String>();
		ids.put(instagram, "i1");
		// The user with id 7 carries id i1 for the same service, while the new user has the
		// service but no id for it, so isSame must be false.
		assertFalse(added.isSame(new User(7, new ArrayList<StreamService>(Arrays.asList(instagram)), ids)));
	}

	@Test
	public void removingAServiceDropsItsUsers() {
		// The test's own adapter is closed so the friend is written through a separately opened
		// and closed adapter around createService and removeService. mDatabase is opened again at
		// the end so closeDatabase still has an open adapter to close.
		mDatabase.close();
		StreamService instagram = new StreamService(new InstagramRetrievalService());
		mApp.createService(instagram);
		mApp.getDatabaseAdapter().open().getUserTable().validateFriend(instagram.getID(), "i1", "Ivy", "pi");
		mApp.getDatabaseAdapter().close();

		mApp.removeService(instagram);

		mDatabase = mApp.getDatabaseAdapter().open();
		assertNull(mDatabase.getUserTable().getUser(instagram.getID(), "i1"));
		assertEquals(0, mApp.getAllServices().size());
	}
}
