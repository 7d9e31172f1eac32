/*
 * Plain stand-in for the Facebook SDK 3 Session (Facebook sign-in), a service this build cannot
 * reach. Opening stands in for the user accepting the login: the session opens at once with the
 * requested permissions and a local token, and tells its callbacks. An opened session is kept in
 * the app's SharedPreferences, so a new Session after a restart loads it again.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {

	private static final String PREFERENCES_NAME = "com.facebook.Session";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_PERMISSIONS = "permissions";

	private static Session sActiveSession;

	private final SharedPreferences mPreferences;
	private SessionState mState;
	private String mToken;
	private List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		public void call(Session pSession, SessionState pState, Exception pException);
	}

	public Session(Context pContext) {
		mPreferences = pContext.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		mToken = mPreferences.getString(KEY_TOKEN, null);
		if (mToken != null) {
			mPermissions.addAll(Arrays.asList(TextUtils.split(mPreferences.getString(KEY_PERMISSIONS, ""), ",")));
			mState = SessionState.CREATED_TOKEN_LOADED;
		} else {
			mState = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session pSession) {
		sActiveSession = pSession;
	}

	/**
	 * pAllowLoginUI is ignored here, so the session opens even when it is false; the SDK opens
	 * without login UI only from a cached token and otherwise returns null.
	 */
	public static Session openActiveSession(Activity pActivity, boolean pAllowLoginUI, StatusCallback pCallback) {
		Session session = sActiveSession;
		if (session == null || session.isClosed()) {
			session = new Session(pActivity);
			setActiveSession(session);
		}
		session.open(session.mPermissions, pCallback);
		return session;
	}

	public static Session openActiveSessionFromCache(Context pContext) {
		Session session = new Session(pContext);
		if (session.getState() != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.open(session.mPermissions, null);
		return session;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	String getAccessToken() {
		return mToken;
	}

	public void openForRead(OpenRequest pRequest) {
		open(pRequest.mPermissions, pRequest.mCallback);
	}

	/**
	 * The SDK shows a permission dialog and reports the result through the session's callbacks,
	 * but this stub adds the permissions at once and tells no callback.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest pRequest) {
		for (String permission : pRequest.mPermissions) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		save();
	}

	public void removeCallback(StatusCallback pCallback) {
		mCallbacks.remove(pCallback);
	}

	public void closeAndClearTokenInformation() {
		mToken = null;
		mPreferences.edit().clear().commit();
		setState(SessionState.CLOSED);
	}

	/**
	 * The login has already happened when the session opened, so there is nothing to read here.
	 */
	public boolean onActivityResult(Activity pActivity, int pRequestCode, int pResultCode, Intent pData) {
		return true;
	}

	private void open(List<String> pPermissions, StatusCallback pCallback) {
		if (pCallback != null && !mCallbacks.contains(pCallback)) {
			mCallbacks.add(pCallback);
		}
		mPermissions = new ArrayList<String>(pPermissions);
		if (mToken == null) {
			mToken = UUID.randomUUID().toString();
		}
		save();
		setState(SessionState.OPENED);
	}

	private void save() {
		mPreferences.edit()
			.putString(KEY_TOKEN, mToken)
			.putString(KEY_PERMISSIONS, TextUtils.join(",", mPermissions))
			.commit();
	}

	private void setState(SessionState pState) {
		mState = pState;
		// A callback may remove itself while being told.
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, pState, null);
		}
	}

	public static class OpenRequest {
		private List<String> mPermissions = new ArrayList<String>();
		private StatusCallback mCallback;

		/**
		 * The activity is ignored, as no login screen is shown.
		 */
		public OpenRequest(Activity pActivity) {
		}

		public OpenRequest setPermissions(List<String> pPermissions) {
			mPermissions = pPermissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback pCallback) {
			mCallback = pCallback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity pActivity, List<String> pPermissions) {
			mPermissions = pPermissions;
		}
	}
}
