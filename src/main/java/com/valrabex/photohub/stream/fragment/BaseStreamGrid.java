/*
 * A support-library fragment that shows a stream of images in a GridView, with each subclass
 * supplying the adapter and the grid options it needs. The adapter is kept across view recreation
 * in a retained fragment keyed by TAG, and this fragment is set back as its stream listener.
 * Stream callbacks from the adapter drive the two loading spinners, the grid's visibility, and
 * error notifications that lock the authenticated services until touched. A global layout listener
 * sizes items to the column width after each layout pass. cleanUp recycles visible thumbnails
 * under a shared application lock, skipping drawables whose URLs are locked.
 */
package com.valrabex.photohub.stream.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubActivity;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.util.PreferencesUtil;
import com.valrabex.photohub.util.RetainFragment;

import java.io.IOException;

public abstract class BaseStreamGrid extends Fragment
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IStreamListener {
		
	/**
	 * Public and non-final; the value in effect when onCreateView or resetGridAdapter runs is the
	 * key of the retained fragment holding the adapter, so instances with equal TAG values share
	 * that slot.
	 */
	public String TAG = "BaseStreamGrid";
	
    private StreamGridAdapter mAdapter;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private GridView mStreamGridView;
    
    private ProgressBar mInitialLoadingProgressBar;
    private ProgressBar mRequestMoreProgressBar;
    private LinearLayout mLargeNotificationLayout;
    private RelativeLayout mSmallNotificationLayout;
   
    private boolean mCustomColumnSet = false;
    private int mNumColumns = 0;

    /**
     * Set true by invalidateGrid and setNumColumns and read by the layout listener, where it
     * forces the item height to be recomputed even when the current height already matches.
     */
    private boolean invalidateGridProperties = false;
    private ViewTreeObserver.OnGlobalLayoutListener mGridLayoutListener;

    /**
     * Set by onRequestItems when nothing is displayed yet; onAllRequestsComplete uses it to pick
     * which spinner to hide, then clears it.
     */
    boolean isFirstRequest = false;
	
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedState) {	
        View streamLayout = pLayoutInflater.inflate(R.layout.image_grid_fragment, pContainer, false);
        
        mStreamGridView = (GridView) streamLayout.findViewById(R.id.gridView);
        mInitialLoadingProgressBar = (ProgressBar) streamLayout.findViewById(R.id.loading);
        mRequestMoreProgressBar = (ProgressBar) streamLayout.findViewById(R.id.loadmore);
        
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        
        initializeNotificationLayouts(streamLayout);

        RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(getActivity().getSupportFragmentManager(), TAG);
        
        // On recreation the adapter held by the retained fragment is reused with its items, and
        // its listener is pointed at this new fragment instance so callbacks reach the current
        // views.
        if(pSavedState != null) {
        	mAdapter = (StreamGridAdapter) retainFragment.getObject();
            if(mAdapter != null) {
            	mAdapter.setStreamListener(this);
            }
        }
        
        // Covers both a first creation and a recreation where the retained fragment held no
        // adapter; the new adapter is stored so a later recreation can reuse it.
        if(pSavedState == null || mAdapter == null) {
        	// No saved state or no retained adapter, so create a new one
        	mAdapter = initializeStreamGridAdapter();        
            retainFragment.setObject(mAdapter);
        }
                
        initializeGrid();
        
        // A reused adapter that already holds items is not asked to fetch again.
        if(mAdapter.getCount() == 0) {    
            mAdapter.requestImages();
        }
        
        mAdapter.notifyDataSetChanged();
        
        return streamLayout;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Ads are loaded from the inflated view before the superclass call.
    	loadAds(view);
    	super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    }
    
    /**
     * Replaces the adapter with a fresh one from the subclass, stores it in the retained fragment
     * so recreation picks it up, and rebinds the grid; images are requested only if the new
     * adapter starts empty.
     */
    public void resetGridAdapter() {
    	mAdapter = initializeStreamGridAdapter();
    	mAdapter.setStreamListener(this);
        RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(getActivity().getSupportFragmentManager(), TAG);
        retainFragment.setObject(mAdapter);
        initializeGrid();
        invalidateGrid();
        
        if(mAdapter.getCount() == 0) {    
            mAdapter.requestImages();
        }
    }
    
    public void initializeGrid() {
    	// The listener of an earlier call is removed, so resetGridAdapter leaves one listener on the
    	// GridView.
    	mStreamGridView.getViewTreeObserver().removeGlobalOnLayoutListener(mGridLayoutListener);
    	mGridLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a width of 1080 with 3 columns and a spacing of 8 gives 1080 / 3 - 8 =
                // 352, so an item height of 352 with the flag clear leaves the size as it is.
                final boolean changed = invalidateGridProperties;
                boolean notify = false;
                if (!changed && mAdapter.getItemHeight() == mStreamGridView.getWidth() / mAdapter.getNumColumns() - mImageThumbSpacing) {
                    // Item height already fits; only lay out if no columns are set yet
                    if (mAdapter.getNumColumns() == 0) {
                        notify = true;
                    }
                } else {
                    // Grid properties changed or item height does not fit the columns
                    notify = true;
                }
                if (notify) {
                    int numColumns = mAdapter.getNumColumns();
                    // With zero columns no width can be derived, so the adapter is left unchanged.
                    if (numColumns > 0) {
                        // Each item is made square: its height equals the column width less the
                        // spacing.
                        final int columnWidth = (mStreamGridView.getWidth() / numColumns) - mImageThumbSpacing;
                        mAdapter.setNumColumns(numColumns);
                        mAdapter.setItemHeight(columnWidth);
                    }
                }
            }
        };
        mStreamGridView.getViewTreeObserver().addOnGlobalLayoutListener(mGridLayoutListener);
        
        // The adapter is bound before invalidateGrid so the subclass options and the notify act on
        // the grid that shows it.
        mStreamGridView.setAdapter(mAdapter);
        mStreamGridView.setOnItemClickListener(this);
        mStreamGridView.setOnItemLongClickListener(this);
        
        invalidateGrid();
        
        // Items already present mean a reused adapter; the grid is shown, and if a load is still
        // running onRequestItems brings back the matching spinner.
        if(mAdapter.getDisplayedItems().size() != 0) {
        	mStreamGridView.setVisibility(View.VISIBLE);
        	if(mAdapter.isCurrentlyLoading()) {
        		onRequestItems();
        	} else {
        		mRequestMoreProgressBar.setVisibility(View.GONE);
        	}
        }
        else {
        	// With no items, an ongoing load shows the initial spinner through onRequestItems;
        	// otherwise both spinners are hidden. The grid stays hidden in either case.
        	if(mAdapter.isCurrentlyLoading()) {
        		onRequestItems();
        	} else {
        		mInitialLoadingProgressBar.setVisibility(View.GONE);
        		mRequestMoreProgressBar.setVisibility(View.GONE);
        	}
        	mStreamGridView.setVisibility(View.GONE);
        }  
        
        // An adapter with requests disabled shows its grid even when empty, overriding the hiding
        // above.
        if(mAdapter.isDisableRequestImages()) {
        	mStreamGridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The subclass builds the adapter with the application's shared image fetcher and this
     * fragment as its listener.
     */
    public StreamGridAdapter initializeStreamGridAdapter() {
    	return getStreamGridAdapter(getActivity(), PhotoHubApplication.getImageFetcher(getActivity()), this);
    }
    
    public void loadAds(View pStreamLayout) {
    	// Look up the AdView as a resource and load a request.
        AdView adView = (AdView) pStreamLayout.findViewById(R.id.adView);
        // The string resource is compared with the literal "true"; when it matches, the ad view is
        // hidden and no request is made.
        if( getString(R.string.is_paid).equals("true") ) {
        	adView.setVisibility(View.GONE);
        } else {
        	adView.loadAd(new AdRequest());
        }
    }
    
    /**
     * Subclass options are applied first, then the flag makes the next layout pass recompute item
     * height.
     */
    public void invalidateGrid() {
    	setAdapterOptions(mAdapter, mStreamGridView);
        invalidateGridProperties = true;     
        mAdapter.notifyDataSetChanged();           
    }
    
    /**
     * Adapter and view get the same count so the layout listener's width division matches the
     * columns actually drawn.
     */
    public void setNumColumns(int pNumColumns) {
        mAdapter.setNumColumns(pNumColumns);
        mStreamGridView.setNumColumns(pNumColumns);
        invalidateGridProperties = true;
    }
    
    public StreamGridAdapter getAdapter() {
    	return mAdapter;
    }

    /**
     * Marks the application as cleaning and holds mUrlLock while reading mLockedUrls; the lock is
     * released before doneCleaning is signalled. Each child's tag is cast to a ViewHolder and its
     * drawable to an AsyncBitmapDrawable.
     */
    public void cleanUp() {
    	PhotoHubApplication.setCleaning();
    	PhotoHubApplication.mUrlLock.lock();
    	if(mStreamGridView != null) {
    		int childCount = mStreamGridView.getChildCount();
    		for(int i=0; i<childCount; i++) {
    			StreamGridAdapter.ViewHolder holder = (StreamGridAdapter.ViewHolder) mStreamGridView.getChildAt(i).getTag();
    			ImageView iv = holder.image;
    			ImageLoader.AsyncBitmapDrawable drawable = (ImageLoader.AsyncBitmapDrawable) iv.getDrawable();
    			boolean locked = false;
    			
    			if(drawable != null) {
    				for(String lockedUrl: PhotoHubApplication.mLockedUrls) {
    					if(drawable.getUrlLevels().containsKey(lockedUrl)) {
    						locked = true;
    						break;
    					}
    				}
    			}
    			
    			// A drawable whose URL levels contain any locked URL stays on its view unrecycled;
    			// otherwise it is recycled and the view cleared.
    			if(!locked) {
    				if(drawable != null)
    					drawable.recycle();
    				iv.setImageDrawable(null);
    			}
    		}
    	}
    	PhotoHubApplication.mUrlLock.unlock();
    	PhotoHubApplication.doneCleaning();
    }

	@Override
	public void onResume() {
		// The listener is set again because the adapter may be retained from an earlier instance
		// of this fragment.
		mAdapter.notifyDataSetChanged();
		
		mAdapter.setStreamListener(this);

        super.onResume();
	}
	
	@Override
	public void onPause() {
		// Pending fetches on the shared image fetcher are cancelled whenever the fragment pauses.
		PhotoHubApplication.getImageFetcher(getActivity()).cancelAllTasks();
		super.onPause();
	}
	
    public void initializeNotificationLayouts(View pStreamLayout) {
    	mLargeNotificationLayout = (LinearLayout) pStreamLayout.findViewById(R.id.notification);
    	mSmallNotificationLayout = (RelativeLayout) pStreamLayout.findViewById(R.id.smallnotification);
    }
    
    /**
     * Services are locked first. An empty grid gets the large notification in place of the initial
     * spinner, and a grid with items gets the small one in place of the load-more spinner. A click
     * unlocks the services before the listener runs, then hides the notification and shows that
     * spinner again.
     */
    public void showErrorNotification(int pImageResource, String pMessage, String pActionMessage, final IOnErrorNotificationClickListener pListener) {
    	lockServices(true);
    	
    	Log.e("PhotoHub", "Showing Error Notification");
    	
    	if(mAdapter.getDisplayedItems().size() == 0) {        		
    		mLargeNotificationLayout.setVisibility(View.VISIBLE);
    		mInitialLoadingProgressBar.setVisibility(View.GONE);
    		
    		TextView message = (TextView) mLargeNotificationLayout.findViewById(R.id.message);
    		TextView action = (TextView) mLargeNotificationLayout.findViewById(R.id.action);
    		ImageView icon = (ImageView) mLargeNotificationLayout.findViewById(R.id.icon);

    		icon.setImageResource(pImageResource);
    		message.setText(pMessage);
    		action.setText(pActionMessage);

    		mLargeNotificationLayout.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				lockServices(false);
    				
    				pListener.onNotificationClick();

    				mLargeNotificationLayout.setVisibility(View.GONE);
    				mInitialLoadingProgressBar.setVisibility(View.VISIBLE);
    			}
    		});
    	}
    	else {        		
    		mSmallNotificationLayout.setVisibility(View.VISIBLE);
    		mRequestMoreProgressBar.setVisibility(View.GONE);
    		
    		TextView message = (TextView) mSmallNotificationLayout.findViewById(R.id.message);
    		TextView action = (TextView) mSmallNotificationLayout.findViewById(R.id.action);
    		ImageView icon = (ImageView) mSmallNotificationLayout.findViewById(R.id.icon);

    		icon.setImageResource(pImageResource);
    		message.setText(pMessage);
    		action.setText(pActionMessage);
    		
    		mSmallNotificationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lockServices(false);
					
					pListener.onNotificationClick();
					
					mSmallNotificationLayout.setVisibility(View.GONE);
					mRequestMoreProgressBar.setVisibility(View.VISIBLE);
				}
    		});    		
    	}
    }
    
    /**
     * Each authenticated service is locked or unlocked for this fragment's current adapter.
     */
    public void lockServices(boolean lock) {
    	PhotoHubApplication app = (PhotoHubApplication) getActivity().getApplication();

    	for(int i=0; i<app.getAuthenticatedServices().size(); i++) {
    		app.getAuthenticatedServices().get(i).setLocked(mAdapter, lock);
    	}
    }
    
    // Called from IStreamListener, left empty
	
	@Override
	public void onRequestComplete(StreamService pStreamService) {	
	}
	@Override
	public void onNoContentAvailable(StreamService pStreamService) {	
	}
	
	// Called from IStreamListener
	
	@Override
	public void onIOException(StreamService pStreamService, final IRequestAction pRequestAction, IOException pException) {		
		// An IOException is shown as a lost connection; touching it retries through the failed
		// request's action.
		showErrorNotification(R.drawable.ic_no_internet , "No internet connection", "Touch to try again", new IOnErrorNotificationClickListener() {
			@Override
			public void onNotificationClick() {
				pRequestAction.onRetry();
			}

		});		
	}
	
	@Override
	public void onException(StreamService pStreamService, final IRequestAction pRequestAction, Exception pException) {
		// Other exceptions are logged with their message and shown with the same icon and a
		// generic text.
		Log.e("PhotoHub", "Error: " + pException.getMessage());	
		showErrorNotification(R.drawable.ic_no_internet , "An error occured", "Touch to try again", new IOnErrorNotificationClickListener() {
			@Override
			public void onNotificationClick() {
				pRequestAction.onRetry();
			}

		});				
	}
	
	@Override
	public void displayErrorNotification(StreamService pStreamService, final IRequestAction pRequestAction, int pImageResource, String pMessage, String pActionMessage) {
		// The caller chooses the icon and texts; retry behaves as for exceptions.
		showErrorNotification(pImageResource , pMessage, pActionMessage, new IOnErrorNotificationClickListener() {
			@Override
			public void onNotificationClick() {
				pRequestAction.onRetry();
			}

		});
	}
	
	@Override
	public void onRequestItems() {
		// An empty grid means a first load: the full-area spinner is shown, and the grid is made
		// INVISIBLE, which keeps its space in the layout. Otherwise only the load-more spinner
		// appears.
		if(mAdapter.getDisplayedItems().size() == 0) {
			isFirstRequest = true;
			mRequestMoreProgressBar.setVisibility(View.INVISIBLE);
        	mInitialLoadingProgressBar.setVisibility(View.VISIBLE);
        	mStreamGridView.setVisibility(View.INVISIBLE);
		}
		else {
			mRequestMoreProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAllRequestsComplete() {		
		// After a first load the grid is revealed; after a later load only the load-more spinner
		// is hidden.
		if(isFirstRequest) {
			mInitialLoadingProgressBar.setVisibility(View.GONE);
        	mStreamGridView.setVisibility(View.VISIBLE);
        	isFirstRequest = false;
		}
		else {
			mRequestMoreProgressBar.setVisibility(View.INVISIBLE);
		}
		
		// The tutorial dialog is shown once, on the first completed load that produced
		// items. A flag in preferences then prevents it from showing again.
		if(mAdapter.getDisplayedItems().size() != 0 && (!PreferencesUtil.hasTutorialDisplayedHome(mAdapter.getActivity().getApplicationContext())) ) {
			getActivity().showDialog(PhotoHubActivity.DIALOG_TUTORIAL);
			PreferencesUtil.setTutorialDisplayedHome(mAdapter.getActivity().getApplicationContext(), true);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAllContentUnavailable() {
		// Only the load-more spinner is hidden; the grid and initial spinner keep their state.
		mRequestMoreProgressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Called by initializeStreamGridAdapter each time a fresh adapter is needed.
	 */
	public abstract StreamGridAdapter getStreamGridAdapter(Activity activity, ImageLoader imageFetcher, IStreamListener streamListener);
	/**
	 * Called by invalidateGrid before the grid is redrawn, so the adapter and grid view can be
	 * configured together.
	 */
	public abstract void setAdapterOptions(StreamGridAdapter adapter, GridView gridView);
}
