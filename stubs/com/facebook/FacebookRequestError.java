/*
 * Stand-in for the Facebook SDK 3 request error: the code and message of a Graph "error" answer,
 * or the exception that stopped the request.
 */
package com.facebook;

public class FacebookRequestError {
	private final int mErrorCode;
	private final String mErrorMessage;
	private final Exception mException;

	FacebookRequestError(int pErrorCode, String pErrorMessage, Exception pException) {
		mErrorCode = pErrorCode;
		mErrorMessage = pErrorMessage;
		mException = pException != null ? pException : new RuntimeException(pErrorCode + ": " + pErrorMessage);
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Exception getException() {
		return mException;
	}
}
