package com.valrabex.photohubfree;

/** Build configuration of the application. */
public final class BuildConfig {
	/** Whether this is a debug build. */
	public static final boolean DEBUG = false;
}
