/*
 * Shows a venue spinner and a paged list of that venue's sessions, plus buttons that hand
 * navigation to the host activity. A FetchVenueListTask loads the venue list. Choosing a different
 * venue calls refreshSessions, which asks the ThumbnailDownloader for page 0. The list adapter
 * then asks for further 20-row pages whenever getView reaches a row whose page is not cached.
 * Fetched pages land in three shared slots (mPage, mSessionListResult, mJsonSessionList) that
 * findWebSession, getItem and the downloader callback all read and write. Raw JSON and scroll
 * position go through saveState and restoreState, and onResume reparses that JSON instead of
 * refetching when it survived. The downloader exists only between onResume and onPause, so page
 * and image requests are sent only in that window.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WelcomeFragment extends ListFragment implements MainActivity.FragmentStateInterface {
	private static final String TAG = "WelcomeFragment";

	/**
	 * Host activity, cast in onAttach. The home buttons and the thumbnail click use it to open
	 * drawer tabs, switch screens or expand a session.
	 */
	private NavigationDrawerFragment.NavigationDrawerCallbacks mCallback;

	private TextView                       mEmptyTextView;
	private ListView                       mListView;
	private ImageButton                    mRefreshButton;
    private Button                         mVisitVenueButton;

	private String                         mToken;
	/**
	 * Venue name read from AppSettings in onCreate and written back when the user picks a venue.
	 * setVenueAdapter selects it when no venue index is saved.
	 */
	private String                         mPreferredVenue;
	/**
	 * Created in onResume, then quit and nulled in onPause. Every request site checks it for null,
	 * so requests made while paused are not sent.
	 */
	private ThumbnailDownloader            mThumbnailDownloader;

	/**
	 * Name of the selected venue. findWebSession sends it with each page request, and it is passed
	 * on when a session is expanded.
	 */
	private String                         mVenueName;
	private SpinnerHelper mVenueListSpinner;
	/**
	 * Spinner index of the chosen venue. -1 means none yet, which lets setVenueAdapter pick the
	 * preferred or a random venue.
	 */
	private int                            mSelectedVenue = -1;
	/**
	 * Parsed venue list. FetchVenueListTask nulls it on construction, so onFinish can tell a
	 * failed request (still null) from a reply that did not parse as OK.
	 */
	private WebVenueListResult             mVenueListResult;

	/**
	 * Three page slots. Slot i holds page mPage[i], which is rows mPage[i]*20 to mPage[i]*20+19. A
	 * null entry with a page number set means that page was requested but has not arrived.
	 */
	private WebSessionListResult[]         mSessionListResult = new WebSessionListResult[3];
	/**
	 * Row count reported by the server and used as the adapter's count. The list is therefore as
	 * long as all pages together, even while most are unloaded.
	 */
	private int                            mTotalRows;
    private ProgressBar                    mProgressBar;
    private Button                         mHomePhoneCamButton;
    private Button                         mHomeFindSessionButton;
    private Button                         mHomePitchCamButton;
    private Button                         mHomeGalleryButton;

    /*
	 ** Saved State
	 */
	private String                         mJsonVenueList;
	/**
	 * Raw JSON of each slot's page, kept so saveState can store it and onResume can reparse it
	 * without fetching.
	 */
	private String[]                       mJsonSessionList = new String[3];

	/**
	 * Page number held or awaited by each slot, with -1 marking an empty slot. The download
	 * callback accepts a page only when it equals the slot's entry here.
	 */
	private int[]                          mPage = new int[3];
	/**
	 * Row drawn in the highlight colour, or -1 for none.
	 */
	private int                            mListSelectedPosition = -1;
	/**
	 * First visible row and its top offset in pixels. They are captured before leaving the list
	 * and fed to setSelectionFromTop in onResume to restore the scroll.
	 */
	private int                            mListFirstVisiblePosition;
	private int                            mListTopOffset;

	private static final String KEY_TOTAL_ROWS                  = "TotalRows";
    private static final String KEY_SELECTED_VENUE              = "VenueIndex";
	private static final String KEY_LIST_TOP_OFFSET             = "ListTopOffset";
	private static final String KEY_LIST_FIRST_VISIBLE_POSITION = "ListFirstVisiblePosition";
	private static final String KEY_SELECTED_LIST_POSITION      = "SelectedListPosition";
    private static final String KEY_PAGE                        = "Page";
	private static final String KEY_JSON_VENUE_LIST             = "JsonVenueList";
	private static final String KEY_JSON_SESSION_LIST           = "JsonSessionList";

    /**
     * Rows per fetched page. Row 45 is on page 2 (45/20), at index 5 within it.
     */
    private static final int ITEMS_PER_PAGE = 20;

	public WelcomeFragment() {
		Log.d(TAG, "WelcomeFragment()");
	}

    /**
     * Reads back what saveState wrote. Missing page keys default to 0 for slot 0 and -1 for slots
     * 1 and 2, the same layout refreshSessions sets. Venue and highlighted row default to -1,
     * meaning none.
     */
    @Override
    public void restoreState(Bundle inState) {
        Log.d(TAG, "restoreState()");
        if(inState != null) {
            mJsonVenueList = inState.getString(KEY_JSON_VENUE_LIST);

            // Each slot is stored under its own key, such as JsonSessionList[1], because the array
            // is not stored whole.
            mJsonSessionList[0] = inState.getString(KEY_JSON_SESSION_LIST + "[0]");
            mJsonSessionList[1] = inState.getString(KEY_JSON_SESSION_LIST + "[1]");
            mJsonSessionList[2] = inState.getString(KEY_JSON_SESSION_LIST + "[2]");

            mPage[0] = inState.getInt(KEY_PAGE + "[0]", 0);
            mPage[1] = inState.getInt(KEY_PAGE + "[1]", -1);
            mPage[2] = inState.getInt(KEY_PAGE + "[2]", -1);
            mTotalRows = inState.getInt(KEY_TOTAL_ROWS, 0);
            mSelectedVenue = inState.getInt(KEY_SELECTED_VENUE, -1);
            mListFirstVisiblePosition = inState.getInt(KEY_LIST_FIRST_VISIBLE_POSITION, 0);
            mListTopOffset = inState.getInt(KEY_LIST_TOP_OFFSET, 0);
            mListSelectedPosition = inState.getInt(KEY_SELECTED_LIST_POSITION, -1);

            Log.d(TAG, "Restored: FirstPos=" + mListFirstVisiblePosition);
            Log.d(TAG, "Restored: TopOffset=" + mListTopOffset);
            Log.d(TAG, "Restored: mListSelectedPosition=" + mListSelectedPosition);
            Log.d(TAG, "Restored: mJsonSessionList[0]=" + mJsonSessionList[0]);
        }
    }

    /**
     * Takes the scroll position from the live list first, when a view exists, so the stored values
     * match the screen. Otherwise the last captured values are written again.
     */
    @Override
    public void saveState(Bundle outState) {
        Log.d(TAG, "saveState()");
        if(outState != null) {
            if(mListView != null) {
                Log.d(TAG, "ListView is not NULL!");
                View topView = mListView.getChildAt(0);
                mListFirstVisiblePosition = mListView.getFirstVisiblePosition();
                // The offset is the top row's distance from the padded top edge. A row scrolled 30
                // pixels off the top gives -30, which setSelectionFromTop accepts to restore the
                // same scroll.
                mListTopOffset = topView == null ? 0 : topView.getTop() - mListView.getPaddingTop();
            }

            Log.d(TAG, "mListFirstVisiblePosition=" + mListFirstVisiblePosition);
            Log.d(TAG, "mListTopOffset=" + mListTopOffset);
            Log.d(TAG, "mListSelectedPosition=" + mListSelectedPosition);
            Log.d(TAG, "mJsonSessionList[0]=" + mJsonSessionList[0]);

            outState.putString(KEY_JSON_VENUE_LIST, mJsonVenueList);
            outState.putString(KEY_JSON_SESSION_LIST + "[0]", mJsonSessionList[0]);
            outState.putString(KEY_JSON_SESSION_LIST + "[1]", mJsonSessionList[1]);
            outState.putString(KEY_JSON_SESSION_LIST + "[2]", mJsonSessionList[2]);

            outState.putInt(KEY_PAGE + "[0]", mPage[0]);
            outState.putInt(KEY_PAGE + "[1]", mPage[1]);
            outState.putInt(KEY_PAGE + "[2]", mPage[2]);
            outState.putInt(KEY_TOTAL_ROWS, mTotalRows);
            outState.putInt(KEY_SELECTED_VENUE, mSelectedVenue);
            outState.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, mListFirstVisiblePosition);
            outState.putInt(KEY_LIST_TOP_OFFSET, mListTopOffset);
            outState.putInt(KEY_SELECTED_LIST_POSITION, mListSelectedPosition);
        }
    }

	/**
	 * Fails with a clearer message if the activity lacks the drawer callbacks, which every
	 * navigation button and the thumbnail click rely on.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach()");
		mToken = AppSettings.getAuthToken(activity);
		try {
			mCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
		}
	}

	/**
	 * Restores saved state here so onResume finds the JSON and positions and can rebuild the
	 * screen without a network fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		mPreferredVenue = AppSettings.getPreferredVenue(getActivity());
		Log.d(TAG, "onCreate() - PreferredVenue = " + mPreferredVenue);

		if(savedInstanceState != null) {
            restoreState(savedInstanceState);
		}
	}

	/**
	 * Binds views and listeners only; data loading starts in onResume. The empty text starts
	 * hidden, and refreshSessions shows it while loading.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

		mListView = (ListView) rootView.findViewById(android.R.id.list);
		mEmptyTextView = (TextView) rootView.findViewById(android.R.id.empty);
		mEmptyTextView.setVisibility(View.GONE);

        mVisitVenueButton = (Button) rootView.findViewById(R.id.button_visit_venue);

        mRefreshButton = (ImageButton) rootView.findViewById(R.id.btn_refresh_sessions);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no venue list there is no venue to fetch sessions for, so the whole screen
				// reloads. Otherwise only the current venue's sessions restart.
				if(mJsonVenueList == null) {
                    refresh();
                } else {
                    refreshSessions();
                }
			}
		});

		mVenueListSpinner = new SpinnerHelper(rootView.findViewById(R.id.spinner_venue_list));
		mVenueListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                Log.d(TAG, "onItemSelected: position = " + position + ", SelectedVenue = " + mSelectedVenue);
				// Reselecting the current index does nothing. Setting the spinner to the saved
				// index in onResume therefore does not reload the pages just restored.
				if(position != mSelectedVenue) {
					mListSelectedPosition = -1;
					mSelectedVenue = position;

                    // The visit button is rebound on each venue change, so it opens the URL of the
                    // venue now shown.
                    mVenueName = mVenueListResult.getSite(position).getName();

                    WebVenue venue = mVenueListResult.getSite(position);
                    final String url = venue.getVisitURL();

                    mVisitVenueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewActivity.launchURL(getActivity(), url);
                        }
                    });

					refreshSessions();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// Only this listener writes the preferred venue to AppSettings. That name becomes the
		// default the next time setVenueAdapter runs with no saved selection.
		mVenueListSpinner.setUserSelectedItemListener(new SpinnerHelper.OnUserSelectedItemListener() {
			@Override
			public void onUserSelectedItem(int position) {
                WebVenue venue = mVenueListResult.getSite(position);
                if(venue != null) {
                    mVenueName = venue.getName();
                    mPreferredVenue = mVenueName;

                    AppSettings.setPreferredVenue(getActivity(), mPreferredVenue);
                }
			}
		});

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // Home shortcut buttons delegate to the host activity: three open a drawer tab, and the
        // find-sessions button switches screen.
        mHomePhoneCamButton = (Button) rootView.findViewById(R.id.home_phone_cam_button);
        mHomePhoneCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.openDrawer(NavigationDrawerFragment.TAB_PHONE_CAM);
            }
        });

        mHomePitchCamButton = (Button) rootView.findViewById(R.id.home_pitch_cam_button);
        mHomePitchCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.openDrawer(NavigationDrawerFragment.TAB_PITCH_CAM);
            }
        });

        mHomeFindSessionButton = (Button) rootView.findViewById(R.id.home_find_session_button);
        mHomeFindSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onNavigationDrawerItemSelected(MainActivity.SCREEN_FIND_SESSIONS);
            }
        });

        mHomeGalleryButton = (Button) rootView.findViewById(R.id.home_gallery_button);
        mHomeGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.openDrawer(NavigationDrawerFragment.TAB_ACTION_REPLAY);
            }
        });

		return rootView;
	}

	/**
	 * Recreates the downloader and its two listeners, then either reloads everything or rebuilds
	 * from the saved JSON and positions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		Context ctx = getActivity();
		if (ctx != null) {
			mToken = AppSettings.getAuthToken(ctx);
			mThumbnailDownloader = new ThumbnailDownloader(ctx, new Handler(), "sessions-thumb-cache");
			mThumbnailDownloader.setImageListener(new ThumbnailDownloader.ImageListener() {
				@Override
				public void onImageDownloaded(ClipThumbnailView imageView, Bitmap thumbnail, int listPosition) {
					// Results for hidden or recycled rows are dropped. A reused view's holder
					// takes the new row's position, so an image fetched for row 3 is ignored once
					// that view shows row 25.
					if(isVisible()) {
						ViewHolder viewHolder = (ViewHolder) imageView.getTag();
						if (listPosition == viewHolder.mListPosition) {
							// A null bitmap still replaces the loading placeholder with a fallback
							// image. Either way, the thumbnail becomes clickable only at this
							// point.
							if (thumbnail == null) {
								imageView.setImageResource(R.mipmap.youtube_video_placeholder);
							} else {
								imageView.setImageBitmap(thumbnail);
							}
							imageView.setClickable(true);
						}
					}
				}
			});

			mThumbnailDownloader.setSessionListListener(new ThumbnailDownloader.SessionListListener() {
				@Override
				public void onSessionListDownloaded(int page, int targetSlot, String response, WebSessionListResult sessionListResult) {
					// A page is taken only while its slot still waits for it: a venue change resets
					// the slots, so late pages of the previous venue are dropped.
					if (page != mPage[targetSlot]) {
						return;
					}
                    // Any accepted page ends the loading state, and the empty text switches from
                    // loading to no sessions found.
                    if(mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    if(mEmptyTextView != null) {
                        mEmptyTextView.setText(R.string.lbl_no_sessions_found);
                    }
					// A null result leaves the slot still waiting for its page.
					if (sessionListResult != null) {
						mJsonSessionList[targetSlot] = response;
						mSessionListResult[targetSlot] = sessionListResult;
                        mPage[targetSlot] = page;
						// The total comes from the latest page, so the list length follows the
						// server's current count.
						mTotalRows = sessionListResult.getTotalRows();
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						// The adapter is created when the first page arrives. Later pages redraw
						// only when they fall between the pages of the first and last visible
						// rows. For example, rows 25 to 38 span page 1 only, so page 2 arriving
						// causes no redraw.
						if(listAdapter == null) {
							setupAdapter();
						} else {
                            if(mListView != null) {
                                int topPage = mListView.getFirstVisiblePosition() / ITEMS_PER_PAGE;
                                int bottomPage = mListView.getLastVisiblePosition() / ITEMS_PER_PAGE;
                                if (page < topPage || page > bottomPage) {
                                    //Do nothing
                                } else {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
					}
				}
			});

			// Starts the downloader and blocks until it reports ready, so the requests made below
			// and from getView reach it.
			mThumbnailDownloader.start();
			mThumbnailDownloader.getLooper();
			mThumbnailDownloader.waitUntilReady();

			// Reloads when the venue JSON is missing or no slot has JSON. Otherwise all state is
			// rebuilt from the saved strings and positions.
			if(mJsonVenueList == null || (mJsonSessionList[0] == null && mJsonSessionList[1] == null && mJsonSessionList[2] == null)) {
				refresh();
			} else {
				parseJsonVenueList();
				// Slots with missing or bad JSON come back empty (-1), so findWebSession requests
				// those pages again when their rows are drawn.
				parseJsonSessionList(0);
				parseJsonSessionList(1);
				parseJsonSessionList(2);
				setupAdapter();

				// Scroll is restored only after the adapter exists, using the values saved when
				// the list was left.
				int targetPosition = mListFirstVisiblePosition;
				int topOffset = mListTopOffset;
				Log.d(TAG, "setSelectionFromTop(targetPosition=" + targetPosition + ", topOffset=" + topOffset + ")");
                if (mListView != null) {
                    mListView.setSelectionFromTop(targetPosition, topOffset);
                }

                if(mVenueListSpinner != null) {
                    if(mSelectedVenue >= 0) {
                        Log.d(TAG, "No Refresh, set selection: " + mSelectedVenue);
                        mVenueListSpinner.setSelection(mSelectedVenue, false);
                    }
                }

                // Restores the venue name and visit button that onItemSelected would set on a real
                // change.
                WebVenue venue = mVenueListResult.getSite(mSelectedVenue);
                if(venue != null) {
                    mVenueName = venue.getName();
                    final String url = venue.getVisitURL();
                    mVisitVenueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewActivity.launchURL(getActivity(), url);
                        }
                    });
                }
			}
		}
	}

	/**
	 * Queued requests are cleared and the thread stopped. onResume builds a fresh downloader, so
	 * replies not yet delivered are lost.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		if (mThumbnailDownloader != null) {
			mThumbnailDownloader.clearQueue();
			mThumbnailDownloader.quit();
			mThumbnailDownloader = null;
		}
	}

	/**
	 * Delegates to saveState, the same method exposed through FragmentStateInterface.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");
		if (outState != null) {
			saveState(outState);
		}
	}

	/*
	** Reset all list positional data
	** */
    private void initList() {
        mTotalRows = 0;
        // All three slot pages are set to 0 here. refreshSessions instead marks slots 1 and 2
        // empty with -1.
        mPage[0] = 0;
        mPage[1] = 0;
        mPage[2] = 0;
        mJsonSessionList[0] = null;
        mJsonSessionList[1] = null;
        mJsonSessionList[2] = null;
        mListSelectedPosition = -1;
        mListFirstVisiblePosition = 0;
        mListTopOffset = 0;
    }

    /**
     * Full reload: forgets the venue selection and all cached pages, then fetches the venue list.
     * The loading text and progress bar are set before the attachment check, so they stay shown if
     * the task is not started.
     */
    private void refresh() {
        Log.d(TAG, "refresh()");
        mEmptyTextView.setText(R.string.lbl_loading_sessions);
        mProgressBar.setVisibility(View.VISIBLE);

        mSelectedVenue = -1;
        mJsonVenueList = null;
        initList();
        if (getActivity() != null) {
            FetchVenueListTask task = new FetchVenueListTask();
            task.execute();
        }
    }

    /**
     * Restarts the session list at page 0 in slot 0 for the selected venue. The slots drop their
     * JSON too, so a pause before page 0 arrives makes onResume reload instead of reparsing the old
     * pages. If no venue with a name can be resolved, it falls back to a full refresh.
     */
    private void refreshSessions() {
        Log.d(TAG, "refreshSessions()");
		mTotalRows = 0;

        boolean done = false;
        if(mJsonVenueList != null) {
            if(mVenueListResult != null) {
                if(mSelectedVenue >= 0) {
                    WebVenue venue = mVenueListResult.getSite(mSelectedVenue);
                    if(venue != null) {
                        String venueName = venue.getName();
                        if(venueName != null) {
                            done = true;

                            mProgressBar.setVisibility(View.VISIBLE);

                            mListSelectedPosition = -1;
                            mListFirstVisiblePosition = 0;
                            mListTopOffset = 0;
                            // Setting mPage[0] to 0 before the request is what lets the page 0
                            // reply pass the callback's page check.
                            mPage[0] = 0; mSessionListResult[0] = null; mJsonSessionList[0] = null;
                            mPage[1] = -1; mSessionListResult[1] = null; mJsonSessionList[1] = null;
                            mPage[2] = -1; mSessionListResult[2] = null; mJsonSessionList[2] = null;
                            mEmptyTextView.setText(R.string.lbl_loading_sessions);
                            mEmptyTextView.setVisibility(View.VISIBLE);
                            if(mThumbnailDownloader != null) {
                                mThumbnailDownloader.requestSession(venueName, null, 0, 0, 0, ITEMS_PER_PAGE, 0);
                            }
                            if(mListView != null) {
                                // Scrolls back to the top so the first rows shown belong to page
                                // 0.
                                mListView.setSelectionFromTop(0, 0);
                            }
                        }
                    }
                }
            }
        }
        if(!done) {
            refresh();
        }
	}

	/**
	 * Fills the spinner with venue names and picks the first selection: the saved index if there
	 * is one, else the preferred venue, else a random venue.
	 */
	private void setVenueAdapter() {
        Log.d(TAG, "setVenueAdapter()");
		if(mVenueListResult != null) {
			List<String> list = new ArrayList<String>();
            int numberOfVenues = mVenueListResult.getNumberOfSites();
            boolean preferredVenueFound = false;
            int preferredVenueIndex = 0;

			for (int n=0;n<numberOfVenues;n++) {
                WebVenue venue = mVenueListResult.getSite(n);
                if(venue != null) {
                    String venueName = venue.getName();
                    list.add(venueName);

                    if (venueName.equals(mPreferredVenue)) {
                        preferredVenueIndex = n;
                        preferredVenueFound = true;
                    }
                }
			}

			Context ctx = getActivity();
			if (ctx != null) {
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx, R.layout.spinner_textview, list);
				dataAdapter.setDropDownViewResource(R.layout.spinner_textview);
				mVenueListSpinner.setAdapter(dataAdapter);

                Log.d(TAG, "SelectedVenue = " + mSelectedVenue);
                if(mSelectedVenue < 0) {
                    if(preferredVenueFound) {
                        mVenueListSpinner.setSelection(preferredVenueIndex, false);
                    } else if(numberOfVenues > 0) {
                        // nextInt(n) returns 0 to n-1, so five venues give an index from 0 to 4.
                        Random randomGenerator = new Random();
                        int randomVenueIndex = randomGenerator.nextInt(numberOfVenues);
                        mVenueListSpinner.setSelection(randomVenueIndex, false);
                    }
                } else {
                    mVenueListSpinner.setSelection(mSelectedVenue, false);
                }
			}
		}
	}

	/**
	 * Always replaces mVenueListResult, even when parsing fails, so callers can check isOK. The
	 * spinner is filled only for an OK list.
	 */
	private void parseJsonVenueList() {
        Log.d(TAG, "parseJsonVenueList()");
        mVenueListResult = new WebVenueListResult();
		mVenueListResult.parse(mJsonVenueList);
		if(mVenueListResult.isOK()) {
            setVenueAdapter();
		}
	}

	/**
	 * Rebuilds one slot from its saved JSON. The slot ends up null, holding no page (-1), when there
	 * is no JSON or the JSON does not parse as OK, and the method returns whether it did.
	 */
	private boolean parseJsonSessionList(int slot) {
        Log.d(TAG, "parseJsonSessionList(slot=" + slot + ")");
        boolean ok = false;
        if (mJsonSessionList[slot] != null) {
            mSessionListResult[slot] = new WebSessionListResult();
            mSessionListResult[slot].parse(mJsonSessionList[slot]);
            ok = mSessionListResult[slot].isOK();
            if(!ok) {
                Log.d(TAG, "Not OK!");
                mSessionListResult[slot] = null;
            }
        } else {
            mSessionListResult[slot] = null;
        }
        if (!ok) {
            mPage[slot] = -1;
        }
        return ok;
    }

	/**
	 * Creates the list adapter once and caches the ListView; calling it again keeps the existing
	 * adapter. It does nothing while detached.
	 */
	void setupAdapter() {
		if(getActivity() != null) {
			if(getListAdapter() == null) {
				CustomListAdapter adapter = new CustomListAdapter(getActivity());
				setListAdapter(adapter);
			}
			mListView = getListView();
		}
	}

    /**
     * Finds a row's session in the three slots. When no slot holds or awaits the row's page, it
     * takes over the slot whose page is farthest, requests the page into it, and returns null
     * meanwhile.
     */
    private WebSession findWebSession(int position) {
        Log.d(TAG, "findWebSession(position=" + position + ")");
        WebSession session = null;

        int requiredPage = position / ITEMS_PER_PAGE;
        int d0 = Math.abs(requiredPage - mPage[0]);
        int d1 = Math.abs(requiredPage - mPage[1]);
        int d2 = Math.abs(requiredPage - mPage[2]);

        Log.d(TAG, "requiredPage = " + requiredPage);

        Log.d(TAG, "d0 = " + d0);
        Log.d(TAG, "d1 = " + d1);
        Log.d(TAG, "d2 = " + d2);

        // If a slot matches but its result is still null, the page is in flight, so null is
        // returned and no second request is sent.
        if(d0 == 0) {
            if(mSessionListResult[0] != null) {
                session = mSessionListResult[0].getSessionInfo(position - (mPage[0] * ITEMS_PER_PAGE));
            }
        } else if(d1 == 0) {
            if(mSessionListResult[1] != null) {
                session = mSessionListResult[1].getSessionInfo(position - (mPage[1] * ITEMS_PER_PAGE));
            }
        } else if(d2 == 0) {
            if(mSessionListResult[2] != null) {
                session = mSessionListResult[2].getSessionInfo(position - (mPage[2] * ITEMS_PER_PAGE));
            }
        } else {
            // The farthest slot is reused, and empty slots count as page -1. Row 70 needs page 3;
            // with slots on pages 0, 1 and 2 the distances are 3, 2 and 1, so slot 0 is reused.
            // With pages 0, -1 and -1 and page 1 needed, the distances are 1, 2 and 2, and slot 2
            // is chosen.
            int slot;

            if(d1 > d2) {
                if(d0 > d1) {
                    slot = 0;
                } else {
                    slot = 1;
                }
            } else {
                if(d0 > d2) {
                    slot = 0;
                } else {
                    slot = 2;
                }
            }

            // The slot is claimed before sending. The callback's page check then accepts the
            // reply, and later lookups for the same page match and wait.
            mPage[slot] = requiredPage;
            mSessionListResult[slot] = null;
            mJsonSessionList[slot] = null;
            if(mThumbnailDownloader != null) {
                mThumbnailDownloader.requestSession(mVenueName, null, 0, 0, requiredPage, ITEMS_PER_PAGE, slot);
            }
        }

        return session;
    }

	/**
	 * Adapter over the paged slots. Its count is the server total, and rows are filled from the
	 * slots, with missing pages fetched through findWebSession.
	 */
	public class CustomListAdapter extends BaseAdapter {
		private final Context mContext;

		CustomListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mTotalRows;
		}

		/**
		 * Reads only the cached slots and never requests a page, unlike getView, so it returns
		 * null for pages not loaded.
		 */
		@Override
		public Object getItem(int position) {

			Object item = null;

			int requiredPage = position / ITEMS_PER_PAGE;
            int itemAtTopOfPage = requiredPage * ITEMS_PER_PAGE;
            // Position 45 gives page 2, a page top of 40 and index 5 within the page.
            int itemWithinPage = position - itemAtTopOfPage;

			if(requiredPage == mPage[0]) {
				if(mSessionListResult[0] != null) {
					item = mSessionListResult[0].getSessionInfo(itemWithinPage);
				}
			} else {
				if(requiredPage == mPage[1]) {
					if(mSessionListResult[1] != null) {
						item = mSessionListResult[1].getSessionInfo(itemWithinPage);
					}
				} else {
					if(requiredPage == mPage[2]) {
						if(mSessionListResult[2] != null) {
							item = mSessionListResult[2].getSessionInfo(itemWithinPage);
						}
					}
				}
			}
			return item;
		}

		/**
		 * Row positions serve as ids, and out-of-range positions map to 0.
		 */
		@Override
		public long getItemId(int position) {
			return ((position >= 0) && (position < mTotalRows)) ? position : 0;
		}

		/**
		 * Reuses row views through a ViewHolder and fills the text from the session if its page is
		 * cached. It then resets the thumbnail to a non-clickable placeholder and requests the
		 * real image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mSessionListResult != null) {
				LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.web_session_list_item, parent, false);

					viewHolder = new ViewHolder();
					viewHolder.mTextSessionName = (TextView) convertView.findViewById(R.id.tv_session_name);
					viewHolder.mTextSessionPitch = (TextView) convertView.findViewById(R.id.tv_session_pitch);
					viewHolder.mSessionDate = (TextView) convertView.findViewById(R.id.tv_session_date);
					viewHolder.mThumbnailImgView = (ClipThumbnailView) convertView.findViewById(R.id.img_session_thumbnail);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				WebSession session = findWebSession(position);

				// Rows whose page is not loaded show empty text and an id of -1. They are drawn
				// again when the page arrives while visible.
				long sessionId = ((session == null) ? -1 : session.getId());
                final String sessionName = ((session == null) ? "" : session.getName());
                String sessionPitch = ((session == null) ? "" : session.getPitch());

                convertView.setBackgroundResource((position == mListSelectedPosition) ? R.color.web_sessions_highlight_colour : R.color.white);
                viewHolder.mListPosition = position;
                viewHolder.mSessionId = sessionId;
				// The thumbnail carries the holder as its tag, so the image listener and click
				// listener can find the row's position and session id.
				viewHolder.mThumbnailImgView.setTag(viewHolder);
				viewHolder.mTextSessionName.setText(sessionName);
                viewHolder.mTextSessionPitch.setText(sessionPitch);
                viewHolder.mSessionDate.setText((session == null) ? "" : MarFormatter.formatDate(session.getStartDate()));
				viewHolder.mThumbnailImgView.setTag(viewHolder);
				viewHolder.mThumbnailImgView.setImageResource(R.mipmap.youtube_video_placeholder_blue);
				viewHolder.mThumbnailImgView.setClickable(false);

                // Venue and session names are captured at bind time for the click handler.
                final String venueName = (mVenueName == null) ? "" : mVenueName;
                viewHolder.mThumbnailImgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder viewHolder = (ViewHolder) v.getTag();
						if (viewHolder != null) {
                            // Saves the scroll position first so returning to this list restores
                            // it, then highlights this row and redraws.
                            if(mListView != null) {
                                View topView = mListView.getChildAt(0);
                                mListFirstVisiblePosition = mListView.getFirstVisiblePosition();
                                mListTopOffset = topView == null ? 0 : topView.getTop() - mListView.getPaddingTop();
                            }
                            mListSelectedPosition = viewHolder.mListPosition;
                            notifyDataSetChanged();

                            mCallback.onExpandSessionView(viewHolder.mSessionId, venueName, sessionName);
						}
					}
				});
				viewHolder.mThumbnailImgView.setClickable(false);

				// A row without a session requests no image, so nothing in this pass makes its
				// thumbnail clickable.
				if (mThumbnailDownloader != null) {
					if(session != null) {
						String thumbnailURL = session.getHighQualityThumbnailURL();
						mThumbnailDownloader.requestImage(viewHolder.mThumbnailImgView, thumbnailURL, position);
					}
				}
				return convertView;
			} else {
				return null;
			}
		}
	}

	/**
	 * Per-row view cache. mListPosition is rewritten on each bind, and the image listener compares
	 * it against the position of each finished download.
	 */
	private class ViewHolder {
		TextView               mSessionDate;
		TextView               mTextSessionName;
		TextView               mTextSessionPitch;
		ClipThumbnailView      mThumbnailImgView;
		int                    mListPosition;
		long                   mSessionId;
	}

	/**
	 * Loads the venue list through WebAPI.getSites. onStart disables the spinner and shows
	 * progress, onProcess makes the request, and onFinish stores and parses the JSON and reports
	 * errors.
	 */
	private class FetchVenueListTask extends SimpleTask {
		private WebHttpResponse mHttpResponse = null;

		public FetchVenueListTask() {
			super(getActivity(), null);
			mVenueListResult = null;
		}

		@Override
		protected void onStart() {
            Log.d(TAG, "FetchVenueListTask.onStart()");
			mVenueListSpinner.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProcess() {
			mHttpResponse = WebAPI.getSites();
		}

		@Override
		protected void onFinish() {
			// Only an OK HTTP code stores the JSON. On an HTTP failure mVenueListResult stays null
			// and the response error is shown; a body that parses but is not OK gets the
			// result-level message instead.
			boolean ok = mHttpResponse.isResponseCodeOK();
			if (ok) {
				mJsonVenueList = mHttpResponse.getContent();
                parseJsonVenueList();
			}

            // The loading display is cleared and the spinner re-enabled whatever the outcome.
            mProgressBar.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.GONE);
            mVenueListSpinner.setEnabled(true);
			if(mVenueListResult != null) {
				if (!mVenueListResult.isOK()) {
					MarFormatter.showErrorMessage(WelcomeFragment.this.getActivity(), mVenueListResult, "Latest Reelplays");
				}
			} else {
				if(!ok) {
					MarFormatter.showErrorMessage(WelcomeFragment.this.getActivity(), mHttpResponse);
				}
			}
		}
	}

}
