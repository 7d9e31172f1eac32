/*
 * Callback with one method, run when an error notification is clicked.
 */
package com.valrabex.photohub.stream.fragment;

public interface IOnErrorNotificationClickListener
{
	public void onNotificationClick();
}
