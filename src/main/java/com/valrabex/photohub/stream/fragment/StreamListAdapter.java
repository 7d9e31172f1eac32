/*
 * Builds one feed row per StreamImage. Each row has a header (profile picture, user name,
 * subtitle, relative time) and up to nine thumbnails laid out in up to three rows, chosen by how
 * many images the item holds. getView picks slots and widths per image count and hands each slot
 * to setParamsAndLoadImage. That method sizes the slot from the screen width through getItemSize,
 * wires a click that opens a photo group, a photo set or the full-screen viewer, and loads a small
 * then a large image. Pagination, loading and refreshing follow the same pattern as the grid
 * adapter, with the paging triggered within ten positions of the end.
 */
package com.valrabex.photohub.stream.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.IStream;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.photogroup.PhotoGroupActivity;
import com.valrabex.photohub.stream.photoset.PhotoSetActivity;
import com.valrabex.photohub.stream.user.UserActivity;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StreamListAdapter extends BaseStreamGridAdapter {
	private Activity mActivity;
	
	public StreamListAdapter(Activity pActivity, IStreamListener pStreamListener, ImageLoader pImageFetcher) {
		super(pStreamListener, pImageFetcher, ((PhotoHubApplication)pActivity.getApplication()).getAuthenticatedServices());
		mActivity = pActivity;
	}
	
	public StreamListAdapter(Activity pActivity, IStreamListener pStreamListener, ImageLoader pImageFetcher, ArrayList<StreamService> pServices) {
		super(pStreamListener, pImageFetcher, pServices);
		mActivity = pActivity;
	}
	
	@Override
	public Activity getActivity() {
		return mActivity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Any bind within the last ten positions requests more items; unlike the grid there is no
		// disable check here.
		if(position >= getCount()-10){
			getStreamListener().onRequestItems();
			requestImages();
		}
		
		final StreamImage image = (StreamImage) getItem(position);
		
		// The media-set flag is read only when the album flag is false, so at most one of them is
		// true, and both stay false when extras are null.
		boolean isFacebookAlbum = false;
		boolean isMediaSet = false;
		if(image.getExtras() != null){
			isFacebookAlbum = image.getExtras().getBoolean("pFacebookAlbum", false);
			if(!isFacebookAlbum){
				isMediaSet = image.getExtras().getBoolean("pMediaSet", false);
			}
		}

		
		if(convertView == null){
			convertView = inflateListItem();
		}
		
		ArrayList<ImageView> images = new ArrayList<ImageView>();
		images.add((ImageView) convertView.findViewById(R.id.imageview1));
		images.add((ImageView) convertView.findViewById(R.id.imageview2));
		images.add((ImageView) convertView.findViewById(R.id.imageview3));
		images.add((ImageView) convertView.findViewById(R.id.imageview4));
		images.add((ImageView) convertView.findViewById(R.id.imageview5));
		images.add((ImageView) convertView.findViewById(R.id.imageview6));
		images.add((ImageView) convertView.findViewById(R.id.imageview7));
		images.add((ImageView) convertView.findViewById(R.id.imageview8));
		images.add((ImageView) convertView.findViewById(R.id.imageview9));

		// Every slot but the first is hidden before the branches below reopen the ones they use;
		// slot 0 is reopened by every branch for one or more images.
		for(int i = 1; i < images.size(); i++){
			images.get(i).setVisibility(View.GONE);
		}
		
		RelativeLayout headerUserName = (RelativeLayout) convertView.findViewById(R.id.usernameroot);
		// The listener is rebuilt on each bind so it captures this position's image, not the one a
		// recycled row last showed.
		headerUserName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), UserActivity.class);
				i.putExtra("ServiceID", image.getStreamService().getID());
				i.putExtra("UserID", image.getUser().getServiceUserID(image.getStreamService()));
				getActivity().startActivity(i);
			}
		});
		
		ImageView profilePic = (ImageView) convertView.findViewById(R.id.profilepic);
		String data = image.getUser().getDisplayPicUrl();
		Map<String, Integer> imageMap = new HashMap<String, Integer>();
		imageMap.put(data, 1);
		// The profile picture is a single level-1 image sized to 40 dp.
		getImageFetcher().loadImage(profilePic, imageMap, Utils.getDpPixels(mActivity, 40));
		
		TextView userName = (TextView) convertView.findViewById(R.id.username);
		userName.setText(image.getUser().getName());
		userName.setTypeface(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);
		
		TextView details = (TextView) convertView.findViewById(R.id.details);
		details.setTypeface(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);
		// A null or empty subtitle hides the details line.
		if(image.getSubtitle() != null){
			if(!image.getSubtitle().equals("")){
				details.setVisibility(View.VISIBLE);
				details.setText(image.getSubtitle());
			}else{
				details.setVisibility(View.GONE);
			}	
		}else{
			details.setVisibility(View.GONE);
		}			
		
		TextView time = (TextView) convertView.findViewById(R.id.time);
		time.setTypeface(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);
		time.setText(Utils.getTimeAgo(image.getTime().getTimeInMillis()));
		
		int numImages = image.size();
		
		// Both lower rows start hidden and each branch shows only the rows it fills; the branches
		// treat slots 0–2, 3–5 and 6–8 as the three rows.
		LinearLayout row2 = (LinearLayout) convertView.findViewById(R.id.row2);
		row2.setVisibility(View.GONE);
		LinearLayout row3 = (LinearLayout) convertView.findViewById(R.id.row3);
		row3.setVisibility(View.GONE);

		// Album layout: image 0 fills the full width at 5/8 height, and images 1–3 go to slots 3–5
		// at third width. For example, 3 images load slots 3 and 4, and row 2 appears only when
		// there are at least 2 images.
		if(isFacebookAlbum){

			setParamsAndLoadImage(images.get(0), image, 0, 1, position, true, false);
			
			if(numImages >= 2){
				row2.setVisibility(View.VISIBLE);
			}
			
			for(int i = 1; i <= 3; i++){
				if(i < numImages)
					setParamsAndLoadImage(images.get(i+2), image, i, 3, position, true, false);
			}
		}else if(numImages == 1){
			//Layout for 1 image
			
			setParamsAndLoadImage(images.get(0), image, 0, 1, position, isFacebookAlbum, isMediaSet);

		}else if(numImages == 2){
			//Layout for 2 images
			setParamsAndLoadImage(images.get(0), image, 0, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 2, position, isFacebookAlbum, isMediaSet);

		}else if(numImages == 3){
			//Layout for 3 images
			
			setParamsAndLoadImage(images.get(0), image, 0, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(2), image, 2, 3, position, isFacebookAlbum, isMediaSet);
			
		}else if(numImages == 4){
			//Layout for 4 images
			row2.setVisibility(View.VISIBLE);
			
			// Four images form a 2×2 grid at half width in slots 0, 1, 3 and 4; slot 2 stays
			// hidden.
			setParamsAndLoadImage(images.get(0), image, 0, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(3), image, 2, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(4), image, 3, 2, position, isFacebookAlbum, isMediaSet);
			
		}

		else if(numImages == 5){
			//Layout for 5 images
			row2.setVisibility(View.VISIBLE);
			
			// Five images: two half-width images on row 1, then three third-width images on row 2.
			setParamsAndLoadImage(images.get(0), image, 0, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(3), image, 2, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(4), image, 3, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(5), image, 4, 3, position, isFacebookAlbum, isMediaSet);

			
		}else if(numImages == 6){
			//Layout for 6 images
			row2.setVisibility(View.VISIBLE);


			// Six images fill rows 1 and 2 with thirds.
			setParamsAndLoadImage(images.get(0), image, 0, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(2), image, 2, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(3), image, 3, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(4), image, 4, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(5), image, 5, 3, position, isFacebookAlbum, isMediaSet);

		}else if(numImages == 7){
			//Layout for 7 images
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.VISIBLE);

			// Seven images: 2 halves, 2 halves, then 3 thirds in slots 6–8.
			setParamsAndLoadImage(images.get(0), image, 0, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(3), image, 2, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(4), image, 3, 2, position, isFacebookAlbum, isMediaSet);
			
			setParamsAndLoadImage(images.get(6), image, 4, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(7), image, 5, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(8), image, 6, 3, position, isFacebookAlbum, isMediaSet);

		}else if(numImages == 8){
			//Layout for 8 images
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.VISIBLE);

			// Eight images: 2 halves on row 1, then 3 thirds on each of rows 2 and 3.
			setParamsAndLoadImage(images.get(0), image, 0, 2, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 2, position, isFacebookAlbum, isMediaSet);
			
			setParamsAndLoadImage(images.get(3), image, 2, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(4), image, 3, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(5), image, 4, 3, position, isFacebookAlbum, isMediaSet);

			setParamsAndLoadImage(images.get(6), image, 5, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(7), image, 6, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(8), image, 7, 3, position, isFacebookAlbum, isMediaSet);

		}else if(numImages >= 9){
			//Layout for 9+ images
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.VISIBLE);

			// Nine or more images fill all nine slots at third width, and images past the ninth
			// are not shown.
			setParamsAndLoadImage(images.get(0), image, 0, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(1), image, 1, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(2), image, 2, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(3), image, 3, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(4), image, 4, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(5), image, 5, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(6), image, 6, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(7), image, 7, 3, position, isFacebookAlbum, isMediaSet);
			setParamsAndLoadImage(images.get(8), image, 8, 3, position, isFacebookAlbum, isMediaSet);

		}
		
		return convertView;
	}
	
	/**
	 * pImageNum indexes the image's URL lists, pNumImagesInRow (1, 2 or 3) sets the width through
	 * getItemSize, and pNumInAdapter is the adapter position passed to the viewer.
	 */
	private void setParamsAndLoadImage(ImageView pImageView, final StreamImage pImage, int pImageNum, int pNumImagesInRow, int pNumInAdapter, boolean isAlbum, boolean isMediaSet){
		pImageView.setVisibility(View.VISIBLE);
		
		//If we're in a facebook album set the onclicklistener to launch a view of all the images
		if(isAlbum){
			pImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(mActivity, PhotoGroupActivity.class);
					Bundle b = new Bundle();
					// isAlbum is true only when extras were non-null in getView, so these
					// getString calls have extras to read.
					b.putString("aid", pImage.getExtras().getString("aid"));
					
					i.putExtra("ePhotoGroupExtras", b);
					i.putExtra("ePhotoGroupName", pImage.getExtras().getString("pFacebookAlbumName"));
					
					i.putExtra("ServiceID", pImage.getStreamService().getID());
					i.putExtra("UserID", pImage.getUser().getServiceUserID(pImage.getStreamService().getID()));
					
					mActivity.startActivity(i);


				}
			});
		}else if(isMediaSet && pImage.size() > 1){
			pImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					PhotoHubApplication app = (PhotoHubApplication) mActivity
							.getApplication();
					// The image is stored on the application object before PhotoSetActivity
					// starts; as with albums, isMediaSet implies non-null extras.
					app.setStreamImage(pImage);

					Intent i = new Intent(mActivity, PhotoSetActivity.class);
					Bundle b = new Bundle();
					b.putString("aid", pImage.getExtras().getString("aid"));

					i.putExtra("ePhotoGroupExtras", b);
					i.putExtra("ePhotoGroupName", pImage.getSubtitle());

					i.putExtra("ServiceID", pImage.getStreamService().getID());
					i.putExtra("UserID", pImage.getUser().getServiceUserID(pImage.getStreamService().getID()));

					mActivity.startActivity(i);

				}
			});
		} else {
			//Enlarge on click
			pImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mActivity, StreamImageViewer.class);
					((PhotoHubApplication) getActivity().getApplication()).setPictureStreamLink(StreamListAdapter.this);
					PhotoHubApplication.getImageFetcher(getActivity()).cancelAllTasks();
					i.putExtra("position", pNumInAdapter);
					getActivity().startActivity(i);
				}
			});
		}

		
		int size = getItemSize(pNumImagesInRow);
		
		LinearLayout.LayoutParams params;
		// The album cover's height is computed as (size/8)*5 with integer division first, e.g.
		// size 1000 gives 125*5 = 625.
		if(isAlbum && pImageNum == 0){
			params = new LinearLayout.LayoutParams(size, (size/8)*5);
		}else{
			params = new LinearLayout.LayoutParams(size, size);
		}
		
		int margins = Utils.getDpPixels(mActivity, 2);
		// Only a 2 dp left margin is set, which spaces slots apart within a row.
		params.setMargins(margins, 0, 0, 0);
		pImageView.setLayoutParams(params);
		
		// Both URL lists are requested at size×size and indexed by pImageNum, so each must have
		// more than pImageNum entries.
		String data = pImage.getSmallImageUrls(size, size).get(pImageNum);
		String bigData = pImage.getLargeImageUrls(size, size).get(pImageNum);
		
		HashMap<String, Integer> imageMap = new HashMap<String, Integer>();
		imageMap.put(data, 1);
		imageMap.put(bigData, 2);
		
		getImageFetcher().loadImage(pImageView, imageMap, size);

	}
	
	private int getItemSize(int pNumImages){
		// Screen width minus twice (5 dp + 2 dp). Taking getDpPixels as 10, 4 and 6 for 5, 2 and 3
		// on a 1080 px screen, this gives 1080 − 28 = 1052, so two per row is (1052 − 4)/2 = 524
		// and three per row is (1052 − 6)/3 = 348. Any other count returns the full 1052.
		int size = getActivity().getWindowManager().getDefaultDisplay().getWidth() - (Utils.getDpPixels(mActivity, 5) + Utils.getDpPixels(mActivity, 2))*2;
		if(pNumImages == 2){
			size = (size - (Utils.getDpPixels(mActivity, 2)))/2;
		}else if(pNumImages == 3){
			size = (size - (Utils.getDpPixels(mActivity, 3)))/3;
		}
		return size;
	}
	
	private View inflateListItem(){
		// The same layout is inflated for every row, since it holds all nine image slots and both
		// extra rows.
		return LayoutInflater.from(mActivity).inflate(R.layout.stream_listitem_1, null);
	}
	
	/**
	 * Returns stream_listitem_1 for a count of 1 and 0 for every other count.
	 */
	private int getResourceForNumImages(int pNumImages){		
		switch(pNumImages){
		case 1:
			return R.layout.stream_listitem_1;
		default:
			return 0;
		}
	}
	
	@Override
	public void retrievePictures(StreamService pStreamServiceToLoad, IStream pPictureStream, IStreamListener pStreamListener) {
		// Loading goes straight to the service with the stream and listener as given.
		pStreamServiceToLoad.requestPictures(pPictureStream, pStreamListener);
	}
	
	@Override
	public void refreshPictures(StreamService pStreamServiceToRefresh, IStream pPictureStream,
	        IStreamListener pStreamListener) {
		// Refreshing goes straight to the service as well.
		pStreamServiceToRefresh.refreshStreamPictures(pPictureStream, pStreamListener);
	}
}
