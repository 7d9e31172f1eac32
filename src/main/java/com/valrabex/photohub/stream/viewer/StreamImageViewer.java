/*
 * Shows stream images one per page in a swipeable full-screen pager, and keeps the action bar,
 * header name and footer in step with the page on screen. onCreate takes the grid adapter held by
 * the application object and finishes at once if there is none. Otherwise it wraps the adapter in
 * ContentPagerAdapter, opens the page given by the "position" intent extra and fills the action
 * bar from that image. Each later page selection repeats that update and forwards the event to
 * OnPageImageChangeListener objects whose service id matches the image's. Pages record their URLs
 * in the application's locked-URL set, load a small then a large image, and ask the stream for
 * more items near the end. Tapping an image toggles the system bars or the action bar, and when
 * all stream requests finish both adapters are notified so the pager sees the new count.
 */
package com.valrabex.photohub.stream.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.polites.android.GestureImageView;
import com.polites.android.GestureImageViewListener;
import com.valrabex.torvania.ImageLoader;
import com.valrabex.torvania.ImageLoaderListener;
import com.valrabex.torvania.util.BitmapDecoder;
import com.valrabex.torvania.util.BitmapDownloader;
import com.valrabex.photohub.PhotoHubActivity;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.StreamServiceFooter;
import com.valrabex.photohub.stream.fragment.BaseStreamGridAdapter;
import com.valrabex.photohub.stream.fragment.IRequestAction;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.photogroup.PhotoGroupActivity;
import com.valrabex.photohub.stream.photoset.PhotoSetActivity;
import com.valrabex.photohub.stream.user.UserActivity;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.LockablePager;
import com.valrabex.photohub.util.LockableScrollView;
import com.valrabex.photohub.util.PreferencesUtil;
import com.valrabex.photohub.util.RobotoCondensedTypefaceSpan;
import com.valrabex.photohub.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the shared adapter's stream listener in onResume, so request callbacks
 * arrive here; of those callbacks only onAllRequestsComplete acts, by refreshing both adapters.
 */
@SuppressLint("NewApi")
public class StreamImageViewer extends SherlockActivity implements ActionBar.OnNavigationListener, IStreamListener {

	/*
	 * The adapter used for the viewer
	 */
	private BaseStreamGridAdapter mAdapter;

	/*
	 * The pager used for the viewer
	 */
	private LockablePager mPager;

	/*
	 * Footer Views
	 */
	private View layoutFooter;

	/*
	 * Header Views
	 */
	private View layoutHeader;
	
	/*
	 * The Name of the Author
	 */
	private TextView headerName;

	
	/*
	 * The pager adapter
	 */
	ContentPagerAdapter mContentPageAdapter;
	/**
	 * Application object from which onCreate reads the shared picture stream adapter;
	 * ContentPagerAdapter also uses its static URL lock, flag and set.
	 */
	private PhotoHubApplication mApplication;
	
	/**
	 * Page listeners notified from the pager callbacks set up in onCreate, each only for images
	 * whose stream service id equals the listener's service id.
	 */
	private ArrayList<OnPageImageChangeListener> mListeners = new ArrayList<OnPageImageChangeListener>();
	
	/*
	 * ActionBar Options
	 */
	Menu mMenu;
	
	/**
	 * Action bar toggle state used only on systems without a native action bar, where each tap on
	 * an image flips it; it starts false because onCreate hides the bar.
	 */
	private boolean showActionBar= false;
	
	/**
	 * Status bar height in pixels, taken from the top of the visible display frame;
	 * instantiateItem uses it only once mStatusBarHeightSet is true and otherwise estimates 25 dp.
	 */
	private int mStatusBarHeight;
	private boolean mStatusBarHeightSet = false;
	
