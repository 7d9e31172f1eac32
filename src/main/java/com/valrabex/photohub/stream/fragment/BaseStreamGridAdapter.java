/*
 * Merges images from several services into one grid, ordered newest first. Subclasses start each
 * pull in retrievePictures. Each service's result comes back through addStreamListItems, which
 * drops duplicates, records that service's oldest and newest times and puts new images in a
 * waiting list. When no service is still busy, addStreamInvisibleItems moves up to 20 waiting
 * images newer than a shared cutoff into the displayed list. requestImages starts a round only
 * when every service that has content is Idle. Marking a service out of content moves all of its
 * waiting images straight to display.
 */
package com.valrabex.photohub.stream.fragment;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.stream.IStream;
import com.valrabex.photohub.stream.ServiceStatus;
import com.valrabex.photohub.stream.StreamData;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply retrievePictures and refreshPictures. Everything else about merging, paging
 * and counting lives here.
 */
public abstract class BaseStreamGridAdapter extends BaseAdapter implements IStream
{
	// result entries to add per request to a service
	public final static int MAX_ITEMS_TO_ADD_PER_REQUEST = 20;

	// streamImage entries (ArrayList<StreamImage>)
	private ArrayList<StreamImage> mDisplayedItems;
	/**
	 * Every image accepted so far, kept newest first. Later batches are checked against it for
	 * duplicates.
	 */
	private ArrayList<StreamImage> mAllItems;
	/**
	 * Images that were accepted but not yet shown, kept newest first. Moved images always leave
	 * from the front.
	 */
	private ArrayList<StreamImage> mInvisibleItems;

	// per-service pull state, keyed by service ID
	private HashMap< Integer, Boolean > mHasServicePulled;
	/**
	 * On a service's first non-empty batch this is set to the current time, so any real image time
	 * can only lower it.
	 */
	private HashMap< Integer, Long > mServiceOldestItemPulled;
	/**
	 * Starts at 0 on the first batch, so the first image time always raises it.
	 */
	private HashMap< Integer, Long > mServiceNewestItemPulled;
	/**
	 * Seeded with 1 and then raised by 1 for each non-empty batch, so after the first batch it
	 * holds 2. It counts batches, not images.
	 */
	private HashMap< Integer, Integer > mNumItemsInService;

	// services that are currently transmitting images to be loaded
	private ArrayList< StreamService > mServicesPulling;

	private IStreamListener mStreamListener;

	// item height of each ImageView in px
	private int mItemHeight = 0;
	/**
	 * While this is 0, getCount does not trim the count to full rows.
	 */
	private int mNumColumns = 0;

	// number of images moved into the displayed list during the current request
	private int mImagesReceivedThisRequestCall = 0;

	private ArrayList< StreamService > mServices;
	private ImageLoader mTorvaNia;

	/**
	 * While true, requestImages returns without doing anything.
	 */
	private boolean disableRequestImages = false;

	// misc
	private boolean hasStreamId;
	private int mStreamId;

	// The AdapterView uses this to set the size of all its children
	private AbsListView.LayoutParams mImageViewLayoutParams;

	// field that holds extras if the stream is launched with data to process
	private Bundle mStreamExtras;
	/**
	 * Keyed by the service object. initialize fills it with true for each service left after the
	 * constructor's filter.
	 */
	private Map< StreamService, Boolean > mServiceContentAvailable;

	/**
	 * The list passed in is filtered in place, so the caller's own list also loses any service
	 * that is not authenticated.
	 */
	public BaseStreamGridAdapter( IStreamListener pStreamListener, ImageLoader pImageFetcher, ArrayList< StreamService > pServices )
	{
		mStreamListener = pStreamListener;
		hasStreamId = false;
		mServices = pServices;
		// The loop runs backward so that each removal does not shift indices that are still to be
		// visited.
		for ( int i = mServices.size() - 1; i >= 0; i-- )
		{
			if ( !mServices.get( i ).getRetrievalService().isAuthenticated() )
				mServices.remove( i );
		}
		mTorvaNia = pImageFetcher;
		// This runs after filtering, so the availability map only holds the services that remain.
		initialize();
	}

