/*
 * Builds the full-screen picture pages for a stream grid by wrapping an existing
 * BaseStreamGridAdapter. Data, counts, observers, refreshes and loading all go to the wrapped
 * adapter, and getView reads items and the activity back from it. The page view is inflated from
 * viewer_image, and a tap on the picture shows or hides its footer. The screen-sized picture loads
 * in two steps: a small URL first, then a large one.
 */
package com.valrabex.photohub.view;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.torvania.ImageLoaderListener;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.IStream;
import com.valrabex.photohub.stream.StreamData;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.BaseStreamGridAdapter;
import com.valrabex.photohub.stream.fragment.IStreamListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This adapter should be used to show images from the PictureViewer. It is essentially a wrapper
 * for the original adapter passed to it, delegating everything to it except for building the
 * full-screen image views.
 */
public class PictureViewerAdapter extends BaseStreamGridAdapter {
	
	
	/************************************************************************************************/
	/********** FIELDS **********/
	/************************************************************************************************/
	
	
	private BaseStreamGridAdapter mBaseAdapter;

	/************************************************************************************************/
	/********** PUBLIC METHODS **********/
	/************************************************************************************************/

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Asks for more pictures when the page is within seven of the end. With a count of 20,
		// positions 13 to 19 each call requestImages on the wrapped adapter.
		if (position >= getCount() - 7) {
			requestImages();
		}
		
