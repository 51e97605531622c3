/*
 * Shows the signed-in user's clips under one of three filters (favourites, claims, uploads) and
 * lets each row be played, shared, tagged, favourited or claimed. A filter change goes through
 * refresh, which clears the shared mReplayListResult and starts FetchClipListTask. That task's
 * onFinish parses the returned JSON into mReplayListResult, and CustomListAdapter reads that field
 * on every call. The per-row tasks send one request each and then either patch the row in place or
 * refetch the list. The filter and scroll position are saved to and restored from a Bundle. The
 * thumbnail downloader exists only between onResume and onPause, and mFinished stops tasks from
 * touching the fragment after it detaches.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Fragment used to display web clips
 *
 */
public class MyReelplaysFragment extends ListFragment implements MainActivity.FragmentStateInterface {
	private static final String TAG = "MyReelplaysFragment";

    /**
     * Bundle keys shared by saveState and restoreState, so each key must be written and read under
     * the same name.
     */
    private static final String KEY_SELECTED_LIST_POSITION = "SelectedListPosition";
    private static final String KEY_LIST_FIRST_VISIBLE_POSITION = "ListFirstVisiblePosition";
    private static final String KEY_LIST_TOP_OFFSET = "ListTopOffset";
    private static final String KEY_JSON_CLIP_LIST = "JsonClipList";
    private static final String KEY_WHICH_FILTER = "WhichFilter";

    /**
     * Filter codes passed to refresh and FetchClipListTask and saved under KEY_WHICH_FILTER;
     * FetchClipListTask maps each one to a different WebAPI call.
     */
    private static final int FILTER_MY_FAVOURITES = 0;
    private static final int FILTER_MY_CLAIMS = 1;
    private static final int FILTER_MY_UPLOADS = 2;

    
    /**
     * Set true in onDetach and false in onAttach; refresh and every task step check it, so no
     * request or UI update runs while detached.
     */
    private boolean mFinished = false;
    /**
     * Row tapped most recently, drawn highlighted by getView; -1 means no row is highlighted,
     * because no position equals it.
     */
    private int     mListSelectedPosition = -1;
    private int     mListFirstVisiblePosition;
    private int     mListTopOffset;
    private ListView mListView;
    /**
     * Raw JSON of the last fetched list; null means no list is held, which makes onResume fetch
     * again.
     */
    private String  mJsonClipList;
    
    private String  mToken;
    private TextView  mEmptyTextView;
    private Button    mMyFavesButton;
    private Button    mMyClaimsButton;
    private Button    mMyUploadsButton;
    private ProgressBar mProgressBar;
    private ImageView mMyFavouritesImgView;
    private ImageView mMyClaimsImgView;
    private ImageView mMyUploadsImgView;
    private WebReplayListResult mReplayListResult;
    private ThumbnailDownloader mThumbnailDownloader;
    private NavigationDrawerFragment.NavigationDrawerCallbacks mCallback;
    
    private int mWhichFilter = FILTER_MY_FAVOURITES;
    
    
    /**
     * Per-row cache of child views, plus the list position and clip id the row was last bound to.
     * It is set as the tag of the row and of its buttons and thumbnail, so click handlers and
     * async callbacks can read the current binding from whichever view they hold.
     */
    private class ViewHolder {
        int    mListPosition;
        long    mClipId;
        TextView  mTextTitle;
        TextView  mTextTags;
        TextView  mTextClipTimestamp;
        TextView  mTextVenue;
        TextView  mTextPitch;
        ClipThumbnailView mThumbnailImgView;
        Button    mClaimButton;
        Button    mTagBtn;
        ImageButton  mFaveImgBtn;
        ImageButton  mShareButton;
        boolean mIsFavourite;
        boolean mIsClaimed;
    }

    
    /**
     *  Restore the state of the fragment after an orientation change, etc
     */
    @Override
    public void restoreState(Bundle inState) {
        // Missing keys fall back to favourites, no selection and the top of the list.
        if (inState != null) {
            Log.d(TAG, "restoreState()");
            mWhichFilter = inState.getInt(KEY_WHICH_FILTER, FILTER_MY_FAVOURITES);
            mListSelectedPosition = inState.getInt(KEY_SELECTED_LIST_POSITION, -1);
            mListFirstVisiblePosition = inState.getInt(KEY_LIST_FIRST_VISIBLE_POSITION, 0);
            mListTopOffset = inState.getInt(KEY_LIST_TOP_OFFSET, 0);
            mJsonClipList = inState.getString(KEY_JSON_CLIP_LIST);
            
            Log.d(TAG, "mListFirstVisiblePosition=" + mListFirstVisiblePosition);
            Log.d(TAG, "mListTopOffset=" + mListTopOffset);
        }
    }

