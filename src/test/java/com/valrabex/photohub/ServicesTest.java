/*
 * Drives the service management screen, whose list has one row per service with a name and a
 * status, Facebook first and Instagram second. Tapping a signed-out row signs in, and tapping a
 * signed-in row offers a dialog whose first item signs out. The screen sets result 2 after a
 * sign-in and 3 after a sign-out, and AuthenticationActivity sets 4 once its web page hands back a
 * token. Instagram signs in through that page, and signs out by loading a logout page whose finish
 * completes it. RecordingWebView keeps that page's WebView within reach of the test.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.valrabex.photohub.auth.AuthenticationActivity;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.StreamList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the recording shadow for every WebView in this class's tests.
 */
@Config(shadows = ServicesTest.RecordingWebView.class)
public class ServicesTest extends AppTestCase {

	/** Keeps the last WebView that loaded a page, so a test can finish its page. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so it holds whichever WebView loaded a URL last, including ones the test has no
		 * handle to, such as the logout page.
		 */
		static WebView sLast;
		@RealObject WebView mReal;

		@Implementation
		@Override
		protected void loadUrl(String pUrl) {
			// Calling super keeps the shadow's record of the last loaded URL, which the tests
			// read.
			super.loadUrl(pUrl);
			sLast = mReal;
		}
	}

	private ServiceManagementActivity startServices(boolean pFirstTime) {
		Intent intent = new Intent(mApp, ServiceManagementActivity.class).putExtra("first_time", pFirstTime);
		return Robolectric.buildActivity(ServiceManagementActivity.class, intent).setup().get();
	}

	/**
	 * Builds the row through the adapter's getView with no recycled view and reads the text of the
	 * view with the given ID.
	 */
	private static String row(ServiceManagementActivity pActivity, int pPosition, int pId) {
		ListView list = (ListView) pActivity.findViewById(R.id.services);
		return ((TextView) list.getAdapter().getView(pPosition, null, list).findViewById(pId)).getText().toString();
	}

	private static void tap(ServiceManagementActivity pActivity, int pPosition) {
		((ListView) pActivity.findViewById(R.id.services)).performItemClick(null, pPosition, pPosition);
		waitFor(() -> true);
	}

	@Test
	public void aFreshInstallListsFacebookThenInstagramToSignIn() {
		// On a first start both services are listed and neither is signed in.
		ServiceManagementActivity activity = startServices(true);
		assertEquals("Facebook", row(activity, 0, R.id.name));
		assertEquals("Sign In", row(activity, 0, R.id.status));
		assertEquals("Instagram", row(activity, 1, R.id.name));
		assertEquals("Sign In", row(activity, 1, R.id.status));
		assertEquals(2, mApp.getAllServices().size());
	}

	@Test
	public void facebookSignInReachesTheHomeScreenAndClosesTheFirstTimeScreen() {
		// The home screen with no service starts the services screen itself, and that intent is
		// reused so the result can go back to it.
		PhotoHubActivity home = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		Intent servicesIntent = shadowOf(home).getNextStartedActivity();
		ServiceManagementActivity activity = Robolectric.buildActivity(ServiceManagementActivity.class, servicesIntent).setup().get();

		tap(activity, 0);

		assertEquals("Logged In", row(activity, 0, R.id.status));
		// Result 2 and finishing follow from the first-time start; delivering it to the home
		// screen leaves one service in its list.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		shadowOf(home).receiveResult(servicesIntent, 2, null);
		StreamList list = (StreamList) home.getSupportFragmentManager().findFragmentByTag("PhotoHubGrid");
		assertEquals(1, list.getAdapter().getServices().size());
	}

	@Test
	public void facebookLogoutClosesTheSessionAndLeavesAFreshEntry() {
		// The session is open before the screen starts, so the row already shows Logged In, and
		// item 0 of the dialog signs out.
		Session session = openFacebookSession();
		ServiceManagementActivity activity = startServices(false);
		assertEquals("Logged In", row(activity, 0, R.id.status));

		tap(activity, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		assertTrue(session.isClosed());
		assertEquals("Sign In", row(activity, 0, R.id.status));
		assertEquals(3, shadowOf(activity).getResultCode());
		// Both services remain, the Facebook entry now signed out; this screen was not a
		// first-time start, so it stays open.
		assertEquals(2, mApp.getAllServices().size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void instagramWebSignInStoresTheTokenAndLogoutVisitsTheLogoutPage() {
		// The controller is kept so the screen can be recreated later.
		ActivityController<ServiceManagementActivity> controller = Robolectric.buildActivity(ServiceManagementActivity.class, new Intent(mApp, ServiceManagementActivity.class)).setup();
		tap(controller.get(), 1);
		Intent authIntent = shadowOf(controller.get()).getNextStartedActivity();
		// The screen is recreated, as on rotation, while the sign-in page is open.
		ServiceManagementActivity activity = controller.recreate().get();
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, authIntent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.webview);
		// The authorize URL asks for response_type=token, so the token comes back in the redirect
		// URL's fragment.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.instagram.com/oauth/authorize/"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("response_type=token"));

		// An error redirect leaves the page open; only the one with access_token finishes it, with
		// result 4.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "photohub://instagram#error=access_denied");
		assertFalse(auth.isFinishing());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "photohub://instagram#access_token=tok123");
		assertTrue(auth.isFinishing());
		assertEquals(4, shadowOf(auth).getResultCode());

		shadowOf(activity).receiveResult(authIntent, 4, null);
		waitFor(() -> true);
		assertEquals("Logged In", row(activity, 1, R.id.status));
		assertEquals(2, shadowOf(activity).getResultCode());
		// The token is back after a restart.
		mApp.reset();
		mApp.createServices();
		// Index 1 is Instagram, whose stored token is back.
		assertTrue(mApp.getAllServices().get(1).getRetrievalService().isAuthenticated());

		activity = startServices(false);
		tap(activity, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Signing out first loads the logout page, and the row stays Logged In until that page
		// finishes.
		assertEquals("https://instagram.com/accounts/logout/", shadowOf(RecordingWebView.sLast).getLastLoadedUrl());
		assertEquals("Logged In", row(activity, 1, R.id.status));
		WebView logout = RecordingWebView.sLast;
		// Finishing the logout page completes the sign-out.
		shadowOf(logout).getWebViewClient().onPageFinished(logout, shadowOf(logout).getLastLoadedUrl());
		// A redirect or error after that does not log out again.
		shadowOf(logout).getWebViewClient().onReceivedError(logout, -2, "host lookup", shadowOf(logout).getLastLoadedUrl());
		shadowOf(logout).getWebViewClient().onPageFinished(logout, shadowOf(logout).getLastLoadedUrl());
		// Both services remain, Instagram signed out with result 3 and no stored token.
		assertEquals(2, mApp.getAllServices().size());
		assertEquals("Sign In", row(activity, 1, R.id.status));
		assertEquals(3, shadowOf(activity).getResultCode());
		StreamService instagram = mApp.getAllServices().get(1);
		// The database is opened only around the token query.
		mApp.getDatabaseAdapter().open();
		assertNull(mApp.getDatabaseAdapter().getServicesTable().getAuthenticationToken(instagram));
		mApp.getDatabaseAdapter().close();
	}

	@Test
	public void aFailedSignInPageShowsTheErrorPanelWhoseRetryLoadsItAgain() {
		ServiceManagementActivity activity = startServices(false);
		tap(activity, 1);
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.webview);
		String authUrl = shadowOf(web).getLastLoadedUrl();
		View errorPanel = auth.findViewById(R.id.error_notification_root);
		assertEquals(View.GONE, errorPanel.getVisibility());

		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", authUrl);
		assertEquals(View.VISIBLE, errorPanel.getVisibility());
		// Loading another page first shows that the retry button loads the saved sign-in URL
		// again.
		web.loadUrl("about:blank");
		auth.findViewById(R.id.error_button).performClick();
		assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, errorPanel.getVisibility());
	}
}