		// Inflates a page only when no recycled view is supplied, using the wrapped adapter's
		// activity. It is inflated with a null parent.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mBaseAdapter.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.viewer_image, null);
		}
		
		ImageView v = (ImageView) convertView.findViewById(R.id.image);
		final ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.loading);
		// A recycled view may still show a hidden spinner or an open footer from its last picture,
		// so both are reset here.
		pb.setVisibility(View.VISIBLE);
		final RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.footer);
		if (rl.getVisibility() != View.GONE) {
			rl.setVisibility(View.GONE);
		}
		// Sets a new listener on every bind, so the toggle always targets the footer of this
		// convertView.
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (rl.getVisibility() == View.GONE) {
					rl.setVisibility(View.VISIBLE);
				} else {
					rl.setVisibility(View.GONE);
				}
				
			}
		});
		
		// getItem comes from the wrapped adapter, and its items are expected to be StreamImage
		// instances.
		StreamImage image = (StreamImage) getItem(position);
		
		// Screen size in pixels, read from the activity's default display. Both image URLs are
		// picked for this size.
		int height = mBaseAdapter.getActivity().getWindowManager().getDefaultDisplay().getHeight();
		int width = mBaseAdapter.getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// Takes the first URL from each list, so both lists must have at least one entry.
		String data = image.getSmallImageUrls(width, height).get(0);
		String bigData = image.getLargeImageUrls(width, height).get(0);
		// Clears the loader's exit-tasks-early setting before each load is queued.
		getImageFetcher().setExitTasksEarly(false);
		
		// state level 1 is the small image, state level 2 the large one
		Map<String, Integer> imageMap = new HashMap<String, Integer>();
		// Keys are URLs, so if the small and large URLs are equal, the put of level 2 replaces
		// level 1 and only the large state stays.
		imageMap.put(data, 1);
		imageMap.put(bigData, 2);
		
		// Requests the larger screen side. For a 720 by 1280 display, size is 1280 in either
		// orientation.
		int size = height;
		if (width > height) size = width;
		getImageFetcher().loadImage(v, imageMap, size, new ImageLoaderListener() {

			@Override
			public void onImageLoadFailed(int pStateLevel) {
				
			}

			@Override
			public void onImageLoaded(int pStateLevel) {
				// hide the progress bar once the large image is shown
				if (pStateLevel == 2) {
					pb.setVisibility(View.GONE);
				}
				
			}
			
		});
		
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mBaseAdapter.areAllItemsEnabled();
	}

	/**
	 * Equality and hash come from the wrapped adapter, so the two methods stay consistent with
	 * each other.
	 */
	@Override
	public boolean equals(Object o) {
		return mBaseAdapter.equals(o);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return mBaseAdapter.getDropDownView(position, convertView, parent);
	}

	@Override
	public long getItemId(int position) {
		return mBaseAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return mBaseAdapter.getItemViewType(position);
	}

	@Override
	public long getOldestItemPulled(int pStreamServiceID) {
		return mBaseAdapter.getOldestItemPulled(pStreamServiceID);
	}

	@Override
	public long getNewestItemPulled(int pStreamServiceID) {
		return mBaseAdapter.getNewestItemPulled(pStreamServiceID);
	}

	@Override
	public int getNumItemsInList(int pStreamServiceID) {
		return mBaseAdapter.getNumItemsInList(pStreamServiceID);
	}

	@Override
	public StreamData getStreamData(int pStreamID) {
		return mBaseAdapter.getStreamData(pStreamID);
	}

	@Override
	public ArrayList<StreamService> getServices() {
		return mBaseAdapter.getServices();
	}

	@Override
	public int getNumColumns() {
		return mBaseAdapter.getNumColumns();
	}

	@Override
	public AbsListView.LayoutParams getLayoutParams() {
		return mBaseAdapter.getLayoutParams();
	}

	@Override
	public int getViewTypeCount() {
		return mBaseAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return mBaseAdapter.hasStableIds();
	}

	@Override
	public int hashCode() {
		return mBaseAdapter.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return mBaseAdapter.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {
		return mBaseAdapter.isEnabled(position);
	}

	/**
	 * Observers are registered on the wrapped adapter, so change notices raised there reach them
	 * without passing through this class.
	 */
	@Override
	public void notifyDataSetChanged() {
		mBaseAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mBaseAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void refresh() {
		// Refreshing, sorting and requesting images all run in the wrapped adapter, so its item
		// list is the one this pager shows.
		mBaseAdapter.refresh();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mBaseAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void requestImages() {
		mBaseAdapter.requestImages();
	}

	@Override
	public void sortStream() {
		mBaseAdapter.sortStream();
	}

	@Override
	public void setItemHeight(int height) {
		// Grid sizing calls are passed on unchanged. They affect the wrapped grid, not the
		// full-screen pages built here.
		mBaseAdapter.setItemHeight(height);
	}

	@Override
	public void setNumColumns(int numColumns) {
		mBaseAdapter.setNumColumns(numColumns);		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mBaseAdapter.unregisterDataSetObserver(observer);
	}
	
	/************************************************************************************************/
	/********** CONSTRUCTORS **********/
	/************************************************************************************************/
	
	
	public PictureViewerAdapter(BaseStreamGridAdapter pBaseGridStreamAdapter) {
		// The superclass gets the wrapped adapter's listener, loader and services. Calls that
		// reach this class still use the wrapped adapter, because getImageFetcher and getServices
		// are overridden to return its values.
		super(pBaseGridStreamAdapter.getStreamListener(), pBaseGridStreamAdapter.getImageFetcher(), pBaseGridStreamAdapter.getServices());
		mBaseAdapter = pBaseGridStreamAdapter;
	}

	/************************************************************************************************/
	/********** INHERITED PUBLIC METHODS **********/
	/************************************************************************************************/

	
	@Override
	public void addStreamListItems(ArrayList<StreamImage> pStreamImages, StreamService pStreamService) {
		mBaseAdapter.addStreamListItems(pStreamImages, pStreamService);
	}

	@Override
	public ArrayList<StreamImage> getAllItems() {
		return mBaseAdapter.getAllItems();
	}

	@Override
	public int getCount() {
		// The count comes from the wrapped adapter. It sets the pager length and the prefetch
		// threshold in getView.
		return mBaseAdapter.getCount();
	}

	@Override
	public ArrayList<StreamImage> getDisplayedItems() {
		return mBaseAdapter.getDisplayedItems();
	}

	@Override
	public ImageLoader getImageFetcher() {
		// Every load in getView goes through the wrapped adapter's loader, so any cache and the
		// exit flag are shared with the grid.
		return mBaseAdapter.getImageFetcher();
	}

	@Override
	public ArrayList<StreamImage> getInvisibleItems() {
		return mBaseAdapter.getInvisibleItems();
	}

	@Override
	public Object getItem(int position) {
		return mBaseAdapter.getItem(position);
	}

	@Override
	public int getItemHeight() {
		return mBaseAdapter.getItemHeight();
	}

	@Override
	public String toString() {
		return mBaseAdapter.toString();
	}

	/**
	 * Lets callers get the wrapped grid adapter back, for example to show the same items in the
	 * grid again.
	 */
	public BaseStreamGridAdapter getGridStreamAdapter() {
		return mBaseAdapter;
	}

	@Override
	public Activity getActivity() {
		// getView uses this activity both for the layout inflater and for the display size.
		return mBaseAdapter.getActivity();
	}

	@Override
	public void retrievePictures(StreamService pStreamServiceToLoad, IStream pPictureStream, IStreamListener pHandler) {
		// Loading and refreshing use the caller's stream and handler unchanged. New items land in
		// the wrapped adapter, and this pager sees them through getCount and getItem.
		mBaseAdapter.retrievePictures(pStreamServiceToLoad, pPictureStream, pHandler);
	}

	@Override
	public void refreshPictures(StreamService pStreamServiceToRefresh, IStream pPictureStream, IStreamListener pHandler) {
		mBaseAdapter.refreshPictures(pStreamServiceToRefresh, pPictureStream, pHandler);
	}

	
}
