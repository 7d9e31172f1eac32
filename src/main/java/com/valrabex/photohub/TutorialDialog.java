/*
 * Shows a dialog holding one sample photo tile, built from the given StreamImage and sized from
 * the grid's tile height, with the poster's name, a relative time and an OK button that dismisses
 * it. The tile loads a small image and then a large one through the application's image fetcher,
 * and the spinner stays until the large one arrives.
 */
package com.valrabex.photohub;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrabex.torvania.ImageLoaderListener;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class TutorialDialog extends Dialog
{
	/**
	 * Only its height is read; the sample tile is a square of that size.
	 */
	private AbsListView.LayoutParams mTileLayoutParams;

	private StreamImage mImage;

	public TutorialDialog(Activity context, AbsListView.LayoutParams pTileLayoutParams, StreamImage pImage)
	{
		super(context, R.style.MyDialogTheme);
		mTileLayoutParams = pTileLayoutParams;
		mImage = pImage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.setContentView(R.layout.dialog_tutorial_home);

		this.getWindow().setBackgroundDrawableResource(R.drawable.dialog_tutorial_background);

		RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.exampletile);
		ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		TextView name = (TextView) relativeLayout.findViewById(R.id.name);
		name.setText(mImage.getUser().getName());
		
		TextView numinset = (TextView) relativeLayout.findViewById(R.id.numinset);
		numinset.setVisibility(View.GONE);
		
		TextView time = (TextView) relativeLayout.findViewById(R.id.time);
		time.setText(Utils.getTimeAgo(mImage.getTime().getTimeInMillis()));
		
		final ProgressBar pb = (ProgressBar) relativeLayout.findViewById(R.id.loading);
		
		ImageView img = (ImageView) relativeLayout.findViewById(R.id.img);
		img.setVisibility(View.GONE);

		// The tile is made square and centred: a tile height of 300 gives a 300 by 300 tile.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTileLayoutParams.height, mTileLayoutParams.height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		relativeLayout.setLayoutParams(params);

		// Takes the first URL of each list, so both lists must be non-empty.
		String data = mImage.getSmallImageUrls(mTileLayoutParams.height, mTileLayoutParams.height).get(0);
		String bigData = mImage.getLargeImageUrls(mTileLayoutParams.height, mTileLayoutParams.height).get(0);

		// Maps each URL to the state level the loader reports back: 1 for the small image, 2 for
		// the large one. If both URLs are equal, the second put replaces the first and only level
		// 2 remains.
		Map<String, Integer> imageMap = new HashMap<String, Integer>();

		imageMap.put(data, 1);
		imageMap.put(bigData, 2);
		
		PhotoHubApplication.getImageFetcher(this.getContext()).loadImage(imageView, imageMap, mTileLayoutParams.height, new ImageLoaderListener()
		{
			@Override
			public void onImageLoaded(int pStateLevel)
			{
				// The spinner stays over the small image and is hidden only once level 2 loads; on
				// a failed load it stays visible.
				if (pStateLevel == 2)
				{
					pb.setVisibility(View.GONE);
				}
			}
			@Override
			public void onImageLoadFailed(int pStateLevel)
			{
			}
		});
		
		Button ok = (Button) this.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				TutorialDialog.this.dismiss();
			}
		});
		super.onCreate(savedInstanceState);
	}
}