    /**
     *  Save the state of the fragment
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState != null) {
            Log.d(TAG, "saveState()");
            if (mListView != null) {
                Log.d(TAG, "ListView is not NULL!");
                // Only the first child is needed to measure how far the list is scrolled within
                // its top row.
                View topView = mListView.getChildAt(0);
                mListFirstVisiblePosition = mListView.getFirstVisiblePosition();
                // The offset is measured from the list's top padding and is negative when the
                // first row is partly scrolled off. For example, a child top of -30 with padding 0
                // saves -30, which setSelectionFromTop restores exactly.
                mListTopOffset = (topView == null) ? 0 : topView.getTop() - mListView.getPaddingTop();
            }
            outState.putInt(KEY_WHICH_FILTER, mWhichFilter);
            outState.putInt(KEY_SELECTED_LIST_POSITION, mListSelectedPosition);
            outState.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, mListFirstVisiblePosition);
            outState.putInt(KEY_LIST_TOP_OFFSET, mListTopOffset);
            // The held result is serialised again rather than reusing the fetched string; an empty
            // string is stored when no list is held.
            mJsonClipList = (mReplayListResult == null) ? "" : mReplayListResult.toJson();
            outState.putString(KEY_JSON_CLIP_LIST, mJsonClipList);

            Log.d(TAG, "mListFirstVisiblePosition=" + mListFirstVisiblePosition);
            Log.d(TAG, "mListTopOffset=" + mListTopOffset);
        }
    }
    
    /**
     * The auth token is read here so it is available to tasks that start before onResume reads it
     * again.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFinished = false;
        mToken = AppSettings.getAuthToken(activity);
        try {
            // The hosting activity must implement the drawer callbacks used by the "find a
            // session" button; otherwise attaching fails with a message naming the activity.
            mCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, and restoreState ignores null.
        restoreState(savedInstanceState);
    }

    /**
     *  This is usually where the UI elements are bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_my_reelplays, container, false);
        
        // Bind the UI elements
        mEmptyTextView = (TextView) rootView.findViewById(android.R.id.empty);
        // The view with id android.R.id.empty is the list's empty view, so this text appears
        // whenever the adapter reports no rows.
        mEmptyTextView.setText(R.string.lbl_no_clips_found);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        
        // Setup the My Favourites button
        mMyFavesButton = (Button) rootView.findViewById(R.id.btn_view_my_favourites);
        mMyFavesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh(FILTER_MY_FAVOURITES);
            }
        });

        // Setup the My Claims button
        mMyClaimsButton = (Button) rootView.findViewById(R.id.btn_view_my_claims);
        mMyClaimsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh(FILTER_MY_CLAIMS);
            }
        });
        
        // Setup the My Uploads button
        mMyUploadsButton = (Button) rootView.findViewById(R.id.btn_view_my_uploads);
        mMyUploadsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh(FILTER_MY_UPLOADS);
            }
        });

        // Setup the Take me to find a session button
        Button findSessionButton = (Button) rootView.findViewById(R.id.btn_view_find_a_session);
        findSessionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mCallback was set in onAttach, so this click always has a target while the view
                // exists.
                mCallback.onNavigationDrawerItemSelected(MainActivity.SCREEN_FIND_SESSIONS);
            }
        });

        // Setup the highlight imageviews for the buttons
        mMyFavouritesImgView = (ImageView) rootView.findViewById(R.id.my_favourites_indicator);
        mMyClaimsImgView = (ImageView) rootView.findViewById(R.id.my_claims_indicator);
        mMyUploadsImgView = (ImageView) rootView.findViewById(R.id.my_uploads_indicator);

        
        return rootView;
    }

    
    /**
     *  Start the thumbnail downloader and either restore the saved clip list
     *  or fetch it again for the current filter.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        
        Context context = getActivity();
        if (context != null) {
            mToken = AppSettings.getAuthToken(context);

            // A new downloader is made on each resume because onPause quits and drops the previous
            // one.
            mThumbnailDownloader = new ThumbnailDownloader(context, new Handler(), "clips-thumb-cache");
            mThumbnailDownloader.setImageListener(
                    new ThumbnailDownloader.ImageListener() {
                        @Override
                        public void onImageDownloaded(ClipThumbnailView imageView, Bitmap thumbnail, int position) {
                            // Ignore thumbnails for rows that have since been recycled
                            if (isVisible()) {
                                ViewHolder holder = (ViewHolder)imageView.getTag();
				                // Rows are recycled, so the position the request was made for is
				                // compared with the row's current binding. For example, a request
				                // made for row 3 is dropped if the view now shows row 12.
				                if (position == holder.mListPosition) {
	                                if (thumbnail == null) {
	                                    // With no thumbnail, the fallback placeholder is shown and
	                                    // the image is marked not clickable.
	                                    imageView.setImageResource(R.mipmap.youtube_video_placeholder_mq);
	                                    imageView.setClickable(false);
	                                } else {
	                                    imageView.setImageBitmap(thumbnail);
	                                    imageView.setClickable(true);
	                                }
	                            }
                            }
                        }
                     }
            );

            // The downloader is started and waited on before any adapter work below, because
            // getView queues thumbnail requests as soon as rows are bound.
            mThumbnailDownloader.start();
            mThumbnailDownloader.getLooper();
            mThumbnailDownloader.waitUntilReady();
            
            // The held list is reused only when a parsed result is still in memory. After the
            // fragment is recreated, only the JSON string is restored, so the else branch fetches
            // again.
            if (mJsonClipList != null && mReplayListResult != null) {
                Log.d(TAG, "JsonClipList != null");
                setupAdapter();
                if (mEmptyTextView != null) {
                    mEmptyTextView.setText(R.string.lbl_no_clips_found);
                }
                if (mListView != null) {
                    Log.d(TAG, "Setting mListFirstVisiblePosition=" + mListFirstVisiblePosition + ", mListTopOffset=" + mListTopOffset);
                    mListView.setVisibility(View.VISIBLE);
                    // Restores the scroll position captured by saveState.
                    mListView.setSelectionFromTop(mListFirstVisiblePosition, mListTopOffset);
                }
                enableControls(true);
                highlightSelected(mWhichFilter, true);
            } else {
                // Fetches for the saved filter, which defaults to favourites.
                refresh(mWhichFilter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if (mThumbnailDownloader != null) {
            // Pending requests are cleared and the downloader is quit and nulled. getView checks
            // for null and skips requests while paused.
            mThumbnailDownloader.clearQueue();
            mThumbnailDownloader.quit();
            mThumbnailDownloader = null;
        }
    }
    
    
    /**
     * Save the fragment state into the instance state bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState also reads the live ListView scroll position, so it must run while the view
        // still exists.
        saveState(outState);
    }
    
    
    public void onDetach() {
        super.onDetach();
        mFinished = true;
    }

    /**
     *  Clear the current list and fetch the clips for the given filter
     */
    public void refresh(int which) {
        // Does nothing after detach, because the task would have no activity to work with.
        if (!mFinished) {
            // The result is cleared first so that the notify below makes getCount return 0 and the
            // list empties while loading.
            mReplayListResult = null;
            // The adapter now reports no rows, so it is told at once.
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            mJsonClipList = null;
            // A new filter always starts unselected and scrolled to the top, which is where
            // FetchClipListTask.onFinish will place the list.
            mListSelectedPosition = -1;
            mListFirstVisiblePosition = 0;
            mListTopOffset = 0;
            mWhichFilter = which;
            // The token is captured now; a later change in settings does not affect this fetch.
            FetchClipListTask task = new FetchClipListTask(mToken, mWhichFilter);
            task.execute();
        }
    }
    
    
    /**
     *  Enable/disable the buttons for viewing my favs, claims or uploads
     */
    private void enableControls(boolean enable) {
        // Each button is null-checked because this can run before onCreateView has bound it.
        if (mMyFavesButton != null) {
            mMyFavesButton.setEnabled(enable);
        }
        if (mMyClaimsButton != null) {
            mMyClaimsButton.setEnabled(enable);
        }
        if (mMyUploadsButton != null) {
            mMyUploadsButton.setEnabled(enable);
        }
    }

    
    /**
     * Show the indicator for the selected button
     */
    private void highlightSelected(int filter, boolean bOn) {
        // With bOn true, only the indicator for the given filter is visible; with bOn false, or a
        // filter value outside the three codes, all three are hidden.
        if (mMyFavouritesImgView != null) {
            mMyFavouritesImgView.setVisibility(filter == FILTER_MY_FAVOURITES && bOn ? View.VISIBLE : View.INVISIBLE);
        }
        if (mMyClaimsImgView != null) {
            mMyClaimsImgView.setVisibility(filter == FILTER_MY_CLAIMS && bOn ? View.VISIBLE : View.INVISIBLE);
        }
        if (mMyUploadsImgView != null) {
            mMyUploadsImgView.setVisibility(filter == FILTER_MY_UPLOADS && bOn ? View.VISIBLE : View.INVISIBLE);
        }
    }
    

