/*
 * Intercepts navigation in the authorization WebView. Any URL with the app's own photohub scheme
 * goes to the stream service instead of being loaded. If the service accepts it, the activity
 * closes with a success result; any other URL loads normally.
 */
package com.valrabex.photohub.auth;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.ServiceManagementActivity;
import com.valrabex.photohub.stream.StreamService;

public class AuthorizeWebView extends WebViewClient {

    StreamService mStreamService;
    PhotoHubApplication mPhotoHubApplication;
    Activity mActivity;

    public AuthorizeWebView(Activity pActivity, PhotoHubApplication pPhotoHubApplication, StreamService pStreamService) {
        mActivity = pActivity;
        mPhotoHubApplication = pPhotoHubApplication;
        mStreamService = pStreamService;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equals("photohub")) {
            // When the service rejects the URI, the activity stays open and the WebView simply
            // does not navigate.
            if (mStreamService.handleBrowserAuthentication(mPhotoHubApplication, uri)) {
                mActivity.setResult(ServiceManagementActivity.CODE_AUTH_SUCCESS);
                mActivity.finish();
            }
            // Always return true for the app's own scheme.
            return true;
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }
}