	public boolean isStreamServiceContentAvailable( StreamService pService )
	{
		// Unboxes the stored Boolean for a service that is a key in the map.
		return mServiceContentAvailable.get( pService );
	}

	private void initialize()
	{
		mStreamExtras = new Bundle();
		mServiceContentAvailable = new HashMap< StreamService, Boolean >();
		for ( int i = 0; i < mServices.size(); i++ )
			mServiceContentAvailable.put( mServices.get( i ), true );

		mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mDisplayedItems = new ArrayList< StreamImage >();
		mAllItems = new ArrayList< StreamImage >();
		mInvisibleItems = new ArrayList< StreamImage >();
		mHasServicePulled = new HashMap< Integer, Boolean >();
		mServiceNewestItemPulled = new HashMap< Integer, Long >();
		mServiceOldestItemPulled = new HashMap< Integer, Long >();
		mNumItemsInService = new HashMap< Integer, Integer >();
		mServicesPulling = new ArrayList< StreamService >();
	}

	/**
	 * While any service still has content, the count is rounded down to full rows. For example, 23
	 * shown in 4 columns gives 23 - 3 = 20. Once every service is out, all shown images count,
	 * including a partial last row.
	 */
	@Override
	public int getCount()
	{
		boolean contentIsAvailable = false;
		for ( boolean available : mServiceContentAvailable.values() )
		{
			if ( available )
			{
				contentIsAvailable = true;
				break;
			}
		}

		if ( !contentIsAvailable )
			return mDisplayedItems.size();
		else
			return ( mNumColumns != 0 ) ? ( mDisplayedItems.size() % mNumColumns == 0 ) ? mDisplayedItems.size() : mDisplayedItems.size() - ( mDisplayedItems.size() % mNumColumns ) : mDisplayedItems.size();
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getItemViewType( int position )
	{
		return 0;
	}

	@Override
	public Object getItem( int i )
	{
		// Positions index the displayed list, which sortStream keeps newest first.
		return mDisplayedItems.get( i );
	}

	@Override
	public long getItemId( int i )
	{
		return i;
	}

	public void setDisableRequestImages( boolean pDisableRequest )
	{
		disableRequestImages = pDisableRequest;
	}

	public boolean isDisableRequestImages()
	{
		return disableRequestImages;
	}

	/**
	 * Starts a round of pulls, or shows the remaining waiting images when no service is asked.
	 */
	public void requestImages()
	{
		if ( disableRequestImages != true )
		{
			boolean finishedLoading = true;
			boolean allContentUnavailable = true;
			for ( int i = 0; i < mServices.size(); i++ )
			{
				// Services that are out of content are left out of both the all-unavailable check
				// and the idle check.
				if ( isStreamServiceContentAvailable( mServices.get( i ) ) == true )
				{
					allContentUnavailable = false;
					if ( mServices.get( i ).getCurrentStatus( this ).equals( ServiceStatus.Idle ) == false )
						finishedLoading = false;
				}
			}

			if ( allContentUnavailable == true )
			{
				this.getStreamListener().onAllContentUnavailable();
				// Returns before sortStream, so nothing is re-sorted in this case.
				return;
			}
			else if ( finishedLoading == true )
			{
				getStreamListener().onRequestItems();

				boolean hasRetrieved = false;
				// Resets the shared cap, so addStreamInvisibleItems can move up to 20 images again
				// in this round.
				mImagesReceivedThisRequestCall = 0;
				// With 20 or fewer images waiting, every service that has content is asked for
				// more.
				if ( mInvisibleItems.size() <= 20 )
				{
					for ( int i = 0; i < mServices.size(); i++ )
					{
						// A service out of content is not asked again, so it never waits in the
						// busy list for an answer that may not come.
						if ( !isStreamServiceContentAvailable( mServices.get( i ) ) )
							continue;
						retrievePictures( mServices.get( i ), this, this.getStreamListener() );
						mServicesPulling.add( mServices.get( i ) );
						hasRetrieved = true;
					}
				}
				else
				{
					// Index 20 is the 21st newest waiting image. It marks how deep the waiting
					// list already reaches.
					StreamImage streamImage = mInvisibleItems.get( 20 );
					Calendar timeOf20thImage = streamImage.getTime();
					HashMap< StreamService, Calendar > oldestItemInInvisibleListForService = new HashMap< StreamService, Calendar >();
					// The scan runs from the oldest end, so the first entry stored for each
					// service is that service's oldest waiting image.
					for ( int i = mInvisibleItems.size() - 1; i >= 0; i-- )
					{
						if ( oldestItemInInvisibleListForService.containsKey( mInvisibleItems.get( i ).getStreamService() ) == false )
						{
							oldestItemInInvisibleListForService.put( mInvisibleItems.get( i ).getStreamService(), mInvisibleItems.get( i ).getTime() );
						}
					}

					for ( int i = 0; i < mServices.size(); i++ )
					{
						if ( !isStreamServiceContentAvailable( mServices.get( i ) ) )
							continue;
						if ( oldestItemInInvisibleListForService.containsKey( mServices.get( i ) ) == true )
						{
							// A service is asked only if its waiting images stop short of the 21st
							// image. If its oldest is 12:00 and the 21st is 11:00, it is asked. If
							// its oldest is 10:00, it is skipped.
							if ( oldestItemInInvisibleListForService.get( mServices.get( i ) ).after( timeOf20thImage ) )
							{
								retrievePictures( mServices.get( i ), this, mStreamListener );
								mServicesPulling.add( mServices.get( i ) );
								hasRetrieved = true;
							}
						}
						else
						{
							retrievePictures( mServices.get( i ), this, mStreamListener );
							mServicesPulling.add( mServices.get( i ) );
							hasRetrieved = true;
						}
					}
				}

				// if no pictures were able to be retrieved, at least go ahead and display the remaining invis pictures
				if ( hasRetrieved == false )
					addStreamInvisibleItems();
			}
			// Sorting also runs when some service was still busy and no round started.
			sortStream();
		}
	}

	public abstract void retrievePictures( StreamService pServices, IStream pAdapter, IStreamListener pListener );

	@Override
	public synchronized void addStreamListItems( ArrayList< StreamImage > pStreamImages, StreamService pStreamService )
	{
		// Sorting the batch newest first puts its newest image at index 0 and its oldest at the
		// end. The time updates below rely on that.
		sortStreamImages( pStreamImages );

		// check for duplicates
		ArrayList< StreamImage > imagesToRemove = new ArrayList< StreamImage >();
		// Each incoming image is compared with every held image through isSame. Matches are
		// collected first, then removed.
		for ( StreamImage image : pStreamImages )
			for ( StreamImage imageInGrid : mAllItems )
			{
				if ( image.isSame( imageInGrid ) )
					imagesToRemove.add( image );
			}

		for ( StreamImage image : imagesToRemove )
			pStreamImages.remove( image );

		// An empty batch, or one made only of duplicates, changes no per-service state, but the
		// service still leaves the busy list.
		if ( pStreamImages.size() != 0 )
		{
			// The first non-empty batch from a service seeds all four per-service maps.
			if ( !mHasServicePulled.containsKey( pStreamService.getID() ) )
			{
				mHasServicePulled.put( pStreamService.getID(), true );
				mServiceOldestItemPulled.put( pStreamService.getID(), System.currentTimeMillis() );
				mServiceNewestItemPulled.put( pStreamService.getID(), 0L );
				mNumItemsInService.put( pStreamService.getID(), 1 );
			}

			// Example: the stored newest is 0 and the batch's newest is 09:30, so the stored value
			// becomes 09:30.
			if ( mServiceNewestItemPulled.get( pStreamService.getID() ) < pStreamImages.get( 0 ).getTime().getTimeInMillis() )
			{
				mServiceNewestItemPulled.put( pStreamService.getID(), pStreamImages.get( 0 ).getTime().getTimeInMillis() );
			}
			if ( mServiceOldestItemPulled.get( pStreamService.getID() ) > pStreamImages.get( pStreamImages.size() - 1 ).getTime().getTimeInMillis() )
			{
				mServiceOldestItemPulled.put( pStreamService.getID(), pStreamImages.get( pStreamImages.size() - 1 ).getTime().getTimeInMillis() );
			}
			mNumItemsInService.put( pStreamService.getID(), mNumItemsInService.get( pStreamService.getID() ) + 1 );
			mAllItems.addAll( pStreamImages );

			mInvisibleItems.addAll( pStreamImages );
		}

		// The service leaves the busy list even when its batch added nothing. The return of the
		// last busy service triggers the move to display.
		mServicesPulling.remove( pStreamService );
		if ( mServicesPulling.size() == 0 )
			addStreamInvisibleItems();

		sortStream();

		// addStreamInvisibleItems also calls onAllRequestsComplete when it runs to its end, so one
		// round can report completion twice.
		if ( mServicesPulling.size() == 0 )
			getStreamListener().onAllRequestsComplete();
	}

	/**
	 * Unlike requestImages, this waits for every service to be Idle, including those out of
	 * content. It adds nothing to the busy list.
	 */
	public void refresh()
	{
		boolean finishedLoading = true;
		for ( int i = 0; i < mServices.size(); i++ )
		{
			if ( mServices.get( i ).getCurrentStatus( this ).equals( ServiceStatus.Idle ) == false )
				finishedLoading = false;
		}

		if ( finishedLoading == true )
		{
			for ( int i = 0; i < mServices.size(); i++ )
			{
				refreshPictures( mServices.get( i ), this, mStreamListener );
			}
		}
	}

	public abstract void refreshPictures( StreamService pService, IStream pStream, IStreamListener pStreamListener );

	/**
	 * Moves waiting images into the displayed list, but only those newer than the oldest image
	 * every service has reached, so that no service can later add an image in the middle of what
	 * is shown. The cutoff is the newest of the per-service oldest waiting times. If any service
	 * that still has content has nothing waiting, nothing is moved; a service out of content sets
	 * no cutoff.
	 */
	private void addStreamInvisibleItems()
	{
		// Sorting first puts the waiting list newest first, which the index walk and the removal
		// below rely on.
		sortStream();
		int numItemsAdded = 0;
		// The cutoff starts at epoch 0, so the first service with waiting images always raises it.
		Calendar oldItemLimit = Calendar.getInstance();
		oldItemLimit.setTimeInMillis( 0 );

		HashMap< StreamService, Calendar > oldestItemInInvisibleListForService = new HashMap< StreamService, Calendar >();
		for ( int i = mInvisibleItems.size() - 1; i >= 0; i-- )
		{
			if ( oldestItemInInvisibleListForService.containsKey( mInvisibleItems.get( i ).getStreamService() ) == false )
			{
				oldestItemInInvisibleListForService.put( mInvisibleItems.get( i ).getStreamService(), mInvisibleItems.get( i ).getTime() );
			}
		}

		for ( int i = 0; i < mServices.size(); i++ )
		{
			if ( oldestItemInInvisibleListForService.containsKey( mServices.get( i ) ) == false )
			{
				if ( isStreamServiceContentAvailable( mServices.get( i ) ) )
					return;
			}
			else if ( oldestItemInInvisibleListForService.get( mServices.get( i ) ).after( oldItemLimit ) )
			{
				// Example: service A's oldest waiting image is 10:00 and B's is 11:00, so the
				// cutoff is 11:00. Only images strictly after 11:00 move, and B's 11:00 image
				// stays waiting.
				oldItemLimit = oldestItemInInvisibleListForService.get( mServices.get( i ) );
				mServices.get( i ).getRetrievalService().getServiceName();
			}
		}

		for ( int i = 0; i < mInvisibleItems.size(); i++ )
		{
			// The counter is a field, so the cap of 20 spans every call made within one
			// requestImages round.
			if ( mImagesReceivedThisRequestCall == MAX_ITEMS_TO_ADD_PER_REQUEST )
			{
				break;
			}

			// The list is sorted newest first, so the images that pass the cutoff and the cap are
			// always its first entries.
			if ( mInvisibleItems.get( i ).getTime().getTimeInMillis() > oldItemLimit.getTimeInMillis() )
			{
				mImagesReceivedThisRequestCall++;
				numItemsAdded++;
				mDisplayedItems.add( mInvisibleItems.get( i ) );

				String smallUrl = mInvisibleItems.get( i ).getSmallImageUrls( getItemHeight(), getItemHeight() ).get( 0 );
				String url = mInvisibleItems.get( i ).getLargeImageUrls( getItemHeight(), getItemHeight() ).get( 0 );
				Map< String, Integer > imageMap = new HashMap< String, Integer >();
				imageMap.put( smallUrl, 1 );
				for ( int j = 0; j < mInvisibleItems.get( i ).size() && j < 6; j++ )
				{
				}
			}
		}

		// Removing index 0 once per moved image drops exactly the moved images, because they were
		// the front of the list.
		for ( int i = 0; i < numItemsAdded; i++ )
			mInvisibleItems.remove( 0 );

		sortStream();

		// The listener is told the round is done even when no image moved.
		getStreamListener().onAllRequestsComplete();
	}

	@Override
	public long getOldestItemPulled( int pStreamServiceID )
	{
		long time;
		if ( mServiceOldestItemPulled.containsKey( pStreamServiceID ) )
			time = mServiceOldestItemPulled.get( pStreamServiceID );
		else
		{
			time = System.currentTimeMillis();
			mServiceOldestItemPulled.put( pStreamServiceID, time );
		}
		return time;
	}

	@Override
	public long getNewestItemPulled( int pStreamServiceID )
	{
		long time = 0;
		if ( mServiceNewestItemPulled.containsKey( pStreamServiceID ) )
			time = mServiceNewestItemPulled.get( pStreamServiceID );
		else
			mServiceNewestItemPulled.put( pStreamServiceID, 0L );

		return time;
	}

	@Override
	public int getNumItemsInList( int pStreamServiceID )
	{
		int num = 0;
		if ( mNumItemsInService.containsKey( pStreamServiceID ) )
			num = mNumItemsInService.get( pStreamServiceID );
		else
			mNumItemsInService.put( pStreamServiceID, 0 );

		return num;
	}

	/**
	 * Returns the field itself, so callers share the list and see each later sort and move.
	 */
	public ArrayList< StreamImage > getDisplayedItems()
	{
		return mDisplayedItems;
	}

	public ArrayList< StreamImage > getInvisibleItems()
	{
		return mInvisibleItems;
	}

	@Override
	public ArrayList< StreamImage > getAllItems()
	{
		return mAllItems;
	}

	@Override
	public StreamData getStreamData( int pStreamID )
	{
		return new StreamData( this, mStreamExtras, pStreamID );
	}

	public ArrayList< StreamService > getServices()
	{
		return mServices;
	}

	public IStreamListener getStreamListener()
	{
		return mStreamListener;
	}

	public void setStreamListener( IStreamListener pListener )
	{
		mStreamListener = pListener;
	}

	@Override
	public int getStreamId()
	{
		return mStreamId;
	}

	@Override
	public void setStreamId( int pStreamId )
	{
		hasStreamId = true;
		mStreamId = pStreamId;
	}

	@Override
	public boolean hasStreamId()
	{
		return hasStreamId;
	}

	/**
	 * True while any service started in this round has not answered through addStreamListItems.
	 */
	public boolean isCurrentlyLoading()
	{
		if ( mServicesPulling.size() != 0 )
			return true;
		else
			return false;
	}

	@Override
	public void setContentAvailability( int pStreamServiceId, boolean pIsAvailable )
	{
		for ( int i = 0; i < mServices.size(); i++ )
		{
			if ( mServices.get( i ).getID() == pStreamServiceId )
			{
				mServiceContentAvailable.put( mServices.get( i ), pIsAvailable );
				if ( pIsAvailable == false )
					putInvisIntoDisplay( pStreamServiceId );
			}
		}
	}

	public void putInvisIntoDisplay( int pStreamServiceId )
	{
		// The walk runs backward so that removals do not shift entries still to be checked.
		for ( int i = mInvisibleItems.size() - 1; i >= 0; i-- )
		{
			if ( mInvisibleItems.get( i ).getStreamService().getID() == pStreamServiceId )
			{
				mDisplayedItems.add( mInvisibleItems.get( i ) );
				mInvisibleItems.remove( i );
			}
		}
		sortStream();
	}

	/**
	 * Orders newest first. Collections.sort is stable, so images with equal times keep their
	 * relative order.
	 */
	public void sortStream()
	{
		Comparator< Object > comparator = new Comparator< Object >()
		{
			@Override
			public int compare( Object object1, Object object2 )
			{
				StreamImage image1 = (StreamImage) object1;
				StreamImage image2 = (StreamImage) object2;
				if ( image1.getTime().before( image2.getTime() ) )
					return 1;
				else if ( image1.getTime().after( image2.getTime() ) )
					return -1;
				else
					return 0;
			}
		};

		Collections.sort( mDisplayedItems, comparator );
		Collections.sort( mAllItems, comparator );
		Collections.sort( mInvisibleItems, comparator );
	}

	/**
	 * Uses the same newest-first order as sortStream, but on a batch passed in rather than on the
	 * adapter's lists.
	 */
	public static void sortStreamImages( ArrayList< StreamImage > pImages )
	{
		Comparator< Object > comparator = new Comparator< Object >()
		{
			@Override
			public int compare( Object object1, Object object2 )
			{
				StreamImage image1 = (StreamImage) object1;
				StreamImage image2 = (StreamImage) object2;
				if ( image1.getTime().before( image2.getTime() ) )
					return 1;
				else if ( image1.getTime().after( image2.getTime() ) )
					return -1;
				else
					return 0;
			}
		};

		Collections.sort( pImages, comparator );
	}

	/**
	 * Zero, negative and unchanged heights are ignored, so the views are rebuilt only when the
	 * height really changes.
	 */
	public void setItemHeight( int height )
	{
		if ( height == mItemHeight || height <= 0 )
			return;
		mItemHeight = height;

		mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);

		// Trigger the adapter's view to be rebuilt
		notifyDataSetChanged();
	}

	/**
	 * Does not notify the view. getCount uses the new value the next time it is called.
	 */
	public void setNumColumns( int numColumns )
	{
		mNumColumns = numColumns;
	}

	public int getNumColumns()
	{
		return mNumColumns;
	}

	public int getItemHeight()
	{
		return mItemHeight;
	}

	public ImageLoader getImageFetcher()
	{
		return mTorvaNia;
	}

	public AbsListView.LayoutParams getLayoutParams()
	{
		return mImageViewLayoutParams;
	}

	@Override
	public void displayErrorNotification( StreamService pStreamService, IRequestAction pRequestAction, int pImageResource, String pMessage, String pActionMessage )
	{
		// Passed straight to the current listener.
		mStreamListener.displayErrorNotification( pStreamService, pRequestAction, pImageResource, pMessage, pActionMessage );
	}
}
