/*
 * Stand-in for the Facebook SDK 3 Graph request. The request is sent for real: GET
 * https://graph.facebook.com/<path> with the parameters and the session's token as access_token.
 * A JSON body with an "error" object gives an error with its code and message, any other body a
 * graph object; a failed connection gives an error holding the IOException.
 */
package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static final String GRAPH_URL = "https://graph.facebook.com";

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;

	public Request(Session pSession, String pGraphPath, Bundle pParameters, HttpMethod pHttpMethod) {
		mSession = pSession;
		mGraphPath = pGraphPath.startsWith("/") ? pGraphPath : "/" + pGraphPath;
		mParameters = pParameters == null ? new Bundle() : pParameters;
	}

	public Response executeAndWait() {
		try {
			JSONObject body = new JSONObject(read(new URL(GRAPH_URL + mGraphPath + "?" + getQuery())));
			JSONObject error = body.optJSONObject("error");
			if (error != null) {
				return new Response(null, new FacebookRequestError(error.optInt("code"), error.optString("message"), null));
			}
			return new Response(body, null);
		} catch (IOException e) {
			return new Response(null, new FacebookRequestError(-1, e.getMessage(), e));
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(-1, e.getMessage(), e));
		}
	}

	private String getQuery() throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : mParameters.keySet()) {
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(mParameters.get(key)), "UTF-8")).append('&');
		}
		String token = mSession == null ? null : mSession.getAccessToken();
		query.append("access_token=").append(token == null ? "" : URLEncoder.encode(token, "UTF-8"));
		return query.toString();
	}

	/**
	 * Graph answers errors with a status of 400 and a JSON body, so that body is read too.
	 */
	private static String read(URL pUrl) throws IOException {
		URLConnection connection = pUrl.openConnection();
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			if (!(connection instanceof HttpURLConnection) || ((HttpURLConnection) connection).getErrorStream() == null) {
				throw e;
			}
			in = ((HttpURLConnection) connection).getErrorStream();
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
