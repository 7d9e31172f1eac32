package com.valrabex.torvania.util;

import android.content.Context;

import com.valrabex.torvania.cache.disk.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads images into a disk cache in the app's cache folder and hands back the cached files.
 */
public class BitmapDownloader
{
	private static DiskLruCache sCache;

	/**
	 * Returns the path of the cached copy of pUrl, downloading it first when it is not cached.
	 */
	public static String downloadBitmap(Context pContext, String pUrl, String pCacheName, int pCacheSizeMb) throws IOException
	{
		DiskLruCache cache = getCache(pContext, pCacheName, pCacheSizeMb);
		String key = getKey(pUrl);
		File cached = cache.get(key);
		if (cached != null)
		{
			return cached.getPath();
		}

		// Downloaded beside the cache folder, so a half-written file is never taken as cached.
		File download = File.createTempFile("download", null, pContext.getCacheDir());
		try
		{
			InputStream in = new URL(pUrl).openStream();
			OutputStream out = new FileOutputStream(download);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			return cache.put(key, download).getPath();
		}
		finally
		{
			download.delete();
		}
	}

	/**
	 * The cache is opened once; a later call with another name or size gets the open one until
	 * resetCache.
	 */
	public static synchronized DiskLruCache getCache(Context pContext, String pCacheName, int pSizeMb)
	{
		if (sCache == null)
		{
			sCache = new DiskLruCache(new File(pContext.getCacheDir(), pCacheName), pSizeMb * 1024L * 1024L);
		}
		return sCache;
	}

	/**
	 * Drops the open cache, so the next getCache opens it at the size then asked for.
	 */
	public static synchronized void resetCache()
	{
		sCache = null;
	}

	private static String getKey(String pUrl) throws IOException
	{
		if (pUrl == null)
		{
			throw new IOException("No URL to download");
		}
		try
		{
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(pUrl.getBytes("UTF-8"))).toString(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}
}
