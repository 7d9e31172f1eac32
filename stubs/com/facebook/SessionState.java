/*
 * Stand-in for the Facebook SDK 3 session states, which this build cannot obtain. Only the states
 * the app reads are listed.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
