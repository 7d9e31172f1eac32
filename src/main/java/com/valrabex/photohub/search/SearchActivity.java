/*
 * Shows a searchable list of the user's friends and opens a friend's profile when one is tapped.
 * On creation it checks a preference flag. If friends were never gathered, it asks the application
 * to fetch them, and the list is loaded from the database when the fetch completes. The load runs
 * as a background task that reads and sorts the names. It then builds the SearchAdapter on the UI
 * thread, swaps the progress bar for the list and re-applies any text already typed. Each edit to
 * the search box goes to the adapter's filter, which narrows the list by a case-insensitive
 * substring match.
 */
package com.valrabex.photohub.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valrabex.torvania.util.CompatibleAsyncTask;
import com.valrabex.photohub.PhotoHubActivity;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.database.DatabaseAdapter;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.user.UserActivity;
import com.valrabex.photohub.util.RobotoCondensedTypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SearchActivity extends SherlockActivity {
    /**
     * Set only when the refresh menu item is chosen. While it is null, refresh and completeRefresh
     * skip the action-bar spinner.
     */
    private MenuItem refreshItem;
    private EditText mSearchEditText;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Null until the first background load finishes, so the text and click listeners depend on it
     * having been set.
     */
    private SearchAdapter mAdapter;

    /**
     * Callback handed to the application's friend update in refresh. The success path reloads the
     * list and the error path shows a toast, and both end in completeRefresh.
     */
    public interface SearchRequestListener {
        void onFriendGatherComplete();

        void onError();
    }

    private boolean mPopulatingFriends;

    /**
     * Set when a service fails during the current fetch, so the fetch does not count as done.
     */
    private boolean mFriendFetchFailed;

    /**
     * Reads the pPopulatedFriends flag. When the flag is false it also shows a loading toast and
     * starts refresh as a side effect, so the caller loads the adapter itself only when this
     * returns true. completeRefresh is what sets the flag.
     */
    private boolean friendsAlreadyLoaded() {
        boolean populatedFriends = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pPopulatedFriends", false);
        if (!populatedFriends) {
            Toast.makeText(this, getString(R.string.dialog_loading_friends), Toast.LENGTH_LONG).show();
            refresh();
        }
        return populatedFriends;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // For the up button, CLEAR_TOP together with SINGLE_TOP returns to an existing
            // PhotoHubActivity in the task rather than stacking a new one.
            case android.R.id.home:
                Intent intent = new Intent(this, PhotoHubActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableString s = new SpannableString("Search");
        s.setSpan(new RobotoCondensedTypefaceSpan(this), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        mListView = (ListView) findViewById(R.id.listview);
        mProgressBar = (ProgressBar) findViewById(R.id.loading);

        // The list stays hidden behind the spinner until loadAdapter's onPostExecute swaps the
        // two.
        mListView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mSearchEditText = (EditText) findViewById(R.id.edittext);
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Filtering starts only once the adapter exists. Text typed before that is applied by
            // loadAdapter when it finishes.
            public void afterTextChanged(Editable s) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s.toString());
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // getItem reads the filtered list while a filter is active, so position refers to the
            // row as it is shown.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(SearchActivity.this, UserActivity.class);
                i.putExtra("ServiceID", ((SearchFriend) mAdapter.getItem(position)).getServiceID());
                i.putExtra("UserID", ((SearchFriend) mAdapter.getItem(position)).getUserID());
                startActivity(i);
            }
        });

        // On a first run the flag is false, so friendsAlreadyLoaded starts refresh and loadAdapter
        // runs from its success callback instead.
        if (friendsAlreadyLoaded()) {
            loadAdapter();
        }
    }

    /**
     * Fetches friends through the application and reloads the list on success. When called from
     * onCreate no menu item has been captured yet, so only the layout's progress bar shows. When
     * called from the menu, the refresh item is replaced with a spinner.
     */
    public void refresh() {
        if (refreshItem != null) {
            ProgressBar progress = new ProgressBar(SearchActivity.this);
            refreshItem.setActionView(progress);
        }

        mFriendFetchFailed = false;
        PhotoHubApplication app = (PhotoHubApplication) getApplication();
        app.updateFriends(new SearchRequestListener() {

            public void onFriendGatherComplete() {
                loadAdapter();
                completeRefresh();
            }

            public void onError() {
                // The toast and the menu update touch views, so they are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mFriendFetchFailed = true;
                        Toast.makeText(SearchActivity.this, getString(R.string.dialog_error_loading_friends), Toast.LENGTH_SHORT).show();
                        completeRefresh();
                    }
                });
            }
        });
    }

    /**
     * Restores the refresh item and sets pPopulatedFriends. It runs on both the success and the
     * error path, but the flag becomes true only when no service failed, so a later launch fetches
     * again after a failure.
     */
    public void completeRefresh() {
        if (refreshItem != null) {
            if (refreshItem.getActionView() != null) {
                refreshItem.getActionView().clearAnimation();
            }
            refreshItem.setActionView(null);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
        if (!mFriendFetchFailed && !prefs.getBoolean("pPopulatedFriends", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pPopulatedFriends", true);
            editor.commit();
        }
    }

    /**
     * Refresh and up are handled here, and any other item falls through to the superclass handler.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshItem = item;// store a reference to the menu item so that refresh can be called and it still
            // updates properly depending on when refresh is called
            refresh();
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, PhotoHubActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads friend names from the database off the UI thread on the application's thread pool,
     * then installs a new adapter. Each call replaces mAdapter and discards its filter state.
     */
    private void loadAdapter() {
        CompatibleAsyncTask<Void, Void, ArrayList<SearchFriend>> task = new CompatibleAsyncTask<Void, Void, ArrayList<SearchFriend>>() {

            protected ArrayList<SearchFriend> doInBackground(Void... params) {
                PhotoHubApplication application = (PhotoHubApplication) getApplication();
                DatabaseAdapter adapter = application.getDatabaseAdapter();
                ArrayList<SearchFriend> friends;
                // close sits in finally so the database adapter is released even if the query
                // throws.
                adapter.open();
                try {
                    friends = adapter.getUserTable().getFriendNames();
                } finally {
                    adapter.close();
                }

                // Sorting by upper-cased name keeps case from splitting the order: bob, Carl,
                // alice come out as alice, bob, Carl.
                Comparator<SearchFriend> friendSort = new Comparator<SearchFriend>() {

                    public int compare(SearchFriend lhs, SearchFriend rhs) {
                        return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                    }
                };

                Collections.sort(friends, friendSort);
                return friends;
            }

            protected void onPostExecute(ArrayList<SearchFriend> result) {
                mAdapter = new SearchAdapter(SearchActivity.this, result);
                mListView.setAdapter(mAdapter);

                mListView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                // Re-applies text typed while loading, since afterTextChanged ignored it while
                // mAdapter was null.
                if (mSearchEditText.getEditableText().toString().length() != 0) {
                    mAdapter.getFilter().filter(mSearchEditText.getEditableText().toString());
                }
                super.onPostExecute(result);
            }
        };
        task.executeOnExecutor(PhotoHubApplication.getThreadPool());
    }

    /**
     * Holds the full sorted list and a filtered copy. isFiltered chooses which of the two the
     * count, item and view lookups read.
     */
    public class SearchAdapter extends BaseAdapter implements Filterable {

        private ArrayList<SearchFriend> mFriends, mFilteredFriends;
        private Context mContext;
        private ArrayList<StreamService> mServices;
        private Filter mFilter;
        private boolean isFiltered;

        public SearchAdapter(Context pContext, ArrayList<SearchFriend> pFriends) {
            mFriends = pFriends;
            mContext = pContext;
            isFiltered = false;
            mFilteredFriends = new ArrayList<SearchFriend>();

            // Authenticated services are read once here and used by getView to pick each row's
            // service icon.
            PhotoHubApplication application = (PhotoHubApplication) getApplication();
            mServices = application.getAuthenticatedServices();

        }

        public int getCount() {
            return isFiltered ? mFilteredFriends.size() : mFriends.size();
        }

        public Object getItem(int position) {
            return isFiltered ? mFilteredFriends.get(position) : mFriends.get(position);
        }

        /**
         * The row position doubles as the id, so ids shift whenever the filter changes.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View root, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in. A recycled row has its
            // text and icon overwritten below.
            if (root == null) {
                root = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_listitem, null);
            }

            SearchFriend friend = (SearchFriend) getItem(position);

            TextView name = (TextView) root.findViewById(R.id.name);
            name.setText(friend.getName());
            name.setTypeface(PhotoHubApplication.Fonts.ROBOTO_CONDENSED);

            ImageView serviceIcon = (ImageView) root.findViewById(R.id.serviceicon);
            // A linear search over mServices for the friend's service ID sets this value, and it
            // stays 0 when no service matches.
            int iconResource = 0;
            for (int i = 0; i < mServices.size(); i++) {
                if (mServices.get(i).getID() == friend.getServiceID()) {

                    iconResource = mServices.get(i).getRetrievalService().getImageResource();

                    break;
                }
            }
            serviceIcon.setImageResource(iconResource);

            return root;
        }

        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new Filter() {

                    // Runs off the UI thread, as Filter does, and reads only mFriends. Matching is
                    // a lower-case substring test: "an" keeps Dana and ANNA but not Bob. An empty
                    // constraint returns empty results, which publishResults treats as clearing
                    // the filter.
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results;
                        if (constraint.length() != 0) {
                            ArrayList<SearchFriend> filtered = new ArrayList<SearchFriend>();
                            String lowerConstraint = constraint.toString().toLowerCase();
                            for (int i = 0; i < mFriends.size(); i++) {
                                String friendName = mFriends.get(i).getName().toLowerCase();
                                if (friendName.contains(lowerConstraint)) {
                                    filtered.add(mFriends.get(i));
                                }
                            }
                            results = new FilterResults();
                            results.count = filtered.size();
                            results.values = filtered;
                        } else {
                            results = new FilterResults();
                        }
                        return results;
                    }

                    // Runs on the UI thread. The filtered copy is rebuilt in place and isFiltered
                    // is flipped before notifyDataSetChanged, so the list rereads the right
                    // source.
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        mFilteredFriends.clear();
                        if (constraint.length() == 0) {
                            isFiltered = false;

                        } else {
                            isFiltered = true;
                            mFilteredFriends.addAll((ArrayList<SearchFriend>) results.values);
                        }
                        notifyDataSetChanged();
                    }
                };
            }
            return mFilter;
        }
    }
}