    /**
     * Parse the JSON clip list and bind it to the list if it is valid
     */
    private void parseJsonClipList() {
        // A new result object replaces the old one on every call. The adapter is attached or
        // notified only when the parse succeeds; otherwise the failed result stays in the field
        // and the caller reports its error.
        if (mJsonClipList != null) {
            mReplayListResult = new WebReplayListResult();
            mReplayListResult.parse(mJsonClipList);
            if (mReplayListResult.isOK()) {
                setupAdapter();
            }
        }
    }

    
    /**
     * Setup or update the adapter used to bind the clips to the ListView
     */
    private void setupAdapter() {
        // Returns early while detached, since the adapter needs the activity as its context.
        if (getActivity() == null) {
            return;
        }

        ListAdapter listAdapter = getListAdapter();
        // The adapter is created once and then only notified, because it reads mReplayListResult
        // live and needs no new data.
        if (listAdapter == null) {
            // There is no adapter attached to the listview, so create
            // and attach it to listview
            CustomListAdapter customListAdapter = new CustomListAdapter(getActivity());
            setListAdapter(customListAdapter);
        } else {
            // Update the UI
            BaseAdapter adapter = (BaseAdapter)listAdapter;
            adapter.notifyDataSetChanged();
        }
        
        // Cached for saveState and for the visibility changes made by the fetch task.
        mListView = getListView();
    }

    
    /**
     * Sends user-entered tags for one clip. On success, the whole list is refetched so the new
     * tags appear; this also scrolls back to the top and clears the selection.
     */
    private class TagClipListTask extends SimpleTask {
        private final String mToken;
        private final long   mClipId;
        private final String mTags;
        private WebHttpResponse mHttpResponse;
        
