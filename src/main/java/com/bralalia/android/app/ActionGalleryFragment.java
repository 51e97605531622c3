/*
 * Shows the clips stored in the local database as a scrolling list, where each row has a
 * thumbnail, tags, venue, camera, time and size, plus buttons to play, delete, upload, favourite,
 * claim and share the clip. Every reload goes through refresh, which restarts loader 0;
 * GalleryCursorLoader queries all clips and onLoadFinished builds a new GalleryClipCursorAdapter
 * and scrolls back to the position held in mListFirstVisiblePosition and mListTopOffset. Actions
 * that change data record the scroll position first and then reload, so the list comes back at the
 * same spot. Thumbnails come from a ThumbnailLoader that lives from onResume to onPause. A pending
 * jump path, carried through the state Bundle, is turned into a scroll to and highlight of one
 * clip on resume.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * List fragment that owns the clip loader callbacks and also saves and restores its scroll,
 * selection and jump path through the state Bundle methods of MainActivity.FragmentStateInterface.
 */
public class ActionGalleryFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, MainActivity.FragmentStateInterface {
    private final String TAG = "ActionGalleryFragment";

    /**
     * Bundle keys shared by initialize, saveState and restoreState; all three must use the same
     * keys for state to survive a round trip.
     */
    private static final String KEY_SELECTED_LIST_POSITION = "SelectedListPosition";
    private static final String KEY_LIST_TOP_OFFSET = "ListTopOffset";
    private static final String KEY_LIST_FIRST_VISIBLE_POSITION = "ListFirstVisiblePosition";
    private static final String KEY_JUMP_VIDEO_PATH = "JumpVideoPath";

    /**
     * Cursor row index drawn with the highlight colour in bindView; -1 matches no row, so nothing
     * is highlighted.
     */
    private int mListSelectedPosition = -1;
    /**
     * Pixel offset of the first visible row's top from the list's top padding, passed to
     * setSelectionFromTop; it is zero or negative when that row is partly scrolled off.
     */
    private int mListTopOffset;
    private int mListFirstVisiblePosition;

    /**
     * Created anew in each onResume and quit in onPause, so it is only valid while the fragment is
     * resumed.
     */
    private ThumbnailLoader mThumbnailLoader;

    /**
     * The list's empty view; its text reads "loading" while a query runs and switches to "no clips
     * found" once a load finishes.
     */
    private TextView mEmptyTextView;

    /**
     * Video path of a clip to scroll to and highlight on the next resume; it is set to null as
     * soon as it is used or saved, so the jump happens once.
     */
    private String mJumpVideoPath;

    /**
     * Attached as the tag of the thumbnail, favourite, claim and share views so their click
     * handlers can recover the row's clip, its thumbnail view and its cursor position.
     */
    private class ViewHolder {
        public final GalleryClip mClip;
        public final ClipThumbnailView mClipView;
        public final int mPosition;

        public ViewHolder(final GalleryClip clip, final ClipThumbnailView clipView, final int position) {
            mClip = clip;
            mClipView = clipView;
            mPosition = position;
        }
    }

