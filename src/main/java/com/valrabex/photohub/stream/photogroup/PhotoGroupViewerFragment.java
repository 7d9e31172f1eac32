/*
 * Builds a grid, on top of BaseStreamGrid, of the pictures in one photo group of a user. onCreate
 * reads the user and the ePhotoGroupExtras bundle from the host activity's intent. The inner
 * PhotoGroupAdapter, created through getStreamGridAdapter, reads both from this fragment when it
 * loads pictures and passes them to the service's photo group request. Tapping a picture hands the
 * adapter to the application and opens StreamImageViewer at that position.
 */
package com.valrabex.photohub.stream.photogroup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.IStream;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.BaseStreamGrid;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.fragment.StreamGridAdapter;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.PreferencesUtil;

import java.util.ArrayList;

public class PhotoGroupViewerFragment extends BaseStreamGrid {

	private User mUser;
	private Bundle mPhotoGroupExtras;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The user and the extras are assigned before super.onCreate, so they are already set if
		// the base class's creation asks for an adapter.
		mPhotoGroupExtras = getActivity().getIntent().getBundleExtra("ePhotoGroupExtras");
		Bundle b = getActivity().getIntent().getExtras();
		PhotoHubApplication photoHub = (PhotoHubApplication) getActivity().getApplication();

		mUser = photoHub.getUser(b.getInt("ServiceID"), b.getString("UserID"));
		super.onCreate(savedInstanceState);
	}
	
	public User getUser() {
		return mUser;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(getActivity(), StreamImageViewer.class);
		
        ((PhotoHubApplication)getActivity().getApplication()).setPictureStreamLink(getAdapter());
        // Pending fetches are cancelled before leaving for the viewer.
        PhotoHubApplication.getImageFetcher(getActivity()).cancelAllTasks();
        i.putExtra("position", position);
        startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Returning false leaves long presses unhandled.
		return false;
	}

	@Override
	public StreamGridAdapter getStreamGridAdapter(Activity pActivity, ImageLoader pTorvaNia,
			IStreamListener pStreamListener) {
		return new PhotoGroupAdapter(pActivity, pTorvaNia, pStreamListener, mUser.getServices());
	}

	@Override
	public void setAdapterOptions(StreamGridAdapter pAdapter, GridView pGridView) {
		pAdapter.setShowImageLabel(false);
		pAdapter.setShowExtraImageIcon(false);
		
		// The column count comes from separate portrait and landscape preferences, chosen by the
		// current orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setNumColumns(PreferencesUtil.getNumUserColumns(getActivity()));
		} else {
			setNumColumns(PreferencesUtil.getNumUserColumnsLandscape(getActivity()));
		}
	}
	
	/**
	 * This is a non-static inner class, so it reads the fragment's current mUser and
	 * mPhotoGroupExtras each time it loads.
	 */
	public class PhotoGroupAdapter extends StreamGridAdapter {

		public PhotoGroupAdapter(Activity pActivity, ImageLoader pTorvaNia, IStreamListener pStreamListener) {
			super(pActivity, pStreamListener, pTorvaNia);
			setShowImageLabel(false);
		}

	    public PhotoGroupAdapter(Activity pActivity, ImageLoader pTorvaNia, IStreamListener pStreamListener, ArrayList<StreamService> pServices) {
	    	super(pActivity, pStreamListener, pTorvaNia, pServices);
			setShowImageLabel(false);
	    }
	    
	    @Override
		public void refreshPictures(StreamService pStreamServiceToRefresh, IStream pPictureStream, IStreamListener pHandler) {
			// Not implemented
		}

		@Override
		public void retrievePictures(StreamService pStreamServiceToLoad, IStream pPictureStream,
				IStreamListener pHandler) {
			// Loading is delegated to the service, which receives the user and the bundle from the
			// launching intent along with the stream and the listener.
			pStreamServiceToLoad.requestPhotoGroupPictures(mUser, pPictureStream, mPhotoGroupExtras, pHandler);
		}
	}
}
