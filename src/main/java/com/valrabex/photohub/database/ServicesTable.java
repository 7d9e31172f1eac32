/*
 * Keeps one row per connected stream service, holding its type code and an optional auth token,
 * token secret and expiry. Rows are added with only the type; tokens are written later by id and
 * read back per service id. getServices rebuilds StreamService objects from every row, creating
 * the retrieval service that matches each type code and loading its credentials or, for Reddit,
 * its subreddits. All queries run on the database passed in, so the adapter must already be open.
 */
package com.valrabex.photohub.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.facebook.FacebookRetrievalService;
import com.valrabex.photohub.stream.instagram.InstagramRetrievalService;
import com.valrabex.photohub.stream.reddit.RedditRetrievalService;

import java.util.ArrayList;

public class ServicesTable extends DatabaseTable {

	public static final String SERVICE_TABLE_NAME = "services";
	
	public static final String SERVICE_KEY_ID = BaseColumns._ID;
	/**
	 * The column is called "name" but, per the create statement, holds an integer type code.
	 */
	public static final String SERVICE_TYPE = "name";
	public static final String SERVICE_AUTH_TOKEN = "auth_token";
	public static final String SERVICE_AUTH_TOKEN_SECRET = "auth_token_secret";
	public static final String SERVICE_AUTH_EXPIRY = "auth_expiry";
	
	public ServicesTable(SQLiteDatabase pDatabase, PhotoHubApplication pPhotoHubApplication) {
		super(pDatabase, pPhotoHubApplication);
	}

	public static ArrayList<String> getSQLCreateStrings() {
		ArrayList<String> createString = new ArrayList<String>();
		// The declared type "long" gives the expiry column numeric affinity in SQLite, so
		// whole-number expiries are stored as integers.
		final String createServicesString = "create table " +
				SERVICE_TABLE_NAME + " (" +
				SERVICE_KEY_ID + " integer primary key autoincrement, " +
				SERVICE_TYPE + " int not null, " +
				SERVICE_AUTH_TOKEN + " text, " +
				SERVICE_AUTH_TOKEN_SECRET + " text, " +
				SERVICE_AUTH_EXPIRY + " long" +
				");";

		createString.add(createServicesString);
		return createString;
	}
	
	public int addService(StreamService pStreamService) {
		ContentValues initialValues = new ContentValues();
		// Only the type is set; the token, secret and expiry columns stay null until
		// setAuthenticationToken writes them.
		initialValues.put(SERVICE_TYPE, pStreamService.getRetrievalService().getServiceType());
	    
	    // insert returns the new row id, or -1 on failure, so after the int cast the caller gets
	    // -1 when the insert fails.
	    int createdServiceID = (int)getDatabase().insert(SERVICE_TABLE_NAME, null, initialValues);
	    return createdServiceID;
	}
	
	public void removeService(StreamService pStreamService) {
		// The service id is joined into the where clause; if no row matches, nothing is deleted.
		getDatabase().delete(SERVICE_TABLE_NAME, SERVICE_KEY_ID + "=" + pStreamService.getID(), null);
	}
	
	public synchronized void setAuthenticationToken(int pServiceID, String token, String tokenSecret, long expiry) {
		ContentValues values = new ContentValues();
		// A null token or secret leaves the stored column unchanged, but expiry is always
		// overwritten. Example: (3, "abc", null, 0) replaces row 3's token, keeps its secret and
		// sets its expiry to 0.
		if (token != null) {
			values.put(SERVICE_AUTH_TOKEN, token);
		}
		
		if (tokenSecret != null) {
			values.put(SERVICE_AUTH_TOKEN_SECRET, tokenSecret);
		}
		
		values.put(SERVICE_AUTH_EXPIRY, expiry);
		
		// If no row has this id, the update changes nothing and raises no error.
		getDatabase().update(SERVICE_TABLE_NAME, values, SERVICE_KEY_ID + "=" + pServiceID, null);
	}
	
