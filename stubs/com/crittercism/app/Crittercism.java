/*
 * Plain stand-in for the Crittercism crash-report service, which this build cannot reach: it only
 * writes what it is given to the log.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Crittercism {
	private static final String TAG = "Crittercism";

	public static void init(Context pContext, String pAppId, JSONObject pConfig) {
		Log.i(TAG, "init " + pAppId + " " + pConfig);
	}

	public static void logHandledException(Throwable pThrowable) {
		Log.w(TAG, "handled exception", pThrowable);
	}

	public static void leaveBreadcrumb(String pBreadcrumb) {
		Log.i(TAG, "breadcrumb " + pBreadcrumb);
	}
}
