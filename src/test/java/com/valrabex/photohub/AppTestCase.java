package com.valrabex.photohub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;
import com.valrabex.photohub.stream.fragment.BaseStreamGridAdapter;
import com.valrabex.torvania.util.BitmapDownloader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Base of the app's tests. Network input is answered in-process: every http and https URL the
 * app opens goes to the test's server function, which returns the body (a String or byte[]), an
 * IOException to throw, or null for no answer. Nothing reaches the internet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	// Kept in the system properties, so the one factory the JVM allows serves every sandbox.
	private static final String SERVER = "photohub.test.server";

	static {
		if (System.getProperties().put(SERVER + ".installed", Boolean.TRUE) == null) {
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL pUrl) {
					return new URLConnection(pUrl) {
						@Override
						public void connect() {
						}

						@Override
						@SuppressWarnings("unchecked")
						public InputStream getInputStream() throws IOException {
							Function<String, Object> server = (Function<String, Object>) System.getProperties().get(SERVER);
							Object answer = server == null ? null : server.apply(url.toString());
							if (answer instanceof IOException) {
								throw (IOException) answer;
							} else if (answer == null) {
								throw new IOException("No answer for " + url);
							}
							return new ByteArrayInputStream(answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes("UTF-8"));
						}
					};
				}
			});
		}
	}

	protected PhotoHubApplication mApp;

	@Before
	public void resetProcessState() {
		Session.setActiveSession(null);
		BitmapDownloader.resetCache();
		PhotoHubApplication.resetImageLoader(RuntimeEnvironment.getApplication());
		serve(url -> null);
		mApp = (PhotoHubApplication) RuntimeEnvironment.getApplication();
	}

	protected static void serve(Function<String, Object> pServer) {
		System.getProperties().put(SERVER, pServer);
	}

	/**
	 * Runs the main looper, with the app's background work, until pCondition holds.
	 */
	protected static void waitFor(BooleanSupplier pCondition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pCondition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Refreshes pAdapter's stream and waits, without running the main looper, until the app's
	 * pool has run the request.
	 */
	protected static void refreshOnThePool(BaseStreamGridAdapter pAdapter) throws InterruptedException {
		ThreadPoolExecutor pool = PhotoHubApplication.getThreadPool();
		long done = pool.getCompletedTaskCount();
		pAdapter.refresh();
		while (pool.getCompletedTaskCount() == done) {
			Thread.sleep(10);
		}
	}

	/**
	 * Signs in to Facebook through the session stand-in, as the Facebook service's own sign-in
	 * does, with the permissions it asks for.
	 */
	protected static Session openFacebookSession() {
		Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(null).setPermissions(Arrays.asList("read_stream", "user_photos", "friends_photos")));
		return session;
	}
}