    /**
     * Loader whose cursor is cast to DatabaseHelper.GalleryClipCursor in onLoadFinished, so
     * queryAllClips must return that cursor type.
     */
    private static class GalleryCursorLoader extends MyCursorLoader {
        public GalleryCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            return DatabaseHelper.get(getContext()).queryAllClips();
        }
    }

    /**
     * Writes the in-memory changes of one clip (favourite, claimed, tags) to the database on a
     * background thread, then redraws the row's overlay flags and reloads the list.
     */
    private class UpdateClipTask extends AsyncTask<Void, Void, Void> {
        private final ViewHolder mViewHolder;

        public UpdateClipTask(final ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the write, capturing the scroll position that the
            // refresh in onPostExecute will restore.
            saveListPosition();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseHelper db = DatabaseHelper.get(getActivity());
            db.updateClip(mViewHolder.mClip);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Redraws the favourite and claimed overlays from the in-memory clip, so the thumbnail
            // updates before the reload finishes.
            mViewHolder.mClipView.setIsFavourite(mViewHolder.mClip.isFavourite());
            mViewHolder.mClipView.setIsClaimed(mViewHolder.mClip.isClaimed());
            Log.d(TAG, "DB Update PostExecute: Tags = " + mViewHolder.mClip.getTags());
            refresh();
        }
    }

    /**
     * Removes the clip's database row and, only if that delete succeeds, its video and thumbnail
     * files under the given base path; the return values of the file deletes are ignored.
     */
    private class DeleteClipTask extends AsyncTask<Void, Void, Void> {
        private final GalleryClip mClip;
        private final String mBasePath;

        public DeleteClipTask(final GalleryClip clip, final String basePath) {
            mClip = clip;
            mBasePath = basePath;
        }

        /**
         * The scroll fields are not updated here, so the reload after a delete returns to whatever
         * position was last recorded.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean success = DatabaseHelper.get(getActivity()).deleteClip(mClip.getClipId());
            if (success) {
                File videoFile = new File(mBasePath + "/" + mClip.get().getVideoFilename());
                videoFile.delete();
                File thumbFile = new File(mBasePath + "/" + mClip.get().getThumbnailFilename());
                thumbFile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            refresh();
        }
    }

    /**
     * Writes the starting state for a new fragment into a Bundle: no highlighted row, list at the
     * top, and an optional path of a clip to jump to, which may be null.
     */
    public static void initialize(Bundle state, String jumpVideoPath) {
        state.putInt(KEY_SELECTED_LIST_POSITION, -1);
        state.putInt(KEY_LIST_TOP_OFFSET, 0);
        state.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, 0);
        state.putString(KEY_JUMP_VIDEO_PATH, jumpVideoPath);
    }

    /**
     * Reads the keys written by initialize or saveState, with defaults that match initialize when
     * a key is absent.
     */
    @Override
    public void restoreState(Bundle state) {
        Log.d(TAG, "restoreState()");
        mListSelectedPosition = state.getInt(KEY_SELECTED_LIST_POSITION, -1);
        mListTopOffset = state.getInt(KEY_LIST_TOP_OFFSET, 0);
        mListFirstVisiblePosition = state.getInt(KEY_LIST_FIRST_VISIBLE_POSITION, 0);
        mJumpVideoPath = state.getString(KEY_JUMP_VIDEO_PATH);
        Log.d(TAG, "mJumpVideoPath = " + mJumpVideoPath);
    }

    /**
     * Captures the current scroll from the list, when there is one, and writes all four values; a
     * null Bundle leaves both the fields and the jump path untouched.
     */
    @Override
    public void saveState(Bundle state) {
        if (state != null) {
            ListView listView = getListView();
            if (listView != null) {
                View itemView = listView.getChildAt(0);
                mListFirstVisiblePosition = listView.getFirstVisiblePosition();
                // getTop is relative to the list, so the padding is subtracted to match
                // setSelectionFromTop; for example a first row at top -30 with padding 10 stores
                // -40 and restores that row 40 pixels above the padding edge.
                mListTopOffset = itemView == null ? 0 : itemView.getTop() - listView.getPaddingTop();
            }
            state.putInt(KEY_SELECTED_LIST_POSITION, mListSelectedPosition);
            state.putInt(KEY_LIST_TOP_OFFSET, mListTopOffset);
            state.putInt(KEY_LIST_FIRST_VISIBLE_POSITION, mListFirstVisiblePosition);
            state.putString(KEY_JUMP_VIDEO_PATH, mJumpVideoPath);
            // After this the jump path lives only in the Bundle, so it fires on the restore that
            // reads it back, not again on this instance.
            mJumpVideoPath = null;          // clear after saving
        }
    }

    /**
     * Records the scroll position and delegates to saveState, which also writes the selection and
     * the jump path.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.d(TAG, "onSaveInstanceState()");
        if (state != null) {
            ListView listView = getListView();
            if (listView != null) {
                View itemView = listView.getChildAt(0);
                mListFirstVisiblePosition = listView.getFirstVisiblePosition();
                mListTopOffset = itemView == null ? 0 : itemView.getTop() - listView.getPaddingTop();
            }
            saveState(state);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores from a saved Bundle when there is one; otherwise it resets only the scroll, keeping
     * any selection or jump path already set through restoreState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        if (state != null) {
            restoreState(state);
        }
        else {
            mListFirstVisiblePosition = 0;
            mListTopOffset = 0;
        }

        // The layout must supply the list and the android.R.id.empty view that ListFragment and
        // mEmptyTextView rely on.
        View rootView = inflater.inflate(R.layout.fragment_action_gallery, parent, false);
        mEmptyTextView = (TextView)rootView.findViewById(android.R.id.empty);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds a new thumbnail loader, since onPause quits the previous one, then starts one reload
     * and listens for upload results until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        mThumbnailLoader = new ThumbnailLoader(new Handler());
        mThumbnailLoader.setImageListener(new ThumbnailLoader.ImageListener() {
            @Override
            public void onImageLoaded(ClipThumbnailView imgView, Bitmap thumbnail) {
                // Skips bitmaps for views that are no longer on screen; otherwise the row's holder
                // supplies the flags drawn over the new bitmap.
                if (imgView.isShown()) {
                    ViewHolder holder = (ViewHolder)imgView.getTag();
                    GalleryClip clip = holder.mClip;

                    imgView.setImageBitmap(thumbnail);
                    imgView.setIsFavourite(clip.isFavourite());
                    imgView.setIsClaimed(clip.isClaimed());
                }
            }
        });

        mThumbnailLoader.start();
        mThumbnailLoader.getLooper();       // sync looper after thread start

        mEmptyTextView.setText(R.string.lbl_loading_clips);

        // The jump path is cleared before the task runs so a later resume does not repeat it;
        // JumpToClipTask ends in refresh, so either branch reloads the list exactly once.
        if (mJumpVideoPath != null) {
            JumpToClipTask task = new JumpToClipTask(mJumpVideoPath);
            mJumpVideoPath = null;
            task.execute();
        }
        else {
            refresh();
        }

        // The action string here must match the one tested in onReceive character for character,
        // or received broadcasts are ignored.
        IntentFilter intentFilter = new IntentFilter("\"com.bralalia.android.app.action.upload_video_result");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Stops broadcast handling and drops any pending thumbnail requests before stopping the loader
     * thread.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

        mThumbnailLoader.clearQueue();
        mThumbnailLoader.quit();
    }

    /**
     * restartLoader with id 0 drops any load in progress and starts a new query; the result
     * arrives in onLoadFinished, which replaces the adapter.
     */
    public void refresh() {
        mEmptyTextView.setText(R.string.lbl_loading_clips);
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Stores the same first-visible position and top offset as saveState, used just before a
     * reload so the list does not jump to the top.
     */
    private void saveListPosition() {
        ListView listView = getListView();
        if (listView != null) {
            View itemView = listView.getChildAt(0);
            mListFirstVisiblePosition = listView.getFirstVisiblePosition();
            mListTopOffset = itemView == null ? 0 : itemView.getTop() - listView.getPaddingTop();
        }
    }

    // LoaderManager.LoaderCallbacks<Cursor> Implementation

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is ever started, so the id and args are not checked.
        return new GalleryCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new adapter is built on each load instead of swapping the cursor into the old one.
        GalleryClipCursorAdapter adapter = new GalleryClipCursorAdapter(getActivity(), (DatabaseHelper.GalleryClipCursor)cursor, mThumbnailLoader);
        setListAdapter(adapter);
        ListView listView = getListView();
        // After a jump these hold the clip's index and offset 0, placing that clip at the top;
        // otherwise they hold the position captured before the reload.
        int targetPosition = mListFirstVisiblePosition;
        int topOffset = mListTopOffset;
        Log.d(TAG, "setSelectionFromTop(targetPosition=" + targetPosition + ", topOffset=" + topOffset + ")");
        if (listView != null) {
            listView.setSelectionFromTop(targetPosition, topOffset);
        }
        // Set only after the load so "loading" shows while the query runs; it is visible only if
        // the cursor turns out to be empty.
        mEmptyTextView.setText(R.string.lbl_no_clips_found);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter so the list stops reading the cursor the loader is about to release.
        setListAdapter(null);
    }

    /**
     * Looks up the list index of the clip with the given video path, then makes that row both
     * highlighted and the first visible one before reloading.
     */
    private class JumpToClipTask extends SimpleTask {
        private String mVideoPath;

        public JumpToClipTask(final String videoPath) {
            mVideoPath = videoPath;
        }

        @Override
        protected void onStart() {

        }

        @Override
        protected void onProcess() {
            if (mVideoPath != null) {
                Log.d(TAG, "Jump to VideoPath = " + mVideoPath);
                DatabaseHelper db = DatabaseHelper.get(getActivity());
                int position = db.getClipIndex(mVideoPath);
                // A negative index means the path was not found; in that case the previous
                // selection and scroll stay and the list still reloads.
                if (position >= 0) {
                    mListSelectedPosition = position;
                    Log.d(TAG, "mListSelectedPosition = " + mListSelectedPosition);
                    // For example, index 12 sets selection 12, first visible 12 and offset 0, so
                    // row 12 is highlighted at the top after the reload.
                    mListFirstVisiblePosition = mListSelectedPosition;
                    mListTopOffset = 0;
                }
            }
        }

        @Override
        protected void onFinish() {
            refresh();
        }
    }

    /**
     * Binds rows of the GalleryClipCursor and wires each row's buttons; it keeps the typed cursor
     * so bindView can read a whole GalleryClip for the current row.
     */
    private class GalleryClipCursorAdapter extends CursorAdapter {
        private final DatabaseHelper.GalleryClipCursor mGalleryClipCursor;
        private final ThumbnailLoader mThumbnailLoader;

        public GalleryClipCursorAdapter(final Context context, final DatabaseHelper.GalleryClipCursor cursor,
                                        final ThumbnailLoader thumbnailLoader) {
            // The false flag turns off automatic requery; reloads are driven only by refresh.
            super(context, cursor, false);
            mGalleryClipCursor = cursor;
            mThumbnailLoader = thumbnailLoader;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.action_gallery_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // CursorAdapter moves the cursor to the row being bound before calling bindView, so
            // the typed cursor reads that same row.
            GalleryClip galleryClip = mGalleryClipCursor.getGalleryClip();
            VideoClip videoClip = galleryClip.get();

            int position = cursor.getPosition();
            // Rows are recycled, so the background is set on every bind, highlighted only for the
            // selected position.
            view.setBackgroundResource(position == mListSelectedPosition ? R.color.web_clips_highlight_colour : R.color.white);

            ClipThumbnailView imgViewThumbnail = (ClipThumbnailView)view.findViewById(R.id.img_clip_thumbnail);
            imgViewThumbnail.setFavouriteBitmap(R.mipmap.sml_fav_icon_transparent);
            imgViewThumbnail.setClaimedBitmap(R.mipmap.sml_claim_icon_transparent);
            // Clears the flags left by a recycled row; the thumbnail listener draws the real flags
            // when the bitmap arrives.
            imgViewThumbnail.setIsFavourite(false);
            imgViewThumbnail.setIsClaimed(false);

            TextView tvTags = (TextView)view.findViewById(R.id.tv_tags);

            // A new holder is made per bind so its clip and position always match the row
            // currently shown in this view.
            final ViewHolder viewHolder = new ViewHolder(galleryClip, imgViewThumbnail, position);
            imgViewThumbnail.setTag(viewHolder);

            String tags = galleryClip.getTags();
            if (tags != null && !tags.isEmpty()) {
                tvTags.setText(tags);
                tvTags.setVisibility(View.VISIBLE);
            }
            else {
                tvTags.setVisibility(View.GONE);
            }

            TextView tvVenue = (TextView)view.findViewById(R.id.tv_venue);
            tvVenue.setText(videoClip.getVenueName());

            TextView tvCameraID = (TextView)view.findViewById(R.id.tv_camera_id);
            // Rows whose venue is "PhoneCam" show group then name; all others show name at group.
            if (videoClip.getVenueName().equals("PhoneCam"))
                tvCameraID.setText(videoClip.getPitchCamGroup() + " " + videoClip.getPitchCamName());
            else
                tvCameraID.setText(videoClip.getPitchCamName() + " @ " + videoClip.getPitchCamGroup());

            TextView tvTimestamp = (TextView)view.findViewById(R.id.tv_clip_timestamp);
            tvTimestamp.setText(MarFormatter.formatTimestamp(videoClip.getTimestamp()));

            TextView tvFileSize = (TextView)view.findViewById(R.id.tv_clip_size);
            tvFileSize.setText("Size: " + MarFormatter.formatFileSize(videoClip.getFileSize()));

            ImageButton deleteClipButton = (ImageButton)view.findViewById(R.id.img_btn_clip_delete);
            deleteClipButton.setTag(galleryClip);

            String thumbFilename = videoClip.getThumbnailFilename();
            // Clip file names are stored relative to the app's external files directory, so every
            // path is built from this base plus "/".
            String basePath = context.getExternalFilesDir(null).getPath();
            String thumbPathname = basePath + "/" + thumbFilename;
            mThumbnailLoader.requestImage(imgViewThumbnail, thumbPathname);

            imgViewThumbnail.setImageResource(R.mipmap.video_placeholder);
            // Records scroll, selected row and the clip's video path before starting the player,
            // so returning to the fragment jumps back to and highlights the clip that was played.
            imgViewThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder)view.getTag();
                    GalleryClip clip = viewHolder.mClip;
                    VideoClip videoClip = clip.get();
                    String videoFilename = videoClip.getVideoFilename();
                    String basePath = view.getContext().getExternalFilesDir(null).getPath();
                    String videoPathname = basePath + "/" + videoFilename;

                    // Save position in list
                    View itemView = getListView().getChildAt(0);
                    mListFirstVisiblePosition = getListView().getFirstVisiblePosition();
                    mListTopOffset = itemView == null ? 0 : itemView.getTop() - getListView().getPaddingTop();
                    mListSelectedPosition = viewHolder.mPosition;

                    mJumpVideoPath = videoClip.getVideoPath();

                    // The user setting chooses between an external player and the app's own player
                    // activity.
                    if (AppSettings.getUseExternalVideoPlayer(getActivity())) {
                        ExternalVideoPlayer.playVideoFile(getActivity(), videoPathname);
                    }
                    else {
                        VideoPlayerActivity.playVideoFile(getActivity(), videoPathname);
                    }
                }
            });

            // Deletes only after the user confirms in a dialog; the negative button just cancels
            // the dialog.
            deleteClipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The view here is the delete button, whose tag was set to
                                    // this row's GalleryClip in bindView.
                                    deleteClip(view);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    };

                    final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.caption_delete_clip_title)
                            .setMessage(R.string.caption_delete_clip_message)
                            .setPositiveButton(R.string.lbl_delete_clip_yes, dialogClickListener)
                            .setNegativeButton(R.string.lbl_delete_clip_no, dialogClickListener)
                            .create();

                    // The dialog's buttons are only reachable after it is shown, so their text
                    // colour is set in the show listener.
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        }
                    });

                    confirmDialog.show();
                }
            });

            // The upload button has three states: uploaded opens the online copy, uploading is
            // shown but disabled, and anything else offers an upload.
            Button uploadButton = (Button)view.findViewById(R.id.btn_upload_clip);
            if (galleryClip.isUploaded()) {
                uploadButton.setText(R.string.caption_view_clip_online);
                uploadButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_cloud_done_white_24dp, 0,0,0);
                uploadButton.setEnabled(true);
            }
            else if (galleryClip.isUploading()) {
                uploadButton.setText(R.string.caption_upload_in_progress);
                uploadButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_cloud_queue_white_24dp, 0,0,0);
                uploadButton.setEnabled(false);
            }
            else {
                uploadButton.setText(R.string.caption_upload_clip);
                uploadButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_cloud_upload_white_24dp, 0,0,0);
                uploadButton.setEnabled(true);
            }
            uploadButton.setTag(galleryClip);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Checks run in order: an uploaded clip opens its URL, then login, then
                    // network; only when all pass is the tag prompt shown.
                    final GalleryClip clip = (GalleryClip)view.getTag();
                    if (galleryClip.isUploaded())
                        WebViewActivity.launchURL(getActivity(), clip.getUploadURL());
                    else if (!AppSettings.isUserLoggedIn(getActivity())) {
                        Toast.makeText(getActivity(), R.string.toast_upload_not_logged_in, Toast.LENGTH_SHORT).show();
                    }
                    else if (!NetConf.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.toast_check_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        final EditText input = new EditText(getActivity());
                        input.setHint(R.string.tag_dlg_hint);
                        input.setText(clip.getTags());

                        final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.upload_dialog_title)
                                .setMessage(R.string.upload_dialog_message)
                                .setView(input)
                                .setPositiveButton(R.string.upload_dialog_positive, new DialogInterface.OnClickListener() {
                                    // Tags are set on the clip in memory before uploadClip, so the
                                    // service receives them, and then UpdateClipTask writes them
                                    // to the database and reloads.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Editable value = input.getText();
                                        String tags = value.toString();
                                        clip.setTags(tags);
                                        uploadClip(view.getContext(), clip);
                                        UpdateClipTask task = new UpdateClipTask(viewHolder);
                                        task.execute();
                                    }
                                }).setNegativeButton(R.string.upload_dialog_negative, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();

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

            ImageButton faveImageButton = (ImageButton)view.findViewById(R.id.img_btn_make_favorite_clip);

            faveImageButton.setTag(viewHolder);
            // Flips the favourite flag in memory and persists it; the overlay updates in the
            // task's onPostExecute.
            faveImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder holder = (ViewHolder)view.getTag();
                    final boolean isFavourite = !viewHolder.mClip.isFavourite();
                    viewHolder.mClip.setFavourite(isFavourite);
                    UpdateClipTask task = new UpdateClipTask(holder);
                    task.execute();
                }
            });

            final Button claimButton = (Button) view.findViewById(R.id.img_btn_claim_clip);
            claimButton.setTag(viewHolder);
            claimButton.setText(viewHolder.mClip.isClaimed()
                    ? R.string.caption_unclaim
                    : R.string.caption_claim);
            // The label is flipped at once while the database write and the overlay update follow
            // in UpdateClipTask.
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder holder = (ViewHolder)view.getTag();
                    final boolean isClaimed = !viewHolder.mClip.isClaimed();
                    viewHolder.mClip.setClaimed(isClaimed);
                    claimButton.setText(viewHolder.mClip.isClaimed()
                            ? R.string.caption_unclaim
                            : R.string.caption_claim);
                    UpdateClipTask task = new UpdateClipTask(holder);
                    task.execute();
                }
            });

            ImageButton shareButton = (ImageButton)view.findViewById(R.id.img_btn_share_video_file);
            shareButton.setTag(viewHolder);
            // Shares the clip's video file through a chooser, doing nothing if the file no longer
            // exists.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder)view.getTag();
                    GalleryClip galleryClip = viewHolder.mClip;

                    VideoClip clip = galleryClip.get();

                    String basePath = getActivity().getExternalFilesDir(null).getPath();
                    String pathname = basePath + "/" + clip.getVideoFilename();

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);

                    File videoFile = new File(pathname);
                    if (videoFile.exists()) {
                        CharSequence shareTitle = getResources().getText(R.string.share_title);

                        String subject = "My Action Replay";
                        String body = "\n" +
                            clip.getVenueName() + "\n" +
                            clip.getPitchCamGroup() + "\n" +
                            clip.getPitchCamName() + "\n" +
                            clip.getSessionName() + "\n" +
                            clip.getClipTime();

                        // With tags the subject is "My Action Replay: " plus the tags and the body
                        // goes as text; without tags the body is folded into the subject, so venue
                        // V, group G, name N, session S and time T give "My Action Replay: V G N S
                        // T" with no text extra.
                        String tags = galleryClip.getTags();
                        if (tags != null && !tags.isEmpty()) {
                            subject += (": " + galleryClip.getTags());
                        }
                        else {
                            subject += (":" + body.replace('\n',' '));
                            body = null;
                        }

                        shareIntent.setType("video/mp4");
                        // The stream is a file Uri pointing into the app's external files
                        // directory.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        if (body != null) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }

                        // Records the scroll before leaving for the chooser, so the reload on
                        // resume returns to the same spot.
                        ListView listView = getListView();
                        if (listView != null) {
                            View itemView = listView.getChildAt(0);
                            mListFirstVisiblePosition = listView.getFirstVisiblePosition();
                            mListTopOffset = itemView == null ? 0 : itemView.getTop() - listView.getPaddingTop();
                        }

                        startActivity(Intent.createChooser(shareIntent, shareTitle));
                    }
                }
            });

        }

        /**
         * Marks the clip as uploading in the database, reloads the list so its button shows the
         * in-progress state, and hands the clip's details and full local video path to
         * UploadService.
         */
        private void uploadClip(final Context ctx, final GalleryClip galleryClip) {
            if (NetConf.isNetworkConnected(ctx)) {
                String basePath = ctx.getExternalFilesDir(null).getPath();

                VideoClip videoClip = galleryClip.get();

                DatabaseHelper db = DatabaseHelper.get(ctx);
                int rowsAffected = db.updateClipUploadInProgress(galleryClip.getClipId());
                Log.d(TAG, "Database Updated: rowsAffected=" + rowsAffected);
                // The list is reloaded only when a row was actually marked, but the upload service
                // is started whenever the network is connected.
                if (rowsAffected > 0) {
                    ListView listView = getListView();
                    if (listView != null) {
                        View itemView = listView.getChildAt(0);
                        mListFirstVisiblePosition = listView.getFirstVisiblePosition();
                        mListTopOffset = itemView == null ? 0 : itemView.getTop() - listView.getPaddingTop();
                    }
                    refresh();
                }

                UploadService.startActionUploadVideoClip(ctx,
                    AppSettings.getAuthToken(ctx),
                    galleryClip.getClipId(),
                    galleryClip.getTags(),
                    videoClip.getPitchCamName(),
                    videoClip.getPitchCamGroup(),
                    videoClip.getVenueName(),
                    videoClip.getSessionName(),
                    videoClip.getSessionId(),
                    videoClip.getLocation(),
                    videoClip.getClipTime(),
                    basePath + "/" + videoClip.getVideoFilename(),
                    videoClip.getYouTubeVideoFilename(),
                    videoClip.getVideoPath());
            }
            else {
                Toast.makeText(ctx, R.string.toast_check_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The view is the delete button, tagged with its row's GalleryClip in bindView; the base
         * path is taken now, on the UI thread, for DeleteClipTask.
         */
        private void deleteClip(final View view) {
            GalleryClip clip = (GalleryClip)view.getTag();

            String basePath = view.getContext().getExternalFilesDir(null).getPath();

            final DeleteClipTask task = new DeleteClipTask(clip, basePath);
            task.execute();
        }
    }

    /**
     * On an upload result broadcast it records the scroll and reloads, so the row's upload button
     * reflects the new state; no extras are read from the intent.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("\"com.bralalia.android.app.action.upload_video_result")) {
                ListView listView = getListView();
                if (listView != null) {
                    View itemView = listView.getChildAt(0);
                    mListFirstVisiblePosition = listView.getFirstVisiblePosition();
                    mListTopOffset = itemView == null ? 0 : itemView.getTop() - listView.getPaddingTop();
                }
                refresh();
            }
        }
    };
}
