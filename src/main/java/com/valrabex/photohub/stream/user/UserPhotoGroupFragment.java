/*
 * Shows one user's photo groups from each of the user's linked services as a list of rows, each
 * with a cover, name, photo count and service icon; tapping a row opens PhotoGroupActivity for
 * that group. onCreate reads the service and user IDs from the host activity's intent and starts a
 * background load, whose result is put into the adapter that onCreateView creates, after which the
 * spinner is hidden. Errors reported through getStreamListener become a tap-to-retry notification:
 * large while the list is empty, small otherwise. cleanUp releases the cover bitmaps of visible
 * rows under the application's URL lock, keeping any cover whose URL is locked.
 */
package com.valrabex.photohub.stream.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.fragment.IOnErrorNotificationClickListener;
import com.valrabex.photohub.stream.fragment.IRequestAction;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.photogroup.PhotoGroupActivity;
import com.valrabex.photohub.user.PhotoGroupLabel;
import com.valrabex.photohub.user.User;
import com.valrabex.photohub.util.RetainFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserPhotoGroupFragment extends Fragment {
    private ListView mListView;
    private ProgressBar mLoadingProgress;
    private LinearLayout mLargeNotificationLayout;
    private RelativeLayout mSmallNotificationLayout;
    private PhotoGroupAdapter mPhotoGroupAdapter;
    /**
     * Together with mServiceId, identifies the user whose groups are shown; both are also passed
     * on to PhotoGroupActivity when a row is tapped.
     */
    private String mUserId;
    private int mServiceId;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity's intent must carry extras, since getExtras returns null otherwise and
        // the reads below would throw; a missing "ServiceID" reads as 0.
        Bundle b = getActivity().getIntent().getExtras();
        PhotoHubApplication photoHub =
                (PhotoHubApplication) getActivity().getApplication();

        mServiceId = b.getInt("ServiceID");
        mUserId = b.getString("UserID");

        User user = photoHub.getUser(mServiceId, mUserId);
        // The load starts here, before onCreateView has built the list and adapter that its result
        // is written to.
        getAlbumLabels(user);
    }

    /**
     * Runs on a background thread and asks each of the user's services whose retrieval service
     * reports hasPhotoGroups for its labels. A service that throws is logged and skipped, so the
     * result holds whatever the other services returned, possibly an empty list.
     */
    private void getAlbumLabels(User pUser) {
        AsyncTask<User, User, ArrayList<PhotoGroupLabel>> task =
                new AsyncTask<User, User, ArrayList<PhotoGroupLabel>> () {
                    @Override
                    protected ArrayList<PhotoGroupLabel> doInBackground(
                            User... params) {
                        ArrayList<PhotoGroupLabel> labels =
                                new ArrayList<PhotoGroupLabel>();
                        for(StreamService service: params[0].getServices()) {
                            // This if has no braces and governs the whole try statement, so
                            // services without photo groups are never queried.
                            if(service.getRetrievalService().hasPhotoGroups())
                            try {
                                // Each call gets a fresh listener, whose error callbacks show this
                                // fragment's retry notification.
                                labels.addAll(service
                                    .getRetrievalService()
                                    .getUserPhotoGroups(getStreamListener(),
                                            params[0], service.getID()));
                            }
                            catch(IOException e){
                                e.printStackTrace();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return labels;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<PhotoGroupLabel>
                            result) {
                        // The list is replaced outright rather than appended to, so a second load
                        // (see resetAdapter) shows only the new result.
                        mPhotoGroupAdapter.setLabels(result);
                        mLoadingProgress.setVisibility(View.GONE);
                    }
                };

        task.execute(pUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photogroup_fragment, container,
                false);

        mListView = (ListView) v.findViewById(R.id.listview);
        mLoadingProgress = (ProgressBar) v.findViewById(R.id.loading);
        mLargeNotificationLayout = (LinearLayout) v
                .findViewById(R.id.notification);
        mSmallNotificationLayout = (RelativeLayout) v
                .findViewById(R.id.smallnotification);

        // The adapter is kept in a retained fragment, so labels that have already loaded survive a
        // configuration change instead of being fetched again. On a restore they move to a new
        // adapter, since the retained one holds the old activity and fragment.
        RetainFragment retainFragment =
                RetainFragment.findOrCreateRetainFragment(
                        getActivity().getSupportFragmentManager(), "");

        // First creation: a new empty adapter is stored in the retained fragment for later
        // restores.
        if (savedInstanceState == null) {
            mPhotoGroupAdapter =
                    new PhotoGroupAdapter(getActivity());
            retainFragment.setSecondObject(mPhotoGroupAdapter);
        } else {
            PhotoGroupAdapter retained =
                    (PhotoGroupAdapter) retainFragment.getSecondObject();
            if (retained != null) {
                mPhotoGroupAdapter = new PhotoGroupAdapter(getActivity());
                // The new adapter shares the retained adapter's list object rather than a copy.
                mPhotoGroupAdapter.setLabels(retained.mLabels);
                retainFragment.setSecondObject(mPhotoGroupAdapter);
            }
        }

        // Covers a restore where nothing was retained: the list starts empty until a load
        // finishes.
        if (mPhotoGroupAdapter == null)
            mPhotoGroupAdapter =
                    new PhotoGroupAdapter(getActivity());
        mListView.setAdapter(mPhotoGroupAdapter);
        mListView.setBackgroundColor(Color.BLACK);
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent i = new Intent(getActivity(),
                                PhotoGroupActivity.class);
                        // Bundle.clone gives a shallow copy, so the intent does not hold the
                        // label's own bundle object.
                        i.putExtra(
                                "ePhotoGroupExtras",
                                (Bundle) ((PhotoGroupLabel) mPhotoGroupAdapter
                                        .getItem(position)).getExtras().clone());
                        i.putExtra(
                                "ePhotoGroupName",
                                ((PhotoGroupLabel) mPhotoGroupAdapter
                                        .getItem(position)).getPhotoGroupName());
                        // Passes the same service and user IDs on, as this fragment expects them
                        // in its own intent.
                        i.putExtra("ServiceID", mServiceId);
                        i.putExtra("UserID", mUserId);
                        startActivity(i);
                    }

                });
        return v;
    }

    /**
     * Returns a new listener on each call. Only the three error callbacks act; each shows a
     * notification whose tap calls the failed request's onRetry. IOException and other exceptions
     * both get the fixed "No internet connection" text and launcher icon, while
     * displayErrorNotification uses the icon and text it is given.
     */
    public IStreamListener getStreamListener() {
        return new IStreamListener() {

            @Override
            public void onRequestItems() {}

            @Override
            public void onRequestComplete(StreamService pStreamService) {}

            @Override
            public void onIOException(StreamService pStreamService,
                                      final IRequestAction pRequestAction, IOException pException) {
                displayNotification(R.drawable.ic_launcher,
                        "No internet connection", "Touch to try again",
                        new IOnErrorNotificationClickListener() {
                            @Override
                            public void onNotificationClick() {
                                pRequestAction.onRetry();
                            }
                        });
            }

            @Override
           public void onException(StreamService pStreamService,
                                   final IRequestAction pRequestAction, Exception pException) {
                displayNotification(R.drawable.ic_launcher,
                        "No internet connection", "Touch to try again",
                        new IOnErrorNotificationClickListener() {
                            @Override
                            public void onNotificationClick() {
                                pRequestAction.onRetry();
                            }
                        });
            }

            @Override
            public void onAllRequestsComplete() {}

            @Override
            public void onNoContentAvailable(StreamService pStreamService) {}

            @Override
            public void onAllContentUnavailable() {}

            @Override
            public void displayErrorNotification(
                    StreamService pStreamService,
                    final IRequestAction pRequestAction, int pImageResource,
                    String pMessage, String pActionMessage) {
                displayNotification(pImageResource, pMessage, pActionMessage,
                        new IOnErrorNotificationClickListener() {
                            @Override
                            public void onNotificationClick() {
                                pRequestAction.onRetry();
                            }
                        });
            }

        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows, which calls getView again, so covers cleared by cleanUp are requested
        // again.
        mPhotoGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Releases only the covers of rows currently laid out (getChildCount), not every label. The
     * cleaning flag is set before the URL lock is taken and cleared after it is released. Each
     * cover drawable must be an ImageLoader.AsyncBitmapDrawable or null, or the cast throws.
     */
    public void cleanUp() {
        if(mListView != null) {
            PhotoHubApplication.setCleaning();
            PhotoHubApplication.mUrlLock.lock();
            int viewCount = mListView.getChildCount();
            for(int i = 0; i < viewCount; i ++) {
               final RelativeLayout layout = (RelativeLayout)mListView.getChildAt(i);
                ImageView groupCover = (ImageView) layout.findViewById(R.id.img);
                final ImageLoader.AsyncBitmapDrawable drawable = (ImageLoader.AsyncBitmapDrawable) groupCover.getDrawable();
                boolean canBeCleaned = true;
                // A cover is kept if any of its level URLs is locked; for example, if only its
                // thumbnail URL is in mLockedUrls, neither the thumbnail nor the full image is
                // recycled.
                for(String lockedUrl : PhotoHubApplication.mLockedUrls) {
                    if(drawable != null && drawable.getUrlLevels().containsKey(lockedUrl)) {
                        canBeCleaned = false;
                        break;
                    }
                }
                if(canBeCleaned) {
                    if(drawable != null )
                        drawable.recycle();
                    // The view is cleared even when it had no drawable.
                    groupCover.setImageDrawable(null);
                }

            }
            PhotoHubApplication.mUrlLock.unlock();
            PhotoHubApplication.doneCleaning();
        }
    }

    /**
     * Shows the message and action text and sets the tap handler; each call replaces the previous
     * handler on that layout, so only the latest request is retried.
     */
    public void displayNotification(int pImageResource, String pMessage,
                                    String pActionMessage, final IOnErrorNotificationClickListener pListener) {
        // Use the large notification while the list is empty, otherwise the small one
        if (mPhotoGroupAdapter.getCount() == 0) {
            mLargeNotificationLayout.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.GONE);
            TextView message = (TextView) mLargeNotificationLayout.findViewById(R.id.message);
            TextView action = (TextView) mLargeNotificationLayout.findViewById(R.id.action);
            message.setText(pMessage);
            action.setText(pActionMessage);
            // A tap retries, hides the notification and shows the spinner again; onPostExecute
            // hides the spinner once a load finishes.
            mLargeNotificationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pListener.onNotificationClick();
                    mLargeNotificationLayout.setVisibility(View.GONE);
                    mLoadingProgress.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mSmallNotificationLayout.setVisibility(View.VISIBLE);
            TextView message = (TextView) mSmallNotificationLayout.findViewById(R.id.message);
            TextView action = (TextView) mSmallNotificationLayout.findViewById(R.id.action);
            message.setText(pMessage);
            action.setText(pActionMessage);
            // The small notification only hides itself on tap, because the list stays visible and
            // no spinner is shown.
            mSmallNotificationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pListener.onNotificationClick();
                    mSmallNotificationLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Loads the labels again for the same user, e.g. after new permissions were granted.
     */
    public void resetAdapter() {
        // The labels already shown stay until the new load finishes and setLabels replaces them.
        getAlbumLabels(((PhotoHubApplication) getActivity().getApplication()).getUser(mServiceId, mUserId));
    }

    /**
     * Adapter over the loaded labels. Row views must be RelativeLayouts holding R.id.img, which
     * cleanUp relies on when it walks the list's children.
     */
    public class PhotoGroupAdapter extends BaseAdapter {
        private Activity mContext;
        private ArrayList<PhotoGroupLabel> mLabels;
        /**
         * Taken once from the fragment's activity when the adapter is built, so the fragment must
         * be attached by then; it is passed as the size to each cover load.
         */
        private int windowWidth = UserPhotoGroupFragment.this.getActivity()
                .getWindowManager().getDefaultDisplay().getWidth();

        public PhotoGroupAdapter(Activity pActivity) {
            mContext = pActivity;
            mLabels = new ArrayList<PhotoGroupLabel>();
        }

        /**
         * Keeps the given list itself rather than a copy; a null list would make getCount throw.
         */
        public void setLabels(ArrayList<PhotoGroupLabel> pLabels) {
            mLabels = pLabels;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mLabels.size();
        }

        public Object getItem(int position) {
            return mLabels.get(position);
        }

        /**
         * Row IDs are simply positions, so an ID does not follow its label when the list is
         * replaced.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            RelativeLayout layout = (convertView == null ? (RelativeLayout) ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.user_stream_album_item, null)
                    : (RelativeLayout) convertView);
            ImageView groupCover = (ImageView) layout.findViewById(R.id.img);
            PhotoGroupLabel photoGroupLabel = (PhotoGroupLabel) getItem(position);
            // Both URLs go to one load keyed by level: thumbnail at 1, full cover at 2, so the
            // fetcher can show the smaller image first. Rows without a cover start no load and
            // show no cover.
            if (photoGroupLabel.hasCoverPhoto()) {
                // url -> image level: thumbnail first, then the full cover
                Map<String, Integer> map = new HashMap<String, Integer>();
                // If the thumbnail and full URLs are equal, the HashMap keeps one entry, at level
                // 2.
                map.put(photoGroupLabel.getCoverUrlThumbnail(), 1);
                map.put(photoGroupLabel.getCoverUrl(), 2);
                PhotoHubApplication.getImageFetcher(mContext).loadImage(groupCover, map, windowWidth);
            } else {
                // A recycled row drops the cover of the group it showed before.
                PhotoHubApplication.getImageFetcher(mContext).cancelWork(groupCover);
                groupCover.setImageDrawable(null);
            }
            TextView photoCount = (TextView) layout.findViewById(R.id.count);
            int photoCountInt = photoGroupLabel.getPhotoCount();
            // Singular only for exactly one: 1 gives "1 photo", while 0 and 3 give "0 photos" and
            // "3 photos".
            if (photoCountInt == 1)
                photoCount.setText(photoCountInt + " photo");
            else
                photoCount.setText(photoCountInt + " photos");
            TextView label = (TextView) layout.findViewById(R.id.name);
            label.setText(mLabels.get(position).getPhotoGroupName());

            ImageView groupService = (ImageView)layout.findViewById(R.id.serviceicon);
            // The icon comes from the service that supplied this label, so groups from different
            // services can be told apart.
            StreamService service = ((PhotoHubApplication)mContext.getApplication()).getService(mLabels.get(position).getStreamServiceId());
            groupService.setImageResource(service.getRetrievalService().getImageResource());
            return layout;
        }


    }

}