        public TagClipListTask(String token, long clipId, String tags) {
            super(getActivity(), null);
            mToken = token;
            mClipId = clipId;
            mTags = tags;
            mHttpResponse = null;
        }
        
        @Override
        protected void onStart() {
        }
        
        @Override
        protected void onProcess() {
            // While detached, no request is made, so the response stays null and onFinish returns
            // at once.
            if (!mFinished) {
                mHttpResponse = WebAPI.tagClip(mToken, mTags, mClipId);
            }
        }

        @Override
        protected void onFinish() {
            // No response when the fragment was detached before processing
            if (mHttpResponse == null) {
                return;
            }
            if (mHttpResponse.isResponseCodeOK()) {
                refresh(mWhichFilter);
            } else {
                // The server response is shown to the user as an error; the list is left
                // unchanged.
                MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
            }
        }
    }
    
    
    /**
     * Sets or clears the claim on one clip. On success, it updates the thumbnail overlay, button
     * caption and model in place instead of refetching the list.
     */
    private class ClaimClipListTask extends SimpleTask {
        private String mToken;
        private long   mClipId;
        private boolean  mMakeClaim;
        private WebReplay mReplay;
        private ClipThumbnailView mThumbnailImgView;
        private WebHttpResponse mHttpResponse;
        
        public ClaimClipListTask(String token, long clipId, boolean makeClaim, WebReplay replay, ClipThumbnailView thumbView) {
            super(getActivity(), null);
            mToken = token;
            mClipId = clipId;
            mMakeClaim = makeClaim;
            mReplay = replay;
            mThumbnailImgView = thumbView;
            mHttpResponse = null;
        }
        
