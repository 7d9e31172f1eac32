/*
 * Passed along with request errors, so that a failed request can be retried.
 */
package com.valrabex.photohub.stream.fragment;

public interface IRequestAction
{
	public void onRetry();
}
