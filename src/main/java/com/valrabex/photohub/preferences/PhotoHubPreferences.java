/*
 * Preference screen for the photo grids' column counts (portrait and landscape) and the external
 * disk cache, including a way to clear that cache. Preference clicks call showDialog with one of
 * the DIALOG_ ids, and onCreateDialog builds the matching dialog. The Done buttons write the
 * chosen values through PreferencesUtil or the shared preferences, then refresh the preference
 * summaries. Clearing the cache runs on a background task between showing and dismissing the
 * progress dialog. Analytics tracking follows the activity's start and stop.
 */
package com.valrabex.photohub.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.valrabex.photohub.PhotoHubActivity;
import com.valrabex.photohub.R;
import com.valrabex.photohub.util.PreferencesUtil;
import com.valrabex.photohub.util.RobotoCondensedTypefaceSpan;

import java.io.IOException;

public class PhotoHubPreferences extends SherlockPreferenceActivity{
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must stay distinct.
	 */
	public static final int DIALOG_HOME_SEEK= 0;
	public static final int DIALOG_USER_SEEK= 1;
	public static final int DIALOG_CLEAR_CACHE_CONFIRM = 2;
	public static final int DIALOG_CACHE_SIZE = 3;
	public static final int DIALOG_PROGRESS = 4;
	Dialog mDialog; 
	
	Preference mNumUserColumnsPref;
	Preference mDiskCacheSizePref;
	Preference mClearDiskCache;
	
	Preference mSendFeedbackPref;
	Preference mVersionNumberPref;
	
	CheckBoxPreference mShowExtraIcons;
	
	/**
	 * Inclusive column ranges. Each seek bar runs from 0 to MAX minus MIN, and MIN is added back
	 * to get the column count.
	 */
	public static final int NUM_COLUMNS_HOME_MIN = 1;
	public static final int NUM_COLUMNS_HOME_MAX = 5;

	public static final int NUM_COLUMNS_USER_MIN = 1;
	public static final int NUM_COLUMNS_USER_MAX = 6;
	