        @Override
        protected void onStart() {
        }

        @Override
        protected void onProcess() {
            if (!mFinished) {
                // mMakeClaim is the opposite of the row's state at the time of the click, so one
                // tap toggles the claim.
                mHttpResponse = WebAPI.claimClip(mToken, mClipId, mMakeClaim);
            }
        }

        @Override
        protected void onFinish() {
            // No response when the fragment was detached before processing
            if (mHttpResponse == null) {
                return;
            }
            if (mHttpResponse.isResponseCodeOK()) {
                // Only update the row if it still shows the same clip
                ViewHolder holder = (ViewHolder)mThumbnailImgView.getTag();
                // The thumbnail view may have been rebound to another clip while the request ran.
                // The row is changed only if it still shows this clip id.
                if (holder.mClipId == mClipId) {
                    mThumbnailImgView.setIsClaimed(mMakeClaim);
                    holder.mIsClaimed = mMakeClaim;
                    holder.mClaimButton.setText(mMakeClaim ? R.string.caption_unclaim : R.string.caption_claim);
                }
                // The model object captured at bind time is updated too, so a later rebind of this
                // row shows the new state.
                if (mReplay != null && mReplay.getClipId() == mClipId) {
                    mReplay.setClaimed(mMakeClaim);
                }
            } else {
                MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
            }
        }
    }

    
    /**
     * Sets or clears the favourite flag on one clip, updating the thumbnail overlay and model in
     * place in the same way as the claim task.
     */
    private class FavouriteClipListTask extends SimpleTask {
        private String mToken;
        private long   mClipId;
        private boolean  mMakeFavourite;
        private WebReplay mReplay;
        private ClipThumbnailView mThumbnailImgView;
        private WebHttpResponse mHttpResponse;
        
        public FavouriteClipListTask(String token, long clipId, boolean makeFavourite, WebReplay replay, ClipThumbnailView thumbView) {
            super(getActivity(), null);
            mToken = token;
            mClipId = clipId;
            mMakeFavourite = makeFavourite;
            mReplay = replay;
            mThumbnailImgView = thumbView;
            mHttpResponse = null;
        }
        
        @Override
        protected void onStart() {
        }

        @Override
        protected void onProcess() {
            if (!mFinished) {
                // mMakeFavourite is the opposite of the row's flag at the time of the click, so
                // one tap toggles it.
                mHttpResponse = WebAPI.favouriteClip(mToken, mClipId, mMakeFavourite);
            }
        }

        @Override
        protected void onFinish() {
            // No response when the fragment was detached before processing
            if (mHttpResponse == null) {
                return;
            }
            if (mHttpResponse.isResponseCodeOK()) {
                // Only update the row if it still shows the same clip
                ViewHolder holder = (ViewHolder)mThumbnailImgView.getTag();
                // Skips the row update if the view now shows a different clip; the model update
                // below still applies.
                if (holder.mClipId == mClipId) {
                    mThumbnailImgView.setIsFavourite(mMakeFavourite);
                    holder.mIsFavourite = mMakeFavourite;
                }
                if (mReplay != null && mReplay.getClipId() == mClipId) {
                    mReplay.setFavourite(mMakeFavourite);
                }
            } else {
                MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
            }
        }
    }
    
    
    /**
     * Fetches the clip list for one filter. onStart puts the screen in a loading state, onProcess
     * makes the request for the filter, and onFinish parses the result and restores the list,
     * buttons and indicator.
     */
    private class FetchClipListTask extends SimpleTask {
        private String mToken;
        private int mWhich;
        private WebHttpResponse mHttpResponse;
        
