/*
 * Serves a fixed list of items copied from one StreamImage. getCount and getItem are overridden,
 * so the grid's count and items come from these copies and not from the base adapter's data.
 */
package com.valrabex.photohub.stream.photoset;

import android.app.Activity;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.fragment.StreamGridAdapter;

import java.util.ArrayList;

public class PhotoSetGridAdapter extends StreamGridAdapter {

	private ArrayList<StreamImage> setItems;
	
	public PhotoSetGridAdapter(Activity pActivity, IStreamListener pStreamListener ,ImageLoader pImageFetcher, 
			ArrayList<StreamService> pServices, StreamImage pImage) {
		super(pActivity, pStreamListener, pImageFetcher, pServices);
		setItems = new ArrayList<StreamImage>();
		// Copies each sub-image by index. An image with size 3 yields clone(0), clone(1) and
		// clone(2) at positions 0 to 2, and size 0 leaves the grid empty.
		for (int i = 0; i < pImage.size(); i++)
			setItems.add(pImage.clone(i));
	}
	
	@Override
	public int getCount() {
		return setItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return setItems.get(position);
	}
}
