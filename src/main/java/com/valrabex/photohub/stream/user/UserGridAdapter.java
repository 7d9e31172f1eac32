/*
 * Adapts the shared stream grid to a single user. It passes the user's services to
 * StreamGridAdapter and hides image labels. Both loading and refreshing go to the per-user
 * requests on each StreamService, so the grid shows only that user's pictures.
 */
package com.valrabex.photohub.stream.user;

import android.app.Activity;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.stream.IStream;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.fragment.StreamGridAdapter;
import com.valrabex.photohub.user.User;

/**
 * Subclass for StreamGridAdapter modified for User.
 *
 */
public class UserGridAdapter extends StreamGridAdapter
{
	private User mUser;

	public UserGridAdapter(Activity pActivity, IStreamListener pStreamListener, ImageLoader pImageFetcher, User pUser) {
		super(pActivity, pStreamListener, pImageFetcher, pUser.getServices());
		setShowImageLabel(false);
		mUser = pUser;
	}
	
	@Override
	public void retrievePictures(StreamService pStreamServiceToLoad,
			IStream pPictureStream, IStreamListener pStreamListener) {
		pStreamServiceToLoad.requestUserPictures(mUser, pPictureStream, pStreamListener);
	}
	
	@Override
	public void refreshPictures(StreamService pStreamServiceToRefresh,
			IStream pPictureStream, IStreamListener pStreamListener) {
		pStreamServiceToRefresh.refreshUserPictures(mUser, pPictureStream, pStreamListener);
	}

}
