/*
 * Shows one user's photos in a grid built on StreamGrid. onCreate resolves the user from the
 * intent's ServiceID and UserID, and getStreamGridAdapter supplies a UserGridAdapter for that
 * user. setAdapterOptions hides image labels and extra icons and takes the column count from the
 * user-column preference for the current orientation. Tapping a cell opens the full-screen viewer
 * at that position, while long presses are consumed.
 */
package com.valrabex.photohub.stream.user;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.fragment.StreamGrid;
import com.valrabex.photohub.stream.fragment.StreamGridAdapter;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.PreferencesUtil;

public class UserStreamGrid extends StreamGrid {
    private User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("PhotoHub", "On Create");
        TAG = "UserStreamGrid";
        Bundle b = getActivity().getIntent().getExtras();

        PhotoHubApplication photoHub =
                (PhotoHubApplication) getActivity().getApplication();

        mUser = photoHub.getUser(b.getInt("ServiceID"), b.getString("UserID"));

        // getStreamGridAdapter reads mUser, so mUser is set here before the base onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setAdapterOptions(StreamGridAdapter pAdapter,
                                  GridView pGridView) {
        getAdapter().setShowImageLabel(false);
        getAdapter().setShowExtraImageIcon(false);

        // Portrait and landscape use separate user-column preferences.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setNumColumns(PreferencesUtil.getNumUserColumns(getActivity()));
        else
            setNumColumns(PreferencesUtil
                    .getNumUserColumnsLandscape(getActivity()));

    }

    @Override
    public StreamGridAdapter getStreamGridAdapter(Activity pActivity,
                                                  ImageLoader pTorvaNia, IStreamListener pStreamListener) {
        return new UserGridAdapter(pActivity, pStreamListener, pTorvaNia,
                mUser);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        Intent i = new Intent(getActivity(), StreamImageViewer.class);
        ((PhotoHubApplication) getActivity().getApplication())
                .setPictureStreamLink(getAdapter());
        // Pending image loads for the grid are cancelled before the viewer starts.
        PhotoHubApplication.getImageFetcher(getActivity()).cancelAllTasks();
        i.putExtra("position", position);
        startActivity(i);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
                                   long id) {
        // Returning true consumes the long press, so it does nothing and no click follows it.
        return true;

    }
}
