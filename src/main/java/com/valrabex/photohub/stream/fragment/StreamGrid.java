/*
 * Home-stream grid that builds a StreamGridAdapter and handles taps on it. A tap hands the adapter
 * to the application object and opens the image viewer at that position. A long tap opens the
 * screen of the user who posted that image. Badge and icon display and the column count come from
 * saved preferences, with separate column counts for portrait and landscape.
 */
package com.valrabex.photohub.stream.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.user.UserActivity;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.util.PreferencesUtil;

public class StreamGrid extends BaseStreamGrid
{
	@Override
	public void onItemClick( AdapterView< ? > parent, View v, int position, long id )
	{
		Intent i = new Intent( getActivity(), StreamImageViewer.class );
		( (PhotoHubApplication) getActivity().getApplication() ).setPictureStreamLink( getAdapter() );
		// Pending tasks of the shared image fetcher are cancelled before the viewer starts.
		PhotoHubApplication.getImageFetcher( getActivity() ).cancelAllTasks();
		// The position is the same index getItem uses into the adapter's displayed list.
		i.putExtra( "position", position );
		getActivity().startActivity( i );
	}

	@Override
	public boolean onItemLongClick( AdapterView< ? > parent, View v, int position, long id )
	{
		StreamImage image = (StreamImage) getAdapter().getItem( position );
		Intent i = new Intent( getActivity(), UserActivity.class );
		// The user is identified by the image's service ID together with the user ID on that
		// service.
		i.putExtra( "ServiceID", image.getStreamService().getID() );
		i.putExtra( "UserID", image.getUser().getServiceUserID( image.getStreamService() ) );
		getActivity().startActivity( i );
		// Returning true marks the long press as handled, so Android does not also treat it as a
		// click.
		return true;
	}

	@Override
	public StreamGridAdapter getStreamGridAdapter( Activity pActivity, ImageLoader pImageFetcher, IStreamListener pStreamListener )
	{
		return new StreamGridAdapter( pActivity, pStreamListener, pImageFetcher );
	}

	@Override
	public void setAdapterOptions( StreamGridAdapter pAdapter, GridView pGridView )
	{
		getAdapter().setShowImageLabel( PreferencesUtil.getHomeUserBadges( getActivity() ) );
		getAdapter().setShowExtraImageIcon( PreferencesUtil.getHomeImageSetIcon( getActivity() ) );

		// The column count depends on the current orientation, so it is chosen each time options
		// are applied.
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			setNumColumns( PreferencesUtil.getNumHomeColumns( getActivity() ) );
		else
			setNumColumns( PreferencesUtil.getNumHomeColumnsLandscape( getActivity() ) );
	}

}
