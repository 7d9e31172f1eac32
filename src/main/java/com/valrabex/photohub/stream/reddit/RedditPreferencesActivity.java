package com.valrabex.photohub.stream.reddit;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Activity for the preferences panel unique to Reddit.
 *
 */
public class RedditPreferencesActivity extends SherlockActivity {
}
