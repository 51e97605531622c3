/*
 * Shows the camera groups offered by a server on the local Wi-Fi network and lets the user open
 * one camera. Each refresh first checks Wi-Fi and picks one of three layouts. With Wi-Fi up, it
 * either runs network discovery through MarFinder, bounded by a Handler timeout, or uses the
 * configured primary address directly. A found or configured address goes to doRefresh, which
 * starts a FetchGroupListTask: the task downloads the venue in the background and then fills the
 * expandable list on the UI thread. The fragment and its task share mPrimaryMarIPAddress, mVenue
 * and the list data fields; onPause stops discovery and cancels the fetch, and the refresh in
 * onResume starts them again.
 */
package com.bralalia.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements MarFinderCallback so that discovery results arrive through onMarFound.
 */
public class PitchCamTabFragment extends Fragment implements MarFinder.MarFinderCallback {

	private final static String TAG = "PitchCamTabFragment";

    /**
     * Milliseconds, as handed to Handler.postDelayed when discovery starts; if no server answers
     * within this time, the no-connection layout is shown.
     */
    final int DISCOVERY_TIMEOUT = 5000; // 5 seconds

	// Request code used when opening the Wi-Fi settings screen.
	private static final int OPEN_WIFI_SETTINGS_REQUEST_CODE = 1;

	private static final String HTTP_PREFIX = "http://";

	// UI Elements
	private ExpandableListView mExpandableListView;
	private ImageButton mRefreshButton;
    private ImageButton mGotoWifiSettingsButton;
	private TextView mSiteNameTextView;
	private TextView mConnectedToTextView;
	private TextView mActiveWifiTextView;
	LinearLayout mPitchCamLayout;
	LinearLayout mPitchCamNoConnLayout;
	LinearLayout mPitchCamNoWifiLayout;
	private ProgressBar mProgressBar;

	// ListView data

	private List<String> mListDataHeader;
	private HashMap<String, List<String>> mListDataChild;
	/**
	 * Written only by a fetch; a null venue after a fetch is what onFinish treats as no cameras
	 * found.
	 */
	private Venue mVenue = null;

	private boolean mIsWifiConnected;
	/**
	 * Reset to false by every Wi-Fi check and every fetch start, and set true only when a fetch
	 * produces a venue.
	 */
	private boolean mIsPitchCamFound;

	/**
	 * Kept so that doRefresh can skip starting a second fetch and onPause can cancel the running
	 * one.
	 */
	private FetchGroupListTask mTask;
	private NavigationDrawerFragment.NavigationDrawerCallbacks mNavigationDrawerCallback;

    // Shared to use the same IP address as the web service.
	private String mPrimaryMarIPAddress;

    // Used to discover the Mar server on the network.
    private MarFinder mMarFinder;
    /**
     * True from startSearching until stopSearching; the timeout runnable and onMarFound read it to
     * tell whether discovery is still waiting for an answer.
     */
    private boolean mDiscoveryInProgress;
    private Handler mHandler;
    private Runnable mDelayedRunnable;

	public static PitchCamTabFragment newInstance() {
		return new PitchCamTabFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		// The activity must implement NavigationDrawerCallbacks because camera clicks are passed
		// to it. A MarFinder is created only on Jelly Bean or later, so on older versions
		// mMarFinder stays null and refresh falls back to the configured address, which is also
		// read here as the starting value.
		super.onAttach(activity);
		try {
			mNavigationDrawerCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mMarFinder = new MarFinder(activity, this);
            }
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
		}
		
