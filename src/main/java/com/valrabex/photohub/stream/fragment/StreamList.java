package com.valrabex.photohub.stream.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubActivity;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.user.UserActivity;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.util.PreferencesUtil;

/**
 * Home list of the signed-in services: a tap opens the image viewer and a long press opens the
 * user's profile, as in StreamGrid.
 */
public class StreamList extends BaseListStreamGrid
{
	@Override
	public StreamListAdapter getStreamGridAdapter( Activity pActivity, ImageLoader pImageLoader, IStreamListener pListener )
	{
		return new StreamListAdapter( pActivity, pListener, pImageLoader );
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, View v, int position, long id )
	{
		int index = getItemIndex( parent, position );
		if ( index < 0 )
			return;
		Intent i = new Intent( getActivity(), StreamImageViewer.class );
		( (PhotoHubApplication) getActivity().getApplication() ).setPictureStreamLink( getAdapter() );
		PhotoHubApplication.getImageFetcher( getActivity() ).cancelAllTasks();
		i.putExtra( "position", index );
		getActivity().startActivity( i );
	}

	@Override
	public boolean onItemLongClick( AdapterView< ? > parent, View v, int position, long id )
	{
		int index = getItemIndex( parent, position );
		if ( index < 0 )
			return false;
		StreamImage image = (StreamImage) getAdapter().getItem( index );
		Intent i = new Intent( getActivity(), UserActivity.class );
		i.putExtra( "ServiceID", image.getStreamService().getID() );
		i.putExtra( "UserID", image.getUser().getServiceUserID( image.getStreamService() ) );
		getActivity().startActivity( i );
		return true;
	}

	/**
	 * The list's rows are offset by its header row; the header and footer have no item, so they
	 * give -1.
	 */
	private int getItemIndex( AdapterView< ? > pParent, int pPosition )
	{
		int index = pPosition - ( (ListView) pParent ).getHeaderViewsCount();
		return index < getAdapter().getCount() ? index : -1;
	}

	/**
	 * The tutorial dialog is shown once, after the first completed load that brought items.
	 */
	@Override
	public void onAllRequestsComplete()
	{
		super.onAllRequestsComplete();
		if ( getAdapter().getDisplayedItems().size() != 0 && !PreferencesUtil.hasTutorialDisplayedHome( getActivity().getApplicationContext() ) )
		{
			getActivity().showDialog( PhotoHubActivity.DIALOG_TUTORIAL );
			PreferencesUtil.setTutorialDisplayedHome( getActivity().getApplicationContext(), true );
		}
	}
}
