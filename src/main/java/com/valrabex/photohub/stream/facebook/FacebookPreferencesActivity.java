/*
 * Shows the Facebook preferences layout and passes results of requests made with the Facebook
 * request code to the active Facebook session, first creating and registering a new session when
 * none is active.
 */
package com.valrabex.photohub.stream.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.valrabex.photohub.R;
import com.valrabex.photohub.ServiceManagementActivity;

public class FacebookPreferencesActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebookprefs);
		Bundle extras = this.getIntent().getExtras();
		// Only an intent carrying a pPermission extra triggers requestPermissions; an intent with
		// no extras bundle at all is treated the same as one without the key.
		if(extras != null && extras.containsKey("pPermission")){
			requestPermissions();
		}
	}

	private void requestPermissions(){
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ServiceManagementActivity.REQUEST_CODE_FACEBOOK) {
			if (Session.getActiveSession() == null ) {
				Session session = new Session(this);
				Session.setActiveSession(session);
			}

			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

}
