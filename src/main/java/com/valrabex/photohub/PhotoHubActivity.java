/*
 * Hosts the photo stream screen: it shows a single StreamList fragment under a fixed tag, gives
 * the action bar a styled title and starts crash reporting. When no service is authenticated, it
 * opens service management first. When service management or preferences return one of the result
 * codes below, it resets the fragment's grid adapter. It also passes Facebook login results to the
 * active session, opens services, preferences or search from the menu, and reports start and stop
 * to analytics.
 */
package com.valrabex.photohub;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.valrabex.photohub.preferences.PhotoHubPreferences;
import com.valrabex.photohub.search.SearchActivity;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.fragment.StreamList;
import com.valrabex.photohub.util.RobotoCondensedTypefaceSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHubActivity extends SherlockFragmentActivity
{
	
	/**
	 * onActivityResult resets the stream grid when any of these three values arrives as
	 * resultCode.
	 */
	public final static int RESULT_SERVICE_CREATED  = 2;
	public final static int RESULT_SERVICE_DESTROYED  = 3;
	public final static int RESULT_PREFERENCES_HOME_STREAM_CHANGED = 4;
	
	/**
	 * Id that onCreateDialog turns into a TutorialDialog built from the third tile of the stream.
	 */
	public static final int DIALOG_TUTORIAL = 0;
	boolean isFirstTime = false;
    /**
     * Tag used to add the StreamList fragment and to look it up again in every callback below.
     */
    private static final String TAG = "PhotoHubGrid";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SpannableString s = new SpannableString("PhotoHub");
        // The span runs from 0 to s.length(), which is 8, so the whole title is drawn with the
        // custom typeface.
        s.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(s);
       
        initializeCrittercism();

        // After a configuration change the fragment manager restores the existing StreamList, so a
        // new one is added only on a fresh start; otherwise two lists would stack in
        // android.R.id.content.
        if (savedInstanceState == null && getSupportFragmentManager().findFragmentByTag(TAG) == null)
        {
        	
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    		ft.add(android.R.id.content, new StreamList(), TAG);
    		ft.commit();
        }
       
        PhotoHubApplication app = (PhotoHubApplication)getApplication();
        
        // Without any authenticated service, send the user to set one up first
        if (app.getAuthenticatedServices().size() == 0)
        {
        	Intent i = new Intent(this, ServiceManagementActivity.class);
        	i.putExtra("first_time", true);
        	// Request code 0 is also used by the menu launches, so onActivityResult tells the
        	// cases apart by resultCode rather than by requestCode.
        	startActivityForResult(i, 0);
        }
    }

	private void initializeCrittercism() 
	{
		JSONObject crittercismConfig = new JSONObject();
		try 
		{
			// A JSONException from put is swallowed, which would leave the config without the key,
			// and init still runs.
			crittercismConfig.put("includeVersionCode", true);
        } 
		catch (JSONException e)
		{
    		
        }

        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID", crittercismConfig);
	}
    
    @Override
	protected Dialog onCreateDialog(int id) 
    {
		Dialog d;
		switch (id) 
    	{
	    	case DIALOG_TUTORIAL:
	    		StreamList streamGridFragment = (StreamList)getSupportFragmentManager().findFragmentByTag(TAG);
	    		// With no adapter yet, or too few items below, the platform default from super is
	    		// returned instead of a tutorial.
	    		if (streamGridFragment.getAdapter() == null)
				{
	    			d = super.onCreateDialog(id);
				}
	    		// The example tile is the third shown item, so fewer than three give no dialog.
	    		else if (streamGridFragment.getAdapter().getDisplayedItems().size() < 3)
				{
	    			d =  super.onCreateDialog(id);
				}
				else
				{
			    	// Index 2 is the third displayed item; with, say, 5 items shown, the tutorial
			    	// points at the tile in the third position and uses the adapter's layout
			    	// params to size itself like it.
			    	d = new TutorialDialog(this,  streamGridFragment.getAdapter().getLayoutParams(), (StreamImage)streamGridFragment.getAdapter().getItem(2));
			    	d.setOnDismissListener(new DialogInterface.OnDismissListener()
	    			{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
						}
	    			});
				}
		    	break;
		    default:
		 		d =  super.onCreateDialog(id);
		    	break;
		}
		
    	return d;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// A null result makes every reset below throw.
    	StreamList streamList = (StreamList)getSupportFragmentManager().findFragmentByTag(TAG);

        // All three result codes lead to the same reset; any other code leaves the grid as it is.
        if (resultCode == RESULT_SERVICE_CREATED)
        {
        	streamList.resetGridAdapter();
        }
        else if (resultCode == RESULT_SERVICE_DESTROYED)
        {
        	streamList.resetGridAdapter();
        }
        else if (resultCode == RESULT_PREFERENCES_HOME_STREAM_CHANGED)
        {
        	streamList.resetGridAdapter();
        }

        // Forward the Facebook login result to the active session
        if (requestCode == ServiceManagementActivity.REQUEST_CODE_FACEBOOK && Session.getActiveSession() != null)
        {
        	// The session consumes the login result first, and then the grid is reset again, even
        	// if a result code above already reset it.
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        	streamList.resetGridAdapter();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onStop() 
    {
        // Analytics stop is recorded before super.onStop, mirroring onStart.
        EasyTracker.getInstance().activityStop(this);
        super.onStop();
      }
    
    protected void onStart() 
    {
        StreamList photoFrag = (StreamList) getSupportFragmentManager().findFragmentByTag(TAG);
        // The null checks cover a start before the fragment or its adapter exists; otherwise the
        // grid is redrawn with its current data each time the activity becomes visible.
        if(photoFrag != null && photoFrag.getAdapter() != null)
            photoFrag.getAdapter().notifyDataSetChanged();
        EasyTracker.getInstance().activityStart(this);
        super.onStart();
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getSupportMenuInflater();
		  inflater.inflate(R.menu.stream, menu);
		  return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Stays true for the three items handled here; any other id takes the answer from super.
    	boolean toReturn = true;
    	if (item.getItemId() == R.id.services)
    	{
    		Intent i = new Intent(this, ServiceManagementActivity.class);
		    // Services and preferences are started for a result so that their result codes reach
		    // onActivityResult; search uses plain startActivity and returns nothing.
		    startActivityForResult(i, 0);
    	}
    	else if (item.getItemId() == R.id.preferences)
    	{
    		Intent prefIntent = new Intent(this, PhotoHubPreferences.class);
    		startActivityForResult(prefIntent, 0);
    	}
    	else if (item.getItemId() == R.id.search)
    	{
    		Intent searchIntent = new Intent(this, SearchActivity.class);
    		startActivity(searchIntent);
    	}
    	else
    	{
    		toReturn = super.onOptionsItemSelected(item);
    	}

    	return toReturn;
    }
    
}
