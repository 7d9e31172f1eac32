/*
 * Builds one grid cell per StreamImage and fetches more items as the user nears the end of the
 * list. getView sorts the stream, then either inflates a cell and caches its child views in a
 * ViewHolder, or reuses a recycled cell through that holder. It then sets the "+N" badge and the
 * name/time label from the two flags, and asks the ImageLoader for a small image first and a large
 * one after it. Loading and refreshing pictures are passed straight to the StreamService given by
 * the inherited code.
 */
package com.valrabex.photohub.stream.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.torvania.ImageLoaderListener;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.IStream;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StreamGridAdapter extends BaseStreamGridAdapter {
	private Activity mActivity;
	
	/**
	 * Both flags are read on every getView, so a change shows the next time a cell is bound.
	 */
	private boolean showImageLabel = false;
	private boolean showExtraImageIcons = false;
	
	//set once the first item's image has loaded
	boolean notifyOnce = false;
	
	//number of views created so far
	int num = 0;

	
	private boolean mHasAnimated = false;
	private int mAnimStartIndex = 0;
	private boolean mIsAnimating = true;
	
	public int currentPositionAnimating = 0;

	
	/**
	 * The service list comes from the application's authenticated services, so the Activity's
	 * application must be a PhotoHubApplication or the cast fails.
	 */
	public StreamGridAdapter(Activity pActivity, IStreamListener pStreamListener, ImageLoader pImageFetcher) {
		super(pStreamListener, pImageFetcher, ((PhotoHubApplication)pActivity.getApplication()).getAuthenticatedServices());
		mActivity = pActivity;
	}
	
	public StreamGridAdapter(Activity pActivity, IStreamListener pStreamListener, ImageLoader pImageFetcher, ArrayList<StreamService> pServices) {
		super(pStreamListener, pImageFetcher, pServices);
		mActivity = pActivity;
	}
	
	public void setShowImageLabel(boolean showLabel){
		showImageLabel = showLabel;
	}
	
	public void setShowExtraImageIcon(boolean pShowExtraImageIcons){
		showExtraImageIcons = pShowExtraImageIcons;
	}
	
	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}
	
	private void animate(View pViewGroup, int position) {
		
	}
	
    /**
     * Stored as the root layout's tag so recycled cells skip findViewById; position holds the
     * creation counter num, not the adapter position.
     */
    static class ViewHolder{
    	ImageView moreImgs;
    	TextView name;
    	TextView numMoreImgs;
    	TextView time;
    	
    	int position;
    	ImageView image;
    }
    
    

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	

		// Any bind within the last ten positions asks for more, e.g. with 50 items positions 40–49
		// each trigger it, and with fewer than ten items every position does.
		if(position >= getCount()-10){
			if(!isDisableRequestImages()){
				getStreamListener().onRequestItems();
				requestImages();
			}
		}
		// The sort runs before getItem, so the item fetched for a position reflects the sorted
		// order.
		sortStream();
		
		ProgressBar pb;
		ImageView image;
		final int index = position;
		RelativeLayout relativeLayout;
		ViewHolder holder;

		if(convertView == null){	
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			relativeLayout = (RelativeLayout) inflater.inflate(R.layout.stream_image_layout, null);
			image = (ImageView) relativeLayout.findViewById(R.id.image);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pb = (ProgressBar) relativeLayout.findViewById(R.id.loading);
			// The progress bar is kept as a keyed tag on the image so the recycled branch can
			// recover it; the unkeyed tag holds the creation count.
			image.setTag(R.id.loading, pb);
			image.setTag(num);
			relativeLayout.setLayoutParams(getLayoutParams());
			
			holder = new ViewHolder();
			holder.image = (ImageView) relativeLayout.findViewById(R.id.image);
			holder.name = (TextView) relativeLayout.findViewById(R.id.name);
			holder.moreImgs = (ImageView) relativeLayout.findViewById(R.id.img);
			holder.numMoreImgs = (TextView) relativeLayout.findViewById(R.id.numinset);
			holder.time = (TextView) relativeLayout.findViewById(R.id.time);
			holder.position = num;
			num++;
			
			relativeLayout.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
			relativeLayout = (RelativeLayout) convertView;
			image = holder.image;
			pb = (ProgressBar)image.getTag(R.id.loading);		
		}
		
		TextView time = holder.time;

		ImageView moreImgs = holder.moreImgs;

		TextView moreImgsAmount = holder.numMoreImgs;

		moreImgs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});

		pb.setVisibility(View.GONE);
		
		// A recycled cell keeps its old layout params, so they are reapplied when the inherited
		// item height no longer matches.
		if(relativeLayout.getLayoutParams().height != getItemHeight()){
			relativeLayout.setLayoutParams(getLayoutParams());
		}
		
		final StreamImage streamImage =  (StreamImage) getItem(position);				
		
		//If there are more than one images in this set, show an icon
		if(streamImage.size() == 1){
			moreImgs.setVisibility(View.GONE);
			moreImgsAmount.setVisibility(View.GONE);

		}else{
			// The icon and count follow setShowExtraImageIcon.
			if(showExtraImageIcons){
				moreImgs.setVisibility(View.VISIBLE);
				moreImgsAmount.setVisibility(View.VISIBLE);
				moreImgsAmount.setText("+"+streamImage.size());
			}else{
				moreImgs.setVisibility(View.GONE);
				moreImgsAmount.setVisibility(View.GONE);
			}

		}
		
		
		TextView name = holder.name;
		RelativeLayout bottomView = (RelativeLayout) relativeLayout.findViewById(R.id.details);		
		
		if(showImageLabel){
			bottomView.setVisibility(View.VISIBLE);

			name.setText(streamImage.getUser().getName());
			time.setText(Utils.getTimeAgo(streamImage.getTime().getTimeInMillis()));
		}else{
			// INVISIBLE rather than GONE keeps the label's space, so cells stay the same height
			// either way.
			bottomView.setVisibility(View.INVISIBLE);
		}
		

		// Only the first URL of each list is used, requested square at the item height; the map
		// gives the small URL level 1 and the large URL level 2.
		String data = streamImage.getSmallImageUrls(getItemHeight(), getItemHeight()).get(0);
		String bigData = streamImage.getLargeImageUrls(getItemHeight(), getItemHeight()).get(0);
		
		Map<String, Integer> imageMap = new HashMap<String, Integer>();
		imageMap.put(data, 1);
		imageMap.put(bigData, 2);
		
		final ProgressBar progressBar = pb;
		
		getImageFetcher().loadImage(image, imageMap, getItemHeight(), new ImageLoaderListener() {				
			@Override
			public void onImageLoaded(int pStateLevel) {	
				
				//Mark the first time the first item's image loads
				if(index == 0){
					if(!notifyOnce){
						notifyOnce = true;
					}	
				}
				
				// The listener reports which level finished; the progress bar is hidden when the
				// level-2 (large) image is loaded.
				if(pStateLevel == 2){
					progressBar.setVisibility(View.GONE);
				}
			}			
			@Override
			public void onImageLoadFailed(int pStateLevel) {
				
			}
		});
		
		
		return relativeLayout;		

	}
	
	@Override
	public void retrievePictures(StreamService pStreamServiceToLoad, IStream pPictureStream, IStreamListener pStreamListener) {
		pStreamServiceToLoad.requestPictures(pPictureStream, pStreamListener);
	}
	
	@Override
	public void refreshPictures(StreamService pStreamServiceToRefresh, IStream pPictureStream,
	        IStreamListener pStreamListener) {
		pStreamServiceToRefresh.refreshStreamPictures(pPictureStream, pStreamListener);
	}


	@Override
	public Activity getActivity() {
		return mActivity;
	}
}
