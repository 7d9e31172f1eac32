package com.valrabex.photohub.stream.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.valrabex.torvania.ImageLoader;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.util.RetainFragment;

import java.io.IOException;

/**
 * <h1>BaseListStreamGrid</h1>
 * | Extends {@link android.support.v4.app.Fragment} Fragment |<br> | Implements {@link android.widget.AdapterView.OnItemClickListener}
 * OnItemClickListener |<br> | Implements {@link android.widget.AdapterView.OnItemLongClickListener}
 * OnItemLongClickListener |<br> | Implements {@link com.valrabex.photohub.stream.fragment.IStreamListener}
 * IStreamListener |<br>
 */
public abstract class BaseListStreamGrid extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IStreamListener {

	/* Constants */
	public String TAG = "BaseStreamGrid";

	/* Instance Variables */
	private StreamListAdapter mAdapter;
	private ListView mStreamListView;
	private ProgressBar mInitialLoadingProgressBar;
	private ProgressBar mRequestMoreProgressBar;
	private LinearLayout mLargeNotificationLayout;
	private RelativeLayout mSmallNotificationLayout;

	/**
	 * | Empty Constructor |<br>
	 */
	public BaseListStreamGrid() {}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle) */
	@Override
	public void onCreate(Bundle pSavedState) {
		super.onCreate(pSavedState);
		setHasOptionsMenu(true);
	}

	boolean isFirstRequest = false;

	/**
	 * | -method- : {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}<br> Gets the list view and progress bars from the
	 * layout 'image_list_fragment' <br> tries to get the adapter from the retained fragment <br> sets the adapter's listener <br> if the adapter is null,
	 * creates a new one and retains it <br> requests images if the adapter is empty & refreshes the list <br>
	 *
	 * @param pLayoutInflater The inflater for the layout
	 * @param pContainer The parent view
	 * @param pSavedState The saved state, if any
	 * @return The inflated stream layout */
	@Override
	public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedState) {
		View streamLayout = pLayoutInflater.inflate(R.layout.image_list_fragment, pContainer, false);
		mStreamListView = ((ListView) streamLayout.findViewById(R.id.listView));
		// A blank view is added as header and another as footer, padding the top and bottom of the
		// list; one view cannot stand in both places.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_blank, null);
		mStreamListView.addHeaderView(v);
		mStreamListView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.list_blank, null));
		mInitialLoadingProgressBar = ((ProgressBar) streamLayout.findViewById(R.id.loading));
		mRequestMoreProgressBar = ((ProgressBar) streamLayout.findViewById(R.id.loadmore));
		initializeNotificationLayouts(streamLayout);

		// Initiates a retains fragment to retain objects through rotations
		final RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(getActivity().getSupportFragmentManager(), TAG);

		if (pSavedState != null) {
			// On recreation the adapter comes from the retained fragment so loaded items survive a
			// rotation; the listener is rebound because the old one was the destroyed fragment.
			mAdapter = ((StreamListAdapter) retainFragment.getObject());
			if (mAdapter != null) {
				mAdapter.setStreamListener(this);
			}
		}

		// A new adapter is built on first creation, or when nothing was retained, and stored so
		// the next recreation can reuse it.
		if ((pSavedState == null) || (mAdapter == null)) {
			mAdapter = initializeStreamGridAdapter();

			retainFragment.setObject(mAdapter);
		}
		initializeList();
		// Images are requested only when the adapter holds none, so a retained adapter with items
		// does not fetch again.
		if (mAdapter.getCount() == 0) {
			mAdapter.requestImages();
		}
		mAdapter.notifyDataSetChanged();

		return streamLayout;
	}

	/**
	 * | Resets the stream adapter. |<br>
	 */
	public void resetGridAdapter() {
		// A new adapter replaces the retained one; initializeList must follow so the list view
		// points at it.
		mAdapter = initializeStreamGridAdapter();
		mAdapter.setStreamListener(this);

		// Setting up retained Fragment
		final RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(getActivity().getSupportFragmentManager(), TAG);
		retainFragment.setObject(mAdapter);

		initializeList();
		if (mAdapter.getCount() == 0) {
			mAdapter.requestImages();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause() */
	@Override
	public void onPause() {
		// Pending image fetches are cancelled before pausing so they do not keep running for a
		// hidden list.
		PhotoHubApplication.getImageFetcher(getActivity()).cancelAllTasks();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume() */
	@Override
	public void onResume() {
		mAdapter.notifyDataSetChanged();
		// The listener is set again on resume so adapter callbacks reach this instance rather than
		// an earlier one.
		mAdapter.setStreamListener(this);
		super.onResume();
	}

	public void initializeList() {
		mStreamListView.setAdapter(mAdapter);
		mStreamListView.setOnItemClickListener(this);
		mStreamListView.setOnItemLongClickListener(this);

		// With items shown, only the load-more bar can apply; with none, the list is hidden and
		// only the initial bar may show. If a load is running, onRequestItems sets the bars.
		if (mAdapter.getDisplayedItems().size() != 0) {
			mStreamListView.setVisibility(View.VISIBLE);

			if (mAdapter.isCurrentlyLoading()) {
				onRequestItems();
			} else {
				mRequestMoreProgressBar.setVisibility(View.GONE);
			}

		} else {
			if (mAdapter.isCurrentlyLoading()) {
				onRequestItems();
			} else {
				mInitialLoadingProgressBar.setVisibility(View.GONE);
				mRequestMoreProgressBar.setVisibility(View.GONE);

			}
			mStreamListView.setVisibility(View.GONE);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle) */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		loadAds(view);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * used to load ads
	 * @param pStreamLayout The layout where the ad should be located
	 */
	public void loadAds(View pStreamLayout)
	{
		AdView adView = (AdView) pStreamLayout.findViewById(R.id.adView);
		// The is_paid string resource is compared to "true"; any other value loads an ad.
		if (getString(R.string.is_paid).equals("true")) {
			adView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest();

			adView.loadAd(adRequest);
		}
	}

	/*
	 * The following methods can be overridden in order to receive specific behaviours
	 */

	/**
	 * | Initializes the Adapter. Can be overwritten to provide customization. |<br>
	 */
	public StreamListAdapter initializeStreamGridAdapter() {
		StreamListAdapter adapter = getStreamGridAdapter(getActivity(), PhotoHubApplication.getImageFetcher(getActivity()), this);
		return adapter;
	}

	/**
	 * Initialize the notification layout
	 * @param pStreamLayout The layout of the stream list
	 */
	public void initializeNotificationLayouts(View pStreamLayout) {
		mLargeNotificationLayout = ((LinearLayout) pStreamLayout.findViewById(R.id.notification));
		mSmallNotificationLayout = ((RelativeLayout) pStreamLayout.findViewById(R.id.smallnotification));
	}

	/**
	 * Used to display an error notification.
	 * @param pImageResource The ID of drawable image to be used
	 * @param pMessage The message to be used
	 * @param pActionMessage The action message
	 * @param pListener The listener for notification clicks
	 */
	public void showErrorNotification(int pImageResource, String pMessage, String pActionMessage, final IOnErrorNotificationClickListener pListener) {
		// Services are locked while the notification shows and unlocked only when it is clicked,
		// before the retry runs.
		lockServices(true);
		Log.e("PhotoHub", "Showing Error Notification");

		// With no items the full-size notification replaces the initial loading bar; otherwise the
		// small one replaces the load-more bar so the loaded items stay visible.
		if (mAdapter.getDisplayedItems().size() == 0) {
			mLargeNotificationLayout.setVisibility(View.VISIBLE);
			mInitialLoadingProgressBar.setVisibility(View.GONE);
			TextView message = ((TextView) mLargeNotificationLayout.findViewById(R.id.message));
			TextView action = ((TextView) mLargeNotificationLayout.findViewById(R.id.action));
			ImageView icon = ((ImageView) mLargeNotificationLayout.findViewById(R.id.icon));
			icon.setImageResource(pImageResource);
			message.setText(pMessage);
			action.setText(pActionMessage);
			mLargeNotificationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lockServices(false);
					// The retry is started before the progress bar is shown again, so the bar
					// stays visible until onAllRequestsComplete hides it.
					pListener.onNotificationClick();
					mLargeNotificationLayout.setVisibility(View.GONE);
					mInitialLoadingProgressBar.setVisibility(View.VISIBLE);

				}
			});

		} else {
			mSmallNotificationLayout.setVisibility(View.VISIBLE);

			mRequestMoreProgressBar.setVisibility(View.GONE);
			TextView message = ((TextView) mSmallNotificationLayout.findViewById(R.id.message));
			TextView action = ((TextView) mSmallNotificationLayout.findViewById(R.id.action));
			ImageView icon = ((ImageView) mSmallNotificationLayout.findViewById(R.id.icon));
			icon.setImageResource(pImageResource);
			message.setText(pMessage);
			action.setText(pActionMessage);
			mSmallNotificationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lockServices(false);
					pListener.onNotificationClick();
					mSmallNotificationLayout.setVisibility(View.GONE);
					mRequestMoreProgressBar.setVisibility(View.VISIBLE);

				}
			});
		}
	}

	/**
	 * Locks the assigned services during network operations.
	 */
	public void lockServices(boolean lock) {
		// Every authenticated service is locked or unlocked for this adapter only;
		// getAuthenticatedServices is read on each pass, so the loop follows its current size.
		PhotoHubApplication app = (PhotoHubApplication) getActivity().getApplication();
		for (int i = 0; i < app.getAuthenticatedServices().size(); i++) {
			app.getAuthenticatedServices().get(i).setLocked(mAdapter, lock);
		}
	}

	/*
	 * IStreamListener
	 */

	/* (non-Javadoc)
	 * @see com.valrabex.photohub.stream.fragment.IStreamListener#onIOException(com.valrabex.photohub.stream.StreamService,
	 * com.valrabex.photohub.stream.fragment.IRequestAction, java.io.IOException) */
	@Override
	public void onIOException(StreamService pStreamService, final IRequestAction pRequestAction, IOException pException) {
		// Every error path shows the same kind of notification, and touching it calls the failed
		// request's onRetry.
		showErrorNotification(R.drawable.ic_no_internet, "No internet connection", "Touch to try again", new IOnErrorNotificationClickListener() {
			@Override
			public void onNotificationClick() {
				pRequestAction.onRetry();
			}
		});

	}

	/* (non-Javadoc)
	 * @see com.valrabex.photohub.stream.fragment.IStreamListener#onException(com.valrabex.photohub.stream.StreamService,
	 * com.valrabex.photohub.stream.fragment.IRequestAction, java.lang.Exception) */
	@Override
	public void onException(StreamService pStreamService, final IRequestAction pRequestAction, Exception pException) {
		showErrorNotification(R.drawable.ic_no_internet, "An error occured", "Touch to try again", new IOnErrorNotificationClickListener() {
			@Override
			public void onNotificationClick() {
				pRequestAction.onRetry();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.valrabex.photohub.stream.fragment.IStreamListener#displayErrorNotification(com.valrabex.photohub.stream.StreamService,
	 * com.valrabex.photohub.stream.fragment.IRequestAction, int, java.lang.String, java.lang.String) */
	@Override
	public void displayErrorNotification(StreamService pStreamService, final IRequestAction pRequestAction, int pImageResource, String pMessage, String pActionMessage) {
		showErrorNotification(pImageResource, pMessage, pActionMessage, new IOnErrorNotificationClickListener() {
			@Override
			public void onNotificationClick() {
				pRequestAction.onRetry();
			}
		});
	}

	/**
	 * abstract method used to initialize the adapter for list view.
	 * @param pActivity The activity
	 * @param pImageLoader The tool to load images
	 * @param pListener The listener for image actions
	 * @return The List Adapter
	 */
	public abstract StreamListAdapter getStreamGridAdapter(Activity pActivity, ImageLoader pImageLoader, IStreamListener pListener);

	/**
	 * get the List adapter
	 * @return The list adapter
	 */
	public StreamListAdapter getAdapter() {
		return mAdapter;
	}

	/* (non-Javadoc)
	 * @see com.valrabex.photohub.stream.fragment.IStreamListener#onRequestItems() */
	@Override
	public void onRequestItems() {
		// An empty list means a first load: the full-screen bar shows and the list is hidden, and
		// isFirstRequest marks that onAllRequestsComplete must undo this. A non-empty list shows
		// only the load-more bar.
		if (mAdapter.getDisplayedItems().size() == 0) {
			isFirstRequest = true;
			mRequestMoreProgressBar.setVisibility(View.INVISIBLE);
			mInitialLoadingProgressBar.setVisibility(View.VISIBLE);
			mStreamListView.setVisibility(View.INVISIBLE);
		} else {
			mRequestMoreProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrabex.photohub.stream.fragment.IStreamListener#onRequestComplete(com.valrabex.photohub.stream.StreamService) */
	@Override
	public void onRequestComplete(StreamService pStreamService) {

	}

	/* (non-Javadoc)
	 * @see com.valrabex.photohub.stream.fragment.IStreamListener#onAllRequestsComplete() */
	@Override
	public void onAllRequestsComplete() {
		// isFirstRequest picks which bar to hide, and is cleared so later loads count as load-more
		// requests.
		if (isFirstRequest) {
			mInitialLoadingProgressBar.setVisibility(View.GONE);
			mStreamListView.setVisibility(View.VISIBLE);
			isFirstRequest = false;
		} else {
			mRequestMoreProgressBar.setVisibility(View.INVISIBLE);
		}
		// The adapter is refreshed after every batch of requests, so newly loaded items appear.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNoContentAvailable(StreamService pStreamService) {
	}

	@Override
	public void onAllContentUnavailable() {
		// When no service has more content, only the load-more bar is hidden; the list and the
		// initial bar are left as they are.
		mRequestMoreProgressBar.setVisibility(View.INVISIBLE);
	}

}
