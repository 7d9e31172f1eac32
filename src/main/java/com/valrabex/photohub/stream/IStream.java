package com.valrabex.photohub.stream;

import android.app.Activity;

import com.valrabex.photohub.stream.fragment.IRequestAction;

import java.util.ArrayList;

/**
 * Interface for a Stream object that will be filled with images and updated
 */
public interface IStream {

    /**
     * Get the stream id for this stream
     *
     * @return
     */
    int getStreamId();

    /**
     * Check if this stream has a stream id attached to it
     *
     * @return
     */
    boolean hasStreamId();

    /**
     * Returns the activity that the stream is attached too
     *
     * @return
     */
    Activity getActivity();

    /**
     * Adds a collection of stream images to the stream list
     *
     * @param pStreamImages
     * @param pStreamService
     */
    void addStreamListItems(ArrayList<StreamImage> pStreamImages,
                            StreamService pStreamService);

    /**
     * The amount of images currently held in the list that the service id will return
     *
     * @param pServiceID
     * @return
     */
    int getNumItemsInList(int pServiceID);

    /**
     * The list of all stream images that the stream is using
     *
     * @return
     */
    ArrayList<StreamImage> getAllItems();

    /**
     * Time of the newest item pulled from the given service
     *
     * @param pServiceID
     * @return
     */
    long getNewestItemPulled(int pServiceID);


    /**
     * Time of the oldest item pulled from the given service
     *
     * @param pServiceID
     * @return
     */
    long getOldestItemPulled(int pServiceID);

    /**
     * Display error notificaiton
     *
     * @param pStreamService
     * @param pRequestAction
     * @param pImageResource
     * @param pMessage
     * @param pActionMessage
     */
    void displayErrorNotification(StreamService pStreamService,
                                       IRequestAction pRequestAction, int pImageResource,
                                       String pMessage, String pActionMessage);

    /**
     * Sets the service of the service id to enabled or disabled depending on {@code pIsAvailable}
     *
     * @param pServiceID
     * @param pIsAvailable
     */
    void setContentAvailability(int pServiceID, boolean pIsAvailable);

    /**
     * Notify the stream list that a data update has occurred
     */
    void notifyDataSetChanged();

    /**
     * Set the stream ID
     *
     * @param id
     */
    void setStreamId(int id);

    /**
     * Get the stream data
     *
     * @param serviceId
     * @return
     */
    StreamData getStreamData(int serviceId);
}
