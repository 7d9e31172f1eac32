/*
 * Base for the table classes: it holds the database and application object given at construction
 * and exposes them through getters, so each subclass queries the database the adapter opened.
 */
package com.valrabex.photohub.database;

import android.database.sqlite.SQLiteDatabase;

import com.valrabex.photohub.PhotoHubApplication;

public abstract class DatabaseTable {
	private SQLiteDatabase mDatabase;
	private PhotoHubApplication mPhotoHubApplication;
	
	public DatabaseTable(SQLiteDatabase pDatabase, PhotoHubApplication pPhotoHubApplication) {
		mDatabase = pDatabase;
		mPhotoHubApplication = pPhotoHubApplication;
	}
	
	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}
	
	public PhotoHubApplication getApplication() {
		return mPhotoHubApplication;
	}
}
