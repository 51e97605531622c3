/*
 * Shows a paged list of the sessions found for a venue, pitch and date range, with pages of 20
 * rows loaded on demand into three cached slots. A ThumbnailDownloader is created in onResume and
 * quit in onPause. It fetches both page JSON and thumbnails, and its listeners store the JSON in a
 * slot, parse it and refresh the adapter. When a row's page is in no slot, the adapter reuses the
 * slot furthest from that page and requests the page. Search parameters, slot JSON and scroll
 * position pass through a Bundle via setSearchParameters, saveState and restoreState, so a resumed
 * list is rebuilt from saved JSON instead of starting a new search.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FoundSessionsFragment extends ListFragment implements MainActivity.FragmentStateInterface {
	
	// ===========================================================
	// Constants
	// ===========================================================
	private static final int ITEMS_PER_PAGE = 20;
	/**
	 * Prefix for the per-slot Bundle keys, which are built as prefix plus "[n]", e.g.
	 * "JsonSessionList[2]"; page keys follow the same form, e.g. "Page[0]".
	 */
	private static final String JSON_SESSION_LIST = "JsonSessionList";
	
	private static final String TAG = "FoundSessionsFragment";
	
	private static final String KEY_JSON_SESSION_LIST = JSON_SESSION_LIST;
	private static final String KEY_PAGE = "Page";
	private static final String KEY_TOTAL_ROWS = "TotalRows";
	private static final String KEY_SELECTED_LIST_POSITION = "SelectedListPosition";
	private static final String KEY_LIST_FIRST_VISIBLE_POSITION = "ListFirstVisiblePosition";
	private static final String KEY_LIST_TOP_OFFSET = "ListTopOffset";
	private static final String KEY_VENUE = "Venue";
	private static final String KEY_PITCH = "Pitch";
	private static final String KEY_START_DATE = "StartDate";
	private static final String KEY_END_DATE = "EndDate";
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private NavigationDrawerFragment.NavigationDrawerCallbacks mCallback;
	
	private ThumbnailDownloader mThumbnailDownloader;

    private TextView mEmptyTextView;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mSearchResultsTextView;

    private String mVenueName;
	private String mPitchName;
    private long mStartDate;
    private long mEndDate;
    
    private int[] mPage;		// Which page of results is currently loaded in Slot x
    /**
     * Parsed result per slot; null until that slot's JSON parses successfully, and reset to null
     * when the slot is cleared or reused.
     */
    private WebSessionListResult[] mSessionListResult;
	/**
	 * Raw JSON per slot. Only this is written to the Bundle; the parsed results are rebuilt from
	 * it on resume.
	 */
	private String[] mJsonSessionList;
	/**
	 * Total row count reported by the latest page response; it is the adapter's count, so the list
	 * has its full length before most pages are loaded.
	 */
	private int mTotalRows;
	/**
	 * -1 means no row is highlighted.
	 */
	private int mListSelectedPosition = -1;
	
	/**
	 * Scroll position: the first visible row and the pixel offset of its top below the list
	 * padding, reapplied with setSelectionFromTop in onResume.
	 */
	private int mListFirstVisiblePosition;
	private int mListTopOffset;
	
    // User account information from the App
	//
	private String mToken;

	// ===========================================================
	// Constructors
	// ===========================================================
	public FoundSessionsFragment() {
		Log.d(TAG, "FoundSessionsFragment()");
		// The three arrays share one index per slot, so slot n is described by mPage[n],
		// mSessionListResult[n] and mJsonSessionList[n] together.
		mSessionListResult = new WebSessionListResult[3];
		mJsonSessionList = new String[3];
		mPage = new int[3];
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public static void setSearchParameters(Bundle outState, String venueName, String pitchName, long startDate, long endDate) {
		
		// Writes a fresh search under the same keys restoreState reads. Every slot's JSON is null,
		// so onResume finds nothing to reparse and calls refresh(), which starts again from page
		// 0.
		outState.putString(KEY_VENUE, venueName);
		outState.putString(KEY_PITCH, pitchName);
		outState.putLong(KEY_START_DATE, startDate);
		outState.putLong(KEY_END_DATE, endDate);

		outState.putInt(KEY_SELECTED_LIST_POSITION, -1);
		outState.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, 0);
		outState.putInt(KEY_LIST_TOP_OFFSET, 0);
		
		for (int slot = 0; slot < 3; slot++) {
			outState.putString(JSON_SESSION_LIST + "[" + slot + ']', null);
			outState.putInt(KEY_PAGE + "[" + slot + ']', -1);
		}
		outState.putInt(KEY_TOTAL_ROWS, 0);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void restoreState(Bundle inState) {
		Log.d(TAG, "restoreState()");
		if (inState != null) {
			mJsonSessionList[0] = inState.getString(JSON_SESSION_LIST + "[0]");
			mJsonSessionList[1] = inState.getString(JSON_SESSION_LIST + "[1]");
			mJsonSessionList[2] = inState.getString(JSON_SESSION_LIST + "[2]");
			
			// Slot 0 defaults to page 0 and the others to -1, the same layout refresh() sets up. A
			// null Bundle leaves the fields as the constructor set them.
			mPage[0] = inState.getInt(KEY_PAGE + "[0]", 0);
			mPage[1] = inState.getInt(KEY_PAGE + "[1]", -1);
			mPage[2] = inState.getInt(KEY_PAGE + "[2]", -1);

			mTotalRows = inState.getInt(KEY_TOTAL_ROWS, 0);

			mListSelectedPosition = inState.getInt(KEY_SELECTED_LIST_POSITION, -1);
			
			mListFirstVisiblePosition = inState.getInt(KEY_LIST_FIRST_VISIBLE_POSITION, 0);
			mListTopOffset = inState.getInt(KEY_LIST_TOP_OFFSET, 0);
			
			mVenueName = inState.getString(KEY_VENUE);
			mPitchName = inState.getString(KEY_PITCH);
			mStartDate = inState.getLong(KEY_START_DATE);
			mEndDate = inState.getLong(KEY_END_DATE);

			Log.d(TAG, "Restored: FirstPos=" + mListFirstVisiblePosition);
			Log.d(TAG, "Restored: TopOffset=" + mListTopOffset);
		}
	}

	@Override
	public void saveState(Bundle outState) {
		Log.d(TAG, "saveState()");
		if (outState != null) {
			
			// The scroll position is only read while the view exists; otherwise the values from
			// restoreState or the last thumbnail click are saved.
			if (mListView != null) {
		        Log.d(TAG, "ListView is not NULL!");
		        View v = mListView.getChildAt(0);
		        mListFirstVisiblePosition = mListView.getFirstVisiblePosition();
		        // The offset can be negative when the top row is partly scrolled off; e.g. a child
		        // top of -30 with padding 0 saves -30, which setSelectionFromTop later reapplies.
		        mListTopOffset = (v == null) ? 0 : v.getTop() - mListView.getPaddingTop();
			}
			
			Log.d(TAG, "mListFirstVisiblePosition=" + mListFirstVisiblePosition);
			Log.d(TAG, "mListTopOffset=" + mListTopOffset);
			
			outState.putString(JSON_SESSION_LIST + "[0]", mJsonSessionList[0]);
			outState.putString(JSON_SESSION_LIST + "[1]", mJsonSessionList[1]);
			outState.putString(JSON_SESSION_LIST + "[2]", mJsonSessionList[2]);

			outState.putInt(KEY_PAGE + "[0]", mPage[0]);
			outState.putInt(KEY_PAGE + "[1]", mPage[1]);
			outState.putInt(KEY_PAGE + "[2]", mPage[2]);

			outState.putInt(KEY_TOTAL_ROWS, mTotalRows);
			outState.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, mListFirstVisiblePosition);
			outState.putInt(KEY_LIST_TOP_OFFSET, mListTopOffset);
			outState.putInt(KEY_SELECTED_LIST_POSITION, mListSelectedPosition);
			outState.putString(KEY_VENUE, mVenueName);
			outState.putString(KEY_PITCH, mPitchName);
			outState.putLong(KEY_START_DATE, mStartDate);
			outState.putLong(KEY_END_DATE, mEndDate);
		}
	}

    @Override
	public void onAttach(Activity activity) {
    	super.onAttach(activity);
		Log.d(TAG, "onAttach()");
        mToken = AppSettings.getAuthToken(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	// mCallback is what the thumbnail click uses to open a session, so the host activity
        	// must implement these callbacks.
        	mCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString()
        			+ " must implement OnHeadlineSelectedListener");
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
        // Runs before any view exists; the restored scroll position is applied later, in onResume.
        restoreState(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_found_sessions, container, false);
        
	    // ListFragment binds its list and empty view by these framework ids.
	    mListView = (ListView) v.findViewById(android.R.id.list);
	    mEmptyTextView = (TextView) v.findViewById(android.R.id.empty);
	    mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
	    mSearchResultsTextView = (TextView) v.findViewById(R.id.tv_search_results_description);
        
        return v;
    }
    
	@Override
    public void onResume() {
    	super.onResume();
		Log.d(TAG, "onResume");

    	Context ctx = getActivity();
    	if (ctx != null) {
    		mToken = AppSettings.getAuthToken(ctx);
	        
	        // A new downloader is made on each resume because onPause quits the old one and clears
	        // the field.
	        mThumbnailDownloader = new ThumbnailDownloader(ctx, new Handler(), "sessions-thumb-cache");
	        
	        mThumbnailDownloader.setImageListener(new ThumbnailDownloader.ImageListener() {
	    		@Override
	    		public void onImageDownloaded(ClipThumbnailView imageView, Bitmap thumbnail, int listPosition) {
	    			// A recycled row's ViewHolder holds its new position, so a thumbnail that
	    			// arrives for an earlier position is dropped instead of being shown on the
	    			// wrong row.
	    			if (isVisible()) {
	        			ViewHolder viewHolder = (ViewHolder) imageView.getTag();        			
	        			if (listPosition == viewHolder.mListPosition) {
	        				if (thumbnail == null) {
	            				imageView.setImageResource(R.mipmap.youtube_video_placeholder);
	        				}
	        				else {        				
		        				imageView.setImageBitmap(thumbnail);
	        				}
	        				// getView turns clicking off; it comes back on only once an image or
	        				// placeholder has been set.
	        				imageView.setClickable(true);
	        			}
	    			}
	    		}
	        });

	        mThumbnailDownloader.setSessionListListener(new ThumbnailDownloader.SessionListListener() {
				@Override
				public void onSessionListDownloaded(int page, int targetSlot, String sessionListJSON,
						WebSessionListResult sessionListResult) {

					// A null result is ignored, and the slot keeps the page mark findWebSession
					// gave it.
					if (sessionListResult != null) {
						// Save the returned SessionListJSON data
						mJsonSessionList[targetSlot] = sessionListJSON;

			            // Parse the returned JSON session list data
			            //
			            parseJsonSessionList(targetSlot);
			            
						// Inform the ListView that its data has changed
						mPage[targetSlot] = page;
						// The total row count comes from the latest page response.
						mTotalRows = sessionListResult.getTotalRows();
				        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
				        // The first response creates the adapter and hides the spinner; later
				        // responses redraw only when the loaded page overlaps the visible rows.
				        if (listAdapter == null) {
				    		// Update UI after the event list has been returned from server
				    		//
				            mEmptyTextView.setText(R.string.lbl_no_sessions_found);
				            mProgressBar.setVisibility(View.GONE);
				        	setupAdapter();
				        }
				        else {
				        	if (mListView != null) {
					        	// E.g. visible rows 35 to 52 give pages 35/20 = 1 to 52/20 = 2, so
					        	// a page 0 response causes no redraw.
					        	int firstPage = mListView.getFirstVisiblePosition() / ITEMS_PER_PAGE;
					        	int lastPage = mListView.getLastVisiblePosition() / ITEMS_PER_PAGE;
					        	if (page >= firstPage && page <= lastPage) {
					        		listAdapter.notifyDataSetChanged();
					        	}
				        	}
				        }
					}
				}
	        });
	        
	        // The thread is started and made ready here, before refresh() or getView can queue
	        // requests on it.
	        mThumbnailDownloader.start();
	        mThumbnailDownloader.getLooper();
	        mThumbnailDownloader.waitUntilReady();
	        
	        // No JSON in any slot means a new search. Otherwise the saved slots are reparsed, the
	        // adapter is set and the saved scroll position is reapplied.
	        if (mJsonSessionList[0] == null && mJsonSessionList[1] == null && mJsonSessionList[2] == null) {
	        	refresh();
	        }
	        else {
	            parseJsonSessionList(0);
	            parseJsonSessionList(1);
	            parseJsonSessionList(2);
		        // setupAdapter returns at once if an adapter is already set, so a resume after a
		        // pause keeps the existing adapter.
		        setupAdapter(); 
		        
		        int targetPosition = mListFirstVisiblePosition;
		        int topOffset = mListTopOffset;
                Log.d(TAG, "setSelectionFromTop(targetPosition=" + targetPosition + ", topOffset=" + topOffset + ")");
                if (mListView != null) {
                	mListView.setSelectionFromTop(targetPosition, topOffset);
                }
	        }
    	}
    }
	
    @Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
        // The queue is cleared before quitting so no more work runs after pause. The field is set
        // to null so getView skips image and page requests.
        if (mThumbnailDownloader != null) {
	        mThumbnailDownloader.clearQueue();
	        mThumbnailDownloader.quit();
	        mThumbnailDownloader = null;
        }
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	Log.d(TAG, "onSaveInstanceState()");
		if (outState != null) {
			// Delegates to saveState, so the framework's save and a save driven by the host write
			// the same keys.
			saveState(outState);
		}
		
    }
	
    // ===========================================================
	// Methods
	// ===========================================================
    private void refresh() {
		Log.d(TAG, "refresh()");
		
		// The spinner is hidden only when the first page response creates the adapter.
		mProgressBar.setVisibility(View.VISIBLE);
		
		mTotalRows = 0;
		// Without a venue no request is made, and the spinner stays visible.
		if (mVenueName != null) {	// Sanity check
			mListSelectedPosition = -1;
			mListFirstVisiblePosition = 0;
			mListTopOffset = 0;
			// Slot 0 takes page 0. The others are marked -1, which never equals a page because
			// position / 20 is never negative.
			mPage[0] = 0;
			mSessionListResult[0] = null;
			mPage[1] = -1;
			mSessionListResult[1] = null;
			mPage[2] = -1;
			mSessionListResult[2] = null;
			// Requests page 0, 20 rows, into slot 0.
			mThumbnailDownloader.requestSession(mVenueName, mPitchName, mStartDate, mEndDate, 0, ITEMS_PER_PAGE, 0);

			if (mListView != null) {
				mListView.setSelectionFromTop(0, 0);
			}
		}
    }

    /**
     * Parses a slot's saved JSON. On failure the slot's result is set to null, its page to -1, and
     * false is returned. Each successful parse rebuilds the same summary text.
     */
    private boolean parseJsonSessionList(int slot) {
		Log.d(TAG, "parseJsonSessionList()");
		Log.d(TAG, "parseJsonSessionList(slot=" + slot + ")");

		// A fresh result object on each call, so a failed parse cannot leave earlier data in the
		// slot.
		mSessionListResult[slot] = new WebSessionListResult();
		mSessionListResult[slot].parse(mJsonSessionList[slot]);
		boolean ok = mSessionListResult[slot].isOK();

		if (ok) {
			// If there were no errors, build the results summary description
			//
		    StringBuilder sb = new StringBuilder();
			if (mVenueName != null) {
				sb.append("Showing all Sessions from \"");
				sb.append(mVenueName);
				sb.append("\"");
			}
			if (mPitchName != null) {
				sb.append(", \"");
				sb.append(mPitchName);
				sb.append("\"");
			}
        	// The date range is shown only when both dates are above 0; e.g. venue "A", pitch null
        	// and dates 0 give: Showing all Sessions from "A".
        	if (mStartDate > 0 && mEndDate > 0) {
        		sb.append(" between \"");
        		sb.append(MarFormatter.formatTime(mStartDate));
        		sb.append("\" and \"");
        		sb.append(MarFormatter.formatTime(mEndDate));
        		sb.append("\"");
        	}
        	mSearchResultsTextView.setText(sb.toString());
		}
		else {
			mSessionListResult[slot] = null;
			mPage[slot] = -1;
		}
		
		return ok;
	}

    void setupAdapter() {
    	// Nothing is done without an attached activity or when an adapter is already set.
    	if (getActivity() == null || getListAdapter() != null) {
    		return;
    	}
        CustomListAdapter adapter = new CustomListAdapter(getActivity());
        setListAdapter(adapter);
    }
    

    /**
     * Maps list positions onto the cached pages. Rows on unloaded pages show blank text, and
     * binding them starts a page request.
     */
    public class CustomListAdapter extends BaseAdapter {

        private final Context mContext;
        
        CustomListAdapter(Context context) {
            mContext = context;
        }

		@Override
		public int getCount() {
			// The count includes rows on pages not yet loaded.
			return mTotalRows;
		}
		
		@Override
		public Object getItem(int position) {
			Object item = null;
			
			// E.g. position 47 gives page 2, top of page 40 and index 7 in the page. Returns null
			// when no slot holds the page and, unlike findWebSession, never requests it.
			int requiredPage = position / ITEMS_PER_PAGE;
			int itemAtTopOfPage = requiredPage * ITEMS_PER_PAGE;
			int itemWithinPage = position - itemAtTopOfPage;
			if (requiredPage == mPage[0]) {
				if (mSessionListResult[0] != null) {
					item = mSessionListResult[0].getSessionInfo(itemWithinPage);
				}
			}
			else if (requiredPage == mPage[1]) {
				if (mSessionListResult[1] != null) {
					item = mSessionListResult[1].getSessionInfo(itemWithinPage);
				}
			}
			else if (requiredPage == mPage[2]) {
				if (mSessionListResult[2] != null) {
					item = mSessionListResult[2].getSessionInfo(itemWithinPage);
				}
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			// Positions outside 0 to mTotalRows - 1 get id 0.
			return position < 0 || position >= mTotalRows ? 0 : position;
		}

        /**
         * Find the WebSession associated with the item in the list
         * @param position
         * @return
         */
		private WebSession findWebSession(int position) {
			Log.d(TAG, "findWebSession(position=" + position + ")");
			
			WebSession result = null;
			// A slot's distance is how many pages it is from the required page; an empty slot (-1)
			// is requiredPage + 1 away.
			int requiredPage = position / ITEMS_PER_PAGE;
			int d0 = Math.abs(requiredPage - mPage[0]);
			int d1 = Math.abs(requiredPage - mPage[1]);
			int d2 = Math.abs(requiredPage - mPage[2]);
			Log.d(TAG, "requiredPage = " + requiredPage);
			Log.d(TAG, "d0 = " + d0);
			Log.d(TAG, "d1 = " + d1);
			Log.d(TAG, "d2 = " + d2);
			if (d0 == 0) {
				// Attempt to get existing Session from JSON data using Slot 0
				//
				if (mSessionListResult[0] != null) {
					result = mSessionListResult[0].getSessionInfo(position - mPage[0] * ITEMS_PER_PAGE);
				}
			}
			else if (d1 == 0) {
				// Attempt to get existing Session from JSON data using Slot 1
				//
				if (mSessionListResult[1] != null) {
					result = mSessionListResult[1].getSessionInfo(position - mPage[1] * ITEMS_PER_PAGE);
				}
			}
			else if (d2 == 0) {
				// Attempt to get existing Session from JSON data using Slot 2
				//
				if (mSessionListResult[2] != null) {
					result = mSessionListResult[2].getSessionInfo(position - mPage[2] * ITEMS_PER_PAGE);
				}
			}
			else {
				// Use the slot that is furthest away from the required session
				//
				int targetSlot;
				// E.g. required page 5 with slots on pages 0, 3 and 4 gives distances 5, 2 and 1.
				// Since d1 > d2 and d0 > d1, slot 0 is reused. When d1 equals d2, slot 2 is taken
				// unless d0 is larger.
				if (d1 > d2) {
					targetSlot = (d0 > d1) ? 0 : 1;
				}
				else {
					targetSlot = (d0 > d2) ? 0 : 2;
				}
				// The slot is marked with the page before the response arrives, so other rows on
				// the same page hit a distance of 0 and return null instead of requesting it
				// again.
				mPage[targetSlot] = requiredPage;
				mSessionListResult[targetSlot] = null;
				mJsonSessionList[targetSlot] = null;
				// After onPause the downloader is null, and no request is queued.
				if (mThumbnailDownloader != null) {
					mThumbnailDownloader.requestSession(mVenueName, mPitchName, mStartDate, mEndDate, requiredPage, ITEMS_PER_PAGE, targetSlot);
				}
			}
			
			return result;
		}
		
		 @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View row = null;
	        ViewHolder viewHolder = null;
	        
	        if (mSessionListResult != null) {
		        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    		
	    		WebSession session = findWebSession(position);
	    		// -1 while the row's page is not loaded.
	    		long sessionId = (session == null) ? -1 : session.getId();
	    		
				if (convertView == null) {
					
					row = inflater.inflate(R.layout.web_session_list_item, parent, false);
					
		            viewHolder = new ViewHolder();
		            
		            viewHolder.mListPosition = position;
		            viewHolder.mSessionId = (session == null) ? 0 : session.getId();
		            viewHolder.mTextSessionName = (TextView) row.findViewById(R.id.tv_session_name);
		            viewHolder.mTextSessionPitch = (TextView) row.findViewById(R.id.tv_session_pitch);
		            viewHolder.mSessionDate = (TextView) row.findViewById(R.id.tv_session_date);
		            viewHolder.mThumbnailImgView = (ClipThumbnailView) row.findViewById(R.id.img_session_thumbnail);
		            
		            row.setTag(viewHolder);
				}
				else {
					row = convertView;
					viewHolder = (ViewHolder) row.getTag();
				}
        		// Set on every bind because a recycled row keeps its old background.
        		row.setBackgroundResource(position == mListSelectedPosition ? R.color.web_sessions_highlight_colour : R.color.white);
				
				// The image listener compares this position with the one its download was
				// requested for.
				viewHolder.mListPosition = position;
	            viewHolder.mSessionId = sessionId;
				viewHolder.mThumbnailImgView.setTag(viewHolder);
	            viewHolder.mTextSessionName.setText((session == null) ? "" : session.getName());
	            viewHolder.mTextSessionPitch.setText((session == null) ? "" : session.getPitch());
	            viewHolder.mSessionDate.setText((session == null) ? "" : MarFormatter.formatDate(session.getStartDate()));
	            viewHolder.mThumbnailImgView.setTag(viewHolder);
	           	// Reset so a recycled row does not keep showing the previous session's thumbnail.
	           	viewHolder.mThumbnailImgView.setImageResource(R.mipmap.youtube_video_placeholder_blue);
	           	viewHolder.mThumbnailImgView.setClickable(false);

	            if (session != null) {
		            final String sessionName = session.getName();
		            
		            viewHolder.mThumbnailImgView.setOnClickListener(new View.OnClickListener() {
		            	
		                @Override
		                public void onClick(View v) {
		        			// The scroll position and selection are saved before the callback, so
		        			// the list can be restored when it is shown again.
		        			ViewHolder viewHolder = (ViewHolder) v.getTag();
		                	View topView = getListView().getChildAt(0);
		        			mListFirstVisiblePosition = getListView().getFirstVisiblePosition();
		        			mListTopOffset = topView == null ? 0 : topView.getTop() - getListView().getPaddingTop();

		        			mListSelectedPosition = viewHolder.mListPosition;
		                	// Redraws the rows so the new selection is highlighted.
		                	CustomListAdapter.this.notifyDataSetChanged();

		                	mCallback.onExpandSessionView(viewHolder.mSessionId, mVenueName, sessionName);
		                }
		            });
	            
		            // Stays unclickable until the image listener has set an image.
		            viewHolder.mThumbnailImgView.setClickable(false);
	            }
	            
				if (mThumbnailDownloader != null && session != null) {
					String thumbnailURL = session.getHighQualityThumbnailURL();
					// The position travels with the request, so the image listener can detect
					// recycled rows.
					mThumbnailDownloader.requestImage(viewHolder.mThumbnailImgView, thumbnailURL, position);
				}
	        }
			
	        return row;
	    }

    }
    
    // ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private class ViewHolder {
		/**
		 * Compared with the position delivered by the image listener.
		 */
		int mListPosition;
		long mSessionId;
		TextView mTextSessionName;
		TextView mTextSessionPitch;
		TextView mSessionDate;
		ClipThumbnailView mThumbnailImgView;
	}

}
