package com.valrabex.torvania;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.valrabex.torvania.util.BitmapDecoder;
import com.valrabex.torvania.util.BitmapDownloader;
import com.valrabex.torvania.util.CompatibleAsyncTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the UI thread. One request holds several URLs, each with a
 * level (1 for a small image, 2 for a large one, ...): the view shows the loading bitmap, then the
 * highest level that has arrived, never going back to a lower one.
 */
public class ImageLoader
{
	private final Context mContext;
	private final Bitmap mLoadingBitmap;
	private final String mCacheName;
	private final int mDiskCacheSizeMb;
	private volatile boolean mExitTasksEarly = false;

	// The request each view is showing; only touched on the UI thread.
	private final WeakHashMap<ImageView, Request> mRequests = new WeakHashMap<ImageView, Request>();

	public ImageLoader(Context pContext, Bitmap pLoadingBitmap, String pCacheName, int pDiskCacheSizeMb)
	{
		mContext = pContext;
		mLoadingBitmap = pLoadingBitmap;
		mCacheName = pCacheName;
		mDiskCacheSizeMb = pDiskCacheSizeMb;
	}

	public void loadImage(ImageView pImageView, Map<String, Integer> pUrlLevels, int pSize)
	{
		loadImage(pImageView, pUrlLevels, pSize, null);
	}

	/**
	 * Work the view had for other URLs is dropped first, so a recycled view never shows an old
	 * image.
	 */
	public void loadImage(ImageView pImageView, Map<String, Integer> pUrlLevels, int pSize, ImageLoaderListener pListener)
	{
		cancelWork(pImageView);
		Request request = new Request(pImageView, pUrlLevels, pListener);
		mRequests.put(pImageView, request);
		pImageView.setImageDrawable(new AsyncBitmapDrawable(mContext.getResources(), mLoadingBitmap, pUrlLevels, false));

		for (Map.Entry<String, Integer> urlLevel : pUrlLevels.entrySet())
		{
			LoadTask task = new LoadTask(request, urlLevel.getKey(), urlLevel.getValue(), pSize);
			request.mTasks.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void cancelWork(ImageView pImageView)
	{
		Request request = mRequests.remove(pImageView);
		if (request != null)
		{
			request.cancel();
		}
	}

	public void cancelAllTasks()
	{
		for (Request request : new ArrayList<Request>(mRequests.values()))
		{
			request.cancel();
		}
		mRequests.clear();
	}

	/**
	 * While true, tasks that have not started yet end without loading anything.
	 */
	public void setExitTasksEarly(boolean pExitTasksEarly)
	{
		mExitTasksEarly = pExitTasksEarly;
	}

	private class Request
	{
		final ImageView mImageView;
		final Map<String, Integer> mUrlLevels;
		final ImageLoaderListener mListener;
		final ArrayList<LoadTask> mTasks = new ArrayList<LoadTask>();
		int mShownLevel = 0;

		Request(ImageView pImageView, Map<String, Integer> pUrlLevels, ImageLoaderListener pListener)
		{
			mImageView = pImageView;
			mUrlLevels = pUrlLevels;
			mListener = pListener;
		}

		void cancel()
		{
			for (LoadTask task : mTasks)
			{
				task.cancel(false);
			}
		}

		boolean isCurrent()
		{
			return mRequests.get(mImageView) == this;
		}
	}

	private class LoadTask extends CompatibleAsyncTask<Void, Void, Bitmap>
	{
		private final Request mRequest;
		private final String mUrl;
		private final int mLevel;
		private final int mSize;

		LoadTask(Request pRequest, String pUrl, int pLevel, int pSize)
		{
			mRequest = pRequest;
			mUrl = pUrl;
			mLevel = pLevel;
			mSize = pSize;
		}

		@Override
		protected Bitmap doInBackground(Void... pParams)
		{
			if (mExitTasksEarly || isCancelled())
			{
				return null;
			}
			try
			{
				String path = BitmapDownloader.downloadBitmap(mContext, mUrl, mCacheName, mDiskCacheSizeMb);
				return BitmapDecoder.decodeSampledBitmapFromFile(path, mSize, mSize);
			}
			catch (Exception e)
			{
				Log.w("ImageLoader", "Could not load " + mUrl + ": " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap pBitmap)
		{
			if (!mRequest.isCurrent())
			{
				return;
			}
			if (pBitmap == null)
			{
				if (mRequest.mListener != null)
				{
					mRequest.mListener.onImageLoadFailed(mLevel);
				}
			}
			else if (mLevel > mRequest.mShownLevel)
			{
				mRequest.mShownLevel = mLevel;
				mRequest.mImageView.setImageDrawable(new AsyncBitmapDrawable(mContext.getResources(), pBitmap, mRequest.mUrlLevels, true));
				if (mRequest.mListener != null)
				{
					mRequest.mListener.onImageLoaded(mLevel);
				}
			}
		}
	}

	/**
	 * The drawable an ImageView gets from the loader: the loading bitmap first, then each loaded
	 * level.
	 */
	public static class AsyncBitmapDrawable extends BitmapDrawable
	{
		private final Map<String, Integer> mUrlLevels;
		// The loading bitmap is shared by every view, so it is never recycled.
		private final boolean mRecyclable;

		public AsyncBitmapDrawable(Resources pResources, Bitmap pBitmap, Map<String, Integer> pUrlLevels, boolean pRecyclable)
		{
			super(pResources, pBitmap);
			mUrlLevels = pUrlLevels;
			mRecyclable = pRecyclable;
		}

		public Map<String, Integer> getUrlLevels()
		{
			return mUrlLevels;
		}

		public void recycle()
		{
			if (mRecyclable && getBitmap() != null && !getBitmap().isRecycled())
			{
				getBitmap().recycle();
			}
		}
	}
}