	public synchronized String getAuthenticationToken(StreamService pStreamService) {
		String authToken = null;
		Cursor cursor = getDatabase().query(
				SERVICE_TABLE_NAME, 
				new String[] {SERVICE_KEY_ID, SERVICE_AUTH_TOKEN}, 
				SERVICE_KEY_ID + "=" + pStreamService.getID(), 
				null, 
				null, 
				null, 
				null
			);
		
		// Returns null when there is no row for this id.
		if (cursor.moveToFirst()) {
			authToken = cursor.getString(cursor.getColumnIndex(SERVICE_AUTH_TOKEN));
		}
		cursor.close();
		
		return authToken;
	}

	public synchronized long getAuthenticationExpiry(StreamService pStreamService) {
		long authExpiry;
		Cursor cursor = getDatabase().query(
				SERVICE_TABLE_NAME,
				new String[] {SERVICE_KEY_ID, SERVICE_AUTH_EXPIRY},
				SERVICE_KEY_ID + "=" + pStreamService.getID(),
				null,
				null,
				null,
				null
		);

		// A missing row gives 0, and a null expiry column also reads as 0 through getLong.
		if (cursor.moveToFirst()) {
			authExpiry = cursor.getLong(cursor.getColumnIndex(SERVICE_AUTH_EXPIRY));
		}

		else {
			authExpiry = 0;
		}
		cursor.close();

		return authExpiry;
	}

	public synchronized String getAuthenticationTokenSecret(StreamService pStreamService) {
		String authToken = null;
		Cursor cursor = getDatabase().query(
				SERVICE_TABLE_NAME, 
				new String[] {SERVICE_KEY_ID, SERVICE_AUTH_TOKEN_SECRET}, 
				SERVICE_KEY_ID + "=" + pStreamService.getID(), 
				null, 
				null, 
				null, 
				null
			);
		
		// As with the token, this yields null when the row is missing or the secret column is
		// null.
		if (cursor.moveToFirst()) {
			authToken = cursor.getString(cursor.getColumnIndex(SERVICE_AUTH_TOKEN_SECRET));
		}
		cursor.close();
		
		return authToken;
	}
	
	/**
	 * Builds one service per recognised row; the query has no ORDER BY, so the list order is
	 * whatever SQLite returns.
	 */
	public synchronized ArrayList<StreamService> getServices(Context pContext) {
		ArrayList<StreamService> services = new ArrayList<StreamService>();
		Cursor cursor = getDatabase().query(
				SERVICE_TABLE_NAME,
				new String[] {SERVICE_KEY_ID, SERVICE_TYPE},
				null,
				null,
				null,
				null,
				null
			);
		
		// The cursor starts before the first row, so moveToNext visits every row; an empty table
		// gives an empty list.
		while (cursor.moveToNext()) {
			int type = cursor.getInt(cursor.getColumnIndex(SERVICE_TYPE));
			int id = cursor.getInt(cursor.getColumnIndex(SERVICE_KEY_ID));

			// Type codes match the values that getServiceType stores; any other type is skipped.
			switch (type) {
				case StreamService.SERVICE_ID_FACEBOOK: {
					FacebookRetrievalService frs = new FacebookRetrievalService();
					StreamService facebookStreamService = new StreamService(id, frs);
					// These nested synchronized calls re-enter the monitor this thread already
					// holds and run separate queries on the same database.
					String authToken = getAuthenticationToken(facebookStreamService);
					long expiry = getAuthenticationExpiry(facebookStreamService);
					frs.setAuthParams(
							pContext,
							authToken,
							expiry
					);
					services.add(facebookStreamService);
				}
				break;
				case StreamService.SERVICE_ID_INSTAGRAM: {
					InstagramRetrievalService instars = new InstagramRetrievalService();
					StreamService instagram = new StreamService(id, instars);
					// getAuthenticationToken returns null when no token has been stored for this
					// id.
					instars.setAuthToken(getAuthenticationToken(instagram));
					services.add(instagram);
				}
				break;
				case StreamService.SERVICE_ID_REDDIT: {
					// Reddit keeps no token; its subreddits come back from the preferences.
					RedditRetrievalService rrs = new RedditRetrievalService();
					StreamService reddit = new StreamService(id, rrs);
					// The row id is passed so the subreddit lookup is made per service.
					rrs.setSubReddits(rrs.getSubReddits(pContext, id));
					services.add(reddit);
				}
				break;
				default:
			}
		}

		cursor.close();
		return services;
	}
}
