/*
 * Holds one stream entry: a user, an event time and a list of posted images, each of which comes
 * in several size variants with their own URL. The URL getters walk each image's variant list and
 * pick one variant per image, so each returned list follows the order of the image list. clone
 * splits a multi-image entry into single-image entries that keep the same user, time, service,
 * subtitle and extras. isSame and PostImage.equals compare by one-way containment, and isSame also
 * requires that both entries refer to the same StreamService object.
 */
package com.valrabex.photohub.stream;

import android.os.Bundle;
import android.util.Log;

import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.user.User;

import java.util.ArrayList;
import java.util.Calendar;

public class StreamImage
{
	// STREAM IMAGE DATA //
	private ArrayList<PostImage> 	mImageObjects;
	private Calendar 				mEventTime;
	private User					mUser;
	/**
	 * Assigned by StreamService when it delivers fetched items; isSame compares it by reference.
	 */
	private StreamService			mStreamService;
	private String					mSubtitle;
	private Bundle					mExtras;
	
	public StreamImage( User pUser, Calendar pEventTime, ArrayList<PostImage> pImageData )
	{
		mUser = pUser;
		mEventTime = pEventTime;
		mImageObjects = pImageData;
	}
	
	/**
	 * Builds a one-image entry from the image at pOffset, passing the same user, time, service,
	 * subtitle and extras references to the new object. If pOffset is past the end it logs and
	 * returns null; for example, offset 3 on a 3-image entry logs "4 of 3". A negative offset
	 * reaches ArrayList.get and throws.
	 */
	public StreamImage clone( int pOffset )
	{
		StreamImage image = null;
		
		ArrayList<PostImage> data = new ArrayList<PostImage>();
		if( mImageObjects.size() <= pOffset )
		{
			Log.e( "PhotoHub", "Returning Null Clone. " + (pOffset+1) + " of " + mImageObjects.size() );
		}
		else
		{
			data.add( mImageObjects.get( pOffset ) );
			
			image = new StreamImage( mUser, mEventTime, data );
			image.setStreamService( mStreamService );
			image.setSubtitle( mSubtitle );
			image.setExtras( mExtras );
		}
		return image;
	}
	
	public Bundle getExtras()
	{
		return mExtras;
	}
	
	public void setSubtitle( String pSubtitle )
	{
		mSubtitle = pSubtitle;
	}
	
	public String getSubtitle()
	{
		return mSubtitle;
	}
	
	public void setExtras( Bundle pExtras )
	{
		mExtras = pExtras;
	}
	
	public StreamImageViewer.ViewerExtras getServiceData()
	{
		// Reads only the first image's extra object, so an empty image list throws, and an extra
		// of any other type fails the cast.
		return (StreamImageViewer.ViewerExtras) mImageObjects.get( 0 ).getExtraData();
	}
	
	public void setStreamService( StreamService pStreamService )
	{
		mStreamService = pStreamService;
	}
	
	public StreamService getStreamService()
	{
		return mStreamService;
	}
	
	public User getUser()
	{
		return mUser;
	}
	
	public Calendar getTime()
	{
		return mEventTime;
	}
	
	/**
	 * For each image this starts from the first variant, then moves to a later variant that is
	 * shorter or, failing that, narrower than the current pick. Example: variants 100x200, 50x300,
	 * 80x150. 50x300 is not shorter (300 > 200) but is narrower (50 < 100), so it is picked.
	 * 80x150 is shorter (150 < 300), so it ends up as the result. An image with no variants leaves
	 * smallest null when its URL is read.
	 */
	public ArrayList<String> getSmallImageUrls( int pWidth, int pHeight )
	{
		PostImage.ImageData smallest = null;
		PostImage tmpObject;
		ArrayList<String> urls = new ArrayList<String>();
		for( int i = 0; i < mImageObjects.size(); i++ )
		{
			smallest = null;
			tmpObject = mImageObjects.get( i );
			for( int j = 0; j < tmpObject.mImageData.size(); j++ )
			{
				if( smallest == null )
				{
					smallest = tmpObject.mImageData.get( j );
				}
				else if( tmpObject.mImageData.get( j ).hasDimens() )
				{
					// Update Small Image Url //
					if( tmpObject.mImageData.get( j ).mHeight < smallest.mHeight )				//-- Good Height --//
					{
						smallest = tmpObject.mImageData.get( j );
					}
					else if( tmpObject.mImageData.get( j ).mWidth < smallest.mWidth )			//-- Good Width --//
					{
						smallest = tmpObject.mImageData.get( j );
					}
				}
				else
				{
					// A later variant with a zero width or height ends the scan for this image,
					// and no variant after it is considered.
					break;
				}
			}
			urls.add( smallest.mUrl );
		}
		
		return urls;
	}
	
