/*
 * Shows one photo set for a user, following the same steps as PhotoGroupActivity. It resolves the
 * user from the ServiceID and UserID extras, titles the action bar with the user's name and the
 * ePhotoGroupName extra, and hosts a PhotoSetFragment under its own tag. It then loads the display
 * picture into the action bar icon on a background thread. Up navigation returns to UserActivity
 * with the same two extras. A Facebook login result goes to the active session before the grid's
 * adapter is reset.
 */
package com.valrabex.photohub.stream.photoset;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.valrabex.torvania.util.BitmapDecoder;
import com.valrabex.torvania.util.BitmapDownloader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.ServiceManagementActivity;
import com.valrabex.photohub.stream.NetworkRetrievalService;
import com.valrabex.photohub.stream.fragment.BaseStreamGrid;
import com.valrabex.photohub.stream.user.UserActivity;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.PreferencesUtil;
import com.valrabex.photohub.util.RobotoCondensedTypefaceSpan;

import java.io.IOException;

public class PhotoSetActivity extends SherlockFragmentActivity {

	/**
	 * This tag differs from PhotoGroupActivity's. The lookups in onCreate and onActivityResult
	 * must both use this value.
	 */
	private static final String TAG = "PhotoSetGrid";

	private User mUser;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ServiceID and UserID are required, because getExtras returns null when the intent
		// carries no extras.
		Bundle b = getIntent().getExtras();
		PhotoHubApplication photoHub = (PhotoHubApplication) getApplication();
		
		mUser = photoHub.getUser(b.getInt("ServiceID"), b.getString("UserID"));
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		SpannableString s = new SpannableString(mUser.getName());
		s.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		actionBar.setTitle(s);
		
		// The subtitle reads the same ePhotoGroupName key that the photo group screen uses.
		SpannableString sub = new SpannableString(getIntent().getStringExtra("ePhotoGroupName"));
		sub.setSpan(new RobotoCondensedTypefaceSpan(this), 0, sub.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		actionBar.setSubtitle(sub);
		
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        // The fragment is added only on first creation. After recreation, the manager already
	        // holds it under TAG.
	        if (fragmentManager.findFragmentByTag(TAG) == null) {
	            FragmentTransaction ft = fragmentManager.beginTransaction();
	            ft.add(android.R.id.content, new PhotoSetFragment(), TAG);
	            ft.commit();
	        }
	        
	    loadDP(photoHub);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only Facebook login results with a live session are routed to the session. All results
    	// still reach super afterwards.
    	if (requestCode == ServiceManagementActivity.REQUEST_CODE_FACEBOOK && Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            
            // The fragment under TAG is a PhotoSetFragment, which extends BaseStreamGrid through
            // PhotoGroupViewerFragment, so the cast holds.
            BaseStreamGrid grid = (BaseStreamGrid) getSupportFragmentManager().findFragmentByTag(TAG);
            
            // The null check covers a result arriving when no fragment is registered under TAG.
            if (grid != null) {
            	grid.resetGridAdapter();
            }
    	}

    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
			Intent intent = new Intent(this, UserActivity.class);
			// Reuses an existing UserActivity instance and clears the activities above it instead
			// of starting a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle b = getIntent().getExtras();

			intent.putExtra("ServiceID", b.getInt("ServiceID"));
			intent.putExtra("UserID", b.getString("UserID"));
			
			startActivity(intent);
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * The network and decode work runs off the main thread. Only the icon change is posted back to
	 * it.
	 */
	private void loadDP(final PhotoHubApplication photoHub) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					// Only the first service is used. An empty service list throws here and falls
					// into the generic catch.
					NetworkRetrievalService dpParser = mUser.getServices().get(0).getRetrievalService();
					String url = dpParser.getUserDisplayPicture(mUser, mUser.getServices().get(0).getID());
					
					String path = BitmapDownloader.downloadBitmap(getApplicationContext(), url, "http", 
							PreferencesUtil.getExternalDiskCacheSizeInMb(photoHub));
					Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromFile(path, 100, 100);
					BitmapDrawable value = new BitmapDrawable(getResources(), bitmap);
					// The starting layer is the app icon and the end layer is the decoded picture.
					final Drawable[] layers = new Drawable[]{new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic)), value};
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							TransitionDrawable icon = new TransitionDrawable(layers);
							getSupportActionBar().setIcon(icon);
						    // The fade from the app icon to the picture takes 600 ms.
						    icon.startTransition(600);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// Failures are only printed, and the default icon stays.
					e.printStackTrace();
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		
	}
}
