/*
 * Keeps process-wide state for the app. On the first initializeCheck, it opens the database to
 * load every stream service into mServices, builds a shared thread pool on a bounded queue, loads
 * the fonts and runs a one-time migration. Most accessors call initializeCheck first, and each
 * database access is wrapped in an open/close pair around the table calls. Static members provide
 * a lazily built ImageLoader and a counter that clears the locked URL list once the last cleaner
 * finishes. Plain setter/getter pairs pass an image and adapters from one screen to another.
 */
package com.valrabex.photohub;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.torvania.util.BitmapDownloader;
import com.valrabex.torvania.util.CompatibleAsyncTask;
import com.valrabex.photohub.database.DatabaseAdapter;
import com.valrabex.photohub.search.SearchActivity;
import com.valrabex.photohub.search.SearchFriend;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.BaseStreamGridAdapter;
import com.valrabex.photohub.stream.user.UserPhotoGroupFragment;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoHubApplication extends Application
{
	
	private DatabaseAdapter mDatabaseAdapter;
	private ArrayList<StreamService> mServices;
	private StreamImage mImage;
	private BaseStreamGridAdapter mLinkedStream;
	private UserPhotoGroupFragment.PhotoGroupAdapter mSavedPhotoGroupAdapter;
	
	/**
	 * Bounded queue shared by the first pool and by any pool rebuilt in getThreadPool.
	 */
	private static ArrayBlockingQueue<Runnable> mQueue;
	public static final String IMAGE_SPARK_CACHE_NAME = "http";
	
	public static boolean mCleanLockActive = false;
	/**
	 * Cleared, together with mCleanLockActive, when numCleaning falls back to zero in
	 * doneCleaning.
	 */
	public static ArrayList<String> mLockedUrls = new ArrayList<String>();
	public static ReentrantLock mUrlLock = new ReentrantLock();
	public static int numCleaning = 0;
	
	private static ThreadPoolExecutor mThreadPoolExecutor;
	private static ImageLoader mImageFetcher;
	private static final int THREAD_POOL_CORE_SIZE = 2;
	private static final int THREAD_POOL_MAX_SIZE = 3;
	private static final int THREAD_POOL_KEEP_ALIVE_IN_SECONDS = 2;
	
	public static boolean DEBUG = true;
	
	private boolean initialized = false;
	
	boolean isGettingFriends = false;
	
	/**
	 * Both counters synchronize on the class. Example: two cleaners raise numCleaning to 2, the
	 * first doneCleaning leaves 1 and keeps the lock, and the second reaches 0 and clears the URL
	 * list.
	 */
	public synchronized static void setCleaning()
	{
		numCleaning++;
	}
	
	public synchronized static void doneCleaning()
	{
		numCleaning--;
		if (numCleaning == 0)
		{
			mCleanLockActive = false;
			mLockedUrls.clear();
		}
	}
	
	/**
	 * initialize must have run, or the field is null here. A shut-down pool is replaced by one on
	 * the same queue, with a maximum of THREAD_POOL_MAX_SIZE (3) threads instead of the initial 2.
	 */
	public static ThreadPoolExecutor getThreadPool()
	{
		if (mThreadPoolExecutor.isShutdown())
		{
			mThreadPoolExecutor = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_MAX_SIZE, THREAD_POOL_KEEP_ALIVE_IN_SECONDS, TimeUnit.SECONDS, mQueue);
		}
		return mThreadPoolExecutor;
	}
	
	public static ImageLoader getImageFetcher(Context pContext)
	{
		// Built once, from the application context and the empty_photo placeholder. The disk cache
		// size is read from preferences only at that first call; later calls ignore pContext.
		if (mImageFetcher == null)
		{
			mImageFetcher = new ImageLoader(pContext.getApplicationContext(), BitmapFactory.decodeResource(pContext.getApplicationContext().getResources(), R.drawable.empty_photo), IMAGE_SPARK_CACHE_NAME, PreferencesUtil.getExternalDiskCacheSizeInMb(pContext));
		}
		
		return mImageFetcher;
	}
	
	public static void resetImageLoader(Context pContext)
	{
		// After the downloader cache is cleared and the field is nulled, the next getImageFetcher
		// builds a new loader with the cache size current at that time.
		BitmapDownloader.resetCache();
		mImageFetcher = null;
	}
	
    @Override
    public void onCreate()
    {
    	// Initialization runs before super.onCreate, so state is ready before anything else in the
    	// process asks for it.
    	initializeCheck();
    	super.onCreate();
    }
    
    private void initializeCheck()
    {
		if (!initialized)
		{
			initialize();
		}
    }
    
    public void reset()
    {
    	// Only the flag is cleared; the next initializeCheck runs initialize again, replacing the
    	// queue, the pool and mServices, which drops any services added since.
    	initialized = false;
    }
    
    private void initialize()
    {        	
		//Initialize database
		
		mDatabaseAdapter = new DatabaseAdapter(this, this);
		mDatabaseAdapter.open();
		mDatabaseAdapter.close();
		
		// Capacity 800 with fair ordering; core and max are both 2 here, so the pool never grows
		// past two threads, and a task offered while the queue is full is rejected.
		mQueue = new ArrayBlockingQueue<Runnable>(800, true);
		mThreadPoolExecutor = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_CORE_SIZE, THREAD_POOL_KEEP_ALIVE_IN_SECONDS, TimeUnit.SECONDS, mQueue);

		//Get services on startup
		mDatabaseAdapter.open();
    	// Loads every stored service, authenticated or not; getAuthenticatedServices filters
    	// later.
    	mServices = mDatabaseAdapter.getServicesTable().getServices(this);
    	mDatabaseAdapter.close();
        
        initializeTypefaces();
        
        // Migration must follow the service load because it removes entries from mServices.
        checkForMigration();
		// Set last, so if any step above throws, the flag stays false and the next initializeCheck
		// tries again.
		initialized = true;
    }
    
    private void initializeTypefaces()
    {
    	Fonts.ROBOTO_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
    	Fonts.ROBOTO_CONDENSED = Typeface.createFromAsset(getAssets(), "fonts/roboto_condensed.ttf");
    	Fonts.ROBOTO_CONDENSED_BOLD = Typeface.createFromAsset(getAssets(), "fonts/roboto_boldcondensed.ttf");
    }
    
    public ThreadPoolExecutor getGlobalThreadPool()
    {
    	return mThreadPoolExecutor;
    }
    
    public void createServices()
    {
    	initializeCheck();
    }
    
    public ArrayList<StreamService> getAuthenticatedServices()
    {
    	initializeCheck();
    	// A new list on every call: changing it leaves mServices untouched, unlike getAllServices,
    	// which returns the live list.
    	ArrayList<StreamService> services = new ArrayList<StreamService>();
    	
    	for (int i=0; i < mServices.size(); i++)
    	{
    		if (mServices.get(i).getRetrievalService().isAuthenticated())
    		{
    			services.add(mServices.get(i));
    		}
    	}
    	
    	return services;
    	
    }
    
    public ArrayList<StreamService> getAllServices()
    {
    	return mServices;
    }
    
    public ArrayList<SearchFriend> getFriends()
    {
    	// No initializeCheck here, so this relies on initialization having already happened.
    	mDatabaseAdapter.open();
    	ArrayList<SearchFriend> names = mDatabaseAdapter.getUserTable().getFriendNames();
    	mDatabaseAdapter.close();
    	
    	return names;
    }
    
    public DatabaseAdapter getDatabaseAdapter()
    {
    	initializeCheck();
    	return mDatabaseAdapter;
    }
    
    public User getUser(int pServiceID, String pID)
    {
    	initializeCheck();
    	mDatabaseAdapter.open();
    	User u = mDatabaseAdapter.getUserTable().getUser(pServiceID, pID);
    	mDatabaseAdapter.close();
    	
    	return u;
    }
    
    public void updateFriends(final SearchActivity.SearchRequestListener pListener)
    {
    	//Get friends from server
		if (!isGettingFriends)
		{
			isGettingFriends = true;
	   		CompatibleAsyncTask<Void, Void, Void> task = new CompatibleAsyncTask<Void, Void, Void>()
			{

	    		@Override
	    		protected Void doInBackground(Void... params)
	    		{
	    			
	    			//get friends and all users here.
	    			for (int i = 0; i < getAuthenticatedServices().size(); i++)
	    			{
	    				getDatabaseAdapter().open();
		    			
		    			try
		    			{
		   					StreamService.FriendData friends = getAuthenticatedServices().get(i).getFriends();

	    					getDatabaseAdapter().getUserTable().validateServiceFriends(getAuthenticatedServices().get(i).getID(), friends.getFriends(), friends.getDisplayPictures());
		    			}
		    			catch (Exception e)
		    			{
		    				// A failing service reports onError, and the loop moves on to the next
		    				// one; finally closes the database on every pass.
		    				pListener.onError();
		    			}
		    			finally
	    				{
		    				getDatabaseAdapter().close();
	    				}
	    			}
	    			
	    			return null;
	    		}
	    		
	    		@Override
	    		protected void onPostExecute(Void result)
	    		{
	    			
	    			isGettingFriends = false;
	    			// Called once after the loop, even if onError was called for some services.
	    			pListener.onFriendGatherComplete();
	    		}
	    		
	    		
			};
			task.executeOnExecutor(getThreadPool());
		}
    }
    
    public User getUser(long pUserID)
    {
    	initializeCheck();
    	mDatabaseAdapter.open();
    	User u = mDatabaseAdapter.getUserTable().getUser(pUserID);
    	mDatabaseAdapter.close();
    	
    	return u;
    }
    
    public void createService(StreamService pStreamService)
    {
    	initializeCheck();

    	mDatabaseAdapter.open();
    	// The row id returned by the table becomes the service's id after a narrowing cast to int.
    	long serviceID = mDatabaseAdapter.getServicesTable().addService(pStreamService);
    	mDatabaseAdapter.close();
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Reset to false whenever a service is added.
        editor.putBoolean("pPopulatedFriends", false);
        editor.commit();

        
		pStreamService.setID((int)serviceID);

    	mServices.add(pStreamService);
    }
	
	public void removeService(StreamService pStreamService)
	{
		initializeCheck();
		mDatabaseAdapter.open();
		// The service row is deleted, then its users, and only then is the service removed from
		// the in-memory list.
		mDatabaseAdapter.getServicesTable().removeService(pStreamService);
		mDatabaseAdapter.getUserTable().removeUsers(pStreamService);
		mDatabaseAdapter.close();
		mServices.remove(pStreamService);
	}
	
	public void setPictureStreamLink(BaseStreamGridAdapter pPictureStream)
	{
		mLinkedStream = pPictureStream;
	}
	
	public BaseStreamGridAdapter getPictureStreamLink()
	{
		return mLinkedStream;
	}
	
	public void setStreamImage(StreamImage pImage)
	{
		mImage = pImage;
	}
	
	public StreamImage getStreamImage()
	{
		return mImage;
	}

	public void setSneakyAdapterSaveLink(UserPhotoGroupFragment.PhotoGroupAdapter pAdapter)
	{
		mSavedPhotoGroupAdapter = pAdapter;
	}
	
	public UserPhotoGroupFragment.PhotoGroupAdapter getSneakyAdapterSaveLink()
	{
		return mSavedPhotoGroupAdapter;
	}
	
	public ArrayList<StreamService> getServices(ArrayList<Integer> pServiceIDs)
	{
		initializeCheck();
		ArrayList<StreamService> services = new ArrayList<StreamService>();
		
		for (int i=0; i < pServiceIDs.size(); i++)
		{
			for (int j=0; j < mServices.size(); j++)
			{
				// The Integer unboxes for the comparison. Results follow pServiceIDs order: ids
				// [3, 1] over services 1, 2 and 3 give [service 3, service 1]; unknown ids are
				// skipped, and repeated ids repeat entries.
				if (mServices.get(j).getID() == pServiceIDs.get(i))
				{
					services.add(mServices.get(j));
				}
			}

		}

		
		return services;
	}
	
	public StreamService getService(int pServiceID)
	{
		StreamService service = null;
		for (int i=0; i < mServices.size(); i++)
		{
			// Returns the first service with a matching id, or null when none matches.
			if (mServices.get(i).getID() == pServiceID)
			{
				service = mServices.get(i);
				break;
			}
			
		}
		
		return service;
	}
	
	public static class Fonts {
		public static Typeface ROBOTO_LIGHT;
		public static Typeface ROBOTO_CONDENSED;
		public static Typeface ROBOTO_CONDENSED_BOLD;
	}
	
	public int getVersion()
	{
		int v = 0;
		try {
		    // Returns 0 if the package lookup fails.
		    v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return v;
	}
	
	public void checkForMigration()
	{    
	    // On first run of a versioned build, drop the first Facebook service and its users, from
	    // the database and from mServices
	    if (PreferencesUtil.getWorkingVersion(getApplicationContext()) == 0)
	    {
		    // Only the first Facebook service is removed, because of the break below.
		    for (int i=0; i < mServices.size(); i++)
			{
				if (mServices.get(i).getRetrievalService().getServiceType() == StreamService.SERVICE_ID_FACEBOOK)
		    	{
					mDatabaseAdapter.open();
					mDatabaseAdapter.getServicesTable().removeService(mServices.get(i));
					mDatabaseAdapter.getUserTable().removeUsers(mServices.get(i));
					mDatabaseAdapter.close();
		    
		    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				    SharedPreferences.Editor editor = prefs.edit();
				    editor.putBoolean("pPopulatedFriends", false);
				    editor.commit();
				    mServices.remove(i);
				    break;
		    	}
			}
	    }
	    
	    // Stored on every start. If getVersion fell back to 0, the migration above would run again
	    // on the next start.
	    PreferencesUtil.setWorkingVersion(this, getVersion());
	}
	
}
