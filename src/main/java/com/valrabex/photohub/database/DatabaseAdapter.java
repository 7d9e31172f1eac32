/*
 * Wraps the app's SQLite database. A nested SQLiteOpenHelper creates the user and services tables
 * on first open and upgrades schema version 1 to 2. The adapter hands out table objects bound to
 * the open database. A static lock shared by every adapter instance is taken in open and released
 * in close, so each open must be paired with one close on the same thread. open must also run
 * before getDB or the table getters, which otherwise see a null database.
 */
package com.valrabex.photohub.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valrabex.photohub.PhotoHubApplication;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAdapter {
    /**
     * Static, so one lock covers every adapter instance; being reentrant, the holding thread can
     * lock again but needs one unlock per lock.
     */
    private static ReentrantLock mLock = new ReentrantLock();
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table supplies its own create statements, which are run in list order.
            ArrayList<String> sqls = UserTable.getSQLCreateStrings();
            for (int i = 0; i < sqls.size(); i++) {
                db.execSQL(sqls.get(i));
            }

            sqls = ServicesTable.getSQLCreateStrings();
            for (int i = 0; i < sqls.size(); i++) {
                db.execSQL(sqls.get(i));
            }

            Log.v("PhotoHub", "Database - Created.");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 has an upgrade step, so any other old version is left unchanged.
            // Example: a version 1 file opened with DATABASE_VERSION 2 gets the dp_url column
            // added to user_services.
            switch (oldVersion) {
                case 1:
                    upgradeV1V2(db, oldVersion, newVersion);
                    break;
            }
        }

        public void upgradeV1V2(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e("PhotoHub", "Upgrading Database from Version 1 -> 2");
            String updateQuery = "ALTER TABLE user_services ADD COLUMN dp_url TEXT;";
            db.execSQL(updateQuery);
        }
    }

    long start = 0;
    long finish = 0;

    public SQLiteDatabase getDB() {
        return mDatabase;
    }

    public static final String DATABASE_NAME = "photohub_database.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 2;

    private String mActiveDatabaseName;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private final Context mContext;
    private PhotoHubApplication mPhotoHubApplication;

    public DatabaseAdapter(Context ctx, PhotoHubApplication pPhotoHubApplication) {
        mPhotoHubApplication = pPhotoHubApplication;
        mActiveDatabaseName = DATABASE_NAME;
        mContext = ctx;
        mDatabaseHelper = new DatabaseHelper(mContext, mActiveDatabaseName);
    }

    public DatabaseAdapter open() throws SQLException {
        mLock.lock();
        mDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        try {
            // The unlock sits in finally so the lock is released even if closing throws;
            // ReentrantLock.unlock throws IllegalMonitorStateException on a thread that does not
            // hold it.
            mDatabaseHelper.close();
        } finally {
            mLock.unlock();
        }
    }

    public UserTable getUserTable() {
        // Each call returns a new table object bound to whatever mDatabase holds at that moment.
        return new UserTable(mDatabase, mPhotoHubApplication);
    }

    public ServicesTable getServicesTable() {
        return new ServicesTable(mDatabase, mPhotoHubApplication);
    }
}