        public FetchClipListTask(String token, int which) {
            super(getActivity(), null);
            mToken = token;
            mWhich = which;
            mHttpResponse = null;
        }
        
        @Override
        protected void onStart() {
            // Buttons are disabled and the indicator is hidden until onFinish, so no second filter
            // fetch can start while this one runs.
            if (!mFinished) {
                if (mEmptyTextView != null) {
                    mEmptyTextView.setText(R.string.lbl_loading_clips);
                }
                if (mListView != null) {
                    mListView.setVisibility(View.GONE);
                }
                highlightSelected(mWhich, false);
                enableControls(false);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onProcess() {
            if (!mFinished) {
                // Any filter value other than the three codes leaves the response null, so
                // onFinish makes no changes.
                switch (mWhich) {
                case FILTER_MY_FAVOURITES:
                    mHttpResponse = WebAPI.getFavouriteClips(mToken);
                    break;
                case FILTER_MY_CLAIMS:
                    mHttpResponse = WebAPI.getClaimedClips(mToken);
                    break;
                case FILTER_MY_UPLOADS:
                    mHttpResponse = WebAPI.getUploadedClips(mToken);
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        protected void onFinish() {
            // Nothing is updated after detach or when no request was made.
            if (!mFinished && mHttpResponse != null) {
                if (mHttpResponse.isResponseCodeOK()) {
                    // Stored before parsing because parseJsonClipList reads the field rather than
                    // taking an argument.
                    mJsonClipList = mHttpResponse.getContent();
                    parseJsonClipList();
                    // A successful HTTP response can still carry a result that fails isOK; that
                    // failure is reported under the screen title.
                    if (mReplayListResult != null && !mReplayListResult.isOK()) {
                        MarFormatter.showErrorMessage(getActivity(), mReplayListResult, "My Reelplays");
                    }
                } else {
                    MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (mEmptyTextView != null) {
                    mEmptyTextView.setText(R.string.lbl_no_clips_found);
                }
                if (mListView != null) {
                    mListView.setVisibility(View.VISIBLE);
                    // refresh reset both values to 0, so a fresh fetch shows the top of the list.
                    mListView.setSelectionFromTop(mListFirstVisiblePosition, mListTopOffset);
                }
                enableControls(true);
                highlightSelected(mWhich, true);
            }
        }
    }

    
    /**
     * Custom ListViewAdapter to populate the ListView.
     */
    public class CustomListAdapter extends BaseAdapter {
        /**
         * Holds no data of its own. Every method reads the fragment's mReplayListResult, so
         * replacing that field and calling notifyDataSetChanged is how the list changes.
         */
        private final Context mContext;
 
        CustomListAdapter(Context context) {
            mContext = context;
        }
 
        @Override
        public int getCount() {
            return (mReplayListResult == null) ? 0 : mReplayListResult.getNumberOfReplays();
        }
 
        @Override
        public Object getItem(int position) {
            return (mReplayListResult == null) ? null : mReplayListResult.getReplay(position);
        }
 
        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is refetched.
            return (mReplayListResult == null) ? 0 : position;
        }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (mReplayListResult == null) {
                // Only reached if a row is requested while no result is held; getCount returns 0
                // then, so the list normally asks for no rows.
                return null;
            }
            
            ViewHolder holder;
            LayoutInflater inflater 
                = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final WebReplay replay = mReplayListResult.getReplay(position);
            // A missing replay is shown as an empty row with clip id 0, no flags, and its claim
            // and favourite buttons disabled.
            final long clipId = (replay == null) ? 0 : replay.getClipId();
            final boolean isFave = (replay == null) ? false : replay.isFavourite();
            final boolean isClaimed = (replay == null) ? false : replay.isClaimed();

            // Views are looked up once per inflated row and kept in the holder; a recycled row
            // reuses its holder from the tag.
            if (convertView == null) {
               convertView = inflater.inflate(R.layout.web_clip_list_item, parent, false);
               
               holder = new ViewHolder();

               holder.mTextTitle = (TextView)convertView.findViewById(R.id.tv_web_clip_title);
               holder.mTextTags = (TextView)convertView.findViewById(R.id.tv_web_clip_tags);
               holder.mTextVenue = (TextView)convertView.findViewById(R.id.tv_web_clip_venue);
               holder.mTextPitch = (TextView)convertView.findViewById(R.id.tv_web_clip_pitch);
               holder.mTextClipTimestamp = (TextView)convertView.findViewById(R.id.tv_web_clip_time);
               holder.mThumbnailImgView = (ClipThumbnailView)convertView.findViewById(R.id.img_clip_thumbnail);
               holder.mFaveImgBtn = (ImageButton)convertView.findViewById(R.id.img_btn_make_favorite_clip);
               holder.mClaimButton = (Button)convertView.findViewById(R.id.btn_claim_clip);
               holder.mTagBtn = (Button)convertView.findViewById(R.id.btn_tag_clip);
               holder.mShareButton = (ImageButton)convertView.findViewById(R.id.btn_share_clip);

               // Overlay icons shown on the thumbnail for favourite/claimed clips
               holder.mThumbnailImgView.setFavouriteBitmap(R.mipmap.sml_fav_icon_transparent);
               holder.mThumbnailImgView.setClaimedBitmap(R.mipmap.sml_claim_icon_transparent);
               
               convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.mIsFavourite = isFave;
            holder.mIsClaimed = isClaimed;
            holder.mClaimButton.setEnabled(replay != null);
            holder.mFaveImgBtn.setEnabled(replay != null);
            // Every bind sets the background, so a recycled row never keeps an old highlight.
            convertView.setBackgroundResource(position == mListSelectedPosition ? 
                    R.color.web_clips_highlight_colour : R.color.white);
            // Updated on each bind so thumbnail callbacks and task results can tell when this view
            // has moved to another row.
            holder.mListPosition = position;
            holder.mClipId = clipId;
            
            holder.mTextTitle.setText((replay == null) ? "" : replay.getTitle());
            holder.mTextTags.setText((replay == null) ? "" : replay.getTags());
            holder.mTextVenue.setText((replay == null) ? "" : replay.getVenue());
            holder.mTextPitch.setText((replay == null) ? "" : replay.getPitch());
            holder.mTextClipTimestamp.setText((replay == null) ? "" : replay.getDate());
            
            holder.mThumbnailImgView.setTag(holder);
            // The thumbnail is reset to the default placeholder before a request, so a recycled
            // row does not briefly show the previous clip's image.
            holder.mThumbnailImgView.setImageResource(R.mipmap.youtube_video_placeholder_blue_mq);
            holder.mThumbnailImgView.setIsFavourite((replay == null) ? false : replay.isFavourite());
            holder.mThumbnailImgView.setIsClaimed((replay == null) ? false : replay.isClaimed());
            holder.mThumbnailImgView.setClickable(false);
            // The caption is Unclaim for a claimed clip and Claim otherwise, including when there
            // is no replay.
            holder.mClaimButton.setText((replay == null) ? R.string.caption_claim : 
                                                (replay.isClaimed() ? R.string.caption_unclaim : R.string.caption_claim));

            // Requests are skipped while paused, because the downloader only exists between
            // onResume and onPause, and for a row without a replay.
            if (mThumbnailDownloader != null && replay != null) {
                // position is sent with the request and returned to the image listener, which
                // compares it with the holder's current position.
                mThumbnailDownloader.requestImage(holder.mThumbnailImgView, replay.getMediumQualityThumbnailURL(), position);
            }

            // Listeners are set again on every bind, so each one sees the replay captured for the
            // current binding.
            holder.mThumbnailImgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    int position = holder.mListPosition;
                    // Records the tapped row and redraws the list, so only that row takes the
                    // highlight colour.
                    MyReelplaysFragment.this.mListSelectedPosition = holder.mListPosition;
                    CustomListAdapter.this.notifyDataSetChanged();
                    WebReplay replay = MyReelplaysFragment.this.mReplayListResult.getReplay(position);

                    String url = replay.getVideoURL();
                    
                    // Play in the external player, the embedded YouTube player or the stream player
                    if (AppSettings.getUseExternalYouTubePlayer(MyReelplaysFragment.this.getActivity())) {
                        LaunchURL.launch(MyReelplaysFragment.this.getActivity(), url);
                    } else {
                        if (url.contains("?rel=0")) {
                            YouTubePlayerActivity.playVideo(MyReelplaysFragment.this.getActivity(), url);
                        } else {
                            VideoPlayerActivity.playVideoStream(MyReelplaysFragment.this.getActivity(), url);
                        }
                    }
                }
            });

            holder.mFaveImgBtn.setTag(holder);
            holder.mFaveImgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    long clipId = holder.mClipId;
                    // The state to send is taken from the holder, which the task updates on
                    // success, so repeated taps alternate.
                    FavouriteClipListTask task = new FavouriteClipListTask(
                            MyReelplaysFragment.this.mToken, clipId, !holder.mIsFavourite, replay, holder.mThumbnailImgView);
                    task.execute();
                }
            });
            
