/*
 * Lists the application's stream services, makes sure a Facebook and an Instagram entry exist, and
 * lets the user sign in to or log out of the one they tap. A tap stores the service in
 * mSelectedService, which the sign-in path, the Logout dialog and onActivityResult all read.
 * Sign-in either runs inside the service and reports to mAuthenticateHandler, or goes through
 * AuthenticationActivity and returns via onActivityResult, which posts the same success message.
 * Logout swaps the service for a fresh signed-out one of the same type, first loading Instagram's
 * logout page in a hidden WebView.
 */
package com.valrabex.photohub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.valrabex.photohub.auth.AuthenticationActivity;
import com.valrabex.photohub.stream.NetworkRetrievalService;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.facebook.FacebookRetrievalService;
import com.valrabex.photohub.stream.instagram.InstagramRetrievalService;
import com.valrabex.photohub.stream.management.ServicesAdapter;
import com.valrabex.photohub.stream.reddit.RedditRetrievalService;

public class ServiceManagementActivity extends SherlockActivity
{
	/**
	 * Result code that onActivityResult takes as a finished sign-in of mSelectedService.
	 */
	public static final int							CODE_AUTH_SUCCESS							= 4;
	
	/**
	 * Request code used when authenticate() launches AuthenticationActivity.
	 */
	public static final int							REQUEST_CODE_IMGUR							= 4;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; NEW_SERVICE builds no dialog, so
	 * onCreateDialog returns null for it.
	 */
	private static final int NEW_SERVICE = 0;
	private static final int SERVICE_SELECT = 1;
	
	public static final int REQUEST_CODE_NO_SERVICES = 3;
	
	/**
	 * Request code compared against in onActivityResult to route a result to
	 * FacebookRetrievalService.
	 */
	public static final int REQUEST_CODE_FACEBOOK = 64206;
	public static final int REQUEST_CODE_INSTAGRAM = 3;

	private ServicesAdapter mServiceAdapter;
	private PhotoHubApplication mPhotoHubApplication;

	/**
	 * The service last tapped in the list, restored by ID after recreation; authenticate(), the
	 * Logout dialog and onActivityResult all act on it and assume it is set.
	 */
	private StreamService mSelectedService;
	
	/**
	 * Receives AUTHENTICATION_SUCCESSFUL both from StreamService.authenticate and from
	 * onActivityResult.
	 */
	private Handler mAuthenticateHandler;
	
	/**
	 * Read from the "first_time" intent extra; when true, the first successful sign-in closes this
	 * screen.
	 */
	boolean isFirstTime = false;

	@Override
	protected void onStart()
	{
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mSelectedService != null)
		{
			// Only the ID is stored; onCreate looks the service up again through getService.
			outState.putInt("SELECTED_SERVICE_ID", mSelectedService.getID());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicemanagement_main);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPhotoHubApplication = (PhotoHubApplication) this.getApplication();

		isFirstTime = this.getIntent().getBooleanExtra("first_time", false);

		// The adapter wraps the application's service list, which serviceCheck may still add to
		// before it notifies the adapter.
		mServiceAdapter = new ServicesAdapter(this, mPhotoHubApplication.getAllServices());

		// A sign-in may still be under way when the screen is recreated, so its service comes back.
		if (savedInstanceState != null && savedInstanceState.containsKey("SELECTED_SERVICE_ID"))
		{
			mSelectedService = mPhotoHubApplication.getService(savedInstanceState.getInt("SELECTED_SERVICE_ID"));
		}

		ListView lv = (ListView) findViewById(R.id.services);
		lv.setAdapter(mServiceAdapter);
		
		serviceCheck();