	/**
	 * Cache size range in megabytes, mapped onto a seek bar the same way as the column counts: 20
	 * to 200 MB becomes progress 0 to 180.
	 */
	public static final int EXTERNAL_CACHE_MIN = 20;
	public static final int EXTERNAL_CACHE_MAX = 200;
	
	
	/**
	 * Managed dialogs are built here once per id and then reused. So each seek bar dialog reads
	 * the stored values only when it is first created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case DIALOG_HOME_SEEK:
			dialog = makeHomeColumnDialog();
			break;
		case DIALOG_USER_SEEK:
			dialog = makeUserColumnDialog();
			break;
		case DIALOG_CLEAR_CACHE_CONFIRM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.clear_disk_cache_dialog_message))
	        .setTitle(getString(R.string.clear_disk_cache_title))
	        .setCancelable(true)
	        .setPositiveButton(getString(R.string.clear_disk_cache_positive), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// Clears the cache off the UI thread; onPreExecute and onPostExecute run on
	            	// the UI thread, so they can show and dismiss the progress dialog.
	            	new AsyncTask<Void, Void, Void>() { 
	            		
	            		ProgressDialog progressDialog;
	            		
    					@Override
    					protected void onPreExecute() {
    						showDialog(DIALOG_PROGRESS);
    						super.onPreExecute();
    					}

    					@Override
    					protected Void doInBackground(Void... params) {
    						try {
								// An IOException is only printed. onPostExecute still runs and
								// refreshes the percent-full summary either way.
								PreferencesUtil.clearExternalDiskCache(getApplicationContext());
							} catch (IOException e) {
								e.printStackTrace();
							}
							return null;
    					}
    					
    					protected void onPostExecute(Void result) {
    						dismissDialog(DIALOG_PROGRESS);
    						// Recomputes the summary so it shows how full the cache is after
    						// clearing.
    						updateClearDiskCachePref();
    						super.onPostExecute(result);
    					}
            		}.execute();
	               
	            }
	        })
	        .setNegativeButton(getString(R.string.clear_disk_cache_negative), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 // Cancelling closes the confirmation without starting the task.
	                 dialog.cancel();
	            }
	        });
	       dialog = builder.create(); break;
		case DIALOG_CACHE_SIZE:
			dialog = makeDiskCacheSizeDialog(); break;
		case DIALOG_PROGRESS:
			// The task shows and dismisses this dialog by its id.
			ProgressDialog progressDialog =  new ProgressDialog(this);
			progressDialog.setMessage("Clearing...");
			progressDialog.setTitle("");
			dialog = progressDialog; break;
		default:
			// Unknown ids fall back to the superclass, which may return null.
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// Up navigation is handled in onOptionsItemSelected through android.R.id.home.
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        SpannableString title = new SpannableString("Preferences");
        title.setSpan(new RobotoCondensedTypefaceSpan(this), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
		
		
		// The keys looked up below must exist in this XML, or findPreference returns null and the
		// listener setup fails.
		addPreferencesFromResource(R.xml.preferences);
		
		
		mNumUserColumnsPref = findPreference("pUserNumColumns");
		mNumUserColumnsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_USER_SEEK);
				
				// Returning false leaves any further click handling to the framework; the dialog
				// has already been requested.
				return false;
			}
		});
		// Each update method sets the initial summary from the stored values before the user
		// changes anything.
		updateNumUserTileSummaries();
		
		
		mDiskCacheSizePref = findPreference("pDiskCacheSize");
		mDiskCacheSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CACHE_SIZE);
				
				return false;
			}
		});
		updateDiskCacheSizePref();
		
		mClearDiskCache  = findPreference("pClearDiskCache");
		mClearDiskCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				showDialog(DIALOG_CLEAR_CACHE_CONFIRM);
				
				return false;
			}
		});
		updateClearDiskCachePref();

		mSendFeedbackPref = findPreference("pSendFeedback");

		try {
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// If the package lookup throws, this preference keeps whatever summary the XML gives
			// it.
			mVersionNumberPref = findPreference("pVersionNumber");
			mVersionNumberPref.setSummary(appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Builds a summary like "Portrait: 3, Landscape: 5" from the stored counts, using the
	 * localized labels.
	 */
	private void updateNumUserTileSummaries() {
		mNumUserColumnsPref.setSummary(
				getString(R.string.portrait) + ": " + PreferencesUtil.getNumUserColumns(getApplicationContext()) + ", "+ 
				getString(R.string.landscape) + ": "+PreferencesUtil.getNumUserColumnsLandscape(getApplicationContext()));
	}
 
	private void updateDiskCacheSizePref() {
		mDiskCacheSizePref.setSummary(PreferencesUtil.getExternalDiskCacheSizeInMb(getApplicationContext()) + getString(R.string.disk_cache_size_suffix));
	}
	
	/**
	 * The percent value arrives as a string and is parsed to compare it with 100. A string that is
	 * not a number makes parseDouble throw NumberFormatException. For example, "123.4" is shown as
	 * "100" plus the suffix, while "42.5" is shown unchanged.
	 */
	private void updateClearDiskCachePref() {
		double percentFull = Double.parseDouble(PreferencesUtil.getExternalDiskCachePercentFull(getApplicationContext()));
		if(percentFull > 100) {
			mClearDiskCache.setSummary("100" + getString(R.string.clear_disk_cache_suffix));

		}else {
			mClearDiskCache.setSummary( PreferencesUtil.getExternalDiskCachePercentFull(getApplicationContext()) + getString(R.string.clear_disk_cache_suffix));
		}
	}
	
