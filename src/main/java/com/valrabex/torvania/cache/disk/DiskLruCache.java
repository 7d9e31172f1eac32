package com.valrabex.torvania.cache.disk;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache of files in one folder, one file per key. Past its maximum size the least
 * recently used files are deleted. The use order survives a restart through the files' modified
 * times.
 */
public class DiskLruCache
{
	private final File mDirectory;
	private final long mMaxSize;
	private long mSize;
	// Access-ordered, so iteration starts at the least recently used key.
	private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);

	public DiskLruCache(File pDirectory, long pMaxSize)
	{
		mDirectory = pDirectory;
		mMaxSize = pMaxSize;
		mDirectory.mkdirs();

		File[] files = mDirectory.listFiles();
		if (files != null)
		{
			Arrays.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File pLeft, File pRight)
				{
					return Long.compare(pLeft.lastModified(), pRight.lastModified());
				}
			});
			for (File file : files)
			{
				mEntries.put(file.getName(), file.length());
				mSize += file.length();
			}
		}
	}

	/**
	 * Returns the cached file, marking it as just used, or null when the key is not cached.
	 */
	public synchronized File get(String pKey)
	{
		if (mEntries.get(pKey) == null)
		{
			return null;
		}
		File file = new File(mDirectory, pKey);
		file.setLastModified(System.currentTimeMillis());
		return file;
	}

	/**
	 * Moves pSource into the cache under pKey, then drops the least recently used files until the
	 * cache fits its maximum again.
	 */
	public synchronized File put(String pKey, File pSource) throws IOException
	{
		File file = new File(mDirectory, pKey);
		Long old = mEntries.remove(pKey);
		if (old != null)
		{
			mSize -= old;
		}
		if (!pSource.renameTo(file))
		{
			throw new IOException("Could not move " + pSource + " into the cache");
		}
		mEntries.put(pKey, file.length());
		mSize += file.length();
		trimToSize();
		return file;
	}

	public synchronized long size()
	{
		return mSize;
	}

	public long maxSize()
	{
		return mMaxSize;
	}

	/**
	 * Removes every cached file.
	 */
	public synchronized void delete()
	{
		for (String key : mEntries.keySet())
		{
			new File(mDirectory, key).delete();
		}
		mEntries.clear();
		mSize = 0;
	}

	private void trimToSize()
	{
		Iterator<Map.Entry<String, Long>> entries = mEntries.entrySet().iterator();
		while (mSize > mMaxSize && entries.hasNext())
		{
			Map.Entry<String, Long> eldest = entries.next();
			new File(mDirectory, eldest.getKey()).delete();
			mSize -= eldest.getValue();
			entries.remove();
		}
	}
}