		mAuthenticateHandler = new Handler()
		{
			public void handleMessage(Message pMessage)
			{
				// Other message codes are ignored.
				if (pMessage.what == StreamService.AUTHENTICATION_SUCCESSFUL)
				{
					// Tells the launching activity a service was signed in; a later logout in the
					// same session replaces this with RESULT_SERVICE_DESTROYED.
					ServiceManagementActivity.this.setResult(PhotoHubActivity.RESULT_SERVICE_CREATED);
					mServiceAdapter.notifyDataSetChanged();
					if (isFirstTime)
					{
						finish();
					}
				}
			}
		};

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position indexes getAllServices() directly, so the adapter's row order
				// must match that list's order.
				mSelectedService = mPhotoHubApplication.getAllServices().get(position);
				if (mSelectedService.getRetrievalService().isAuthenticated())
				{
					// The cached dialog is dropped, so its title names the service just selected.
					removeDialog(SERVICE_SELECT);
					showDialog(SERVICE_SELECT);
				} else
				{
					authenticate();
				}
			}
		});
	}
	
	/**
	 * Creates a signed-out Facebook or Instagram service when no service of that type is present,
	 * so both always show as rows to sign in from. For example, a list holding only an Instagram
	 * service gains one Facebook service; no other type is ever added here.
	 */
	private void serviceCheck() 
	{
		boolean hasFacebook = false;
		boolean hasInstagram = false;
		
		for (StreamService service : mPhotoHubApplication.getAllServices())
		{
			int serviceType = service.getRetrievalService().getServiceType();
			switch (serviceType) 
			{
				case StreamService.SERVICE_ID_FACEBOOK:
					hasFacebook = true;
					break;
				case StreamService.SERVICE_ID_INSTAGRAM:
					hasInstagram = true;
			}
		}
		
		if (!hasFacebook)
		{
			mPhotoHubApplication.createService(new StreamService(new FacebookRetrievalService()));
		}
		if (!hasInstagram)
		{
			mPhotoHubApplication.createService(new StreamService(new InstagramRetrievalService()));
		}
		
		// The new services are only in the list after createService, so the adapter is refreshed
		// and re-sorted here.
		mServiceAdapter.notifyDataSetChanged();
		mServiceAdapter.sort();
	}

	/**
	 * Needs mSelectedService set. Services without web sign-in authenticate themselves and report
	 * to mAuthenticateHandler; the rest open AuthenticationActivity with the auth URL, service
	 * type and service ID, and the outcome arrives in onActivityResult.
	 */
	private void authenticate()
	{
		if (!mSelectedService.getRetrievalService().requiresWebViewAuth())
		{
			mSelectedService.authenticate(mAuthenticateHandler, ServiceManagementActivity.this);
		} else
		{
			Intent i = new Intent(this, AuthenticationActivity.class);
			Bundle extras = new Bundle();
			extras.putString("AUTH_URL", mSelectedService.getRetrievalService().getAuthenticationURL());
			extras.putInt("SERVICE_TYPE", mSelectedService.getRetrievalService().getServiceType());
			extras.putInt("SERVICE_ID", mSelectedService.getID());
			i.putExtras(extras);
			startActivityForResult(i, REQUEST_CODE_IMGUR);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case NEW_SERVICE:
				break;
			case SERVICE_SELECT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final CharSequence[] selectItems =
				{
					"Logout"
				};
				// Android caches dialogs from onCreateDialog; the click listener removes the cached
				// one first, so this title follows the selected service.
				builder.setTitle(mSelectedService.getRetrievalService().getServiceName());
				builder.setItems(selectItems, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// Index 0 is the only entry, "Logout".
						if (item == 0)
						{
							int serviceType = mSelectedService.getRetrievalService().getServiceType();
							boolean requiresLogout = false;
							switch (serviceType)
							{
								// Only Instagram needs its logout page loaded before removal; every
								// other type is removed straight away.
								case StreamService.SERVICE_ID_INSTAGRAM:
									requiresLogout = true;
									break;
							}
							if (requiresLogout)
							{
								launchLogoutDialog(mSelectedService);
							} else
							{
								removeService(mSelectedService);
							}
						}
					}
				});
				dialog = builder.create();
			}
		}
		return dialog;
	}

	/**
	 * Replaces the service with a new, signed-out service of the same type, so its row stays in
	 * the list but needs a new sign-in. For Facebook the active session is also closed and its
	 * token cleared. After the swap the adapter is re-sorted and refreshed, and the result marks a
	 * service destroyed.
	 */
	private void removeService(StreamService pService)
	{	

		NetworkRetrievalService toCreate = null;
		
		int serviceType = pService.getRetrievalService().getServiceType();
		
		switch (serviceType)
		{
			case StreamService.SERVICE_ID_FACEBOOK:
				toCreate = new FacebookRetrievalService();
				Session session = Session.getActiveSession();
				if (!session.isClosed())
				{
					session.closeAndClearTokenInformation();
				}
				break;
			case StreamService.SERVICE_ID_INSTAGRAM:
				toCreate = new InstagramRetrievalService();
				break;
			case StreamService.SERVICE_ID_REDDIT:
				// Only these three types are mapped; for any other type toCreate stays null and a
				// StreamService wrapping null is created.
				toCreate = new RedditRetrievalService();
		}
		
		// The old entry is removed before its replacement is created, so each type keeps one
		// entry.
		mPhotoHubApplication.removeService(pService);
		mPhotoHubApplication.createService(new StreamService(toCreate));
		
		mServiceAdapter.sort();
		mServiceAdapter.notifyDataSetChanged();
		
		setResult(PhotoHubActivity.RESULT_SERVICE_DESTROYED);
	}

	/**
	 * Shows a progress dialog, loads the service's logout URL in a WebView that is never added to
	 * the layout, and removes the service on the first finished or failed load.
	 */
	private void launchLogoutDialog(final StreamService pService)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final ProgressDialog dialog = new ProgressDialog(ServiceManagementActivity.this);
				dialog.setMessage("Logging out...");
				// Not cancelable, so the user stays on the dialog until a WebView callback
				// dismisses it.
				dialog.setCancelable(false);
				dialog.show();

				WebView web = new WebView(ServiceManagementActivity.this);
				WebViewClient client = new WebViewClient()
				{
					// A failed or redirected page calls back more than once; only the first call
					// logs out.
					private boolean mLoggedOut = false;

					@Override
					public void onPageFinished(WebView view, String url)
					{
						if (!mLoggedOut)
						{
							mLoggedOut = true;
							dialog.dismiss();
							removeService(pService);
							// The WebView is destroyed only after the service has been removed.
							view.destroy();
						}
						super.onPageFinished(view, url);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						if (!mLoggedOut)
						{
							mLoggedOut = true;
							dialog.dismiss();
							removeService(pService);
							view.destroy();
						}
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				};
				web.setWebViewClient(client);
				web.loadUrl(pService.getRetrievalService().getLogoutURL());
			}
		});
	}
	
	private interface AuthenticationHandler 
	{
		public void onAuthenticationSuccessful();
		public void onAuthenticationFailed();
	}
	
	/**
	 * Both checks run for every result: the Facebook request code is forwarded first, then the
	 * result code is tested for a finished sign-in.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The Facebook SDK's login result is forwarded to the Facebook service.
		if (requestCode == REQUEST_CODE_FACEBOOK)
		{
			if (mSelectedService != null)
			{
				if (mSelectedService.getRetrievalService().getServiceType() == StreamService.SERVICE_ID_FACEBOOK)
				{
					FacebookRetrievalService fbs = (FacebookRetrievalService) mSelectedService.getRetrievalService();
					fbs.onAuthenticationCallback(this, requestCode, resultCode, data);
				}
			}
		}
		// Any non-cancelled CODE_AUTH_SUCCESS result is treated as a successful authentication of
		// mSelectedService, whatever the request code was.
		if (resultCode != RESULT_CANCELED)
		{
			if (resultCode == CODE_AUTH_SUCCESS)
			{
				Message message = Message.obtain(mAuthenticateHandler, StreamService.AUTHENTICATION_SUCCESSFUL);
				Bundle extras = new Bundle();
				// mSelectedService is read without a null check, so a sign-in result assumes a
				// selection was made or restored.
				extras.putInt("SERVICE_ID", mSelectedService.getID());
				message.setData(extras);
				message.sendToTarget();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home returns to PhotoHubActivity; CLEAR_TOP with SINGLE_TOP pops the activities above it
		// and reuses its existing instance instead of starting another.
		boolean result;
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(this, PhotoHubActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