	/**
	 * Sets the action bar icon asynchronously
	 */
	private void setActionBarIcon(StreamImage pImage){
		
		/*
		 * Set Icon
		 */
		Runnable r = new Runnable()
		{
			// Runs off the UI thread because it downloads the owner's display picture through the
			// disk cache, whose size comes from the preferences.
			public void run()
			{
				
				Bitmap mBitmap;
				try {

					String url = pImage.getUser().getDisplayPicUrl();

					mBitmap = BitmapDecoder.decodeSampledBitmapFromFile(BitmapDownloader.downloadBitmap(getApplicationContext(), url, "http", PreferencesUtil.getExternalDiskCacheSizeInMb(getApplicationContext())), 100, 100);
					// Scaling after the sampled decode fixes the icon at exactly 100 by 100
					// pixels, whatever size the decode returned.
					mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);

					final BitmapDrawable drawable = new BitmapDrawable(getResources(), mBitmap);
					
					// Action bar views may only be touched on the UI thread. A download that ends
					// after the user paged on is not shown.
					runOnUiThread(new Runnable() {
						
						public void run() {
							if (mAdapter.getItem(mPager.getCurrentItem()) == pImage) {
								getSupportActionBar().setIcon(drawable);
							}
						}
					});
					
				} catch (IOException e) {
					
					// Any failure only prints a stack trace, and the action bar keeps whatever
					// icon it already had.
					e.printStackTrace();
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		};

		// A new thread is started on every call, so several can run when pages change quickly; the
		// identity check on the UI thread lets only the current image's icon through.
		Thread t = new Thread(r);
		t.start();
		
	}

	/**
	 * Updates the action bar with new info
	 * @param pImage
	 */
    private void updateActionBar(StreamImage pImage){
    	
        // The icon appears later than the title, and only while its image is still the shown one.
        setActionBarIcon(pImage);
        
        /*
         * Get the span and update
         */
        SpannableString s = new SpannableString(pImage.getUser().getName());		
 		// The title is the image owner's name, with the condensed typeface span covering the whole
 		// string.
 		s.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s.length(),
 		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         getSupportActionBar().setTitle(s);
 		
		if(pImage.getServiceData() == null){
			
			throw new IllegalAccessError();
			
		}
         
         // A non-null subtitle on the image itself takes priority over the service data. It is
         // shown only when non-empty, and the album option is hidden in both cases; an empty
         // string leaves the previous subtitle in place.
         if(pImage.getSubtitle() != null){
 		
        	if(!pImage.getSubtitle().equals("")){
     			
         		SpannableString s2 = new SpannableString(pImage.getSubtitle());		
         		s2.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s2.length(),
         				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         		getSupportActionBar().setSubtitle(s2);
        		
        	}
         	
         	// hide the photo album option
         	hideOption(R.id.album);
         	
         } else if(pImage.getServiceData().hasSubtitleExtra() == true){
 			
         	// The service data's subtitle is used only when it is flagged and non-empty. Only this
         	// branch offers the album option, which opens the group that the service data names.
         	if(pImage.getServiceData().getSubtitle().length() != 0){
 				
         		SpannableString s2 = new SpannableString(pImage.getServiceData().getSubtitle());		
         		s2.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s2.length(),
         				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         		getSupportActionBar().setSubtitle(s2);
 				
         		// show the photo album option
        		showOption(R.id.album);
             	
         	} else {
         		
        		// Set the Subtitle and hide the photo album option
                getSupportActionBar().setSubtitle(null);
             	hideOption(R.id.album);
         		
         	}
         	
         } else {

        	// Set the Subtitle and hide the photo album option
            getSupportActionBar().setSubtitle(null);
         	hideOption(R.id.album);
         	
         }
    }
	
	
	 /*
	  * Measures the status bar height
	  */
	 private void setTitleSize(){
		  
		 // The top of the window's visible frame is the space the status bar takes above it. The
		 // pager's global layout listener calls this method, so it measures again on every layout
		 // pass.
		 Rect rect = new Rect();
		    Window win = getWindow();  // Get the Window
		    win.getDecorView().getWindowVisibleDisplayFrame(rect);

		    // Get the Status Bar height
		    int statusBarHeight = rect.top;

		    win.findViewById(android.R.id.content).getTop();
		    
		    mStatusBarHeight = statusBarHeight;
		    mStatusBarHeightSet = true;

	 }
	 
	/**
	 * Runs a 350 ms linear alpha animation on the footer and sets its final visibility only when
	 * the animation ends; fading out leaves it INVISIBLE, so it keeps its layout space.
	 */
	private void fadeFooter(boolean pFadeIn){
		
		if(pFadeIn == true){
			
        	Animation fadeIn = new AlphaAnimation(0, 1);
       
    		fadeIn.setInterpolator(new LinearInterpolator());
        	fadeIn.setDuration(350);
        	
        	AnimationSet animation = new AnimationSet(false);
        	animation.addAnimation(fadeIn);
        	animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// The animation itself does not change the view's visibility, so the fade-in
					// must set VISIBLE here for the footer to stay shown after the 350 ms.
					layoutFooter.setVisibility(View.VISIBLE);
					
				}
			});
        	layoutFooter.startAnimation(animation);
		} else {
			
        	Animation fadeOut = new AlphaAnimation(1, 0);
       
    		fadeOut.setInterpolator(new LinearInterpolator());
        	fadeOut.setDuration(350);
        	
        	AnimationSet animation = new AnimationSet(false);
        	animation.addAnimation(fadeOut);
        	animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutFooter.setVisibility(View.INVISIBLE);
					
				}
			});
        	layoutFooter.startAnimation(animation);
			
		}
		
	}
	
 	@Override
 	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
 	
 		// Navigation list selections are not handled; returning false reports that.
 		return false;
 	}

 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 	    // The menu is kept so that hideOption and showOption can change items later; calls made
 	    // before it is stored change nothing.
 	    mMenu = menu;
 		MenuInflater inflater = getSupportMenuInflater();
 		inflater.inflate(R.menu.viewer, menu);
 		return true;
 	}
 
	@Override
	protected void onStart() {
		
		super.onStart();
		
	}

 	@Override
 	protected void onResume() {
 	    // Registers this activity for the shared adapter's request callbacks on every resume, so
 	    // onAllRequestsComplete can refresh the pager.
 	    mAdapter.setStreamListener(this);
 		
 		super.onResume();
 	}
 	
 	@Override
 	public boolean onPrepareOptionsMenu(Menu menu) {
 
 		/**
 		 * We can add or remove menu items here before the menu is created. This may be to update the option menu depending
 		 * on the user state or whatever.
 		 */
 		
 		if(getSupportActionBar().getSubtitle() == null){
 		
 			// hide the photo album option
 			hideOption(R.id.album);
 			
 		}
 		
 		// The album option is also hidden when the current image's retrieval service has no photo
 		// groups, or when the image's extras flag it as a media set. These checks only ever hide
 		// the item.
 		if(mAdapter != null){
 	 		// Uses the current page.
 	 		int position = mPager.getCurrentItem();
 	 		
 	 		StreamImage image = (StreamImage) mAdapter.getItem(position);
 	 		
 	 		if(!image.getStreamService().getRetrievalService().hasPhotoGroups()){
 	 			hideOption(R.id.album);
 	 		}
 	 		
 	 		if(image.getExtras() != null){
 	 	 		if(image.getExtras().getBoolean("pMediaSet", false) == true){
 	 	 			
 	 	     		hideOption(R.id.album);
 	 	     		
 	 	 		}
 	 		}
 		
 		}
 		
 		return super.onPrepareOptionsMenu(menu);
 	}
 
 	/**
 	 * Both helpers do nothing while mMenu is null; findItem is expected to find the id in the
 	 * inflated viewer menu.
 	 */
 	private void hideOption(int id){
 	    if(mMenu != null){
 	        MenuItem item = mMenu.findItem(id);
 	        item.setVisible(false);
 	    }
 	}

 	private void showOption(int id){
 	    if(mMenu != null){
 	        MenuItem item = mMenu.findItem(id);
 	        item.setVisible(true);
 	    }
 	}
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 
 		// Set when one of the three items below handled the click; if none did, the superclass
 		// handles the item.
 		boolean mProceed = false;
 		
 		if(item.getItemId() == android.R.id.home){
 			
			// Up returns to the main activity. CLEAR_TOP with SINGLE_TOP reuses an existing
			// instance and finishes the activities above it, instead of stacking a new one.
			Intent intent = new Intent(this, PhotoHubActivity.class);
			intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(intent);
			
			mProceed = true;
 		}
 		
 		if(item.getItemId() == R.id.user){
 			
 			int position = mPager.getCurrentItem();
 			
 			StreamImage image = (StreamImage) mAdapter.getItem(position);
 			
 			Intent i = new Intent(this, UserActivity.class);
 			// Both extras identify the owner of the page on screen: the service id, and the user's
 			// id on that service.
 			i.putExtra("ServiceID", image.getStreamService().getID());
 			i.putExtra("UserID", image.getUser().getServiceUserID(image.getStreamService()));
 	    			
 			startActivity(i);
 			
 			mProceed = true;
 			
 		}

 		if(item.getItemId() == R.id.album){
 			
 			/**
 			 * Already existing album, so proceed with intent to display
 			 */
 			int position = mPager.getCurrentItem();
 			StreamImage image = (StreamImage) mAdapter.getItem(position);
 			
 			Intent i;
 			
			if(image.getServiceData().getExtras() == null){
				
				throw new IllegalAccessError();
				
			}
 			// An image without an extras bundle is no media set; media-set images open a photo
 			// set named by the image subtitle, and others open a photo group named by the service
 			// data's "name" extra.
 			if(image.getExtras() != null && image.getExtras().getBoolean("pMediaSet", false) == true){
 				
				i = new Intent(this, PhotoSetActivity.class);
				i.putExtra("ePhotoGroupName", image.getSubtitle());
 			
 			} else {
 				
				i = new Intent(this, PhotoGroupActivity.class);
				i.putExtra("ePhotoGroupName", image.getServiceData().getExtras().getString("name"));
 				
 			}
			// Both target screens get the service data's whole extras bundle plus the service and
			// user ids, like the user screen does.
			i.putExtra("ePhotoGroupExtras", image.getServiceData().getExtras());
			i.putExtra("ServiceID", image.getStreamService().getID());
			i.putExtra("UserID", image.getUser().getServiceUserID(image.getStreamService()));

			startActivity(i);

 			mProceed = true;
 			
 		}

 		return mProceed ? mProceed : super.onOptionsItemSelected(item);
 		
 		
 	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		// Without a native action bar, the bar is laid over the content, so hiding and showing it
		// does not resize the pager.
		if(!Utils.hasActionBar())
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.image_viewer_main);
		// Index of the page to open; it defaults to 1 when the starting intent carries no
		// position.
		int position = getIntent().getIntExtra("position", 1);
		mPager = (LockablePager) findViewById(R.id.pager);
		// Each layout pass measures the status bar again, so pages built afterwards size
		// themselves from the measured height instead of the 25 dp estimate.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				setTitleSize();
				
			}
		});

		
		/*
		 * Initialize ActionBar
		 */
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg_overlay));
		
		// In systems that use Honeycomb or higher, dim the system bars
		if(Utils.hasActionBar())
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); // dim system bars
		
		/*
		 * Hide ActionBar
		 */
		getSupportActionBar().hide();
		
		// Set listener for ui change, when elements on the screen are hidden or visible. Each phone's manufacturer would have it's own deviation on how this works
		if(Utils.hasActionBar()){
			// The low-profile flag drives the chrome: when it is set, the action bar hides and the
			// footer fades out; when it is cleared, both come back. On these systems a tap on an
			// image only flips the flag and leaves the rest to this listener.
			mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int vis) {
					
				if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			
					// System elements are hidden, so hide the ActionBar
					getSupportActionBar().hide();
		            fadeFooter(false);
			
				} else {
			
					// System elements are shown, so show the ActionBar

					getSupportActionBar().show();
		            fadeFooter(true);
			
				}
				}
			});
		}

		mApplication = (PhotoHubApplication) getApplication();
		// With no shared adapter the activity finishes and no pages are built; otherwise page
		// positions map one to one onto the adapter's items.
		mAdapter = mApplication.getPictureStreamLink();
		
        if(mAdapter == null)
        	
        	finish();
        
        else {
		
        	mContentPageAdapter = new ContentPagerAdapter(mAdapter);
        	mPager.setAdapter(mContentPageAdapter);
			// The page change listener is attached further down, so the start page's action bar is
			// filled by the direct updateActionBar call below rather than by onPageSelected.
			mPager.setCurrentItem(position);
			
			User user = ((StreamImage) mAdapter.getItem(position)).getUser();
		
	        if(!((StreamImage) mAdapter.getItem(position)).getStreamService().getRetrievalService().hasPhotoGroups()){
	    		hideOption(R.id.album);
	        }
	        
	        updateActionBar(((StreamImage)mAdapter.getItem(position)));
			
		 	headerName = ((TextView) findViewById(R.id.header_name));
			headerName.setText(user.getName());
			 
	        
	        StreamImage image = (StreamImage) mAdapter.getItem(position);
	 		
	 		if(image.getExtras() != null){
	 	 		if(image.getExtras().getBoolean("pMediaSet", false) == true){
	 	 			
	 	     		hideOption(R.id.album);
	 	     		
	 	 		}
	 		}
	 		
	 		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrollStateChanged(int id) {

				}
				
				@Override
				public void onPageScrolled(int position, float positionIncOffset, int posOffsetPx) {		
					
					
					/**
					 * Attempt to call the listeners of the Pager, in case
					 * something binded has to change properties according to
					 * the scroll position
					 */
					StreamImage image = (StreamImage) mAdapter.getItem(position);
					// Scroll events carry the index of the leftmost visible page, so only
					// listeners matching that image's service id receive them.
					for(int i = 0; i < mListeners.size(); i++){

						if(image.getStreamService().getID() == mListeners.get(i).getServiceId()){
							
							mListeners.get(i).onPageScrolled(position, positionIncOffset, posOffsetPx);
							
						}
					}
					
				}
				
				@Override
				public void onPageSelected(int position) {
					
					// grab the selected image and update the title/icon
					StreamImage image = (StreamImage) mAdapter.getItem(position);

					updateActionBar(image);

					// The header name follows the selected image's owner, in the same way as the
					// action bar title.
					headerName.setText(image.getUser().getName());
					
					/**
					 * Calls the respective onPageSelected listeners
					 */
					for(int i = 0; i < mListeners.size(); i++){

						if(image.getStreamService().getID() == mListeners.get(i).getServiceId()){
							
							mListeners.get(i).onPageSelected(position);
							
						}
					}
					    	        	
	 	        	ViewerExtras extras = image.getServiceData();
	 	        	
	 	        	extras.hasSubtitleExtra();

	 	}});
		}

		// The header starts GONE and the footer INVISIBLE; the footer only appears through
		// fadeFooter.
		layoutHeader = findViewById(R.id.include_header);
		layoutHeader.setVisibility(View.GONE);
		layoutFooter = findViewById(R.id.include_footer);
		layoutFooter.setVisibility(View.INVISIBLE);

	}	
    
	@Override
	protected void onPause() {
		// Cancels every task of the application's image fetcher whenever the viewer is paused.
		PhotoHubApplication.getImageFetcher(this).cancelAllTasks();
		super.onPause();
	}
	
    /**
     * Rebuilds the footer row: it clears the root layout and inflates one image view for each
     * footer item.
     */
    private void populateFooter(StreamServiceFooter pFooter){
    	
    	LinearLayout root = (LinearLayout) layoutFooter.findViewById(R.id.footer_item_root);
    	root.removeAllViews();
    	
    	ArrayList<StreamServiceFooter.StreamServiceFooterItem> footerItems = pFooter.getItems();
    	
    	for(int i = 0; i < footerItems.size(); i++){
    		
    		if(mAdapter == null){
    			
    			throw new IllegalAccessError();
    			
    		}
    		
			// The inflater comes from the grid adapter's activity rather than from this activity.
			LayoutInflater inflater = (LayoutInflater)mAdapter.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageView footerItemView = (ImageView) inflater.inflate(R.layout.image_viewer_footer_item, null);
    		
			footerItemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			
			root.addView(footerItemView);
    		
    	}
    	
    }

	/**
	 * Builds pages from the shared adapter's items by position. The count is read live from that
	 * adapter, so the pager needs notifyDataSetChanged after new items arrive.
	 */
	private class ContentPagerAdapter extends PagerAdapter{
	
	    BaseStreamGridAdapter mAdapter;
	    
		public ContentPagerAdapter(BaseStreamGridAdapter pAdapter) {
			
			mAdapter = pAdapter;
			
			// Turns on the application's URL-locking mode, which makes instantiateItem record each
			// page's URLs.
			PhotoHubApplication.mCleanLockActive = true;
			
		}

	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View, int, java.lang.Object)
	     */
	    public void destroyItem(View collection, int position, Object object) {
		// Cancels the pending load for the page's image view before recycling its bitmap drawable
		// and clearing it, so work for the view stops before its bitmap is freed; then the page is
		// removed from the pager.
		View        view = (View)object;
		GestureImageView imageView = (GestureImageView) ((RelativeLayout) view).findViewById(R.id.image);
		mAdapter.getImageFetcher().cancelWork(imageView);
		ImageLoader.AsyncBitmapDrawable draw = (ImageLoader.AsyncBitmapDrawable) imageView.getDrawable();
		draw.recycle();
		imageView.setImageDrawable(null);
		
		((ViewPager) collection).removeView(view);
	    }
	 
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#finishUpdate(android.view.View)
	     */
	    public void finishUpdate(View container) {}
	 
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#getCount()
	     */
	    public int getCount() {
	    	
	    	// The page count always equals the shared adapter's current item count.
	    	return mAdapter.getCount();
	    }
	 
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.View, int)
	     */
	    public Object instantiateItem(View collection, int position) {
	    	StreamImage image = (StreamImage) mAdapter.getItem(position);
			
			/*
			 *  Get action bar height
			 */
			int abHeight;
			
	        // The action bar height comes from the theme's actionBarSize attribute when it
	        // resolves; if it does not resolve, or reading the dimension throws, 50 dp is used
	        // instead.
	        TypedValue tv = new TypedValue();
	        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	        {
	        	try {

		            abHeight = getResources().getDimensionPixelSize(tv.resourceId);

	        	} catch (Exception e){

		            abHeight = Utils.getDpPixels(StreamImageViewer.this, 50);
	        		
	        	}
	        }
	        else
	        {
	            abHeight =  Utils.getDpPixels(StreamImageViewer.this, 50);
	        }
	        final int actionBarHeight = abHeight;
			
			// Get ActionBar height and StatusBarHeight from window
			int tmpWindowHeight;
			if(mStatusBarHeightSet){
				// The image area is the screen height minus the status bar and action bar: a 1280
				// px screen with a 50 px status bar and a 96 px action bar gives 1134 px.
				tmpWindowHeight = (getWindowManager().getDefaultDisplay().getHeight() - mStatusBarHeight - actionBarHeight);
			} else {
				// Calculate manually
				int statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
				tmpWindowHeight = (getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight - actionBarHeight);
			}
			final int windowHeight = tmpWindowHeight;
			
			final int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
			
			/*
			 * Take the first small and the first large image URL
			 */
			String data = image.getSmallImageUrls(windowWidth, windowHeight).get(0);
			// Index 0 of each list is taken, so the image must supply at least one small and one
			// large URL for these sizes.
			String bigData = image.getLargeImageUrls(windowWidth, windowHeight).get(0);

	    	
			/**
			 * Only clean up images if urls have been locked
			 */
			if(PhotoHubApplication.mCleanLockActive){ 
				
				/**
				 * Lock the Urls
				 */
				PhotoHubApplication.mUrlLock.lock();

				/**
				 * Prevent cleaning out of urls, after lock was active as now
				 */
				if(PhotoHubApplication.mCleanLockActive){

					// The flag is checked again while holding the lock, in case it changed between
					// the unlocked check and lock(); URLs are added only while it is still set,
					// and the unlocked check skips locking entirely when the mode is off.
					PhotoHubApplication.mLockedUrls.add(data);
					PhotoHubApplication.mLockedUrls.add(bigData);
					
				}
			
				/**
				 * Unlock Urls
				 */
				PhotoHubApplication.mUrlLock.unlock();
				
			}
			
			// Maps each URL to a stage, 1 for the small image and 2 for the large one.
			// onImageLoaded receives the stage; if both URLs are the same string, the map holds a
			// single entry with stage 2.
			final Map<String, Integer> imageMap = new HashMap<String, Integer>();
			
			imageMap.put(data, 1);
			imageMap.put(bigData, 2);
	    	
			LayoutInflater inflater = (LayoutInflater)mAdapter.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The page is inflated without a parent; the pager adds it at the end of this method.
			View convertView = inflater.inflate(R.layout.viewer_image, null);
			final LockableScrollView scrollView = (LockableScrollView) convertView.findViewById(R.id.scrollroot);
			scrollView.setScrollingEnabled(false);
			
			final LinearLayout bottomBar = (LinearLayout) convertView.findViewById(R.id.service_buttons);
			
			final ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.loading);
			pb.setVisibility(View.VISIBLE);
			final GestureImageView imageView = (GestureImageView) convertView.findViewById(R.id.image);

			final RelativeLayout imageRoot = (RelativeLayout) convertView.findViewById(R.id.rootimage);
			// The image root and image view start at full height, including the action bar's
			// space, to match the hidden bar; on older systems the tap toggle shrinks them by
			// actionBarHeight while the bar shows.
			imageRoot.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, windowHeight + (actionBarHeight)));
			
			final RelativeLayout imageOverlay = (RelativeLayout) convertView.findViewById(R.id.overlayroot);
			
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(windowWidth, windowHeight + actionBarHeight));
			imageView.setClickable(true);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
			        if (Utils.hasActionBar())
			        {
						// On newer systems the tap only flips the low-profile flag and the bottom
						// bar; the pager's visibility listener then hides or shows the action bar
						// and the footer.
						int vis = mPager.getSystemUiVisibility();
						
						if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			
							// System elements are hidden, so show the ActionBar
		
							mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); // show system bars
							bottomBar.setVisibility(View.VISIBLE);
							
						} else {
				
							// System elements are shown, so hide the ActionBar
					         
							mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); // dim system bars
							bottomBar.setVisibility(View.GONE);
						}
					}
			        else
			        {
			        	/*
			        	 * Older versions, toggle the ActionBar
			        	 */
			        	if(!showActionBar){

			        		// Older systems toggle the bar directly and give the image area
			        		// actionBarHeight less height while it shows, then redraw the gesture
			        		// view at its new size.
			        		showActionBar = true;
			        		getSupportActionBar().show();
			        		bottomBar.setVisibility(View.VISIBLE);
							
							imageRoot.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, windowHeight));

							/*
							 * Make the overlay images visible
							 */
							imageOverlay.setVisibility(View.VISIBLE);

	        				imageView.setLayoutParams(new RelativeLayout.LayoutParams(windowWidth, windowHeight));
	        				imageView.redraw();
	        				
	        			} else {
	        				
	        				showActionBar = false;
	        				getSupportActionBar().hide();
	        				bottomBar.setVisibility(View.GONE);


							imageRoot.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, windowHeight + actionBarHeight));
							
							/*
							 * Make the overlay images invisible
							 */
							imageOverlay.setVisibility(View.INVISIBLE);

	        				imageView.setLayoutParams(new RelativeLayout.LayoutParams(windowWidth, windowHeight + actionBarHeight));
	        				imageView.redraw();
	        				
	        				
	        			}
			        }
				}
				
			});
			imageView.setGestureImageViewListener(new GestureImageViewListener() {
				
				@Override
				public void onTouch(float x, float y) {
				}
				
				// Runs on each scale change; because paging locks while the image is zoomed or off
				// centre, swipes stay with the image view until it returns to its starting scale,
				// compared by exact float equality.
				@Override
				public void onScale(float scale) {
					// Only allow paging while the image is unzoomed and centered
					if(imageView.getStartingScale() == imageView.getScale() && imageView.isCentered()){

						mPager.setPagingEnabled(true);						
					} else {

						mPager.setPagingEnabled(false);						
						
					}
				}
				
				@Override
				public void onPosition(float x, float y) {
				}
			});
			
			
			mAdapter.getImageFetcher().loadImage(imageView, imageMap, windowHeight, new ImageLoaderListener() {
				
				@Override
				public void onImageLoaded(int pStateLevel) {
					
					// Stage 1, the small image, leaves the spinner showing; it hides only once the
					// large image of stage 2 has loaded.
					if(pStateLevel == 2){

						pb.setVisibility(View.GONE);
						
					}
				}
				
				// Set once the failed load was tried again, so it is tried only once more.
				private boolean mRetried = false;

				@Override
				public void onImageLoadFailed(int pStateLevel) {
			        Log.e("PhotoHub", "Image Failed.");
			    	// Retries once right away after a collection with this same listener, at the
			    	// same size as the first call.
			    	if(!mRetried){
			    		mRetried = true;
			    		System.gc();
			
			    		mAdapter.getImageFetcher().loadImage(imageView, imageMap, windowHeight, this);
			    	}
				
				}
			});
			
			// Asks the stream for more items whenever a page among the last seven is built: with
			// 30 items, positions 23 to 29 each trigger a request.
			final Boolean doesProceed = position >= (mAdapter.getCount() - 7) ? true : false;

			if(doesProceed){
				mAdapter.requestImages();
				
			}

			((ViewPager) collection).addView(convertView);
		    return convertView;
	    	
	    }
	 
	
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	     */
	    public boolean isViewFromObject(View view, Object object) {
		// Each page object is the inflated root layout itself, so a page matches its view by
		// identity.
		return view == ((RelativeLayout) object);
	    }
	 
	 
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#restoreState(android.os.Parcelable, java.lang.ClassLoader)
	     */
	    public void restoreState(Parcelable parecelable, ClassLoader classloader) {
	 
	    }
	 
	 
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#saveState()
	     */
	    public Parcelable saveState() {
	    	// No pager state is saved, so nothing is restored on recreation; the start page comes
	    	// from the intent instead.
	    	return null;
	    }
	 
	 
	    /*
	     * (non-Javadoc)
	     * @see android.support.v4.view.PagerAdapter#startUpdate(android.view.View)
	     */
	    public void startUpdate(View container) {
		 
	    }
	}
	
	/**
	 * Interface for all information for the ImageViewer element in the lower ActionBar
	 *
	 */
	public interface ViewerExtras {

		/**
		 * Per-image data supplied by the service. updateActionBar reads hasSubtitleExtra and
		 * getSubtitle for the subtitle, and the album item passes getExtras to the screen it
		 * opens, taking the group name from its "name" string.
		 */
		public boolean hasSubtitleExtra();
		public Object getExtrasObject();
		public String getSubtitle();
		public Bundle getExtras();
		
	}
	
	/**
	 * Page callbacks filtered by service. The pager listener forwards onPageSelected and
	 * onPageScrolled only when the image's service id equals getServiceId, and it does not forward
	 * onPageScrollStateChanged.
	 */
	public abstract class OnPageImageChangeListener{
		
		int mServiceId;
		
		public OnPageImageChangeListener(int pServiceId) {
			
			mServiceId = pServiceId;
			
		}
		
		public int getServiceId(){
			
			return mServiceId;
			
		}

		public abstract void onPageSelected(int position);
		public abstract void onPageScrolled(int position, float positionIncOffset, int posOffsetPx);
		public abstract void onPageScrollStateChanged(int id);
	
	}

	/**
	 * Per-service request callbacks are left empty; only the completion of all requests changes
	 * the viewer.
	 */
	@Override
	public void onRequestComplete(StreamService pStreamService) {
		
	}

	@Override
	public void onRequestItems() {
		
	}

	@Override
	public void onAllRequestsComplete() {
		Log.e("PhotoHub", "All Requests Complete");
		mAdapter.notifyDataSetChanged();
		// Notifying the pager adapter makes the pager read getCount again, which now includes any
		// items the requests added.
		mContentPageAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onNoContentAvailable(StreamService pStreamService) {
		
	}

	@Override
	public void onIOException(StreamService pStreamService,
			IRequestAction pRequestAction, IOException pException) {
		
	}

	@Override
	public void onException(StreamService pStreamService,
			IRequestAction pRequestAction, Exception pException) {
		
	}

	@Override
	public void onAllContentUnavailable() {
		
	}

	@Override
	public void displayErrorNotification(StreamService pStreamService,
			IRequestAction pRequestAction, int pImageResource, String pMessage,
			String pActionMessage) {
		
	}

}
