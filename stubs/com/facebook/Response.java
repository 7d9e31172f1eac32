/*
 * Stand-in for the Facebook SDK 3 response: either a graph object holding the answer's JSON, or an
 * error.
 */
package com.facebook;

import org.json.JSONObject;

public class Response {
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(JSONObject pBody, FacebookRequestError pError) {
		mGraphObject = pBody == null ? null : new GraphObject(pBody);
		mError = pError;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}

	public static class GraphObject {
		private final JSONObject mInnerJSONObject;

		GraphObject(JSONObject pInnerJSONObject) {
			mInnerJSONObject = pInnerJSONObject;
		}

		public JSONObject getInnerJSONObject() {
			return mInnerJSONObject;
		}
	}
}