		// Shared to use the same IP for PitchCam as the WebAPI.
        mPrimaryMarIPAddress = NetConf.getPrimaryMarAddress(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container);
	}

	// Handles layout.
	private View createView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.fragment_pitch_cam_tab, container, false);

		mPitchCamLayout = (LinearLayout) rootView.findViewById(R.id.pitch_cam_layout);
		mPitchCamNoWifiLayout = (LinearLayout) rootView.findViewById(R.id.pitch_cam_no_wifi_layout);
		mPitchCamNoConnLayout = (LinearLayout) rootView.findViewById(R.id.pitch_cam_no_conn_layout);

		mConnectedToTextView = (TextView) rootView.findViewById(R.id.tv_connected_to);
		mExpandableListView = (ExpandableListView) rootView.findViewById(R.id.list_pitch_cams);
		mSiteNameTextView = (TextView) rootView.findViewById(R.id.tv_site_name);

        mRefreshButton = (ImageButton) rootView.findViewById(R.id.img_btn_refresh_pitch_cam);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refresh();
			}});
		Button gotoWifiSettingsButton = (Button) rootView.findViewById(R.id.btn_goto_settings);
		gotoWifiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWifiSettings();
			}});
		ImageButton refreshWifiButton = (ImageButton) rootView.findViewById(R.id.btn_refresh_pitch_cam_wifi);
		refreshWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkWifiAvailable();
				refresh();
			}});
		ImageButton retryButton = (ImageButton) rootView.findViewById(R.id.btn_retry_connection);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                refresh();
			}});
		Button gotoWifiSettingsButton2 = (Button) rootView.findViewById(R.id.btn_goto_settings_2);
		gotoWifiSettingsButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWifiSettings();
			}});
        mGotoWifiSettingsButton = (ImageButton) rootView.findViewById(R.id.btn_goto_settings_main);
        mGotoWifiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWifiSettings();
			}});

		mActiveWifiTextView = (TextView) rootView.findViewById(R.id.tv_active_wifi);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.connection_progress_bar);
		// Sets the first layout from the current Wi-Fi state before the refresh in onResume runs.
		checkWifiAvailable();

		return rootView;
	}

	// Determine which layout and data should be displayed to the user.
	private void checkWifiAvailable() {

		// Chooses between the list layout and the no-Wi-Fi layout only; the no-connection layout
		// is hidden in both cases and is shown later by showNoConnection.
		mIsWifiConnected = isWifiConnected();
		mIsPitchCamFound = false;

		if(mIsWifiConnected) {
			mPitchCamNoWifiLayout.setVisibility(View.GONE);
			mPitchCamNoConnLayout.setVisibility(View.GONE);
			mPitchCamLayout.setVisibility(View.VISIBLE);
			mExpandableListView.setVisibility(View.VISIBLE);
		} else {
			mPitchCamLayout.setVisibility(View.GONE);
			mExpandableListView.setVisibility(View.GONE);
			mPitchCamNoConnLayout.setVisibility(View.GONE);
			mPitchCamNoWifiLayout.setVisibility(View.VISIBLE);
		}
	}

    // Shows the user that no cameras were found.
    private void showNoConnection() {
        mPitchCamLayout.setVisibility(View.GONE);
        mExpandableListView.setVisibility(View.GONE);
        mPitchCamNoWifiLayout.setVisibility(View.GONE);
        mPitchCamNoConnLayout.setVisibility(View.VISIBLE);
        setActiveWifiLabel();
    }

	// Displays WIFI SSID for "No Connection" type errors.
	private void setActiveWifiLabel() {
		// If WifiManager or its connection info is null, the label keeps whatever text it had
		// before.
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				if(ssid != null) {
					mActiveWifiTextView.setText(getString(R.string.lbl_active_wifi) + " " + ssid);
				} else {
					mActiveWifiTextView.setText("None");
				}
			}
		}
	}

	// Checks whether Wi-Fi is connected or connecting.
	private boolean isWifiConnected() {
		// Returns false when the fragment has no activity or when the service or the Wi-Fi network
		// info is missing. A connecting network counts as connected, so the list layout can appear
		// before the link is fully up.
		boolean bConnected = false;
		Context ctx = getActivity();
		if (ctx != null) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo != null) {
					bConnected = netInfo.isConnectedOrConnecting();
				}
			}
		}
		return bConnected;
	}

	// Opens the system Wi-Fi settings screen.
	private void openWifiSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		// When no activity can handle the settings action, a short toast is shown instead of
		// starting one.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivityForResult(intent, OPEN_WIFI_SETTINGS_REQUEST_CODE);
		} else {
			Toast.makeText(getActivity(), R.string.toast_failed_to_open_wifi, Toast.LENGTH_SHORT).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so any return from the settings screen triggers a
		// refresh.
		if (requestCode == OPEN_WIFI_SETTINGS_REQUEST_CODE) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
        // Refreshing on every resume pairs with onPause, which stops discovery and cancels the
        // fetch.
        refresh();
	}

    /*
     * Call this method with any user action that should cause a refresh in the data
     * and/or screen layout. If "Use Default IP Address" is set, the Mar server is
     * discovered on the network. Otherwise the configured primary address is used.
     *
     * Called by: onResume(), onActivityResult() and the refresh buttons.
     */
    private void refresh() {
	    checkWifiAvailable();
		if(mIsWifiConnected) {
			// Discovery needs both the setting and Jelly Bean or later, the same condition under
			// which onAttach creates MarFinder. Otherwise the configured address is read again, so
			// a changed setting takes effect. Without Wi-Fi nothing more happens and the no-Wi-Fi
			// layout stays.
			if(AppSettings.getUseDefaultIPAddress(getActivity()) &&
					(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)) {
				startSearching();
			} else {
				mPrimaryMarIPAddress = NetConf.getPrimaryMarAddress(getActivity());
				doRefresh();
			}
		}
    }

    /*
     * Starts discovering the Mar server and gives up after DISCOVERY_TIMEOUT.
     */
    private void startSearching() {
        Log.d(TAG, "startSearching");
        if(mRefreshButton != null) {
            mRefreshButton.setEnabled(false);
        }
        if(mSiteNameTextView != null) {
            mSiteNameTextView.setText(R.string.lbl_site_name);
        }
        if(mConnectedToTextView != null) {
            mConnectedToTextView.setVisibility(View.GONE);
        }
        if(mExpandableListView != null) {
            mExpandableListView.setVisibility(View.GONE);
        }
        // The runnable acts only if discovery is still in progress when it fires. stopSearching
        // both removes it and clears the flag, so a timeout cannot follow a find.
        mDelayedRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDiscoveryInProgress) {
                    stopSearching();
                    showNoConnection();
                }
            }
        };
        mDiscoveryInProgress = true;
        // A new Handler binds to the looper of the calling thread; refresh is called from
        // lifecycle and click callbacks, so the timeout runs on the UI thread.
        mHandler = new Handler();
        mHandler.postDelayed(mDelayedRunnable, DISCOVERY_TIMEOUT);

		// If mMarFinder is null, only the timeout runs, and it ends in the no-connection layout.
		if(mMarFinder != null) {
			mMarFinder.discoverServices();
		}
    }

    private void stopSearching() {
        Log.d(TAG, "stopSearching");
        // Removing the pending timeout keeps it from firing after a stop; clearing the references
        // lets the next startSearching create fresh ones.
        if (mHandler != null && mDelayedRunnable != null) {
            mHandler.removeCallbacks(mDelayedRunnable);
        }

		if(mMarFinder != null) {
			mMarFinder.stopDiscovery();
		}
        mDiscoveryInProgress = false;
        mHandler = null;
        mDelayedRunnable = null;
    }

    @Override
    public void onMarFound(String ipAddress, int port) {
        Log.d(TAG, "onMarFound(" + ipAddress + ", " + port + ")");
        // Read before stopSearching clears the flag. A find that arrives after the timeout, or
        // after onPause, only records the address and starts no fetch. For example, if the timeout
        // at 5000 ms has already shown no-connection, a find at 6000 ms updates
        // mPrimaryMarIPAddress, but the screen stays as it is until the user refreshes.
        boolean wasDiscovering = mDiscoveryInProgress;
        stopSearching();
        mPrimaryMarIPAddress = ipAddress;
        if (wasDiscovering && this.isResumed()) {
            // Posted to the UI thread of the activity so that doRefresh touches views there,
            // whichever thread delivered the callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRefresh();
                }
            });
        }
    }

    /* Run this method when we have a valid IPAddress. Called from refresh() or from
     * onMarFound(). The default operation is halted until a valid IPAddress is
     * available.
     */
    private void doRefresh() {
        // The refresh and settings buttons stay disabled until a fetch succeeds; onFinish enables
        // them again only on that path.
        if (mRefreshButton != null) {
            mRefreshButton.setEnabled(false);
        }
        if (mGotoWifiSettingsButton != null) {
            mGotoWifiSettingsButton.setEnabled(false);
        }

        if (mSiteNameTextView != null) {
            mSiteNameTextView.setText(R.string.lbl_site_name);
        }

        if (mConnectedToTextView != null) {
            mConnectedToTextView.setVisibility(View.GONE);
        }
        if (mExpandableListView != null) {
            mExpandableListView.setVisibility(View.GONE);
        }

        // Processes Async. A fetch still running (not cancelled by onPause) fills the list, so
        // a second one is not started beside it.
        if (mTask != null && !mTask.isCancelled() && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        // A new task each time, because an AsyncTask instance can be executed only once.
        mTask = new FetchGroupListTask();
        mTask.execute();
    }

	// Stops discovery and cancels a pending fetch.
	@Override
	public void onPause() {
		super.onPause();
        stopSearching();
		if (mTask != null) {
			// cancel(false) lets a download already in the background run to its end. For a
			// cancelled AsyncTask, onPostExecute and therefore onFinish are skipped, so no views
			// are updated. The next doRefresh starts a new task because its guard ignores
			// cancelled tasks.
			mTask.cancel(false);
		}
	}

	// This method fetches Camera Group data.
	private class FetchGroupListTask extends SimpleTask {

		/**
		 * The current Unix time in seconds is appended to this query string.
		 */
		private static final String JSON_MARLIST_PATH = "/json/marList.php?phoneTime=";

		@Override
		protected void onStart() {
			mIsPitchCamFound = false;
			if (mConnectedToTextView != null) {
				mConnectedToTextView.setVisibility(View.GONE);
			}
			mExpandableListView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);

            if (AppSettings.showIPAddress()) {
                Log.d(TAG, "Primary IP Address: " + mPrimaryMarIPAddress);
                Toast.makeText(getActivity(), "Primary IP Address: " + mPrimaryMarIPAddress,
                        Toast.LENGTH_SHORT).show();
            }
		}

		@Override
		protected void onProcess() {
			fetchCamGroupList();
		}

		@Override
		protected void onFinish() {
			mProgressBar.setVisibility(View.GONE);
			mExpandableListView.setVisibility(View.VISIBLE);

			if (mConnectedToTextView != null) {
				mConnectedToTextView.setVisibility(View.VISIBLE);
			}
			// Whether cameras were found depends only on the parser returning a venue; a venue
			// with zero groups still counts and shows an empty list.
			mIsPitchCamFound = (mVenue != null);

			if(mIsPitchCamFound) {
				// Appends to the collections that fetchCamGroupList made new, so repeated fetches
				// do not duplicate entries.
				setupPitchCamListData();
				mSiteNameTextView.setText(mVenue.getName());
				ExpandableListAdapter listAdapter = new ExpandableListViewAdapter(
						getActivity(),
						mListDataHeader,
						mListDataChild);
				mExpandableListView.setAdapter(listAdapter);

                /* Expand every camera group */
				for(int i = 0; i < listAdapter.getGroupCount(); i++ ) {
					mExpandableListView.expandGroup(i);
				}
				mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
												int childPosition, long id) {
						if(mVenue != null) {
							// Group and child positions index the venue directly, which works
							// because setupPitchCamListData built the list in venue order.
							PitchCamGroup group = mVenue.getPitchCamGroup(groupPosition);
							if(group != null) {
								PitchCam camera = group.getPitchCam(childPosition);
								if(camera != null) {
									String cameraIPAddress = camera.getIPAddress();
				     				if(cameraIPAddress != null) { /* Subscribe and Display */
										mNavigationDrawerCallback.jumpToPitchCam(cameraIPAddress,
												mVenue.getJsonMarList(),
												group.getName(),
												camera.getName());
									}
								}
							}
						}
						// Returns true, consuming the click even when no camera is opened.
						return true;
					}});

				if(mRefreshButton != null) {
					mRefreshButton.setEnabled(true);
				}
                if(mGotoWifiSettingsButton != null) {
                    mGotoWifiSettingsButton.setEnabled(true);
                }
			} else {
                mIsPitchCamFound = false;
                showNoConnection();
            }
		}

		/**
		 * Makes a URL call to the Mar server to obtain the Camera lists.
		 */
		private void fetchCamGroupList() {

			// New collections for every fetch; they are assigned from the background thread and
			// read in onFinish after it.
			mListDataHeader = new ArrayList<String>();
			mListDataChild = new HashMap<String, List<String>>();

			final long unixSeconds = System.currentTimeMillis() / 1000L;

			// Hit the web API to get the data we'll need to be viewed or updated.
			String url = HTTP_PREFIX + mPrimaryMarIPAddress + JSON_MARLIST_PATH + unixSeconds;
			mVenue = VenueJsonParser.createVenue(url);
		}

		/**
		 * Sets up the data to be viewed on the pitch cam tab.
		 */
		private void setupPitchCamListData() {
			Log.d(TAG, "setupPitchCamListData()");
			PitchCamGroup pitchCamGroup;

			// Headers follow the venue's group order. Child lists are keyed by group name, so two
			// groups with the same name share one map entry, and the later group's camera list
			// replaces the earlier one.
			for(int n = 0; n < mVenue.getNumberOfPitchCamGroups(); ++n) {

				pitchCamGroup = mVenue.getPitchCamGroup(n);
				mListDataHeader.add(pitchCamGroup.getName());

				List<String> cameraNames = new ArrayList<String>();
				PitchCam pitchCam;

				for(int k = 0; k < pitchCamGroup.getNumberOfPitchCams(); ++k) {
					pitchCam = pitchCamGroup.getPitchCam(k);
					cameraNames.add(pitchCam.getName());
					Log.d(TAG, "Cam = " + pitchCam.getName());
				}
				mListDataChild.put(pitchCamGroup.getName(), cameraNames); // Header, Child data
			}
		}
	}
}
