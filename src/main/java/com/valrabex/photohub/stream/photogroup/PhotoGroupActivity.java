/*
 * Shows one photo group belonging to a user. onCreate resolves the user from the ServiceID and
 * UserID extras, titles the action bar with the user's name and the ePhotoGroupName extra, and
 * hosts a PhotoGroupViewerFragment under TAG. A background thread then replaces the action bar
 * icon with the user's display picture. Up navigation sends the same two extras back to
 * UserActivity. A Facebook login result is forwarded to the active session, and then the hosted
 * grid's adapter is reset.
 */
package com.valrabex.photohub.stream.photogroup;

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

public class PhotoGroupActivity extends SherlockFragmentActivity {

	/**
	 * The fragment lookups in onCreate and onActivityResult both depend on this exact tag.
	 */
	private static final String TAG = "PhotoGroupGrid";

	private User mUser;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry ServiceID and UserID. With no extras at all, getExtras
		// returns null and the following calls throw.
		Bundle b = getIntent().getExtras();
		PhotoHubApplication photoHub = (PhotoHubApplication) getApplication();
		
		mUser = photoHub.getUser(b.getInt("ServiceID"), b.getString("UserID"));
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		SpannableString s = new SpannableString(mUser.getName());
		// Applies the condensed typeface to the whole title, from index 0 to its length.
		s.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		actionBar.setTitle(s);
		
		SpannableString sub = new SpannableString(getIntent().getStringExtra("ePhotoGroupName"));
		sub.setSpan(new RobotoCondensedTypefaceSpan(this), 0, sub.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		actionBar.setSubtitle(sub);
		
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        // After recreation, for example on rotation, the fragment manager restores the
	        // fragment already stored under TAG. Adding one only when none is found keeps the
	        // screen to a single grid instead of stacking a second one.
	        if (fragmentManager.findFragmentByTag(TAG) == null) {
	            FragmentTransaction ft = fragmentManager.beginTransaction();
	            ft.add(android.R.id.content, new PhotoGroupViewerFragment(), TAG);
	            ft.commit();
	        }
	        
	    loadDP(photoHub);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This block handles only Facebook login results, and only while a session exists. Every
    	// result, this one included, still reaches super.
    	if (requestCode == ServiceManagementActivity.REQUEST_CODE_FACEBOOK && Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            
            // The fragment stored under TAG is a BaseStreamGrid, the class resetGridAdapter
            // belongs to.
            BaseStreamGrid grid = (BaseStreamGrid) getSupportFragmentManager().findFragmentByTag(TAG);
            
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
			// CLEAR_TOP together with SINGLE_TOP returns to an existing UserActivity in the task.
			// It removes the activities above it and delivers this intent to that instance instead
			// of creating a new one.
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
	 * The download and the decode block, so they run on a new thread. Only the icon update is
	 * posted back with runOnUiThread.
	 */
	private void loadDP(final PhotoHubApplication photoHub) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					// Only the user's first service is used. With an empty service list, get(0)
					// throws, and the generic catch below leaves the default icon in place.
					NetworkRetrievalService dpParser = mUser.getServices().get(0).getRetrievalService();
					String url = dpParser.getUserDisplayPicture(mUser, mUser.getServices().get(0).getID());
					
					String path = BitmapDownloader.downloadBitmap(getApplicationContext(), url, "http", 
							PreferencesUtil.getExternalDiskCacheSizeInMb(photoHub));
					// Decodes with sampling toward 100 by 100, which keeps the icon bitmap small.
					Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromFile(path, 100, 100);
					BitmapDrawable value = new BitmapDrawable(getResources(), bitmap);
					// Layer 0 is the app icon and layer 1 is the display picture, so the
					// transition fades from the default icon to the picture.
					final Drawable[] layers = new Drawable[]{new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic)), value};
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							TransitionDrawable icon = new TransitionDrawable(layers);
							getSupportActionBar().setIcon(icon);
						    // The crossfade runs for 600 ms.
						    icon.startTransition(600);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		
	}
}