	/**
	 * Per image, the pick first grows while it is below pHeight or pWidth, then shrinks to a
	 * variant that still exceeds the target but is smaller than the current pick. Example with a
	 * 200x200 target and variants 100x100, 300x300, 250x250: 300x300 replaces 100x100 because the
	 * pick is below the target. 250x250 then exceeds 200 and is below 300, so it is chosen as the
	 * smallest variant above the target.
	 */
	public ArrayList<String> getLargeImageUrls( int pWidth, int pHeight )
	{
		PostImage.ImageData best = null;
		PostImage tmpObject;
		ArrayList<String> urls = new ArrayList<String>();
		PostImage.ImageData tmpImageData;
		for( int i = 0; i < mImageObjects.size(); i++ )
		{
			best = null;
			tmpObject = mImageObjects.get( i );
			for( int j = 0; j < tmpObject.mImageData.size(); j++ )
			{
				tmpImageData = tmpObject.mImageData.get( j );
				if( best == null )
				{
					best = tmpImageData;
				}
				else if( tmpObject.mImageData.get( j ).hasDimens() )
				{
					// Update Best Image //
					if( best.mHeight < pHeight )
					{
						if( tmpImageData.mHeight > best.mHeight )
						{
							best = tmpImageData;
						}
					}
					if( best.mWidth < pWidth )
					{
						if( tmpImageData.mWidth > best.mWidth )
						{
							best = tmpImageData;
						}
					}
					// Update Large Image Url //
					if( tmpImageData.mHeight > pHeight )				//-- Good Height --//
					{
						if( tmpImageData.mHeight < best.mHeight )		//-- Good Height > Better Height --//
						{
							best = tmpImageData;
						}
					}
					else if( tmpImageData.mWidth > pWidth )				//-- Good Width --//
					{
						if( tmpImageData.mWidth < best.mWidth )			//-- Good WIDTH > Better WIDTH --//
						{
							best = tmpImageData;
						}
					}
				}
				else
				{
					break;
				}
			}
			urls.add( best.mUrl );
		}
		return urls;
	}
	
	public boolean hasThumbnail( int pImageIndex )
	{
		// pImageIndex must be within the image list, or ArrayList.get throws.
		return mImageObjects.get( pImageIndex ).hasThumbnail();
	}
	
	public int size()
	{
		return mImageObjects.size();
	}
	
	/**
	 * Returns true only when every image of this entry is found in the other entry's list (through
	 * PostImage.equals) and both hold the same StreamService reference. The test runs one way, so
	 * an entry whose images are a subset of the other's also matches, and an empty entry matches
	 * any entry from the same service.
	 */
	public boolean isSame( StreamImage pStreamImage )
	{
		boolean ret = false;
		
		for( int i = 0; i < mImageObjects.size(); i++ )
		{
			if( !pStreamImage.mImageObjects.contains( mImageObjects.get( i ) ) )
			{
				return ret;
			}
		}
		
		if( pStreamImage.getStreamService() == mStreamService )
		{
			ret = true;
		}
		
		return ret;
	}
	
	/** Inner Class Image Data **/
	
	public static class PostImage
	{
		public ArrayList<ImageData>		mImageData;
		public Object					extraData;
		
		public PostImage( ArrayList<ImageData> pImageData )
		{
			mImageData = pImageData;
		}
		
		public void putExtra( Object pObject )
		{
			extraData = pObject;
		}
		
		public Object getExtraData()
		{
			return extraData;
		}
		
		/**
		 * Each variant of this image must occur in cmp's list. ImageData does not override equals,
		 * so contains matches the very same ImageData objects, not equal URLs or sizes.
		 */
		@Override
		public boolean equals( Object o )
		{
			boolean ret = false;
			if( o instanceof PostImage )
			{
				PostImage cmp = (PostImage) o;
				for( int i = 0; i < mImageData.size(); i++ )
				{
					if( !cmp.mImageData.contains( mImageData.get( i ) ) )
					{
						return ret;
					}
				}
				ret = true;
			}
			
			return ret;
		}
		
		public boolean hasThumbnail()
		{
			// True for any count other than one, including zero variants.
			return mImageData.size() != 1;
		}
		
		public static class ImageData
		{
			public String mUrl;
			public int mWidth, mHeight;
			
			public ImageData( String pUrl, int pWidth, int pHeight )
			{
				mUrl = pUrl; mWidth = pWidth; mHeight = pHeight;
			}
			
			public boolean hasDimens()
			{
				// A zero in either dimension marks the size as unknown, which stops the URL
				// getters' scans.
				return (mWidth != 0) && (mHeight != 0);
			}
		}
	}
}
