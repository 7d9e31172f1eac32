/*
 * Ties one stream service ID to an IStream and answers queries about that service's share of the
 * stream. The constructor resolves the application and the StreamService through the stream's
 * activity, so the stream must already have one. Most getters pass the stored ID to the IStream.
 * getUser goes through the database, and UI actions are routed through the stream's activity.
 */
package com.valrabex.photohub.stream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.fragment.IRequestAction;
import com.valrabex.photohub.user.User;

import java.util.ArrayList;

/**
 * This is a class to hold and transfer information regarding each service object
 */
public class StreamData {

    private Bundle mBundleExtras;
    private PhotoHubApplication mPhotoHubApplication;
    private StreamService mStreamService;
    private IStream mPictureStream;
    private int mStreamServiceID;

    public StreamData(IStream pPictureStream, Bundle pStreamExtras,
                      int pStreamServiceID) {
        mPictureStream = pPictureStream;
        mStreamServiceID = pStreamServiceID;
        mBundleExtras = pStreamExtras;
        initialize();
    }

    /**
     * Called once from the constructor. The looked-up mStreamService is later used for identity
     * matches in getItemsInStream and for error notifications.
     */
    private void initialize() {
        mPhotoHubApplication = (PhotoHubApplication) mPictureStream.getActivity().getApplication();
        mStreamService = mPhotoHubApplication.getService(mStreamServiceID);
    }

    public long getOldestItemPulled() {
        return mPictureStream.getOldestItemPulled(mStreamServiceID);
    }

    public int getNumItemsInList() {
        return mPictureStream.getNumItemsInList(mStreamServiceID);
    }

    public long getHeadItemInStreamTime() {
        return mPictureStream.getNewestItemPulled(mStreamServiceID);
    }

    /**
     * Keeps the items whose StreamService is the same object as this one's, compared by reference.
     * getAllItems is called again on each pass, and an empty stream gives an empty list.
     */
    public ArrayList<StreamImage> getItemsInStream() {
        ArrayList<StreamImage> items = new ArrayList<StreamImage>();
        for (int i = 0; i < mPictureStream.getAllItems().size(); i++) {
            if (mPictureStream.getAllItems().get(i).getStreamService() == mStreamService) {
                items.add(mPictureStream.getAllItems().get(i));
            }
        }
        return items;
    }

    /**
     * The friend is validated with the given details before being read back. close sits in finally
     * so the database adapter is released if either call throws.
     */
    public User getUser(String pUserID, String pUserName, String pDisplayPicUrl) {
        mPhotoHubApplication.getDatabaseAdapter().open();
        User u;
        try {
            mPhotoHubApplication.getDatabaseAdapter().getUserTable()
                    .validateFriend(mStreamServiceID, pUserID, pUserName, pDisplayPicUrl);
            u = mPhotoHubApplication.getDatabaseAdapter().getUserTable()
                    .getUser(mStreamServiceID, pUserID);
        } finally {
            mPhotoHubApplication.getDatabaseAdapter().close();

        }
        return u;
    }

    /**
     * Can be called from a background thread because the change to the stream's lists is posted
     * to the UI thread through the stream's activity.
     */
    public void setStreamAvailability(final boolean isAvailable) {
        mPictureStream.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPictureStream.setContentAvailability(mStreamServiceID, isAvailable);
            }
        });
    }

    public int getStreamId() {
        return mPictureStream.getStreamId();
    }

    public Bundle getStreamExtras() {
        return mBundleExtras;
    }

    public int getServiceID() {
        return mStreamServiceID;
    }

    /**
     * Can be called from a background thread because the notification is posted to the UI thread
     * through the stream's activity.
     */
    public void displayErrorNotification(final IRequestAction pRequestAction, final int pImageResource,
                                         final String pMessage, final String pActionMessage) {

        mPictureStream.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPictureStream.displayErrorNotification(mStreamService, pRequestAction,
                        pImageResource, pMessage, pActionMessage);
            }
        });
    }

    /**
     * Opens the preferences screen class supplied by this service's retrieval service, carrying
     * the given extras.
     */
    public void goToStreamServiceSettings(Bundle pExtras) {
        Activity a = mPictureStream.getActivity();
        Intent i = new Intent(a, mStreamService.getRetrievalService().getPreferencesActivityClass());
        i.putExtras(pExtras);
        a.startActivity(i);
    }

    public Activity getActivity() {
        return mPictureStream.getActivity();
    }
}
