package com.valrabex.torvania;

/**
 * Told on the UI thread when one level of an image request has been shown or has failed.
 */
public interface ImageLoaderListener
{
	public void onImageLoaded(int pStateLevel);

	public void onImageLoadFailed(int pStateLevel);
}
