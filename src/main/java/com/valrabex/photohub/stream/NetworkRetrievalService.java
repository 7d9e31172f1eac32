package com.valrabex.photohub.stream;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.user.PhotoGroupLabel;
import com.valrabex.photohub.user.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Interface used by Stream Services to synchronize the retrieval and parsing of information and for displaying things
 * in a stream
 */
public interface NetworkRetrievalService {

    /**
     * Get the URL to authenticate the user
     *
     * @return
     */
    String getAuthenticationURL();

    /**
     * Get the URL for the service to complete its' logout
     * process
     *
     * @return
     */
    String getLogoutURL();

    /**
     * Indicates whether a web view authentication is required
     * for this service
     *
     * @return
     */
    boolean requiresWebViewAuth();

    /**
     * Returns a new set of StreamImages for the user on the given stream data
     *
     * @param pStreamData
     * @param pAuthenticatedUser
     * @return
     * @throws Exception
     */
    ArrayList<StreamImage> refreshStream(
            StreamData pStreamData,
            User pAuthenticatedUser)
            throws IOException, Exception;

    /**
     * Returns StreamImages for the user on the given stream data
     *
     * @param pStreamData
     * @param pUser
     * @return
     * @throws Exception
     */
    ArrayList<StreamImage> getStreamImages(
            StreamData pStreamData,
            User pUser)
            throws IOException, Exception;

    /**
     * Returns a new set of pictures from the right stream.
     *
     * @param pStreamData
     * @return
     */
    ArrayList<StreamImage> refreshStream(
            StreamData pStreamData) throws IOException, Exception;

    /**
     * Performs request to find and return a new set of StreamImages for the given user
     * and the newer than date.
     *
     * @param pStreamData
     * @param pUser
     * @param pNewerThanDate
     * @return
     * @throws IOException
     * @throws Exception
     */
    ArrayList<StreamImage> getStreamImages(
            StreamData pStreamData,
            User pUser,
            Calendar pNewerThanDate
    ) throws IOException, Exception;

    /**
     * Inflate the overlay that displays information for this post into the main layout.
     *
     * @param pContext
     * @param pImage
     * @param pMainLayout
     */
    void inflateImageOverlay(Context pContext, StreamImage pImage, RelativeLayout pMainLayout);

    /**
     * Returns a set of pictures from the right stream.
     *
     * @param pStreamData
     * @return
     */
    ArrayList<StreamImage> getStreamImages(
            StreamData pStreamData) throws IOException, Exception;


    /**
     * Performs request to find and return a new set of StreamImages for the
     * newer than date.
     *
     * @param pStreamData
     * @param pNewerThan
     * @return
     * @throws IOException
     * @throws Exception
     */
    ArrayList<StreamImage> getStreamImages(
            StreamData pStreamData,
            Calendar pNewerThan
    ) throws IOException, Exception;

    /**
     * Returns the StreamServiceFooter used by this retrieval service and listed in the UI.
     *
     * @return
     */
    StreamServiceFooter getStreamServiceFooter();

    /**
     * Populate the bottom bar with information for the given post
     *
     * @param pContext
     * @param pImage
     * @param bottomLayout
     */
    void populateBottomBar(Context pContext, StreamImage pImage, LinearLayout bottomLayout);

    /**
     * Get the preferences activity class for this service type
     *
     * @return
     */
    Class<?> getPreferencesActivityClass();

    /**
     * Authenticate the user with this service
     *
     * @param handler
     * @param activity
     * @param serviceID
     * @return
     */
    boolean authenticate(Handler handler, Activity activity, int serviceID);

    /**
     * Returns the PhotoGroupLabel corresponding to the photo groups belonging
     * to the related user.
     *
     * @param streamListener
     * @param user
     * @param requestLevel
     * @return
     * @throws IOException
     * @throws Exception
     */
    ArrayList<PhotoGroupLabel> getUserPhotoGroups(IStreamListener streamListener, User user, int requestLevel) throws IOException, Exception;

    /**
     * Indicates whether a stream service allows photo groups to be submitted to its stream
     *
     * @return
     */
    boolean hasPhotoGroups();

    /**
     * Returns an ArrayList containing photos from a given photo group.
     *
     * @param pStreamData
     * @param pAuthorizedUser
     * @param pNewerThanDate
     * @return
     * @throws IOException
     * @throws Exception
     */
    ArrayList<StreamImage> getStreamImagesForPhotoGroup(StreamData pStreamData, User pAuthorizedUser, Bundle pNewerThanDate) throws IOException, Exception;

    /**
     * Returns an ArrayList containing photos from a given photo group, this
     * method will re-request data from the server
     *
     * @param pStreamData
     * @param pAuthorizedUser
     * @param pNewerThanDate
     * @return
     * @throws IOException
     * @throws Exception
     */
    ArrayList<StreamImage> refreshImagesForPhotoGroup(StreamData pStreamData, User pAuthorizedUser, Bundle pNewerThanDate) throws IOException, Exception;

    /**
     * Returns the name of the service.
     *
     * @return
     */
    String getServiceName();

    /**
     * Returns the service type of this service.
     *
     * @return
     */
    int getServiceType();

    /**
     * Get the URl to the user's display picture
     *
     * @param pAuthenticatedUser
     * @param serviceId
     * @return
     * @throws IOException
     * @throws Exception
     */
    String getUserDisplayPicture(User pAuthenticatedUser, int serviceId) throws IOException, Exception;

    /**
     * Get the friends list for this service, and store it in a FriendData
     * object for use with the streams and database
     *
     * @return
     * @throws IOException
     * @throws Exception
     * @throws MalformedURLException
     */
    StreamService.FriendData getFriends() throws MalformedURLException, IOException, Exception;

    /**
     * Get the image resource ID for the service
     *
     * @return
     */
    int getImageResource();

    /**
     * Is the service authenticated
     *
     * @return
     */
    boolean isAuthenticated();

    /**
     * Handle when user is verified from a browser (usually fetching
     * access tokens from the given url)
     *
     * @param pPhotoHubApplication
     * @param uri
     * @param pServiceId
     * @return
     */
    boolean handleBrowserAuthentication(PhotoHubApplication pPhotoHubApplication, Uri uri, int pServiceId);
}
