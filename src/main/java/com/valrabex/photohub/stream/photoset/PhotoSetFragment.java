/*
 * Shows a photo set grid. It reuses the photo group fragment's user lookup and grid options, but
 * fills its adapter from the StreamImage held by the application instead of requesting pictures
 * from a service.
 */
package com.valrabex.photohub.stream.photoset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.fragment.StreamGridAdapter;
import com.valrabex.photohub.stream.photogroup.PhotoGroupViewerFragment;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;

public class PhotoSetFragment extends PhotoGroupViewerFragment {
	private StreamImage mImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first, so the user is resolved before the image is taken from the
		// application.
		super.onCreate(savedInstanceState);
		
		PhotoHubApplication app = (PhotoHubApplication) getActivity().getApplication();
		mImage = app.getStreamImage();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(getActivity(), StreamImageViewer.class);
		
        ((PhotoHubApplication)getActivity().getApplication()).setPictureStreamLink(getAdapter());
        PhotoHubApplication.getImageFetcher(getActivity()).cancelAllTasks();
        i.putExtra("position", position);
        startActivity(i);
	}

	@Override
	public StreamGridAdapter getStreamGridAdapter(Activity pActivity, ImageLoader pTorvaNia,
			IStreamListener pStreamListener) {
		StreamGridAdapter adapter = new PhotoSetGridAdapter(pActivity, pStreamListener, pTorvaNia,
				getUser().getServices(), mImage);
		// Image requests are switched off, and the items come from mImage's copies instead.
		adapter.setDisableRequestImages(true);
		return adapter;
	}
}
