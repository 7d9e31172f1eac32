package com.valrabex.photohub.stream.fragment;

import com.valrabex.photohub.stream.StreamService;

import java.io.IOException;

/**
 * Callbacks from a stream adapter to the screen that shows it.
 */
public interface IStreamListener
{
	/**
	 * A request for items has begun.
	 */
	public void onRequestItems();
	
	/**
	 * Request items parsing completed and returned data
	 */
	public void onRequestComplete( StreamService pStreamService );
	
	/**
	 * Request failed to get the request.
	 * If you realize an Exception occurred and you want to be notified about it.
	 * 
	 * @param e exception that occurred during the parsing.
	 */
	public void onException( StreamService pStreamService, IRequestAction pRequestAction, Exception e );
	
	/**
	 * Request failed to get the request.
	 * If you have no internet access at the time this will throw a IOException and be called here
	 * 
	 * @param ex exception that occurred during the parsing.
	 */
	public void onIOException( StreamService pStreamService, IRequestAction pRequestAction, IOException ex );
	
	/**
	 * Once all of the requests have been parsed the requestImages call is completed
	 */
	public void onAllRequestsComplete();

	/**
	 * Error happened during request
	 */
	public void displayErrorNotification( StreamService pStreamService, IRequestAction pRequestAction, int pImageResource, String pMessage, String pActionMessage );

	/**
	 * All content was removed from service.
	 * This method is responsible for displaying that no content is available.
	 */
	public void onAllContentUnavailable();

	/**
	 * No content is available from the given service.
	 */
	public void onNoContentAvailable( StreamService pStreamService );
}
