/*
 * Runs image fetches for picture streams through a NetworkRetrievalService and allows one running
 * task per stream. Every request method gives the stream an id if it lacks one and asks
 * requestPermissionForTask, which checks the lock, authentication and the running-task list. It
 * then sets status RequestingImages and runs the network call on the application thread pool.
 * Results and errors return on the activity's UI thread: insertItemsIntoStream delivers items, the
 * catch helpers report with a retry action, and a finally step resets status to Idle and removes
 * the task. Per-stream locks, statuses and cached refresh images live in maps keyed by ids handed
 * out from mIdCounter.
 */
package com.valrabex.photohub.stream;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.fragment.IRequestAction;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.user.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class StreamService
{	
	// Service Tasks //
	public static final int FINISHED_WORK 					= 0;
	public static final int AUTHENTICATION_FAILED 			= 1;
	public static final int NETWORK_TIMEOUT 				= 2;
	public static final int AUTHENTICATION_SUCCESSFUL 		= 3;
	
	// Service IDS //
	public static final int SERVICE_ID_FACEBOOK				= 0;
	public static final int SERVICE_ID_INSTAGRAM			= 1;
	public static final int SERVICE_ID_TUMBLR				= 2;
	public static final int SERVICE_ID_IMGUR				= 3;
	public static final int SERVICE_ID_REDDIT				= 3;
	
	// Stream Locking //
	private HashMap<Integer, Boolean> 						mServiceLock;
	/**
	 * Stream id to the last status set; getCurrentStatus fills in Idle for ids with no entry.
	 */
	private HashMap<Integer, ServiceStatus> 				mServiceStatus;
	/**
	 * Stream id to images collected by addCachedRefreshImages, de-duplicated with
	 * StreamImage.isSame.
	 */
	private HashMap<Integer, ArrayList<StreamImage>>		mCachedRefreshImages;
	private StreamServiceListener 							mServiceListener;
	/**
	 * Streams with a fetch in progress; a stream is added when permission is granted and removed
	 * by finishTask after the fetch's UI-thread results.
	 */
	private ArrayList<IStream>								mCurrentStreamTasks;
	private NetworkRetrievalService							mNetworkRetrievalService;
	/**
	 * Passed to the retrieval service and to each stream's getStreamData so requests are made for
	 * this service; it stays 0 unless set by a constructor or setID.
	 */
	private int 											mID;
	
	/**
	 * Next stream id to hand out, so ids run 0, 1, 2 and so on within this service instance.
	 */
	private int												mIdCounter;
	
	public static interface StreamServiceListener
	{
		public void onServiceStatusChange( ServiceStatus pOldStatus, ServiceStatus pNewStatus );
	}
	
	public static interface IRequestListener
	{
		public void onPreRequest();
		public void onPostRequest();
		public void onError( Exception e );
	}
	
	/**
	 * Two maps keyed by friend uid, one to names and one to display pictures, stored as given.
	 */
	public static class FriendData
	{
		private HashMap<String, String>		mFriendsUidToName;
		private HashMap<String, String>		mFriendsUidToDp;
		
		public FriendData( HashMap<String, String> pFriendsUidToname, HashMap<String, String> pFriendsUidToDp )
		{
			mFriendsUidToName = pFriendsUidToname;
			mFriendsUidToDp = pFriendsUidToDp;
		}
		
		public HashMap<String, String> getFriends()
		{
			return mFriendsUidToName;
		}
		
		public HashMap<String, String> getDisplayPictures()
		{
			return mFriendsUidToDp;
		}
	}
	
	public StreamService( NetworkRetrievalService pNetworkRetrievalService )
	{
		mNetworkRetrievalService = pNetworkRetrievalService;
		
		initialize();
	}
	
	public StreamService( int pID, NetworkRetrievalService pNetworkRetrievalService )
	{
		mID = pID;
		mNetworkRetrievalService = pNetworkRetrievalService;
		
		initialize();
	}
	
	// Only ever needs to be called once, on service creation.
	public void initialize()
	{
		mIdCounter 				= 0;
		mCurrentStreamTasks 	= new ArrayList<IStream>();
		mServiceStatus 			= new HashMap<Integer, ServiceStatus>();
		mCachedRefreshImages	= new HashMap<Integer, ArrayList<StreamImage>>();
		mServiceLock 			= new HashMap<Integer, Boolean>();
	}
	
	public void setID( int pID )
	{
		mID = pID;
	}
	
	public int getID()
	{
		return mID;
	}
	
	public NetworkRetrievalService getRetrievalService()
	{
		return mNetworkRetrievalService;
	}
	
	public FriendData getFriends() throws MalformedURLException, IOException, Exception
	{
		return mNetworkRetrievalService.getFriends();
	}
	
	/**
	 * The retrieval service call runs on the calling thread. Its result is sent to pHandler as
	 * AUTHENTICATION_SUCCESSFUL or AUTHENTICATION_FAILED, with this service's id under
	 * "SERVICE_ID" so one handler can tell several services apart.
	 */
	public void authenticate( final Handler pHandler, final Activity pActivity )
	{
		boolean success = mNetworkRetrievalService.authenticate( pHandler, pActivity, getID() );
		if( success )
		{
			Message m = Message.obtain( pHandler, StreamService.AUTHENTICATION_SUCCESSFUL );
			Bundle b = new Bundle();
			b.putInt( "SERVICE_ID", getID() );
			m.setData( b );
			m.sendToTarget();
		}
		else
		{
			Message m = Message.obtain( pHandler, StreamService.AUTHENTICATION_FAILED );
			Bundle b = new Bundle();
			b.putInt( "SERVICE_ID", getID() );
			m.setData( b );
			m.sendToTarget();
		}
	}
	
	/***
	 * Passes the browser authentication result to the retrieval service, together with the ID of this service.
	 */
	public boolean handleBrowserAuthentication( PhotoHubApplication pPhotoHubApplication, Uri pUri )
	{
		boolean success = true;
		if( !mNetworkRetrievalService.handleBrowserAuthentication( pPhotoHubApplication, pUri, getID() ) )
		{
			Log.w( "PhotoHub", "Authentication Failed" );
			success = false;
		}
		return success;
	}
	
	/** Task Handler methods **/
	/***
	 * Controls if a stream if busy.
	 */
	public void setLocked( IStream pPictureStream, boolean pLocked )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		
		mServiceLock.put( pPictureStream.getStreamId(), pLocked );
	}
	
	/**
	 * Records unknown streams as unlocked first, so the Boolean read from the map is never null
	 * when it is unboxed.
	 */
	private boolean isLocked( IStream pPictureStream )
	{
		if( !mServiceLock.containsKey( pPictureStream.getStreamId() ) ) 
		{
			mServiceLock.put( pPictureStream.getStreamId(), false );
		}
		return mServiceLock.get( pPictureStream.getStreamId() );
	}
	
	/***
	 * Checks the mServiceLock to see what status pPictureStream is, if not busy, set it to busy now, if authorized that is.
	 */
	private boolean requestPermissionForTask( IStream pPictureStream )
	{
		boolean ret = false;
		
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		
		if( !isLocked( pPictureStream ) )
		{
			if( !mNetworkRetrievalService.isAuthenticated() ) 
			{
				setCurrentStatus( pPictureStream, ServiceStatus.NotAuthenticated );
			}
			else if( !mCurrentStreamTasks.contains( pPictureStream ) )
			{
				mCurrentStreamTasks.add( pPictureStream );
				ret = true;
			}
		}
		
		return ret;
	}
	
	private void finishTask( IStream pPictureStream )
	{
		mCurrentStreamTasks.remove( pPictureStream );
	}
	
	/**
	 * Ids are counted per service instance, so a stream used with several services keeps the id
	 * from whichever service first assigned one.
	 */
	private void attachStreamWithId( IStream pPictureStream )
	{
		pPictureStream.setStreamId( mIdCounter );
		mIdCounter++;
	}
	
	/***
	 * Get the current service status.
	 */
	public ServiceStatus getCurrentStatus( IStream pPictureStream )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		if( mServiceStatus.get( pPictureStream.getStreamId() ) == null )
		{
			mServiceStatus.put( pPictureStream.getStreamId(), ServiceStatus.Idle );
		}
		return mServiceStatus.get( pPictureStream.getStreamId() );
	}
	
	/***
	 * Set the current service status.
	 */
	public void setCurrentStatus( IStream pPictureStream, ServiceStatus pServiceStatus )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		mServiceStatus.put( pPictureStream.getStreamId(), pServiceStatus );
	}

	public void attachServiceListener( IStream pPictureStream, StreamServiceListener pListener )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
	}
	
	public void attachServiceListener( StreamServiceListener pListener )
	{
		mServiceListener = pListener;
	}
	
	/** Picture Fetching Methods **/
	
	/**
	 * A null list means the retrieval failed; it is thrown back to the caller, which reports it as
	 * an error.
	 */
	private void insertItemsIntoStream( final IStream pPictureStream, final IStreamListener pStreamListener, final ArrayList<StreamImage> items ) throws Exception
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		if( items == null )
		{
			throw new Exception( "No items were returned" );
		}
		pPictureStream.getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				for( StreamImage item : items )
				{
					item.setStreamService( StreamService.this );
				}
				pPictureStream.addStreamListItems( items, StreamService.this );
				StreamService.this.setCurrentStatus( pPictureStream, ServiceStatus.Idle );
				pStreamListener.onRequestComplete( StreamService.this );
				pPictureStream.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Posts the error to the activity's UI thread instead of calling the listener on the pool
	 * thread; pAction lets the listener rerun the same request through onRetry.
	 */
	private void catchIOException( final IOException e, final IStream pPictureStream, final IRequestAction pAction, final IStreamListener pStreamListener )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		pPictureStream.getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				pStreamListener.onIOException( StreamService.this, pAction, e );
			}
		});
	}
	
	private void catchException( final Exception e, final IStream pPictureStream, final IRequestAction pAction, final IStreamListener pStreamListener )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		pPictureStream.getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				pStreamListener.onException( StreamService.this, pAction, e );
			}
		});
	}
	
	/**
	 * Synchronized on this service, so concurrent callers of this method take turns through the
	 * permission check.
	 */
	public synchronized void requestPictures( final IStream pPictureStream, final IStreamListener pStreamListener )
	{		
		// A retry repeats the whole call with the same arguments, so it passes the id, lock,
		// authentication and running-task checks again.
		final IRequestAction action = new IRequestAction()
		{
			@Override
			public void onRetry()
			{
				requestPictures( pPictureStream, pStreamListener );
			}
		};
		
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		if( requestPermissionForTask( pPictureStream ) )
		{
			setCurrentStatus( pPictureStream, ServiceStatus.RequestingImages );
			
			Runnable fetchPictureTask = new Runnable()
			{	
				@Override
				public void run()
				{
					try
					{
						// getStreamData(mID) supplies the stream's request parameters for this
						// service; the network call runs on the pool thread.
						ArrayList<StreamImage> items = mNetworkRetrievalService.getStreamImages( pPictureStream.getStreamData( mID ) );
						insertItemsIntoStream( pPictureStream, pStreamListener, items );
					}
					catch( IOException e )
					{
						Log.e( "PhotoHub", "HOLY SHIT IOEXCEPTION FUCK" );
						catchIOException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					catch( Exception e )
					{
						catchException(e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					finally
					{
						pPictureStream.getActivity().runOnUiThread( new Runnable()
						{
							public void run()
							{
								StreamService.this.setCurrentStatus( pPictureStream, ServiceStatus.Idle );
								StreamService.this.finishTask( pPictureStream );
							}
						});
						
					}
				}
			};
			// Returns at once; results arrive later through pStreamListener on the UI thread.
			PhotoHubApplication.getThreadPool().execute( fetchPictureTask );
		}
	}
	
	/**
	 * Same flow as requestPictures, with pUser passed to the retrieval service to fetch that
	 * user's images.
	 */
	public void requestUserPictures( final User pUser, final IStream pPictureStream, final IStreamListener pStreamListener )
	{	
		final IRequestAction action = new IRequestAction()
		{
			@Override
			public void onRetry()
			{
				requestUserPictures( pUser, pPictureStream, pStreamListener );
			}
		};
		
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		if( requestPermissionForTask( pPictureStream ) )
		{
			setCurrentStatus( pPictureStream, ServiceStatus.RequestingImages );
			
			Runnable fetchPictureTask = new Runnable()
			{	
				@Override
				public void run()
				{
					try
					{
						ArrayList<StreamImage> items;
						items = mNetworkRetrievalService.getStreamImages( pPictureStream.getStreamData( mID ), pUser );
						
						insertItemsIntoStream( pPictureStream, pStreamListener, items );
					}
					catch( IOException e )
					{
						catchIOException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					catch( Exception e )
					{
						catchException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					finally
					{
						pPictureStream.getActivity().runOnUiThread( new Runnable()
						{
							public void run()
							{
								StreamService.this.setCurrentStatus( pPictureStream, ServiceStatus.Idle );
								StreamService.this.finishTask( pPictureStream );
							}
						});
						
					}
				}
			};
			PhotoHubApplication.getThreadPool().execute( fetchPictureTask );
		}
	}
	
	/**
	 * Same flow as requestPictures, fetching a photo group for pUser described by pAlbumExtras.
	 */
	public void requestPhotoGroupPictures( final User pUser, final IStream pPictureStream, final Bundle pAlbumExtras, final IStreamListener pStreamListener )
	{
		final IRequestAction action = new IRequestAction()
		{
			@Override
			public void onRetry()
			{
				requestPhotoGroupPictures( pUser, pPictureStream, pAlbumExtras, pStreamListener );
			}
		};
		
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}

		if( requestPermissionForTask( pPictureStream ) )
		{
			setCurrentStatus( pPictureStream, ServiceStatus.RequestingImages );
			
			Runnable fetchPictureTask = new Runnable()
			{	
				@Override
				public void run()
				{
					Log.e( "PhotoHub", "Running Request for PhotoGroup Photos" );
					try
					{
						ArrayList<StreamImage> items;
						items = mNetworkRetrievalService.getStreamImagesForPhotoGroup( pPictureStream.getStreamData( mID ), pUser, pAlbumExtras );
						
						// A null result is logged here; insertItemsIntoStream then reports it as an
						// error.
						if( items == null )
						{
							Log.e( "PhotoHub", "items is null" );
						}
						
						insertItemsIntoStream( pPictureStream, pStreamListener, items );
					}
					catch( IOException e )
					{
						catchIOException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					catch( Exception e )
					{
						catchException(e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					finally
					{
						pPictureStream.getActivity().runOnUiThread( new Runnable()
						{
							public void run()
							{
								StreamService.this.setCurrentStatus( pPictureStream, ServiceStatus.Idle );
								StreamService.this.finishTask( pPictureStream );
							}
						});
					}
				}
			};
			PhotoHubApplication.getThreadPool().execute( fetchPictureTask );
		}
	}
	
	/**
	 * Same flow as requestPictures but calls refreshStream; refreshed items go through the same
	 * addStreamListItems path.
	 */
	public void refreshStreamPictures( final IStream pPictureStream, final IStreamListener pStreamListener )
	{
		final IRequestAction action = new IRequestAction()
		{
			@Override
			public void onRetry()
			{
				refreshStreamPictures( pPictureStream, pStreamListener );
			}
		};
		
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		if( requestPermissionForTask( pPictureStream ) )
		{
			setCurrentStatus( pPictureStream, ServiceStatus.RequestingImages );
			
			Runnable fetchPictureTask = new Runnable()
			{	
				@Override
				public void run()
				{
					try
					{
						ArrayList<StreamImage> items = mNetworkRetrievalService.refreshStream( pPictureStream.getStreamData( mID ) );
						insertItemsIntoStream( pPictureStream, pStreamListener, items );
					}
					catch( IOException e )
					{
						catchIOException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					catch( Exception e )
					{
						catchException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					finally
					{
						pPictureStream.getActivity().runOnUiThread( new Runnable()
						{
							public void run()
							{
								StreamService.this.setCurrentStatus( pPictureStream, ServiceStatus.Idle );
								StreamService.this.finishTask( pPictureStream );
							}
						});
					}
				}
			};
			PhotoHubApplication.getThreadPool().execute( fetchPictureTask );
		}
	}
	
	/**
	 * Same flow as refreshStreamPictures, limited to pUser.
	 */
	public void refreshUserPictures( final User pUser, final IStream pPictureStream, final IStreamListener pStreamListener )
	{
		final IRequestAction action = new IRequestAction()
		{
			@Override
			public void onRetry()
			{
				refreshUserPictures( pUser, pPictureStream, pStreamListener );
			}
		};
		
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		if( requestPermissionForTask( pPictureStream ) )
		{
			setCurrentStatus( pPictureStream, ServiceStatus.RequestingImages );
			
			Runnable fetchPictureTask = new Runnable()
			{	
				@Override
				public void run()
				{
					try
					{
						ArrayList<StreamImage> items = mNetworkRetrievalService.refreshStream( pPictureStream.getStreamData( mID ), pUser );
						insertItemsIntoStream( pPictureStream, pStreamListener, items );
					}
					catch( IOException e )
					{
						catchIOException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					catch( Exception e )
					{
						catchException( e, pPictureStream, action, pStreamListener );
						e.printStackTrace();
					}
					finally
					{
						pPictureStream.getActivity().runOnUiThread( new Runnable()
						{
							public void run()
							{
								StreamService.this.setCurrentStatus( pPictureStream, ServiceStatus.Idle );
								StreamService.this.finishTask( pPictureStream );
							}
						});
					}
				}
			};
			PhotoHubApplication.getThreadPool().execute( fetchPictureTask );
		}
	}
	
	/** ===================================== **/
	/** Cached Stream Pictures					  **/
	/** ===================================== **/
	
	public void addCachedRefreshImages( IStream pPictureStream, ArrayList<StreamImage> pImages )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		
		ArrayList<StreamImage> cachedImages = mCachedRefreshImages.get( pPictureStream.getStreamId() );
		if( cachedImages == null )
		{
			cachedImages = new ArrayList<StreamImage>();
		}
		
		boolean isSame;
		for( int i = 0; i < pImages.size(); i++ )
		{
			isSame = false;
			for( int j = 0; j < cachedImages.size(); j++ )
			{
				if( pImages.get( i ).isSame( cachedImages.get( j ) ) )
				{
					isSame = true;
					break;
				}
			}
			if( !isSame )
			{
				cachedImages.add( pImages.get( i ) );
			}
		}
		
		mCachedRefreshImages.put( pPictureStream.getStreamId(), cachedImages );
	}
	
	public void clearCachedRefreshImages( IStream pPictureStream )
	{
		// Removes the whole list; the next getCachedRefreshImages returns a new empty list.
		mCachedRefreshImages.remove( pPictureStream.getStreamId() );
	}
	
	/**
	 * When nothing is cached, the returned empty list is not stored, so adding to it does not
	 * reach the cache; addCachedRefreshImages is the way to fill it.
	 */
	public ArrayList<StreamImage> getCachedRefreshImages( IStream pPictureStream )
	{
		if( !pPictureStream.hasStreamId() )
		{
			attachStreamWithId( pPictureStream );
		}
		
		ArrayList<StreamImage> cachedImages = mCachedRefreshImages.get( pPictureStream.getStreamId() );
		if( cachedImages == null )
		{
			cachedImages = new ArrayList<StreamImage>();
		}
		return cachedImages;
	}
	
	/** ================================================= **/
	/** User Data		  					       		 **/
	/** ================================================= **/
	
	@SuppressWarnings("unused")
	private void getUserDisplayPicture( final User pUser )
	{
		Runnable fetch = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mNetworkRetrievalService.getUserDisplayPicture( pUser, getID() );
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		};
		fetch.run();
	}
}
