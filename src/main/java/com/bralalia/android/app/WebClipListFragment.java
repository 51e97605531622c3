/*
 * Shows the video clips of one session as a paged list, with per-row actions and uploads of a
 * session photo or comment. Rows are fetched in pages of twenty, and at most three pages are held
 * at once, one per slot. A slot keeps a page number, the parsed result and the JSON text, all kept
 * in step by index. Pages arrive through a ThumbnailDownloader that lives only between onResume
 * and onPause, which also loads row thumbnails. On resume, saved JSON is re-parsed and the saved
 * scroll position is applied; with no JSON saved, page 0 is fetched again.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * restoreState and saveState read and write the same bundle keys. setSessionParameters fills a
 * bundle with those keys for a new session, so that restoring it starts that session with an empty
 * cache.
 */
public class WebClipListFragment
         extends ListFragment
         implements MainActivity.FragmentStateInterface {

    private static final String TAG = "WebClipListFragment";
    /**
     * Each of the three slots is stored under this key with "[0]", "[1]" or "[2]" appended;
     * KEY_PAGE is indexed the same way.
     */
    private static final String KEY_JSON_REPLAY_LIST = "JsonReplayList";
    private static final String KEY_SELECTED_LIST_POSITION = "SelectedListPosition";
    private static final String KEY_LIST_TOP_OFFSET="ListTopOffset";
    private static final String KEY_LIST_FIRST_VISIBLE_POSITION="ListFirstVisiblePosition";
    private static final String KEY_PAGE="Page";
    private static final String KEY_SESSION_ID="SessionId";
    private static final String KEY_SESSION_VENUE="SessionVenue";
    private static final String KEY_SESSION_NAME="SessionName";
    private static final String KEY_TOTAL_ROWS="TotalRows";

    /**
     * The page of a row is its position divided by this size, and its index within the page is the
     * remainder. For example, row 45 is on page 2 at index 5.
     */
    private static final int ITEMS_PER_PAGE=20;
    
    /**
     * onActivityResult acts only on a result carrying this code, which is the code chooseImage
     * starts its chooser with.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE=1;
    
    /**
     * Set by chooseImage before the chooser opens, because a camera app writes its photo to this
     * address and may return no data. onActivityResult reads it back.
     */
    private Uri mCameraImageURI;
    /**
     * Built by chooseImage from the session id and sent as the upload name for both camera and
     * gallery images.
     */
    private String mRemoteFilename;

    /**
     * Null whenever the fragment is paused, so every use first checks for null.
     */
    private ThumbnailDownloader mThumbnailDownloader;

    private TextView mSessionVenueTextView;
    private TextView mSessionNameTextView;
    private ProgressBar mProgressBar;
    private long mSessionId;
    private String mSessionName;
    private String mSessionVenue;
    /**
     * Read when the fragment attaches and read again on each refresh, so a login made after
     * attaching is picked up.
     */
    private String mToken;
    private ListView mListView;
    /**
     * Together with mListTopOffset, this is the scroll position. It is captured before saving and
     * before a video opens, and applied in onResume.
     */
    private int mListFirstVisiblePosition;
    private int mListTopOffset;
    /**
     * The position of the highlighted row, or -1 when no row is highlighted. It is set when a
     * thumbnail is tapped and reset by refresh.
     */
    private int mListSelectedPosition=-1;

    /**
     * Slot i holds the parsed rows of page mPage[i]. Null means the page has not arrived or could
     * not be parsed.
     */
    private WebReplayListResult[] mReplayListResult = new WebReplayListResult[3];
    /**
     * A value of -1 matches no real page, so findWebReplay never finds rows in such a slot.
     */
    private int[] mPage = new int[3];
    /**
     * Taken from the most recent page result and returned by getCount. The list therefore has
     * every row at once, and rows on pages not yet loaded draw blank.
     */
    private int mTotalRows;
    /**
     * The raw text of each slot's page, kept so that the page can be rebuilt by
     * parseJsonReplayList after a restore.
     */
    private String[] mJsonReplayList = new String[3];

    private ImageButton mUploadSessionPhotoButton;
    private ImageButton mUploadSessionCommentButton;


    // ------------------------------------------------
    // MainActivity.FragmentStateInterface
    // ------------------------------------------------
    @Override
    public void restoreState(Bundle inState){
        // When a key is missing, slot 0 defaults to page 0 and the other slots to -1, that is, no
        // page. A null bundle leaves every field as it is.
        Log.d(TAG,"restoreState()");
        if (inState!=null) {
            mSessionId = inState.getLong(KEY_SESSION_ID);
            mSessionVenue = inState.getString(KEY_SESSION_VENUE);
            mSessionName = inState.getString(KEY_SESSION_NAME);
            mListSelectedPosition = inState.getInt(KEY_SELECTED_LIST_POSITION, -1);
            mJsonReplayList[0] = inState.getString(KEY_JSON_REPLAY_LIST+"[0]");
            mJsonReplayList[1] = inState.getString(KEY_JSON_REPLAY_LIST+"[1]");
            mJsonReplayList[2] = inState.getString(KEY_JSON_REPLAY_LIST+"[2]");
            mPage[0] = inState.getInt(KEY_PAGE+"[0]", 0);
            mPage[1] = inState.getInt(KEY_PAGE+"[1]", -1);
            mPage[2] = inState.getInt(KEY_PAGE+"[2]", -1);
            mTotalRows = inState.getInt(KEY_TOTAL_ROWS,0);
            mListTopOffset = inState.getInt(KEY_LIST_TOP_OFFSET);
            mListFirstVisiblePosition = inState.getInt(KEY_LIST_FIRST_VISIBLE_POSITION);
        }
        Log.d(TAG,"mJsonReplayList[0] = " + mJsonReplayList[0]);
        Log.d(TAG,"mJsonReplayList[1] = " + mJsonReplayList[1]);
        Log.d(TAG,"mJsonReplayList[2] = " + mJsonReplayList[2]);
    }

    @Override
    public void saveState(Bundle outState){
        if (outState!=null) {
            if (mListView!=null) {
                Log.d(TAG,"ListView is not NULL!");
                // The offset is the first visible child's top minus the list's top padding. For
                // example, a child scrolled to -30 with padding 8 gives -38, which
                // setSelectionFromTop takes back in onResume.
                View topView = mListView.getChildAt(0);
                mListFirstVisiblePosition = mListView.getFirstVisiblePosition();
                mListTopOffset = (topView == null ? 0 : topView.getTop() - mListView.getPaddingTop());
            }
            Log.d(TAG,"mListFirstVisiblePosition="+mListFirstVisiblePosition);
            Log.d(TAG,"mListTopOffset="+mListTopOffset);
            outState.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, mListFirstVisiblePosition);
            outState.putInt(KEY_LIST_TOP_OFFSET, mListTopOffset);
            outState.putLong(KEY_SESSION_ID, mSessionId);
            outState.putString(KEY_SESSION_VENUE, mSessionVenue);
            outState.putString(KEY_SESSION_NAME, mSessionName);
            outState.putInt(KEY_SELECTED_LIST_POSITION, mListSelectedPosition);
            // An empty slot is written as null. After a restore, onResume calls refresh when all
            // three slots are empty, and otherwise parses them; a slot whose parse is not OK is
            // left null and holds no page.
            mJsonReplayList[0] = (mReplayListResult[0] == null ? null : mReplayListResult[0].toJson());
            mJsonReplayList[1] = (mReplayListResult[1] == null ? null : mReplayListResult[1].toJson());
            mJsonReplayList[2] = (mReplayListResult[2] == null ? null : mReplayListResult[2].toJson());
            outState.putString(KEY_JSON_REPLAY_LIST+"[0]", mJsonReplayList[0]);
            outState.putString(KEY_JSON_REPLAY_LIST+"[1]", mJsonReplayList[1]);
            outState.putString(KEY_JSON_REPLAY_LIST+"[2]", mJsonReplayList[2]);
            outState.putInt(KEY_PAGE+"[0]", mPage[0]);
            outState.putInt(KEY_PAGE+"[1]", mPage[1]);
            outState.putInt(KEY_PAGE+"[2]", mPage[2]);
            outState.putInt(KEY_TOTAL_ROWS,mTotalRows);
        }
    }

    /**
     * Static, so a caller can prepare the bundle before the fragment exists. Because all three
     * JSON slots are written as null, onResume finds nothing cached and calls refresh. If a token
     * is present, refresh then resets the slot pages.
     */
    public static void setSessionParameters(Bundle outState, long sessionId, String sessionVenue, String sessionName) {
        Log.d(TAG,"setSessionParameters()");
        if (outState!=null) {
            Log.d(TAG,"sessionId = "+sessionId);
            Log.d(TAG,"sessionVenue = "+sessionVenue);
            Log.d(TAG,"sessionName = "+sessionName);
            // set values from parameters
            outState.putLong(KEY_SESSION_ID, sessionId);
            outState.putString(KEY_SESSION_VENUE, sessionVenue);
            outState.putString(KEY_SESSION_NAME, sessionName);
            // and reset other values
            outState.putInt(KEY_SELECTED_LIST_POSITION, -1);
            outState.putString(KEY_JSON_REPLAY_LIST+"[0]", null);
            outState.putString(KEY_JSON_REPLAY_LIST+"[1]", null);
            outState.putString(KEY_JSON_REPLAY_LIST+"[2]", null);
            outState.putInt(KEY_PAGE+"[0]", 0);
            outState.putInt(KEY_PAGE+"[1]", 0);
            outState.putInt(KEY_PAGE+"[2]", 0);
            outState.putInt(KEY_TOTAL_ROWS,0);
        }
    }

    // ------------------------------------------------
    // Overrides
    // ------------------------------------------------


    @Override
    public void onAttach(Activity activity) {
        // The token is read here so that the button handlers and tasks have it before the first
        // refresh.
        super.onAttach(activity);
        Log.d(TAG,"onAttach()");
        mToken = AppSettings.getAuthToken(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State must be restored here, before onCreateView, because onCreateView puts the session
        // venue and name into their text views.
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
        if (savedInstanceState!=null) {
            restoreState(savedInstanceState);
        } else {
            mListFirstVisiblePosition = 0;
            mListTopOffset = 0;
        }

        Log.d(TAG,"mListFirstVisiblePosition = "+mListFirstVisiblePosition);
        Log.d(TAG,"mListTopOffset = "+mListTopOffset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_clip_list, container, false);

        // The progress bar is shown by refresh and hidden when any page callback arrives.
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);

        mSessionVenueTextView = (TextView)rootView.findViewById(R.id.tv_web_clip_list_venue_name);
        mSessionVenueTextView.setText(mSessionVenue);

        mSessionNameTextView = (TextView)rootView.findViewById(R.id.tv_web_clip_list_session_name);
        mSessionNameTextView.setText(mSessionName);

        mUploadSessionPhotoButton = (ImageButton)rootView.findViewById(R.id.btn_upload_session_photo);
        // Uploading needs a logged-in user and a network connection; a toast explains which one is
        // missing. The image chooser opens only after the camera permission question is settled.
        mUploadSessionPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppSettings.isUserLoggedIn(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_upload_not_logged_in_session_info, Toast.LENGTH_SHORT).show();
                } else if (!NetConf.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_check_internet_connection_session_info, Toast.LENGTH_SHORT).show();
                } else {
                    boolean hasPermission=true;
                    // Runtime permissions exist only from API 23; below that, the camera is always
                    // offered. The request is asynchronous, so the chooser is then opened by
                    // onRequestPermissionsResult, which uses the same request code 1.
                    if (Build.VERSION.SDK_INT >= 23) {
                        final int PERMISSIONS_REQUEST_CAMERA=1;
                        int permission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA);
                        if (permission == PackageManager.PERMISSION_GRANTED) {
                            hasPermission = true;
                        } else {
                            hasPermission = false;
                        }
                        if (!hasPermission) {
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);  // Asynchronous
                        }
                    }
                    if (hasPermission) {
                        chooseImage(true);
                    }
                }
            }
        });

        mUploadSessionCommentButton = (ImageButton)rootView.findViewById(R.id.btn_upload_session_comment);
        mUploadSessionCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppSettings.isUserLoggedIn(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_upload_not_logged_in_session_info, Toast.LENGTH_SHORT).show();
                } else if (!NetConf.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_check_internet_connection_session_info, Toast.LENGTH_SHORT).show();
                } else {
                    final EditText input = new EditText(getActivity());
                    input.setHint(R.string.comment_dlg_hint);
                    // The dialog collects free text and, on the positive button, hands it to
                    // UploadService for this session. Cancelling does nothing.
                    final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.comment_dlg_title)
                            .setMessage(R.string.comment_dlg_message)
                            .setView(input)
                            .setPositiveButton(R.string.comment_dlg_positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    String comment = value.toString();
                                    // The session id and the token are captured at click time; an
                                    // empty comment is sent as it stands.
                                    UploadService.startActionUploadSessionComment(getActivity(), mToken, mSessionId, comment, WebAPI.CATEGORY_HEADLINE);
                                }
                            })
                            .setNegativeButton(R.string.tag_dlg_negative, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel
                                }
                            })
                            .create();
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            confirmDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
                            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        }
                    });
                    confirmDialog.show();
                }
            }
        });

        return rootView;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        final int PERMISSIONS_REQUEST_CAMERA=1;
        // Only the camera request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                // If permission is denied, or the request was cut short and the arrays are empty,
                // the chooser still opens but offers only the gallery.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Granted
                    chooseImage(true);
                } else {  // Denied
                    chooseImage(false);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");
        // create a thread for sending background messages to handler
        mThumbnailDownloader = new ThumbnailDownloader(getActivity(), new Handler(), "clips-thumb-cache");
        // Each thumbnail callback carries the list position it was requested for.
        mThumbnailDownloader.setImageListener(new ThumbnailDownloader.ImageListener() {
            @Override
            public void onImageDownloaded(final ClipThumbnailView imageView,
                                          final Bitmap thumbnail,
                                          final int listPosition) {
                // Row views are recycled, so a thumbnail is applied only if its view still shows
                // the requested position. For example, a view reused from row 3 for row 23 drops
                // the late image meant for row 3. Nothing is drawn once the fragment is no longer
                // visible.
                if (isVisible()) {
                    ViewHolder viewHolder = (ViewHolder) imageView.getTag();
                    if (listPosition == viewHolder.mListPosition) {
                        // A failed download shows a fallback image. In both cases the thumbnail
                        // becomes clickable again, since getView disabled clicks until an image
                        // came back.
                        if (thumbnail == null) {
                            imageView.setImageResource(R.mipmap.youtube_video_placeholder_mq);
                            imageView.setClickable(true);
                        } else {
                            imageView.setImageBitmap(thumbnail);
                            imageView.setClickable(true);
                        }
                    }
                }
            }
        });


        // Pages requested by refresh or by findWebReplay come back here, together with the slot
        // they were meant for.
        mThumbnailDownloader.setClipListListener(new ThumbnailDownloader.ClipListListener() {
            @Override
            public void onClipListDownloaded(final int page,
                                             final int targetSlot,
                                             final String content,
                                             final WebReplayListResult result) {
                // The bar is hidden even when the result is null; in that case no slot, row count
                // or adapter is touched.
                mProgressBar.setVisibility(View.GONE);

                if (result != null) {
                    // The slot's JSON, result and page number are updated together, so
                    // findWebReplay and saveState see one consistent slot.
                    mJsonReplayList[targetSlot] = content;
                    mReplayListResult[targetSlot] = result;
                    mPage[targetSlot] = page;
                    // Every page result carries the full row count, so the latest page decides how
                    // long the list is.
                    mTotalRows = result.getTotalRows();
                    final BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    // The first page to arrive creates the adapter, since before that the list has
                    // nothing to show.
                    if (listAdapter == null) {
                        setupAdapter();
                    } else {
                        if (mListView != null) {
                            // Only a page now on screen forces a redraw. For example, with rows 25
                            // to 38 visible, both ends are on page 1, so only page 1 triggers
                            // notifyDataSetChanged. Pages off screen are drawn when scrolled to.
                            int topPage = mListView.getFirstVisiblePosition() / ITEMS_PER_PAGE;
                            int bottomPage = mListView.getLastVisiblePosition() / ITEMS_PER_PAGE;
                            if (page >= topPage && page <= bottomPage) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
        // The downloader is started and waited on before any request is queued, because refresh
        // and getView may queue requests straight after.
        mThumbnailDownloader.start();
        mThumbnailDownloader.getLooper();
        mThumbnailDownloader.waitUntilReady();

        // Nothing is cached on a first start or after a refresh whose page has not arrived, so page
        // 0 is fetched. Otherwise the saved pages are rebuilt from their JSON and the saved scroll
        // position is applied.
        if (mJsonReplayList[0]==null && mJsonReplayList[1]==null && mJsonReplayList[2]==null ) {
            refresh();
        } else {
            Log.d(TAG,"mJsonReplayList[0]="+mJsonReplayList[0]);
            Log.d(TAG,"mJsonReplayList[1]="+mJsonReplayList[1]);
            Log.d(TAG,"mJsonReplayList[2]="+mJsonReplayList[2]);
            // Each of the three slots is parsed on its own; a slot whose JSON is missing or bad
            // ends up empty with page -1.
            parseJsonReplayList(0);
            parseJsonReplayList(1);
            parseJsonReplayList(2);

            // The adapter must exist before the scroll position is set, because setupAdapter is
            // what assigns mListView when it first creates the adapter.
            setupAdapter();

            int targetPosition = mListFirstVisiblePosition;
            int topOffset = mListTopOffset;
            Log.d(TAG,"setSelectionFromTop(targetPosition="+targetPosition+", topOffset="+topOffset+")");
            if (mListView!=null) {
                // Applies the position captured by saveState, onSaveInstanceState or a thumbnail
                // tap.
                mListView.setSelectionFromTop(targetPosition, topOffset);
            }
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause()");
        // The queue is cleared before quitting so that no pending thumbnail or page request runs
        // after the pause. The field is then nulled so that other code skips requests until
        // onResume makes a new downloader.
        if (mThumbnailDownloader != null) {
            mThumbnailDownloader.clearQueue();
            mThumbnailDownloader.quit();
            mThumbnailDownloader=null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG,"onSaveInstanceState()");
        if (outState!=null) {
            // The scroll position is taken from the live list before saveState writes it, using
            // the same offset rule as saveState.
            if (mListView!=null) {
                View topView = mListView.getChildAt(0);
                mListFirstVisiblePosition = mListView.getFirstVisiblePosition();
                mListTopOffset = (topView == null ? 0 : topView.getTop() - mListView.getPaddingTop());
            }
            saveState(outState);
        }
    }


    // ------------------------------------------------
    // Private methods
    // ------------------------------------------------

    public void refresh() {
        Log.d(TAG,"refresh()");
        // A row count of 0 empties the list until the new page 0 reports the total.
        mTotalRows = 0;
        // The row count has changed, so an existing adapter is told at once.
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Without a token, the list is only emptied; the cache, scroll position and highlight are
        // left as they were.
        mToken = AppSettings.getAuthToken(getActivity());


        if (mToken!=null) {
            // Reset
            mListSelectedPosition = -1;
            mListFirstVisiblePosition = 0;
            mListTopOffset = 0;

            // The slots' JSON goes too, so a refresh still waiting when the screen pauses is
            // made again by onResume.
            mPage[0] = 0;
            mReplayListResult[0] = null;
            mJsonReplayList[0] = null;
            mPage[1] = -1;
            mReplayListResult[1] = null;
            mJsonReplayList[1] = null;
            mPage[2] = -1;
            mReplayListResult[2] = null;
            mJsonReplayList[2] = null;

            // Request slot 0 for page 0
            mProgressBar.setVisibility(View.VISIBLE);
            // Page 0 is always loaded into slot 0, matching the reset slot pages just above. While
            // paused there is no downloader, and onResume asks for the page.
            if (mThumbnailDownloader != null) {
                // The arguments are the token, the session, page 0, twenty rows per page and
                // target slot 0.
                mThumbnailDownloader.requestClips(mToken,mSessionId,0,ITEMS_PER_PAGE,0);
            }

            if (mListView!=null) {
                // The list returns to the top, since the rows below belong to the old cache.
                mListView.setSelectionFromTop(0,0);
            }
        }
    }

    private void parseJsonReplayList(int slot) {
        // A page still held keeps its rows as they are now, favourite and claim changes included.
        if (mReplayListResult[slot] != null) {
            return;
        }
        // A fresh result is filled from the slot's saved JSON; isOK then decides whether the slot
        // is kept.
        mReplayListResult[slot] = new WebReplayListResult();
        mReplayListResult[slot].parse(mJsonReplayList[slot]);
        if (!mReplayListResult[slot].isOK()) {
            Log.d(TAG,"Slot "+slot+" could not be parsed!");
            mReplayListResult[slot] = null;
            // Page -1 makes the slot match no requested page, so findWebReplay treats it as free
            // to replace.
            mPage[slot] = -1;
        }
    }

    private void setupAdapter() {
        // Without an activity there is no context for the adapter, so nothing is done. An existing
        // adapter is kept, which also keeps mListView as it was.
        if (getActivity() != null) {
            if (getListAdapter() == null) {
                CustomListAdapter adapter = new CustomListAdapter(getActivity());
                setListAdapter(adapter);
                mListView = getListView();
                // With single choice mode, the list keeps at most one row checked.
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }
    }

    /**
     * Holds the views of one row, plus the position, clip id and favourite and claimed flags that
     * the row shows now. Click handlers read the holder from their view's tag, so a recycled row
     * acts on its current clip.
     */
    private class ViewHolder {
        ImageButton mFaveImgBtn;
        ClipThumbnailView mThumbnailImgView;
        TextView mTextTitle;
        TextView mTextTags;
        TextView mTextClipTime;
        TextView mTextVenue;
        TextView mTextPitch;
        Button mClaimButton;
        Button mTagButton;
        ImageButton mShareButton;
        int mListPosition;
        long mClipId;
        boolean mIsFavourite;
        boolean mIsClaimed;
    }

    /**
     * Rows come from findWebReplay, which reads the three slots and asks for a missing page when
     * needed. The adapter therefore depends on the fragment's slot fields, not on a list of its
     * own.
     */
    public class CustomListAdapter extends BaseAdapter {
        private final Context mContext;

        CustomListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Uses the server's total, not the rows loaded so far, so the scrollbar reflects the
            // whole session.
            return mTotalRows;
        }

        @Override
        public Object getItem(int position) {
            // Asking for an item whose page is not held can start a page request and return null.
            return findWebReplay(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself for rows inside the count, and 0 for any other
            // position.
            return (position >= 0 && position < mTotalRows ? position : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rowView = null;
            if (mReplayListResult != null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The replay is null while its page loads. The row then draws blank text, and its
                // claim and favourite buttons are disabled.
                final WebReplay replay = findWebReplay(position);
                long clipId = (replay == null ? 0 : replay.getClipId());
                ViewHolder viewHolder;
                // A new row is inflated only when there is no view to reuse. The thumbnail's
                // favourite and claimed overlay images are set just once, when the view is
                // created.
                if (convertView == null) {
                    rowView = layoutInflater.inflate(R.layout.web_clip_list_item, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.mTextTitle = (TextView) rowView.findViewById(R.id.tv_web_clip_title);
                    viewHolder.mTextTags = (TextView) rowView.findViewById(R.id.tv_web_clip_tags);
                    viewHolder.mTextVenue = (TextView) rowView.findViewById(R.id.tv_web_clip_venue);
                    viewHolder.mTextPitch = (TextView) rowView.findViewById(R.id.tv_web_clip_pitch);
                    viewHolder.mTextClipTime = (TextView) rowView.findViewById(R.id.tv_web_clip_time);
                    viewHolder.mThumbnailImgView = (ClipThumbnailView) rowView.findViewById(R.id.img_clip_thumbnail);
                    viewHolder.mFaveImgBtn = (ImageButton) rowView.findViewById(R.id.img_btn_make_favorite_clip);
                    viewHolder.mClaimButton = (Button) rowView.findViewById(R.id.btn_claim_clip);
                    viewHolder.mTagButton = (Button) rowView.findViewById(R.id.btn_tag_clip);
                    viewHolder.mShareButton = (ImageButton) rowView.findViewById(R.id.btn_share_clip);
                    viewHolder.mThumbnailImgView.setFavouriteBitmap(R.mipmap.sml_fav_icon_transparent);
                    viewHolder.mThumbnailImgView.setClaimedBitmap(R.mipmap.sml_claim_icon_transparent);
                    rowView.setTag(viewHolder);
                } else {
                    rowView = convertView;
                    viewHolder = (ViewHolder) rowView.getTag();
                }
                // Every field of the holder is rewritten on each call, because a reused view still
                // carries the values of its previous row.
                viewHolder.mIsFavourite = (replay != null && replay.isFavourite());
                viewHolder.mIsClaimed = (replay != null && replay.isClaimed());
                viewHolder.mClaimButton.setEnabled(replay != null);
                viewHolder.mFaveImgBtn.setEnabled(replay != null);
                // The highlighted row is chosen by position, so the highlight follows the
                // position, not the clip.
                rowView.setBackgroundResource(position == mListSelectedPosition ? R.color.web_clips_highlight_colour : R.color.white);
                viewHolder.mListPosition = position;
                viewHolder.mClipId = clipId;
                viewHolder.mTextTitle.setText(replay == null ? "" : replay.getTitle());
                viewHolder.mTextTags.setText(replay == null ? "" : replay.getTags());
                viewHolder.mTextVenue.setText(replay == null ? "" : replay.getVenue());
                viewHolder.mTextPitch.setText(replay == null ? "" : replay.getPitch());
                viewHolder.mTextClipTime.setText(replay == null ? "" : replay.getDate());
                viewHolder.mThumbnailImgView.setTag(viewHolder);
                // The thumbnail is reset to the blue placeholder and made unclickable until the
                // image callback in onResume sets it clickable again.
                viewHolder.mThumbnailImgView.setImageResource(R.mipmap.youtube_video_placeholder_blue_mq);
                viewHolder.mThumbnailImgView.setIsFavourite(replay != null && replay.isFavourite());
                viewHolder.mThumbnailImgView.setIsClaimed(replay != null && replay.isClaimed());
                viewHolder.mThumbnailImgView.setClickable(false);
                // The position is passed along so the callback can tell whether this view still
                // shows this row.
                if (mThumbnailDownloader != null && replay != null) {
                    mThumbnailDownloader.requestImage(viewHolder.mThumbnailImgView, replay.getMediumQualityThumbnailURL(), position);
                }
                // Tapping a thumbnail records the scroll position and highlights that row, so both
                // are restored when the list comes back from the player.
                viewHolder.mThumbnailImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        // Save current view before getting position
                        int position = viewHolder.mListPosition;
                        View topView = getListView().getChildAt(0);
                        mListFirstVisiblePosition = getListView().getFirstVisiblePosition();
                        mListTopOffset = (topView == null ? 0 : topView.getTop() - getListView().getPaddingTop());
                        mListSelectedPosition = viewHolder.mListPosition;
                        WebReplay replay = findWebReplay(position);
                        if (replay != null) {
                            String videoURL = replay.getVideoURL();
                            // The user setting for an external player wins. Otherwise a URL
                            // containing "?rel=0" opens in the YouTube player, and any other URL
                            // is streamed by the video player.
                            if (AppSettings.getUseExternalYouTubePlayer(getActivity())) {
                                LaunchURL.launch(getActivity(), videoURL);
                            } else if (videoURL.contains("?rel=0")) {
                                YouTubePlayerActivity.playVideo(getActivity(), videoURL);
                            } else {
                                VideoPlayerActivity.playVideoStream(getActivity(), videoURL);
                            }
                        }
                    }
                });
                viewHolder.mFaveImgBtn.setTag(viewHolder);
                // Favouriting toggles the row's current state: a row shown as favourite is
                // un-favourited.
                viewHolder.mFaveImgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        long clipId = viewHolder.mClipId;
                        // The replay captured here is the one this getView call drew; the listener
                        // is set again on every call, so it matches the row that was tapped.
                        FavouriteClipListTask task = new FavouriteClipListTask(mToken, clipId, !viewHolder.mIsFavourite,replay,viewHolder.mThumbnailImgView);
                        task.execute();
                    }
                });
                viewHolder.mClaimButton.setTag(viewHolder);
                // Claiming toggles the same way as favouriting, using the holder's claimed flag.
                viewHolder.mClaimButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        long clipId = viewHolder.mClipId;
                        ClaimClipListTask task = new ClaimClipListTask(mToken, clipId, !viewHolder.mIsClaimed, replay, viewHolder.mThumbnailImgView);
                        task.execute();
                    }
                });
                // The caption offers the opposite of the current state, for example "unclaim" on a
                // claimed clip.
                viewHolder.mClaimButton.setText(replay == null ? R.string.caption_claim : replay.isClaimed() ? R.string.caption_unclaim : R.string.caption_claim);
                viewHolder.mTagButton.setTag(viewHolder);
                // Tags are typed in a dialog; the clip id is fixed when the button is tapped,
                // before the dialog opens.
                viewHolder.mTagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Tag Button: onClick()");
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        final long clipId = viewHolder.mClipId;
                        final EditText input = new EditText(getActivity());
                        input.setHint(R.string.tag_dlg_hint);
                        input.setText("");
                        final AlertDialog tagDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.tag_dlg_title)
                                .setMessage(R.string.tag_dlg_message)
                                .setView(input)
                                .setPositiveButton(R.string.tag_dlg_positive, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Editable value = input.getText();
                                        // The typed text is passed through MarFormatter before it
                                        // is sent; a successful tag makes TagClipListTask refresh
                                        // the whole list.
                                        String tags = MarFormatter.formatTags(value.toString());
                                        TagClipListTask task = new TagClipListTask(mToken, clipId, tags);
                                        task.execute();
                                    }
                                })
                                .setNegativeButton(R.string.tag_dlg_negative, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel
                                    }
                                })
                                .create();
                        tagDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // In order to programmatically set the text colour of the title, the buttons, or really anything else in the AlertDialog
                                // all you need to do is get hold a reference to the views and change the attribute.
                                // To update buttons or anything else, perform those actions in the following callback:
                                tagDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                tagDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                            }
                        });
                        tagDialog.show();
                    }
                });
                // Shares the clip's video URL as plain text through the system chooser; a row
                // whose page has not loaded shares nothing.
                viewHolder.mShareButton.setTag(viewHolder);
                viewHolder.mShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Share button clicked!");

                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        int position = viewHolder.mListPosition;
                        WebReplay replay = findWebReplay(position);
                        if (replay != null) {
                            CharSequence shareTitle = getResources().getText(R.string.share_title);
                            CharSequence subject = getResources().getText(R.string.share_subject).toString();
                            String text = replay.getVideoURL();

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                            // From Lollipop, the share goes to a new document; on older versions
                            // it is cleared when the task is reset.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // Lollipop and later
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            } else {  // lower than lollipop
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            }
                            startActivity(Intent.createChooser(intent, shareTitle));
                        }
                    }
                });
            }
            return rowView;
        }

        private WebReplay findWebReplay(int position) {
            // Finds the page of the position, then a slot already holding that page, checking slot
            // 0 first. With pages {0, 1, -1} and position 45, the page is 2, so the distances are
            // 2, 1 and 3. No slot matches, so the farthest slot, 2, is reused.
            Log.d(TAG, "findWebSession(position=" + position + ")");
            int page = position / ITEMS_PER_PAGE;
            int slot = 0;
            int d0 = Math.abs(page - mPage[0]);
            int d1 = Math.abs(page - mPage[1]);
            int d2 = Math.abs(page - mPage[2]);
            Log.d(TAG, "requiredPage = " + page);
            Log.d(TAG, "d0 = " + d0);
            Log.d(TAG, "d1 = " + d1);
            Log.d(TAG, "d2 = " + d2);
            WebReplay replay = null;
            // When a page was asked for but has not arrived, its slot's page already matches.
            // Calls for that page then return null without queuing the request again.
            if (d0 == 0) {
                //Find replay
                if (mReplayListResult[slot] != null) {
                    replay = mReplayListResult[slot].getReplay(position - (mPage[slot] * ITEMS_PER_PAGE));
                }
            } else if (d1 == 0) {
                //Find replay
                slot = 1;
                if (mReplayListResult[slot] != null) {
                    replay = mReplayListResult[slot].getReplay(position - (mPage[slot] * ITEMS_PER_PAGE));
                }
            } else if (d2 == 0) {
                //Find replay
                slot = 2;
                if (mReplayListResult[slot] != null) {
                    replay = mReplayListResult[slot].getReplay(position - (mPage[slot] * ITEMS_PER_PAGE));
                }
            } else {
                // Determine less useful slot
                if (d1 > d2) {
                    // With pages {0, 1, 2} and page 3 wanted, the distances are 3, 2 and 1. Since
                    // d1 > d2 and d0 > d1, slot 0 is replaced. On equal distances, slot 0 is
                    // picked only when strictly farther.
                    slot = (d0 > d1 ? 0 : 1);
                } else {
                    slot = (d0 > d2 ? 0 : 2);
                }
                // Request Slot[n] for page
                mPage[slot] = page;
                mReplayListResult[slot] = null;
                mJsonReplayList[slot] = null;
                // While paused there is no downloader. onResume then finds the slot without rows
                // and frees it, so the page is asked for again.
                if (mThumbnailDownloader != null) {
                    mThumbnailDownloader.requestClips(mToken, mSessionId, page, ITEMS_PER_PAGE, slot);
                }
            }
            return replay;
        }
    }

    // ------------------------------------------------
    // AsyncTasks
    // ------------------------------------------------
    private class TagClipListTask extends SimpleTask {
        /**
         * onProcess stores the server response and onFinish reads it, so onFinish relies on
         * onProcess having run first.
         */
        private static final String TAG = "TagClipListTask";
        private final String mToken;
        private final long mClipId;
        private final String mTags;
        private WebHttpResponse mHttpResponse;

        public TagClipListTask(String token, long clipId, String tags) {
            super(getActivity(),"Updating...");
            mToken = token;
            mClipId = clipId;
            mTags = tags;
            mHttpResponse = null;
        }

        @Override
        protected void onStart() {
            Log.d(TAG,"TagClipListTask.onPreExecute");
        }

        @Override
        protected void onProcess() {
            mHttpResponse = WebAPI.tagClip(mToken,mTags,mClipId);
        }

        @Override
        protected void onFinish() {
            // On success, the list reloads from page 0, so the new tags are shown from fresh
            // server data.
            if (mHttpResponse.isResponseCodeOK()) {
                refresh();
            }
        }
    }

    /**
     * Stores the thumbnail view and the replay of the tapped row, so that a successful claim can
     * update both without reloading.
     */
    private class ClaimClipListTask extends SimpleTask {
        private final String TAG = "ClaimClipListTask";
        private String mToken;
        private long mClipId;
        private boolean mMakeClaim;
        private WebReplay mReplay;
        private ClipThumbnailView mThumbnailImgView;
        private WebHttpResponse mHttpResponse;

        public ClaimClipListTask(String token, long clipId, boolean makeClaim, WebReplay replay, ClipThumbnailView thumbnailImgView) {
            super(getActivity(),"Updating...");
            mToken = token;
            mClipId = clipId;
            mMakeClaim = makeClaim;
            mReplay = replay;
            mThumbnailImgView = thumbnailImgView;
            mHttpResponse = null;
        }

        @Override
        protected void onStart() {
            Log.d(TAG,"ClaimClipListTask.onPreExecute");
        }

        @Override
        protected void onProcess() {
            mHttpResponse = WebAPI.claimClip(mToken,mClipId,mMakeClaim);
        }

        @Override
        protected void onFinish() {
            if (mHttpResponse.isResponseCodeOK()) {
                // The view may have been recycled for another clip while the request ran; only a
                // view still showing this clip id is updated.
                ViewHolder viewHolder = (ViewHolder)mThumbnailImgView.getTag();
                if (viewHolder.mClipId == mClipId) {
                    mThumbnailImgView.setIsClaimed(mMakeClaim);
                    viewHolder.mIsClaimed = mMakeClaim;
                    viewHolder.mClaimButton.setText(mMakeClaim ? R.string.caption_unclaim : R.string.caption_claim);
                }
                // The cached replay is updated too, so the row keeps the new state when getView
                // draws it again.
                if (mReplay != null && mReplay.getClipId() == mClipId) {
                    mReplay.setClaimed(mMakeClaim);
                }
            }
        }
    }

    /**
     * Works like ClaimClipListTask but for the favourite flag, and has no caption to update.
     */
    private class FavouriteClipListTask extends SimpleTask {
        private final String TAG = "FavouriteClipListTask";
        private String mToken;
        private long mClipId;
        private boolean mMakeFavourite;
        private WebReplay mReplay;
        private ClipThumbnailView mThumbnailImgView;
        private WebHttpResponse mHttpResponse;

        public FavouriteClipListTask(String token, long clipId, boolean makeFavourite, WebReplay replay, ClipThumbnailView thumbnailImgView) {
            super(getActivity(),"Updating...");
            mToken = token;
            mClipId = clipId;
            mMakeFavourite = makeFavourite;
            mReplay = replay;
            mThumbnailImgView = thumbnailImgView;
            mHttpResponse = null;
        }

        @Override
        protected void onStart() {
            Log.d(TAG,"FavouriteClipListTask.onPreExecute");
        }

        @Override
        protected void onProcess() {
            mHttpResponse = WebAPI.favouriteClip(mToken,mClipId,mMakeFavourite);
        }

        @Override
        protected void onFinish() {
            if (mHttpResponse.isResponseCodeOK()) {
                ViewHolder viewHolder = (ViewHolder)mThumbnailImgView.getTag();
                // As with claims, the id check keeps a recycled row from showing another clip's
                // favourite mark.
                if (viewHolder.mClipId == mClipId) {
                    mThumbnailImgView.setIsFavourite(mMakeFavourite);
                    viewHolder.mIsFavourite = mMakeFavourite;
                }
               if (mReplay != null && mReplay.getClipId() == mClipId) {
                    mReplay.setFavourite(mMakeFavourite);
                }
            }
        }
    }

    // ------------------------------------------------
    // onClicks
    // ------------------------------------------------
    public void chooseImage(boolean hasCameraPermission) {
        // The target file is in the shared Pictures folder and is named after the session.
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // For session 42 the name is "my_action_replay_session_42_image.jpg". The same session
        // always gives the same name, so a later photo of that session uses the same file.
        mRemoteFilename = "my_action_replay_session_"+String.valueOf(mSessionId)+"_image.jpg";

        final File imageFile = new File(picturesDir, mRemoteFilename);
        mCameraImageURI = Uri.fromFile(imageFile);
        
        // Create intents
        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Create chooser and add intents
        String title = "Add Photo to Session";
        // The gallery pick is the chooser's main intent; camera apps are added only when the
        // camera permission is held.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, title);
        if (hasCameraPermission) {
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
            // One capture intent is made per activity that can take a photo, each aimed at that
            // component and told to write to mCameraImageURI.
            for (ResolveInfo res : listCam) {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageURI);
                cameraIntents.add(intent);
            }
            // Extra initial intents show the camera apps next to the gallery choices in the same
            // chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        }

        startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Cancelled results, and results for any other request code, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE_REQUEST_CODE) {
            boolean isCamera;
            // No data means the camera wrote to the saved file. Data with no action means a
            // gallery pick. Otherwise the action must equal the capture action to count as the
            // camera.
            if (intentData == null) {
                isCamera = true;
            } else {
                String action = intentData.getAction();
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            // A camera photo uses the address saved by chooseImage; a gallery pick uses the URI
            // the picker returned.
            final Uri selectedImageURI = (isCamera ? mCameraImageURI : (intentData == null ? null : intentData.getData()));

            // Check network
            if (selectedImageURI != null) {
                // Without a network, the user gets a toast and the image is not uploaded; the
                // choice is not kept for later.
                if (!NetConf.isNetworkConnected(getActivity())) {
                    Toast t = Toast.makeText(getActivity(), R.string.toast_check_internet_connection_session_photo, Toast.LENGTH_SHORT);
                    t.show();
                } else {
                    // The upload goes through UploadService with the token, session, image URI and
                    // the file name built in chooseImage.
                    UploadService.startActionUploadSessionPhoto(getActivity(), mToken, mSessionId, selectedImageURI, mRemoteFilename,WebAPI.CATEGORY_HEADLINE);
                }
            }
        }
    }



}
