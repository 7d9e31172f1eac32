/*
 * Robolectric checks of app start-up against the database and preferences held by the mApp
 * application object. The first test starts PhotoHubActivity on an empty install and expects the
 * grid fragment, three loaded fonts, no services, working version 2 and a launch of
 * ServiceManagementActivity with first_time set. The second builds a version-1 database by hand
 * and sets the working version to 0. It then expects mApp.reset() followed by createServices() to
 * add the dp_url column and remove one service with its user row, and a second restart to change
 * nothing more.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.StreamList;
import com.valrabex.photohub.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTestCase {

	@Test
	public void freshStartShowsHomeListAndOpensServicesInFirstTimeMode() {
		PhotoHubActivity activity = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();

		assertTrue(mApp.getDatabasePath("photohub_database.db").exists());
		assertEquals(0, mApp.getAllServices().size());
		assertNotNull(PhotoHubApplication.Fonts.ROBOTO_LIGHT);
		assertNotNull(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);
		assertNotNull(PhotoHubApplication.Fonts.ROBOTO_CONDENSED_BOLD);
		StreamList list = (StreamList) activity.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		assertTrue(list.isVisible());

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServiceManagementActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first_time", false));
		assertEquals(2, PreferencesUtil.getWorkingVersion(mApp));
	}

	@Test
	public void aVersionOneDatabaseGainsDpUrlAndTheFirstRunMigrationDropsTheOldFacebookEntryOnce() {
		mApp.deleteDatabase("photohub_database.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath("photohub_database.db"), null);
		db.execSQL("create table users_links (_id integer primary key autoincrement, name int not null);");
		db.execSQL("create table user_services (user_id long, name text not null, service_user_id text not null, service_id int not null);");
		db.execSQL("create table services (_id integer primary key autoincrement, name int not null, auth_token text, auth_token_secret text, auth_expiry long);");
		// Auto-increment gives these rows ids 1, 2 and 3; the migration is expected to remove id
		// 1, the first row with name 0, while id 2 with the same name stays.
		db.execSQL("insert into services (name) values (0), (0), (1);");
		// Ann links to service 1 and Bob to service 2, so only Bob's row (u2) should survive the
		// removal of service 1.
		db.execSQL("insert into user_services (name, service_user_id, service_id) values ('Ann', 'u1', 1), ('Bob', 'u2', 2);");
		db.setVersion(1);
		db.close();
		PreferencesUtil.setWorkingVersion(mApp, 0);

		mApp.reset();
		mApp.createServices();
		assertEquals(2, PreferencesUtil.getWorkingVersion(mApp));
		assertEquals(Arrays.asList(2, 3), ids(mApp.getAllServices()));
		db = mApp.getDatabaseAdapter().open().getDB();
		// Selecting dp_url throws if the upgrade did not add that column, which the version-1
		// table lacks.
		Cursor users = db.rawQuery("select service_user_id, dp_url from user_services", null);
		assertEquals(1, users.getCount());
		users.moveToFirst();
		assertEquals("u2", users.getString(0));
		users.close();
		mApp.getDatabaseAdapter().close();

		// Restarted, only the first Facebook entry is gone: the migration ran once.
		mApp.reset();
		mApp.createServices();
		assertEquals(Arrays.asList(2, 3), ids(mApp.getAllServices()));
	}

	private static List<Integer> ids(List<StreamService> pServices) {
		List<Integer> ids = new ArrayList<Integer>();
		for (StreamService service : pServices) {
			ids.add(service.getID());
		}
		return ids;
	}
}