	/**
	 * Two seek bars in one dialog, portrait on seekbar1 and landscape on seekbar2, both shifted by
	 * NUM_COLUMNS_USER_MIN.
	 */
	private Dialog makeUserColumnDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_double_seekbar);
		dialog.setTitle(getString(R.string.dialog_title_num_colors));
        final TextView text = (TextView) dialog.findViewById(R.id.seekvalue);
       
	    final SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar1);
	    int numColumns = PreferencesUtil.getNumUserColumns(getApplicationContext());
	    // The listener is attached before setProgress so the label follows the initial position as
	    // well as user drags.
	    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                    text.setText(String.valueOf(progress + NUM_COLUMNS_USER_MIN));
            }
        });
	    // A stored count of 3 gives progress 2. setProgress runs while the default max of 100
	    // still applies, and setMax then clamps anything above 5. For example, a stored 8 becomes
	    // progress 5 and is shown as 6.
	    bar.setProgress(numColumns-NUM_COLUMNS_USER_MIN);
	    bar.setMax(NUM_COLUMNS_USER_MAX-NUM_COLUMNS_USER_MIN);
	    // Sets the label explicitly because a count equal to the minimum gives progress 0. That is
	    // no change from the default, so no change event fires and the listener never updates the
	    // label.
	    text.setText(String.valueOf(bar.getProgress()+ NUM_COLUMNS_USER_MIN));
	    
	    
	    final TextView textLand = (TextView) dialog.findViewById(R.id.seekvalue2);
	       
	    final SeekBar barLand = (SeekBar) dialog.findViewById(R.id.seekbar2);
	    int numColumnsLand = PreferencesUtil.getNumUserColumnsLandscape(getApplicationContext());
	    barLand.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         public void onStopTrackingTouch(SeekBar seekBar) {}

         public void onStartTrackingTouch(SeekBar seekBar) {}

         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                 textLand.setText(String.valueOf(progress + NUM_COLUMNS_USER_MIN));
         }
     });
	    barLand.setProgress(numColumnsLand - NUM_COLUMNS_USER_MIN);
	    barLand.setMax(NUM_COLUMNS_USER_MAX - NUM_COLUMNS_USER_MIN);
	    textLand.setText(String.valueOf(barLand.getProgress() + NUM_COLUMNS_USER_MIN));
	    
	    
	    
	    Button done = (Button) dialog.findViewById(R.id.button_done);
	    done.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// The portrait count goes straight into the preference manager's shared
	    		// preferences under the same key as the preference. The landscape count is stored
	    		// through PreferencesUtil.
	    		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
	    		editor.putInt("pUserNumColumns", bar.getProgress()+ NUM_COLUMNS_USER_MIN);
	    		editor.commit();
	    		PreferencesUtil.setNumUserColumnsLandscape(getApplicationContext(), barLand.getProgress() + NUM_COLUMNS_USER_MIN);
	    		dialog.dismiss();
	    		// Refreshes the summary only after both values are written, so it shows the new
	    		// counts.
	    		updateNumUserTileSummaries();
	    	}
	    });
	    
	    Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    		updateNumUserTileSummaries();
	    	}
	    });
	    
	    return dialog;
	}
	/**
	 * Same two-bar layout as the user dialog, but for the home grid, with the range
	 * NUM_COLUMNS_HOME_MIN to NUM_COLUMNS_HOME_MAX (1 to 5).
	 */
	private Dialog makeHomeColumnDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_double_seekbar);
		dialog.setTitle(getString(R.string.dialog_title_num_colors));
        final TextView text = (TextView) dialog.findViewById(R.id.seekvalue);
       
	    final SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar1);
	    int numColumns = PreferencesUtil.getNumHomeColumns(getApplicationContext());
	    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                    text.setText(String.valueOf(progress + NUM_COLUMNS_HOME_MIN));
            }
        });
	    // With the default max of 100 still in place, setMax then clamps a stored count above 5
	    // down to progress 4.
	    bar.setProgress(numColumns-NUM_COLUMNS_HOME_MIN);
	    bar.setMax(NUM_COLUMNS_HOME_MAX - NUM_COLUMNS_HOME_MIN);
	    text.setText(String.valueOf(bar.getProgress()+ NUM_COLUMNS_HOME_MIN));

	    final TextView textLand = (TextView) dialog.findViewById(R.id.seekvalue2);
	       
	    final SeekBar barLand = (SeekBar) dialog.findViewById(R.id.seekbar2);
	    int numColumnsLand= PreferencesUtil.getNumHomeColumnsLandscape(getApplicationContext());
	    barLand.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         public void onStopTrackingTouch(SeekBar seekBar) {}

         public void onStartTrackingTouch(SeekBar seekBar) {}

         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                 textLand.setText(String.valueOf(progress + NUM_COLUMNS_HOME_MIN));
         }
     });
	    barLand.setProgress(numColumnsLand- NUM_COLUMNS_HOME_MIN);
	    barLand.setMax(NUM_COLUMNS_HOME_MAX - NUM_COLUMNS_HOME_MIN);
	    textLand.setText(String.valueOf(barLand.getProgress()+ NUM_COLUMNS_HOME_MIN));
	    
	    
	    Button done = (Button) dialog.findViewById(R.id.button_done);
	    done.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
	    		// The portrait count is written under "pHomeNumColumns". The landscape count is
	    		// stored through PreferencesUtil.
	    		editor.putInt("pHomeNumColumns", bar.getProgress()+ NUM_COLUMNS_HOME_MIN);
	    		editor.commit();
	    		PreferencesUtil.setNumHomeColumnsLandscape(getApplicationContext(), barLand.getProgress() + NUM_COLUMNS_HOME_MIN);
	    		// Cancel leaves the result untouched.
	    		setResult(PhotoHubActivity.RESULT_PREFERENCES_HOME_STREAM_CHANGED);
	    		dialog.dismiss();
	    	}
	    });
	    
	    
	    Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
	    });
	    return dialog;
	}
	
	/**
	 * Single-bar dialog for the cache size. Progress is megabytes minus EXTERNAL_CACHE_MIN, so 50
	 * MB is progress 30.
	 */
	private Dialog makeDiskCacheSizeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_seekbar);
		dialog.setTitle(getString(R.string.dialog_ext_cache_size));
        final TextView text = (TextView) dialog.findViewById(R.id.seekvalue);
       
	    final SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar1);
	    int cacheSize = PreferencesUtil.getExternalDiskCacheSizeInMb(getApplicationContext());
	    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                    text.setText(String.valueOf(progress + EXTERNAL_CACHE_MIN));
            }
        });
	    // A stored size below 20 would give a negative progress, and setProgress clamps that to 0,
	    // so the bar shows 20.
	    bar.setProgress(cacheSize - EXTERNAL_CACHE_MIN);
	    bar.setMax(EXTERNAL_CACHE_MAX - EXTERNAL_CACHE_MIN);
	    text.setText(String.valueOf(bar.getProgress() + EXTERNAL_CACHE_MIN));
	    
	    Button done = (Button) dialog.findViewById(R.id.button_done);
	    done.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// The size is saved before the summaries are refreshed, so both read the new
	    		// value.
	    		PreferencesUtil.setExternalDiskCacheSize(getApplicationContext(),bar.getProgress() + EXTERNAL_CACHE_MIN);
	    		updateDiskCacheSizePref();
	    		updateClearDiskCachePref();
	    		dialog.dismiss();
	    	}
	    });
	    
	    Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
	    });
	    
	    return dialog;
	}
	


	/**
	 * Tracking starts before the superclass call and stops, in onStop, before its superclass call,
	 * pairing the two for this activity.
	 */
	@Override
	protected void onStart() {
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		
		switch(item.getItemId()) {
			case android.R.id.home:
				// With CLEAR_TOP and SINGLE_TOP, an existing PhotoHubActivity in the task is
				// brought to the front and receives this intent instead of a new instance being
				// created. Activities above it, including this one, are finished.
				Intent intent = new Intent(this, PhotoHubActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(intent);
				break;
			default:
				// Any other item is handled by the superclass, which also decides the returned
				// flag.
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	
}
