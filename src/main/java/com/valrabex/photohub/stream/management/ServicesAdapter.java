/*
 * Backs a list with one row per stream service, showing its icon, its name and a login status
 * line. The list passed to the constructor is kept as it is, not copied. sort reorders that same
 * list in place, and a list view shows the new order only after notifyDataSetChanged.
 */
package com.valrabex.photohub.stream.management;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.NetworkRetrievalService;
import com.valrabex.photohub.stream.StreamService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServicesAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Held by reference, so any change the caller makes to this list changes what getCount,
	 * getItem and getView report.
	 */
	private ArrayList<StreamService> mServices;
		
	public ServicesAdapter(Context pContext, ArrayList<StreamService> pServices) {
		mContext = pContext;
		mServices = pServices;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Orders services ascending by their retrieval service's type value. Collections.sort is
	 * stable, so services with equal types keep their current relative order.
	 */
	public void sort() {
		Comparator<StreamService> serviceComparator = new Comparator<StreamService>() {
			
			@Override
			public int compare(StreamService lhs, StreamService rhs) {
				return Float.compare(lhs.getRetrievalService().getServiceType(), rhs.getRetrievalService().getServiceType());
			}
		};
		
		Collections.sort(mServices, serviceComparator);
	}
	
	@Override
	public int getCount() {
		return mServices.size();
	}

	@Override
	public Object getItem(int pIndex) {
		return mServices.get(pIndex);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so a service's ID changes whenever sort moves it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Reuses the recycled row when the list supplies one and inflates a new row only
		// otherwise. Inflating with a null parent means the layout root's layout parameters are
		// not applied.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.servicemanagement_listitem, null);
		}
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.serviceicon);
		TextView serviceName = (TextView) convertView.findViewById(R.id.name);
		TextView serviceStatus = (TextView) convertView.findViewById(R.id.status);
		
		NetworkRetrievalService service = mServices.get(position).getRetrievalService();
		
		// Authenticated services read "Logged In", all others "Sign In".
		if (mServices.get(position).getRetrievalService().isAuthenticated())
			serviceStatus.setText("Logged In");
		else
			serviceStatus.setText("Sign In");
		
		icon.setImageResource(service.getImageResource());
		serviceName.setText(service.getServiceName());
		
		return convertView;
	}

}
