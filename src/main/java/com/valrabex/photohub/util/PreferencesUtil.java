/*
 * Wraps the app's default SharedPreferences with typed getters and setters for grid column counts,
 * home-screen display toggles, tutorial and version flags, and disk cache size. Each getter
 * returns a fixed default when its key has never been written. Each setter writes a single key and
 * calls commit. The cache helpers open the downloader's "http" disk cache, sized from the stored
 * preference, to delete it or report how full it is.
 */
package com.valrabex.photohub.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrabex.torvania.cache.disk.DiskLruCache;
import com.valrabex.torvania.util.BitmapDownloader;
import com.valrabex.photohub.PhotoHubApplication;

import java.io.IOException;

public class PreferencesUtil {

    // ***** HOME LIST VIEW PREFERENCES ***** //
    public static int getNumHomeColumns(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Portrait defaults to 2 columns until a value is stored.
        return sp.getInt("pHomeNumColumns", 2);
    }

    public static void setNumHomeColumns(Context context, int numColumns) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putInt("pHomeNumColumns", numColumns);
        // commit writes synchronously, so a getter called right after returns the new value; its
        // boolean result is ignored.
        e.commit();
    }

    public static int getNumHomeColumnsLandscape(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Landscape defaults to 3 columns, one more than portrait.
        return sp.getInt("pHomeNumColumnsLandscape", 3);
    }

    public static void setNumHomeColumnsLandscape(Context context, int numColumns) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putInt("pHomeNumColumnsLandscape", numColumns);
        e.commit();
    }

    public static boolean getHomeUserBadges(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the pHomeShowUserName key, which defaults to true; this class has no setter for
        // it.
        return sp.getBoolean("pHomeShowUserName", true);
    }

    public static boolean getHomeImageSetIcon(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Shares the pHomeShowExtraImages key with setHomeImageSetIcon and defaults to true.
        return sp.getBoolean("pHomeShowExtraImages", true);
    }

    public static void setHomeImageSetIcon(Context context, boolean showIcon) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putBoolean("pHomeShowExtraImages", showIcon);
        e.commit();
    }

    // ***** USER LIST VIEW PREFERENCES ***** //
    public static int getNumUserColumns(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("pUserNumColumns", 2);
    }

    public static void setNumUserColumns(Context context, int numColumns) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putInt("pUserNumColumns", numColumns);
        e.commit();
    }

    public static int getNumUserColumnsLandscape(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("pUserNumColumnsLandscape", 3);
    }

    public static void setNumUserColumnsLandscape(Context context, int numColumns) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putInt("pUserNumColumnsLandscape", numColumns);
        e.commit();
    }


    // ***** NETWORK CACHE SETTINGS ***** //
    /**
     * Set the size (in mb) of the disk cache
     * @param context a context
     * @param sizeInMb the size of cache in Mb
     */
    public static void setExternalDiskCacheSize(Context context, int sizeInMb) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putInt("pExternalDiskCacheSize", sizeInMb);
        e.commit();
        // The image loader is reset only after the new size is committed, so any rebuild that
        // reads this preference gets the new value rather than the old one.
        PhotoHubApplication.resetImageLoader(context);
    }

    public static int getExternalDiskCacheSizeInMb(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 50 MB when no size has been saved.
        return sharedPrefs.getInt("pExternalDiskCacheSize", 50);
    }

    public static void clearExternalDiskCache(Context context) throws IOException {
        // Opens the cache with the same "http" name and stored size the downloader uses, then
        // deletes it; any IOException is passed to the caller.
        BitmapDownloader.getCache(context, "http",
                getExternalDiskCacheSizeInMb(context)).delete();
    }

    public static String getExternalDiskCachePercentFull(Context context) {
        DiskLruCache cache = BitmapDownloader.getCache(context,
                "http", getExternalDiskCacheSizeInMb(context));
        // The cast to float comes before the division so the ratio is not cut to zero by integer
        // division. For example, 25 MB used of a 50 MB maximum gives 0.5 * 100 = 50.0.
        float full = ((float) cache.size()/ cache.maxSize())*100;
        return Utils.getDisplayDollarAmount(full);
    }

    // ***** Tutorials ***** //
    public static boolean hasTutorialDisplayedHome(Context pContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        // Defaults to false, so the home tutorial counts as not shown until it is set.
        return prefs.getBoolean("pTutorialHomeScreen", false);
    }

    public static void setTutorialDisplayedHome(Context pContext, boolean pHasBeenShown) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putBoolean("pTutorialHomeScreen", pHasBeenShown);
        e.commit();
    }

    // ***** Migrating ****** //
    public static void setWorkingVersion(Context context, int workingVersion) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sharedPrefs.edit();
        // Stored under pWorkingVersion for the migrating section; getWorkingVersion returns 0 when
        // nothing has been stored.
        e.putInt("pWorkingVersion", workingVersion);
        e.commit();
    }

    public static int getWorkingVersion(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("pWorkingVersion", 0);
    }

}