            holder.mClaimButton.setTag(holder);
            holder.mClaimButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    long clipId = holder.mClipId;
                    // The claim is toggled from the holder flag, and the task also updates the
                    // caption on success.
                    ClaimClipListTask task = new ClaimClipListTask(
                            MyReelplaysFragment.this.mToken, clipId, !holder.mIsClaimed, replay, holder.mThumbnailImgView);
                    task.execute();
                }
            });
            
            holder.mTagBtn.setTag(holder);
            holder.mTagBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    // The clip id is read at tap time so the dialog tags the clip the row showed
                    // when it was tapped, even if the row is rebound before the dialog is
                    // confirmed.
                    final long clipId = holder.mClipId;
                    final EditText input = new EditText(MyReelplaysFragment.this.getActivity());
                    input.setHint(R.string.tag_dlg_hint);
                    input.setText("");
                    final AlertDialog tagDialog = new AlertDialog
                        .Builder(MyReelplaysFragment.this.getActivity())
                        .setTitle(R.string.tag_dlg_title)
                        .setMessage(R.string.tag_dlg_message)
                        .setView(input)
                        .setPositiveButton(R.string.tag_dlg_positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable value = input.getText();
                                // Raw input is formatted before sending; the tag task refetches
                                // the list on success.
                                String tags = MarFormatter.formatTags(value.toString());
                                TagClipListTask task = new TagClipListTask(
                                        MyReelplaysFragment.this.mToken, clipId, tags);
                                task.execute();
                            }
                        })
                        .setNegativeButton(R.string.tag_dlg_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                    // Make the dialog buttons readable
                    tagDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                                // Both buttons exist only once the dialog is shown, which is why
                                // their colour is set in the show listener.
                                tagDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(Color.BLACK);
                                tagDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(Color.BLACK);
                        }
                    });

                    tagDialog.show();
                }
            });

            holder.mShareButton.setTag(holder);
            holder.mShareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "Share button clicked!");
                    ViewHolder holder = (ViewHolder)v.getTag();
                    int position = holder.mListPosition;
                    // The replay is looked up by the row's current position, and nothing is shared
                    // when it is null.
                    WebReplay replay = MyReelplaysFragment.this.mReplayListResult.getReplay(position);
                    if (replay != null) {
                        final CharSequence title = MyReelplaysFragment.this.getResources().getText(R.string.share_title);
                        String subject = MyReelplaysFragment.this.getResources().getText(R.string.share_subject).toString();
                    
                        String text = replay.getVideoURL();

                        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // Only the video URL is sent as plain text, with a subject string from
                        // resources.
                        shareIntent.setType("text/plain");
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        // A chooser is always shown, so the user picks the app to share with each
                        // time.
                        startActivity(Intent.createChooser(shareIntent, title));
                    }
                }
            });
            return convertView;
        }
    }
}
