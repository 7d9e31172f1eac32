package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrabex.photohub.stream.fragment.StreamList;

import org.junit.Test;
import org.robolectric.Robolectric;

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
	}
}
