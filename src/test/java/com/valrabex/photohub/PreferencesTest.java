/*
 * Opens the preferences screen, fires preference click listeners and works the dialogs they show,
 * then checks the stored values, the summaries and the bitmap disk cache. In the column dialog
 * each seekbar stores its progress plus one, so progresses 3 and 0 give 4 portrait and 1 landscape
 * columns. The cache tests tie the summaries to the "http" cache that BitmapDownloader returns.
 */
package com.valrabex.photohub;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.SeekBar;

import com.valrabex.photohub.preferences.PhotoHubPreferences;
import com.valrabex.photohub.util.PreferencesUtil;
import com.valrabex.torvania.util.BitmapDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends AppTestCase {

	/**
	 * Calls the listener directly rather than clicking the list row, then returns the latest
	 * dialog shown, so the listener must open one.
	 */
	@SuppressWarnings("deprecation")
	private static Dialog click(PhotoHubPreferences pActivity, String pKey) {
		Preference preference = pActivity.findPreference(pKey);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return ShadowDialog.getLatestDialog();
	}

	@SuppressWarnings("deprecation")
	private static String summary(PhotoHubPreferences pActivity, String pKey) {
		return pActivity.findPreference(pKey).getSummary().toString();
	}

	@Test
	public void theColumnAndCacheSizeDialogsStoreTheirValuesAndUpdateTheSummaries() {
		PhotoHubPreferences activity = Robolectric.buildActivity(PhotoHubPreferences.class).setup().get();
		assertEquals("Portrait: 2, Landscape: 3", summary(activity, "pUserNumColumns"));
		assertEquals("50 MB", summary(activity, "pDiskCacheSize"));
		assertEquals("1.1", summary(activity, "pVersionNumber"));

		Dialog columns = click(activity, "pUserNumColumns");
		((SeekBar) columns.findViewById(R.id.seekbar1)).setProgress(3);
		((SeekBar) columns.findViewById(R.id.seekbar2)).setProgress(0);
		columns.findViewById(R.id.button_done).performClick();
		assertEquals(4, PreferencesUtil.getNumUserColumns(mApp));
		assertEquals(1, PreferencesUtil.getNumUserColumnsLandscape(mApp));
		assertEquals("Portrait: 4, Landscape: 1", summary(activity, "pUserNumColumns"));
		// The reopened dialog moves only the landscape bar, to 5, which stores 6 columns.
		columns = click(activity, "pUserNumColumns");
		((SeekBar) columns.findViewById(R.id.seekbar2)).setProgress(5);
		columns.findViewById(R.id.button_done).performClick();
		assertEquals(6, PreferencesUtil.getNumUserColumnsLandscape(mApp));

		Dialog cacheSize = click(activity, "pDiskCacheSize");
		((SeekBar) cacheSize.findViewById(R.id.seekbar1)).setProgress(80);
		cacheSize.findViewById(R.id.button_done).performClick();
		// Progress 80 is stored as 100 MB; the summary follows, and so does the cache's max size
		// of 100 * 1024 * 1024 bytes.
		assertEquals(100, PreferencesUtil.getExternalDiskCacheSizeInMb(mApp));
		assertEquals("100 MB", summary(activity, "pDiskCacheSize"));
		assertEquals(100L * 1024 * 1024, BitmapDownloader.getCache(mApp, "http", 1).maxSize());
	}

	@Test
	public void clearingTheDiskCacheEmptiesItAndTheSummaryShowsHowFullItIs() throws Exception {
		// Every URL answers with 512 KB, so the single cached entry against the 50 MB size shown
		// by default gives 0.5 / 50 = 1.00% full.
		byte[] image = new byte[512 * 1024];
		serve(url -> image);
		BitmapDownloader.downloadBitmap(mApp, "https://img.test/big.png", "http", 50);
		PhotoHubPreferences activity = Robolectric.buildActivity(PhotoHubPreferences.class).setup().get();
		assertEquals("1.00% full", summary(activity, "pClearDiskCache"));

		// The positive button confirms; the summary is waited on because the clearing finishes
		// after the click returns.
		AlertDialog confirm = (AlertDialog) click(activity, "pClearDiskCache");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> summary(activity, "pClearDiskCache").equals("0.00% full"));
		assertEquals(0, BitmapDownloader.getCache(mApp, "http", 50).size());
	}
}
