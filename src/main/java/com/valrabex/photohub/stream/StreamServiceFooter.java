/*
 * Describes a set of footer items, each pairing an icon resource id, a name and a callback that
 * receives the clicked image together with the footer layout and image view; the footer keeps the
 * list it was given and returns it through getItems.
 */
package com.valrabex.photohub.stream;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class StreamServiceFooter {

	public static class StreamServiceFooterItem {
		private int mItemResourceId;
		private String mItemName;
		private OnStreamServiceFooterItemClickListener mListener;

		public StreamServiceFooterItem(int pItemResourceId, String pItemName, OnStreamServiceFooterItemClickListener pListener) {
			this.mItemResourceId = pItemResourceId;
			this.mItemName = pItemName;
			this.mListener = pListener;
		}

		public OnStreamServiceFooterItemClickListener getListener() {
			return mListener;
		}

		public String getItemName() {
			return mItemName;
		}

		public int getItemResourceId() {
			return mItemResourceId;
		}

		public interface OnStreamServiceFooterItemClickListener {
			public abstract void OnItemClicked(StreamImage pImage, RelativeLayout pFooterLayout, ImageView pImageView);
		}
	}

	private int mStreamId;
	private ArrayList<StreamServiceFooterItem> mItems;

	public StreamServiceFooter(ArrayList<StreamServiceFooterItem> pItems){
		// Keeps the caller's list itself, not a copy, so later changes to that list show through
		// getItems.
		this.mItems = pItems;
	}

	public ArrayList<StreamServiceFooterItem> getItems(){
		return mItems;
	}


}
