/*
 * Shows a WebView that loads an authorization URL taken from the launching intent, for the stream
 * service found by the intent's service id. An AuthorizeWebView subclass drives the page: it shows
 * two progress bars while a page loads and hides them when it finishes or fails. On failure it
 * also reveals an error panel whose retry button reloads the same URL. A WebChromeClient feeds
 * load progress into the top bar. The launching intent must carry extras holding the URL and the
 * service id before onCreate runs.
 */
package com.valrabex.photohub.auth;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.StreamService;

public class AuthenticationActivity extends SherlockActivity {

	/**
	 * Intent extra keys; onCreate reads only the URL and the service id.
	 */
	public static final String KEY_AUTH_URL = "AUTH_URL";
	public static final String KEY_SERVICE_TYPE = "SERVICE_TYPE";
	public static final String KEY_SERVICE_ID = "SERVICE_ID";

	private PhotoHubApplication mPhotoHubApplication;
	private StreamService mStreamService;
	private WebView mWebView;
	private ProgressBar mLoadingProgress;
	private ProgressBar mLoadingProgressMid;
	private RelativeLayout mErrorLayout;
	private AuthorizeWebView mWebViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authorize);

		mPhotoHubApplication = (PhotoHubApplication)getApplication();

		mErrorLayout = (RelativeLayout)findViewById(R.id.error_notification_root);
		// The panel starts hidden; only a load error makes it visible.
		mErrorLayout.setVisibility(View.GONE);

		mWebView = (WebView)findViewById(R.id.webview);
		mLoadingProgress = (ProgressBar)findViewById(R.id.progressbar);
		mLoadingProgressMid = (ProgressBar)findViewById(R.id.progressbar_mid);

		// Both bars stay hidden until the first page starts loading.
		mLoadingProgressMid.setVisibility(View.INVISIBLE);
		mLoadingProgress.setVisibility(View.INVISIBLE);

		Bundle extras = getIntent().getExtras();
		final String authURL = extras.getString(KEY_AUTH_URL);
		// Bundle.getInt returns 0 when the extra is absent, so the service lookup below then runs
		// with id 0.
		int serviceID = extras.getInt(KEY_SERVICE_ID);

		mStreamService = mPhotoHubApplication.getService(serviceID);

		// The anonymous subclass keeps AuthorizeWebView's URL interception and adds view updates
		// around each page load, calling super last in every callback.
		mWebViewClient = new AuthorizeWebView(this, mPhotoHubApplication, mStreamService) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingProgressMid.setVisibility(View.VISIBLE);
				mLoadingProgress.setVisibility(View.VISIBLE);
				// The bar is reset to 0 so it does not show the previous page's progress before
				// onProgressChanged reports.
				mLoadingProgress.setProgress(0);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingProgressMid.setVisibility(View.INVISIBLE);
				mLoadingProgress.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The error panel is shown here and hidden again when retry is tapped.
				mErrorLayout.setVisibility(View.VISIBLE);
				mLoadingProgressMid.setVisibility(View.INVISIBLE);
				mLoadingProgress.setVisibility(View.INVISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
		mWebView.setWebViewClient(mWebViewClient);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs from 0 to 100 and fills the bar between the reset in
				// onPageStarted and the hide in onPageFinished.
				mLoadingProgress.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});

		Button errorRetry = (Button)mErrorLayout.findViewById(R.id.error_button);
		errorRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mErrorLayout.setVisibility(View.GONE);
				// Retry always restarts from the original authURL, captured as a final local, not
				// from the page that failed.
				mWebView.loadUrl(authURL);
			}
		});

		mWebView.loadUrl(authURL);
	}

}
