/*
 * Shows one user's profile screen: a ViewPager with one or two pages, a styled action bar title,
 * and the user's display picture faded in as the action bar icon. The pages are an albums page,
 * present when any of the user's services has photo groups, then the stream grid. onCreate finds
 * the user in the application from the "ServiceID" and "UserID" intent extras, builds the adapter,
 * and starts loadDP on a background thread. The adapter keeps references to the fragments it hands
 * out. onActivityResult uses them to reset both pages after a Facebook login, and onStop uses them
 * to clean up.
 */
package com.valrabex.photohub.stream.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.valrabex.torvania.util.BitmapDecoder;
import com.valrabex.torvania.util.BitmapDownloader;
import com.valrabex.photohub.PhotoHubActivity;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.ServiceManagementActivity;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.PreferencesUtil;
import com.valrabex.photohub.util.RobotoCondensedTypefaceSpan;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;

public class UserActivity extends SherlockFragmentActivity {
	private UserFragmentAdapter mAdapter;
	private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	public User mUser;
	
	
	@Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.user_main);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Bundle b = getIntent().getExtras();
        PhotoHubApplication photoHub = (PhotoHubApplication) this.getApplication();
        mUser = photoHub.getUser(b.getInt("ServiceID"), b.getString("UserID"));

        mAdapter = new UserFragmentAdapter(getSupportFragmentManager(), mUser);

        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        mPager = (ViewPager)findViewById(R.id.pager);

        mPager.setAdapter(mAdapter);
        // Opens on the second page, the stream grid, when there are two pages; with only one page,
        // ViewPager clamps the index to 0.
        mPager.setCurrentItem(1);
        mIndicator.setViewPager(mPager);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Scaling by scaledDensity makes the text follow the user's font size setting, e.g. 13 ×
        // 2.0 = 26 pixels.
        mIndicator.setTextSize(13 * dm.scaledDensity);
        mIndicator.setTypeface(Typeface.DEFAULT);

        SpannableString title = new SpannableString(mUser.getName());
        // The span covers the whole name, from 0 to its length.
        title.setSpan(new RobotoCondensedTypefaceSpan(this), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        
        loadDP(photoHub);
    }
	
	
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		// Only a Facebook login result goes to the active session. The pages are then reset so
		// they reload with the new session. Each page is checked for null because it may not have
		// been created yet.
		if (pRequestCode == ServiceManagementActivity.REQUEST_CODE_FACEBOOK) {
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, pRequestCode, pResultCode, pData);
				if (mAdapter.photoGroupFragment != null)
				{
					mAdapter.photoGroupFragment.resetAdapter();
				}
				if (mAdapter.streamGrid != null)
				{
					mAdapter.streamGrid.resetGridAdapter();
				}
			}
		}

		super.onActivityResult(pRequestCode, pResultCode, pData);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		// Up returns to the main activity. CLEAR_TOP with SINGLE_TOP reuses an existing instance
		// and drops the activities above it instead of stacking a new one.
		case android.R.id.home:
			Intent intent = new Intent(this, PhotoHubActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	
	@Override
    protected void onStart() {
        EasyTracker.getInstance().activityStart(this);
        super.onStart();
    }
    
	
	@Override
    protected void onStop() {
		// Each page is cleaned up only if the pager has created it.
		if (mAdapter.photoGroupFragment != null)
		{
			mAdapter.photoGroupFragment.cleanUp();
		}
		if (mAdapter.streamGrid != null)
		{
			mAdapter.streamGrid.cleanUp();
		}
		
		EasyTracker.getInstance().activityStop(this);
        super.onStop();
    }
	
	
	/**
	 * Runs on a new thread because it downloads. It asks the user's first service for the picture
	 * URL, downloads the picture with BitmapDownloader, decodes it with BitmapDecoder, then on the
	 * UI thread fades from the bundled default icon to the picture over 600 ms. Any failure,
	 * including a user with no services, is only printed and leaves the icon unchanged.
	 */
	private void loadDP(PhotoHubApplication pPhotoHub) {
    	Runnable runnable = new Runnable() {
    		@Override
    		public void run() {
                try 
        		{
                	String dpUrl = mUser.getServices().get(0).
    						getRetrievalService().
    						getUserDisplayPicture(mUser, mUser.getServices().get(0).getID());
        			Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromFile(BitmapDownloader.downloadBitmap(getApplicationContext(), dpUrl, "http", PreferencesUtil.getExternalDiskCacheSizeInMb(getApplicationContext())), 100, 100);
        			
        			final BitmapDrawable bm = new BitmapDrawable(getResources(), bitmap);
        			final BitmapDrawable bm2 = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic));
        			// The drawables are built on the worker thread, but the action bar must be
        			// changed on the UI thread.
        			runOnUiThread(new Runnable(){
						@Override
						public void run() {
							TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {bm2, bm});
	            			getSupportActionBar().setIcon(transitionDrawable);
	            			transitionDrawable.startTransition(600);
						}
        			});

        		} catch (IOException e) {
        			e.printStackTrace();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
    		}
    	};
    	
    	Thread thread = new Thread(runnable);
		thread.start();
    }
	
	
	/**
	 * Chooses the page count and titles by whether any of the user's services reports photo
	 * groups: two pages, ALBUMS then STREAM, when one does, and otherwise a single STREAM page.
	 */
	public static class UserFragmentAdapter extends FragmentPagerAdapter 
	{	
		private User mUser;
		private boolean hasPhotoGroups = false;
        /**
         * photoGroupFragment and streamGrid are set when the pager creates or restores each page, so they stay null
         * until then.
         */
        public int streamGridId;
        public UserPhotoGroupFragment photoGroupFragment;
        public UserStreamGrid streamGrid;

        public UserFragmentAdapter(FragmentManager fm, User pUser) {
            super(fm);
            mUser = pUser;
            // One service with photo groups is enough to add the albums page.
            for (StreamService service : mUser.getServices())
            {
            	if (service.getRetrievalService().hasPhotoGroups())
            	{
            		hasPhotoGroups = true;
            	}
            }
        }

        @Override
        public int getCount() {
        	if (hasPhotoGroups)
        	{
        		return 2;
        	}
        	else
        	{
        		return 1;
        	}
        }
        
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        // A recreated pager gets its saved pages back without getItem, so they are kept here too.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            // Any fragment that is not a photo group page is cast to UserStreamGrid, since getItem
            // creates only these two kinds.
            if (fragment instanceof UserPhotoGroupFragment) {
                photoGroupFragment = (UserPhotoGroupFragment) fragment;
            } else {
                streamGrid = (UserStreamGrid) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the albums page only when photo groups exist and is otherwise the
            // stream grid, so the stream is always the last page.
            Fragment fragment = null;
            switch (position)
            {
	            case 0:
	            	if (hasPhotoGroups)
	            	{
		                photoGroupFragment = new UserPhotoGroupFragment();
		            	fragment = photoGroupFragment;
	            	}
	            	else
	            	{
	            		streamGrid = new UserStreamGrid();
	            		fragment = streamGrid;
	            	}
	            	break;
	            case 1:
	            	streamGrid = new UserStreamGrid();
	            	fragment = streamGrid;
	            	break;
            }
            return fragment;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position)
            {
	            case 0:
	            	if (hasPhotoGroups)
	            	{
	            		title = "ALBUMS";
	            	}
	            	else
	            	{
	            		title = "STREAM";
	            	}
	            	break;
	            case 1:
	            	title = "STREAM";
	            	break;
            }
            return title;
        }
    }
}
