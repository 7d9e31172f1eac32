package com.valrabex.torvania.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced size.
 */
public class BitmapDecoder
{
	/**
	 * Uses the largest power-of-two sample that still keeps both sides at least as large as asked,
	 * e.g. a 1000x800 file asked for 200x200 is decoded with a sample of 4, at 250x200. A size of
	 * 0 or less decodes the whole file.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String pPath, int pReqWidth, int pReqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pPath, options);

		int sampleSize = 1;
		if (pReqWidth > 0 && pReqHeight > 0)
		{
			while (options.outWidth / (sampleSize * 2) >= pReqWidth && options.outHeight / (sampleSize * 2) >= pReqHeight)
			{
				sampleSize *= 2;
			}
		}

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pPath, options);
	}
}
