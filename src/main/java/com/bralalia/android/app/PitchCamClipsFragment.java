package com.bralalia.android.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the clips on a My Action Replay box, shows their download, favourite and claimed state,
 * and starts playback, downloads and deletions.
 */
public class PitchCamClipsFragment extends ListFragment implements MainActivity.FragmentStateInterface
{
	private static final String TAG = "PitchCamClipsFragment";	// Log tag

	// Keys for savedInstanceState:
	private static final String KEY_MAR_IP_ADDRESS = "MarIPAddress";
	private static final String KEY_SELECTED_CLIP_ID = "SelectedClipId";
	private static final String KEY_LIST_TOP_OFFSET	= "ListTopOffset";
	private static final String KEY_LIST_POSITION = "ListPosition";

	// Enum to describe the state of the clip download/cache operation
	private static enum DownloadState { NOT_DOWNLOADED, DOWNLOAD_IN_PROGRESS, DOWNLOADED }

	private static final int INITIAL_LIST_CAPACITY = 16;
	private static final String DEFAULT_SELECTED_CLIP_ID = "//NO_CLIP_SELECTED";

	// The maximum length of time that two consecutive clicks of the "delete" button can be in order to invoke the delete operation
	private static final long DELETE_TRIGGER_MAX_INTERVAL = 500L;	// ms
	/**
	 * Each of these clicks must follow the previous one within DELETE_TRIGGER_MAX_INTERVAL.
	 */
	private static final int DELETE_TRIGGER_MIN_CLICKS = 3;			// Number of consecutive clicks within the above interval needed to invoke the delete operation
	private MarUnit mMarUnit = null;
	private TextView mEmptyTextView;
	private TextView mCreationActionReplayTextView;
	private ImageButton mCreateActionReplayButton;
	private ImageButton mRefreshClipListButton;
	private ImageButton mGotoAutoTags;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private String mMarIPAddress;
	private String mSelectedClipId = DEFAULT_SELECTED_CLIP_ID;
	private int mListTopOffset;
	private int mListPosition;
	private boolean mRefreshInProgress;
	private FetchClipListTask mTask;

	private ProgressDialog mProgressDialog;		// The dialog shown while a clip is being downloaded
	private DatabaseHelper mDatabaseHelper;
	private final List<ClipState> mClipState = new ArrayList<ClipState>(INITIAL_LIST_CAPACITY);

	// The following is used to update the "thumbnail" view
	private ThumbnailDownloader mThumbnailDownloader;

	// The File Downloader
	private FileDownloader mFileDownloader;

	// Callbacks interface that all activities using this fragment must implement.
	private NavigationDrawerFragment.NavigationDrawerCallbacks mNavigationDrawerCallback;

	/**
	 * Per-row state kept parallel to the clip list. It is indexed by list position and rebuilt on
	 * each fetch.
	 */
	private class ClipState
	{
		public DownloadState mDownloadState;
		public boolean mIsFavourite;
		public boolean mIsClaimed;

		public ClipState(DownloadState state, boolean isFavourite, boolean isClaimed)
		{
			mDownloadState = state;
			mIsFavourite = isFavourite;
			mIsClaimed = isClaimed;
		}
	}

	/**
	 * Caches a row's views. mListPosition is updated whenever the row is rebound, and the delete
	 * fields count the clicks on the clip-source image.
	 */
	private class ViewHolder
	{
		int mListPosition;
		int mDeleteClickCounter;
		Timer mLastDeleteClickTimer;
		TextView mTVTags;
		TextView mTVVenue;
		TextView mTVCameraID;
		TextView mTVTimestamp;
		TextView mTVFileSize;
		ClipThumbnailView mThumbnailImgView;
		Button mDownloadButton;
		ImageButton mFaveImgBtn;
		Button mClaimBtn;
		ImageView mImageClipSource;
	}

	@Override
	public void restoreState(Bundle inState)
	{
		if (inState != null)
		{
			// Restore the configuration of this fragment from the saved state:
			mMarIPAddress = inState.getString(KEY_MAR_IP_ADDRESS);
			mSelectedClipId = inState.getString(KEY_SELECTED_CLIP_ID);

			// The fallback keeps the selected id non-null, so the equals() comparisons against
			// clip paths never see null.
			if (mSelectedClipId == null)
			{
				mSelectedClipId = DEFAULT_SELECTED_CLIP_ID;
			}

			// These are used to "restore" the vertical scroll/position of the ListView:
			mListTopOffset = inState.getInt(KEY_LIST_TOP_OFFSET, 0);
			mListPosition = inState.getInt(KEY_LIST_POSITION, 0);

			Log.d(TAG, "restoreState()");
			Log.d(TAG, "mSelectedClipId=" + mSelectedClipId);
			Log.d(TAG, "mListPosition=" + mListPosition);
			Log.d(TAG, "mListTopOffset=" + mListTopOffset);
		}
	}

	@Override
	public void saveState(Bundle outState)
	{
		if (outState != null)
		{
			Log.d(TAG, "saveState()");

			// Perform the following so that we can restore the ListView position to the correct location
			// when the Fragment is re-created.
			mListPosition = mListView.getFirstVisiblePosition();
			Log.d(TAG, "mListPosition=" + mListPosition);

			View v = mListView.getChildAt(0);
			// The offset is negative when the first row is partly scrolled off. For example, a
			// child top of -40 with padding 0 gives -40, which setSelectionFromTop restores
			// exactly.
			mListTopOffset = (v == null) ? 0 : v.getTop() - mListView.getPaddingTop();

			Log.d(TAG, "Offset=" + mListTopOffset);

			// Remember configuration for this fragment:
			outState.putString(KEY_MAR_IP_ADDRESS, mMarIPAddress);
			outState.putString(KEY_SELECTED_CLIP_ID, mSelectedClipId);
			outState.putInt(KEY_LIST_TOP_OFFSET, mListTopOffset);
			outState.putInt(KEY_LIST_POSITION, mListPosition);

			Log.d(TAG, "mSelectedClipId=" + mSelectedClipId);
			Log.d(TAG, "mListTopOffset=" + mListTopOffset);
		}
	}

	/**
	 * Writes into a bundle that restoreState reads later. With reset, the selection and scroll are
	 * cleared so the new box's list starts at the top with nothing highlighted.
	 */
	public void setMarIPAddress(Bundle outState, String marIPAddress, boolean reset)
	{
		if (outState != null)
		{
			outState.putString(KEY_MAR_IP_ADDRESS, marIPAddress);

			if (reset)
			{
				outState.putString(KEY_SELECTED_CLIP_ID, DEFAULT_SELECTED_CLIP_ID);
				outState.putInt(KEY_LIST_TOP_OFFSET, 0);
				outState.putInt(KEY_LIST_POSITION, 0);
			}
		}
	}
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		restoreState(savedInstanceState);

		mDatabaseHelper = DatabaseHelper.get(getActivity());

		// An address from the saved state takes priority. The primary address is used only when
		// none was saved.
		if (mMarIPAddress == null)
		{
			// No My Action Replay address has been specified, so just use whatever is set as the primary MAR address.
			Log.d(TAG, "MAR IP address not defined - using primary!");

			mMarIPAddress = NetConf.getPrimaryMarAddress(getActivity());
		}
	}


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.fragment_pitch_cam_clips, container, false);

		mGotoAutoTags = (ImageButton) v.findViewById(R.id.btn_goto_auto_tags);
		mGotoAutoTags.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mNavigationDrawerCallback.jumpToAutoTags();
			}
		});


		mEmptyTextView = (TextView) v.findViewById(android.R.id.empty);
		mCreateActionReplayButton = (ImageButton) v.findViewById(R.id.btn_create_action_replay);
		mCreationActionReplayTextView = (TextView) v.findViewById(R.id.tv_create_action_replay);
		mRefreshClipListButton = (ImageButton) v.findViewById(R.id.img_btn_refresh_cam_list);

		mRefreshClipListButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mSelectedClipId = DEFAULT_SELECTED_CLIP_ID;
				mListTopOffset = 0;
				mListPosition  = 0;

				refresh();
			}
		});

		mCreateActionReplayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HitTheButtonTask task = new HitTheButtonTask();
				task.execute();
			}
		});

		mCreationActionReplayTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HitTheButtonTask task = new HitTheButtonTask();
				task.execute();
			}
		});

		mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);

		mListView = (ListView)v.findViewById(android.R.id.list);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Create a background thread that will be used to manage the downloading of MAR videos
		// and JPG thumbnails.
		mFileDownloader = new FileDownloader(mDatabaseHelper, new Handler());
		mFileDownloader.setFileListener(new FileDownloader.FileListener()
		{
			@Override
			public void onFileDownloaded(String pathname, DownloadInfo info)
			{
				int listPosition = info.getListPosition();
				// The downloader stores the clip only once its whole file is written, so a failed
				// download finds no record and its row goes back to "Download".
				boolean downloaded = (mDatabaseHelper.selectClip(info.getVideoClip().getVideoPath()) != null);

				if (isVisible())
				{
					ListView listView = getListView();
					int first = listView.getFirstVisiblePosition();
					// The child index is relative to the first visible row. It is null when the
					// row is off screen, and the row then picks up the new state from mClipState
					// when it is next bound.
					View view = listView.getChildAt(listPosition - first);

					if (view != null)
					{
						Button button = (Button) view.findViewById(R.id.btn_download_clip);

						button.setText(downloaded ? R.string.caption_downloaded : R.string.caption_download_clip);
						button.setEnabled(true);

						ImageButton faveImgBtn = (ImageButton)view.findViewById(R.id.img_btn_make_favorite_clip);
						faveImgBtn.setEnabled(true);

						Button claimBtn = (Button)view.findViewById(R.id.btn_claim_clip);
						claimBtn.setEnabled(true);

						claimBtn.setText(downloaded && info.getClaim() ? R.string.caption_unclaim : R.string.caption_claim);

						ClipThumbnailView imgThumb = (ClipThumbnailView)view.findViewById(R.id.img_clip_thumbnail);

						imgThumb.setClickable(true);
						imgThumb.setIsFavourite(downloaded && info.getFavourite());
						imgThumb.setIsClaimed(downloaded && info.getClaim());

						ImageView imgPlay = (ImageView)view.findViewById(R.id.img_play_icon_overlay);
						imgPlay.setVisibility(downloaded ? View.VISIBLE : View.INVISIBLE);
					}
				}

				// Update the ClipState for this list position to record whether the corresponding video file
				// has been downloaded:
				ClipState clipState = mClipState.get(listPosition);
				if (clipState != null)
				{
					clipState.mDownloadState = downloaded ? DownloadState.DOWNLOADED : DownloadState.NOT_DOWNLOADED;
					clipState.mIsFavourite = downloaded && info.getFavourite();
					clipState.mIsClaimed = downloaded && info.getClaim();
				}

				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			@Override
			public void onFileProgress(int listPosition, int percent)
			{
				if(mProgressDialog != null)
				{
					mProgressDialog.setProgress(percent);
				}
			}
		});
		mFileDownloader.start();
		mFileDownloader.getLooper();	// Get access to background looper object

		// Instantiate and configure the ThumbnailDownloader object. This object will a provide background thread from which
		// thumbnails of Action Replay clips can be downloaded.
		mThumbnailDownloader = new ThumbnailDownloader(this.getActivity(), new Handler(), "pitch-thumb-cache");

		mThumbnailDownloader.setImageListener(new ThumbnailDownloader.ImageListener()
		{
			@Override
			public void onImageDownloaded(ClipThumbnailView imageView, Bitmap bitmap, int position)
			{
				if (isVisible())
				{
					ViewHolder viewHolder = (ViewHolder)imageView.getTag();
					// The view may have been recycled for another row since the request was made.
					// A bitmap for an old position is dropped so it does not overwrite the current
					// clip's thumbnail.
					if (position == viewHolder.mListPosition)
					{
						if (bitmap != null)
						{
							imageView.setImageBitmap(bitmap);
						}
						else
						{
							imageView.setImageResource(R.mipmap.video_placeholder);  // Use a default "placeholder" icon
						}
					}
				}
			}
		});
		mThumbnailDownloader.start();

		// Force the background thread to initialize it's internal message Loopers and Handlers.
		mThumbnailDownloader.getLooper();
		mThumbnailDownloader.waitUntilReady();

		// Fetch the Action Replay clip list from the My Action Replay box:
		refresh();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mTask != null)
		{
			// With cancel(false) the background work may finish, but onPostExecute is not called,
			// so it will not clear mRefreshInProgress.
			mTask.cancel(false);
		}

		// Need to stop the video download and thumbnail download threads
		// whenever the activity is paused. onResume starts new ones.
		if (mFileDownloader != null)
		{
			mFileDownloader.cancel();
			mFileDownloader.clearQueue();
			mFileDownloader.quit();
		}

		if (mThumbnailDownloader != null)
		{
			mThumbnailDownloader.clearQueue();
			mThumbnailDownloader.quit();
		}

		// If there's a dialog on the screen, dismiss it:
		if ((mProgressDialog != null) && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}

		if (mEmptyTextView != null)
		{
			mEmptyTextView.setText(R.string.lbl_no_clips_found);
		}

		// Cleared here because a cancelled fetch never reaches onPostExecute. Without this, the
		// refresh() in the next onResume would be skipped.
		mRefreshInProgress = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Remember instance data for this fragment:
		saveState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mNavigationDrawerCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks)activity;
		}
		catch (ClassCastException e)
		{
			// Rethrown with a message naming the required interface, so a host activity without it
			// fails when attached, not on the first click.
			throw new ClassCastException(activity.toString() + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
		}
	}

	public void refresh()
	{
		// If another fetch operation is not presently in progress, create another
		// task objection and launch that in the background.
		if (!mRefreshInProgress)
		{
			mTask = new FetchClipListTask();
			mTask.execute();
		}
	}

	void setupAdapter()
	{
		if (getActivity() != null)
		{
			CustomListAdapter adapter = new CustomListAdapter(getActivity());
			setListAdapter(adapter);
		}
	}

	public class CustomListAdapter extends BaseAdapter
	{
		private final Context mContext;

		CustomListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			// The list is empty until the first fetch has produced mMarUnit.
			return (mMarUnit == null) ? 0 : mMarUnit.getNumberOfClips();
		}

		@Override
		public Object getItem(int position)
        {
            return (mMarUnit == null) ? null : mMarUnit.getClip(position);
        }

		@Override
		public long getItemId(int position)
        {
			return (mMarUnit == null) ? 0 : position;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final View view;

			if (mMarUnit != null)
			{
				final VideoClip clip;
				final ClipState clipState;

				LayoutInflater inflater =
						(LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

				ViewHolder viewHolder;

				if (convertView == null)
				{
					view = inflater.inflate(R.layout.pitch_cam_clip_list_item, parent, false);
					viewHolder = new ViewHolder();

					viewHolder.mListPosition = position;
					viewHolder.mDeleteClickCounter = 0;
					viewHolder.mLastDeleteClickTimer = new Timer();

					// The following statement locates the Views within the the reusable list entry.
					viewHolder.mTVTags = (TextView)view.findViewById(R.id.tv_clip_tags);
					viewHolder.mTVVenue = (TextView) view.findViewById(R.id.tv_venue);
					viewHolder.mTVCameraID = (TextView) view.findViewById(R.id.tv_camera_id);
					viewHolder.mTVTimestamp = (TextView) view.findViewById(R.id.tv_clip_timestamp);
					viewHolder.mTVFileSize = (TextView) view.findViewById(R.id.tv_clip_size);
					viewHolder.mThumbnailImgView = (ClipThumbnailView) view.findViewById(R.id.img_clip_thumbnail);

					viewHolder.mDownloadButton = (Button) view.findViewById(R.id.btn_download_clip);
					viewHolder.mFaveImgBtn = (ImageButton) view.findViewById(R.id.img_btn_make_favorite_clip);
					viewHolder.mClaimBtn = (Button) view.findViewById(R.id.btn_claim_clip);
					viewHolder.mImageClipSource = (ImageView)view.findViewById(R.id.img_clip_source);

					viewHolder.mThumbnailImgView.setFavouriteBitmap(R.mipmap.sml_fav_icon_transparent);
					viewHolder.mThumbnailImgView.setClaimedBitmap(R.mipmap.sml_claim_icon_transparent);

					view.setTag(viewHolder);	// - so that we can access the viewHolder object as an argument in an event handler
				}
				else
				{
					// The view has been reused:
					view = convertView;
					viewHolder = (ViewHolder)view.getTag();
					// Click handlers and the thumbnail callback read mListPosition instead of
					// capturing position, so a recycled row must take its new position here.
					viewHolder.mListPosition = position;

					// Initialize the clip deletion trigger for this view:
					viewHolder.mDeleteClickCounter = 0;
					viewHolder.mLastDeleteClickTimer.stop();
				}

				clipState = mClipState.get(position);
				DownloadState downloadState = clipState.mDownloadState;

				switch (downloadState)
				{
					case NOT_DOWNLOADED :
						viewHolder.mDownloadButton.setText(R.string.caption_download_clip);
						viewHolder.mDownloadButton.setEnabled(true);
						break;

					case DOWNLOAD_IN_PROGRESS :
						viewHolder.mDownloadButton.setText(R.string.caption_download_in_progress);
						viewHolder.mDownloadButton.setEnabled(false);
						break;

					case DOWNLOADED :
						viewHolder.mDownloadButton.setText(R.string.caption_downloaded);
						viewHolder.mDownloadButton.setEnabled(true);
						break;
				}
				view.findViewById(R.id.img_play_icon_overlay).setVisibility(downloadState == DownloadState.DOWNLOADED ? View.VISIBLE : View.INVISIBLE);

				viewHolder.mThumbnailImgView.setIsFavourite(clipState.mIsFavourite);
				viewHolder.mThumbnailImgView.setIsClaimed(clipState.mIsClaimed);

				clip = mMarUnit.getClip(position);

				if (clip == null)
				{
					viewHolder.mTVTags.setText("");
				}
				else
				{
					String tags = clip.getTags();

					if ((tags == null) || tags.isEmpty())
					{
						String sessionName = clip.getSessionName();

						if (sessionName == null)
						{
							viewHolder.mTVTags.setText("");
						}
						else
						{
							viewHolder.mTVTags.setText(sessionName);
						}
					}
					else
					{
						viewHolder.mTVTags.setVisibility(View.VISIBLE);
						viewHolder.mTVTags.setText(tags);
					}
				}

				// If the list position corresponds to the clip that was most recently played, highlight it.
				// Otherwise, set it's background to white.
				view.setBackgroundResource(clip.getVideoPath().equals(mSelectedClipId)
						? R.color.web_clips_highlight_colour
						: R.color.white);

				viewHolder.mTVVenue.setText(clip.getVenueName());
				viewHolder.mTVCameraID.setText(clip.getPitchCamName() + " @ " + clip.getPitchCamGroup());
				viewHolder.mTVTimestamp.setText(MarFormatter.formatTimestamp(clip.getTimestamp()));
				viewHolder.mTVFileSize.setText("Size: " + MarFormatter.formatFileSize(clip.getFileSize()));

				// NB: ViewHolder object must be associated with the buttons and imageviews cached in
				// the ViewHolder object. For convenience this is done by tagging their objects with itself!
				viewHolder.mDownloadButton.setTag(viewHolder);
				viewHolder.mThumbnailImgView.setTag(viewHolder);

				// Set the thumbnail
				viewHolder.mThumbnailImgView.setImageResource(R.mipmap.video_placeholder_green);
				viewHolder.mImageClipSource.setTag(viewHolder);

				viewHolder.mImageClipSource.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Check if the delete trigger has been satisfied, and if it has, display the DeleteClip confirmation
						// dialog, where upon the user can actually delete the clip. Otherwise, return without doing anything.
						ViewHolder viewHolder = (ViewHolder)view.getTag();
						Timer timer = viewHolder.mLastDeleteClickTimer;
						int counter;

						// If the deletion timer has been started, test that it hasn't timed out. Otherwise, reset the deletion counter,
						// indicating that a sequence of clicks on the corresponding clip needs to be detected.
						if (timer.isStarted())
						{
							if (timer.milliseconds() >= DELETE_TRIGGER_MAX_INTERVAL)
							{
								// The timer has timed out, so stop it and reset the delete click counter:
								timer.stop();
								viewHolder.mDeleteClickCounter = 0;
							}
						}
						else
						{
							// The timer is stopped for a fresh holder and for a recycled row, so
							// the first click always counts as 1.
							viewHolder.mDeleteClickCounter = 0;	// Start another sequence of clicks
						}

						// Increment the click counter:
						counter = ++viewHolder.mDeleteClickCounter;

						// Now re-start the timer, which will be used to detect whether the counter has exceeded
						// it's time bound:

						timer.start();

						Log.d(TAG, "mDeleteClickCounter = " + viewHolder.mDeleteClickCounter);

						// If the click counter has satisfied the number of clicks needed to invoke
						// the MAR box Delete Clip operation, reset it and show the confirmation dialog.
						if (counter >= DELETE_TRIGGER_MIN_CLICKS)
						{
							// Reset here so the next click after the dialog starts a new sequence
							// and does not reopen the dialog on its own.
							viewHolder.mDeleteClickCounter = 0;

							// Rather than defining an OnClickListener, here simply define a delegate that can
							// handle it's onClick() method.
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// This listener is replaced on every getView call, so
											// the captured clip is the one currently bound to this
											// row.
											DeleteClipTask task = new DeleteClipTask(clip.getVideoFilename());
											task.execute();
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											dialog.cancel();
											break;
									}
								}
							};

							// Finally create a new Dialog that confirms whether the user really wants to delete the clip.
							final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.caption_delete_clip_title)
							.setMessage(R.string.caption_delete_clip_message)
							.setPositiveButton(R.string.lbl_delete_clip_yes, dialogClickListener)
							.setNegativeButton(R.string.lbl_delete_clip_no, dialogClickListener)
							.create();

							confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
							{
								public void onShow(DialogInterface dialog)
								{
									confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
									confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
								}
							});

							confirmDialog.show();
						}
					}
				});

				// Post a task to the ThumbnailDownloader object that will load the thumbnail image.
				String thumbnailURL = "http://" + mMarIPAddress + clip.getThumbnailPath();
				mThumbnailDownloader.requestImage(viewHolder.mThumbnailImgView, thumbnailURL, position);

				// Setup the "download" button associated with this list item so that it can
				// download the corresponding video file:
				viewHolder.mDownloadButton.setOnClickListener(new View.OnClickListener()
				{
					@TargetApi(11)
					@Override
					public void onClick(View v)
					{
						ViewHolder holder = (ViewHolder)v.getTag();
						int position = holder.mListPosition;

						ClipState clipState = mClipState.get(position);
						DownloadState downloadState = clipState.mDownloadState;

						switch (downloadState)
						{
							case NOT_DOWNLOADED:
								startDownload(holder, false, false);
								break;

							case DOWNLOADED:
							{
								// Launch the Action Gallery fragment:
								if (mNavigationDrawerCallback != null)
								{
									String videoPath = null;
									VideoClip clip = mMarUnit.getClip(position);

									if (clip != null)
									{
										videoPath = clip.getVideoPath();
										mSelectedClipId = videoPath;

										// The scroll position is recorded before leaving so the
										// list can return to this row.
										mListPosition = mListView.getFirstVisiblePosition();
										View firstChild = mListView.getChildAt(0);
										mListTopOffset = (firstChild == null) ? 0 : firstChild.getTop() - mListView.getPaddingTop();
									}

									mNavigationDrawerCallback.jumpToActionGallery(videoPath);
								}
								break;
							}
						}
					}
				});

				viewHolder.mThumbnailImgView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Play the video associated with the thumbnail image clicked by the user.
						ViewHolder holder = (ViewHolder) v.getTag();
						int position = holder.mListPosition;

						VideoClip clip = mMarUnit.getClip(position);
						String videoFilename = clip.getVideoFilename();
						String videoPath = clip.getVideoPath();
						boolean useExternalVideoPlayer = AppSettings.getUseExternalVideoPlayer(getActivity());

						// Query the appropriate clip state object to see whether or not the video is already cached locally.
						// If it is then play it from there, otherwise playback the video direct from the network.

						ClipState clipState = mClipState.get(position);

						// Keep a reference to the Action Replay that we are about to play so that
						// we can "highlight" it for the user later on.

						mSelectedClipId = videoPath;
						mListPosition = mListView.getFirstVisiblePosition();

						View firstChild = mListView.getChildAt(0);
						mListTopOffset = (firstChild == null) ? 0 : firstChild.getTop() - mListView.getPaddingTop();

						Log.d(TAG, "Selected=" + mSelectedClipId);
						Log.d(TAG, "ListPos=" + mListPosition);
						Log.d(TAG, "Offset=" + mListTopOffset);

						if (DownloadState.NOT_DOWNLOADED == clipState.mDownloadState)
						{
							String videoURL = clip.getVideoURL();

							if (useExternalVideoPlayer)
							{
								ExternalVideoPlayer.playVideoStream(getActivity(), videoURL);
							}
							else
							{
								VideoPlayerActivity.playVideoStream(getActivity(), videoURL);
							}
						}
						else
						{
							// The file has been downloaded to the device, so fetch it from the app specific
							// external files directory:
							String videoPathname = getActivity().getExternalFilesDir(null).getPath() + "/" + videoFilename;

							if (useExternalVideoPlayer)
							{
								ExternalVideoPlayer.playVideoFile(getActivity(), videoPathname);
							}
							else
							{
								VideoPlayerActivity.playVideoFile(getActivity(), videoPathname);
							}
						}
					}
				});

				// Enable the clickable attribute based upon whether or not the corresponding clip
				// is available or not:
				boolean downloaded = (DownloadState.DOWNLOADED == downloadState);
				boolean notDownloaded = (DownloadState.NOT_DOWNLOADED == downloadState);

				// The thumbnail is clickable except while a download is in progress.
				viewHolder.mThumbnailImgView.setClickable(downloaded || notDownloaded);


				viewHolder.mFaveImgBtn.setTag(viewHolder);
				viewHolder.mFaveImgBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						ViewHolder viewHolder = (ViewHolder) view.getTag();
						int position = viewHolder.mListPosition;

						// A database record exists only for downloaded clips (see
						// updateDownloadState). An undownloaded clip is therefore downloaded with
						// the flag set, instead of being updated in the database.
						if (clipState.mDownloadState == DownloadState.NOT_DOWNLOADED)
						{
							startDownload(viewHolder, true, false);
						}
						else
						{
							// Enqueue a UpdateClipState asynchronous to update the record associated with view
							// to record whether or not the user has "added" it to her favorites collection.
							// NB: The Claimed status is not changed!

							ClipState clipState = mClipState.get(position);

							// Toggles the favourite flag and passes the claimed flag through
							// unchanged.
							UpdateClipStateTask task = new UpdateClipStateTask(viewHolder,
									!clipState.mIsFavourite, clipState.mIsClaimed);

							task.execute();
						}
					}
				});

				viewHolder.mClaimBtn.setTag(viewHolder);
				// "Unclaim" is shown only for a clip that is downloaded and claimed.
				viewHolder.mClaimBtn.setText((clipState.mDownloadState == DownloadState.DOWNLOADED) && clipState.mIsClaimed
						? R.string.caption_unclaim
						: R.string.caption_claim);

				viewHolder.mClaimBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						ViewHolder viewHolder = (ViewHolder) view.getTag();
						int position = viewHolder.mListPosition;

						if (clipState.mDownloadState == DownloadState.NOT_DOWNLOADED)
						{
							startDownload(viewHolder, false, true);
						}
						else
						{
							// Enqueue a UpdateClipState asynchronous to update the record associated with view
							// to record whether or not the user has claimed it.
							// NB: The Favourite status is not changed!

							ClipState clipState = mClipState.get(position);

							// Toggles the claimed flag and passes the favourite flag through
							// unchanged.
							UpdateClipStateTask task = new UpdateClipStateTask(viewHolder, clipState.mIsFavourite,
									!clipState.mIsClaimed);

							task.execute();
						}
					}
				});
			}
			else
			{
				view = null;	// Shouldn't get here, but here to keep the compiler quiet!
			}

			return view;
		}

		@SuppressLint("NewApi")
		private void startDownload(ViewHolder viewHolder, boolean markAsFavourite, boolean markAsClaimed)
		{
			// In order to download a file to the device, the application must be able to
			// write to the SDCard storage device. Check if the SDCard device is supported. If
			// it is then progress the user with a progress dialog during the download and
			// install operations. Otherwise, advise the user that this is the case:

			File storageFolder = getActivity().getExternalFilesDir(null);   // The folder for the application on the SDcard

			// getExternalFilesDir returns null when shared storage is not available.
			if (storageFolder == null)
			{
				// The folder could not be opened, so likely the SDCard device is not supported on this device:
				Toast.makeText(getActivity(), R.string.error_cannot_access_storage, Toast.LENGTH_SHORT).show();
			}
			else
			{
				int position = viewHolder.mListPosition;

				// Fetch the clip object associated with the view clicked on by the user
				VideoClip clip = mMarUnit.getClip(position);
				String videoFilename = clip.getVideoFilename();
				String thumbnailFilename = clip.getThumbnailFilename();

				if (!isInsideFolder(storageFolder, videoFilename) || !isInsideFolder(storageFolder, thumbnailFilename))
				{
					Log.d(TAG, "Clip file name outside storage folder: " + videoFilename + ", " + thumbnailFilename);
					Toast.makeText(getActivity(), R.string.error_cannot_access_storage, Toast.LENGTH_SHORT).show();
					return;
				}

				// Change the text label on download button to "downloading..." and disable the button
				viewHolder.mDownloadButton.setEnabled(false);
				viewHolder.mFaveImgBtn.setEnabled(false);
				viewHolder.mClaimBtn.setEnabled(false);
				viewHolder.mDownloadButton.setText(R.string.caption_download_in_progress);

				Log.d(TAG, "startDownload(position=" + position + ", favourite=" + markAsFavourite + ", claim=" + markAsClaimed +")");

				String videoDstFilename = storageFolder.getPath() + "/" + videoFilename;
				String thumbnailDstFilename = storageFolder.getPath() + "/" + thumbnailFilename;

				ClipState clipState = mClipState.get(position);  // Needed to update the DownloadState flag

				clipState.mDownloadState = DownloadState.DOWNLOAD_IN_PROGRESS;

				// Create the progress dialog that will be used to show the user how the download is progressing:
				mProgressDialog = new ProgressDialog(getActivity());
				// The dialog cannot be cancelled by the user. It is dismissed when the video
				// arrives, or in onPause.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setMessage(getResources().getString(R.string.progress_dlg_downloading));
				// setProgressNumberFormat needs API 11. Passing null hides the "n/100" text and
				// leaves only the percentage.
				if (Build.VERSION.SDK_INT >= 11)
				{
					mProgressDialog.setProgressNumberFormat(null);
				}

				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();

				// Both requests carry the list position so onFileDownloaded can find the row and
				// its ClipState. The thumbnail is queued before the video.
				DownloadInfo downloadThumbnailInfo = new DownloadInfo(clip.getThumbnailURL(), 0, position, null, markAsFavourite, markAsClaimed);
				mFileDownloader.requestThumbnailFile(thumbnailDstFilename, downloadThumbnailInfo);

				DownloadInfo downloadVideoInfo = new DownloadInfo(clip.getVideoURL(), clip.getFileSize(), position, clip, markAsFavourite, markAsClaimed);
				mFileDownloader.requestVideoFile(videoDstFilename, downloadVideoInfo);
			}
		}

		// Returns true if the given file name resolves to a location within the given folder.
		private boolean isInsideFolder(File folder, String filename)
		{
			// A null name counts as inside, so a clip without a thumbnail name is not refused for
			// that reason alone.
			if (filename == null)
			{
				return true;
			}

			try
			{
				String basePath = folder.getCanonicalPath();
				// Canonical paths resolve ".." and symbolic links, so a name such as "../a.mp4" is
				// judged by where it really lands, not by how it is spelled.
				String targetPath = new File(folder, filename).getCanonicalPath();

				// Appending the separator stops a sibling folder that shares the prefix from
				// passing, and rejects the folder itself. For example, with base "/x/files", the
				// target "/x/files2/a.mp4" fails and "/x/files/a.mp4" passes.
				return targetPath.startsWith(basePath + File.separator);
			}
			catch (IOException e)
			{
				// If either path cannot be resolved, the name is treated as outside the folder and
				// the download is refused.
				return false;
			}
		}
	}

	private class UpdateClipStateTask extends AsyncTask<Void, Void, Void>
	{
		private final ViewHolder mViewHolder;
		private final boolean mIsFavourite;
		private final boolean mIsClaimed;
		private boolean mSuccess;

		public UpdateClipStateTask(ViewHolder viewHolder, boolean isFavourite, boolean isClaimed)
		{
			mViewHolder = viewHolder;

			mIsFavourite = isFavourite;
			mIsClaimed = isClaimed;

			mSuccess = false;
		}

		@Override
		protected void onPreExecute()
		{
			// Both toggles are disabled so a second change cannot start before this update
			// finishes.
			mViewHolder.mClaimBtn.setEnabled(false);
			mViewHolder.mFaveImgBtn.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			int position = mViewHolder.mListPosition;

			VideoClip clip = mMarUnit.getClip(position);
			String videoPath = clip.getVideoPath();

			DatabaseHelper dbHelper = DatabaseHelper.get(getActivity());

			int rowsAffected = dbHelper.updateClip(videoPath, mIsFavourite, mIsClaimed);

			// Zero rows means there was no record for this clip, so the row's icons and state are
			// left as they were.
			mSuccess = (rowsAffected > 0);

			return null;
		}


		@Override
		protected void onPostExecute(Void result)
		{
			// If an entry was, in fact, updated in the database, then update the ClipThumbnailView associated
			// with this view entry to show the "Favourites" icon:

			if (mSuccess)
			{
				mViewHolder.mThumbnailImgView.setIsFavourite(mIsFavourite);
				mViewHolder.mThumbnailImgView.setIsClaimed(mIsClaimed);

				// Now update the corresponding entry in the "mClipState" to reflect the actual
				// user choices:
				ClipState state = mClipState.get(mViewHolder.mListPosition);

				state.mIsClaimed = mIsClaimed;
				state.mIsFavourite = mIsFavourite;

				// Finally update the text on the "Claimed" button to reflect it's actual state:
				mViewHolder.mClaimBtn.setText(state.mIsClaimed ? R.string.caption_unclaim : R.string.caption_claim);
			}

			// The buttons are re-enabled whether or not the update succeeded.
			mViewHolder.mClaimBtn.setEnabled(true);
			mViewHolder.mFaveImgBtn.setEnabled(true);
		}
	}

	private class DeleteClipTask extends SimpleTask
	{
		private static final String HTTP_SCHEME_PREFIX = "http://";
		private static final String DELETE_CLIP = "/deleteClip.php?clip=";

		private HttpGetRequest mHttpGetRequest;
		private String mFilename;
		private boolean mResultOK;

		public DeleteClipTask(String filename)
		{
			mFilename = filename;
		}

		@Override
		protected void onStart()
		{
			String cmd = HTTP_SCHEME_PREFIX + mMarIPAddress + DELETE_CLIP + mFilename;

			mHttpGetRequest = new HttpGetRequest(cmd);
		}

		@Override
		protected void onProcess()
		{
			// Invoke the "deleteClip" method on the My Action Replay server and wait
			// for a response:
			mHttpGetRequest.execute();
			mResultOK = mHttpGetRequest.isResponseOK();
		}

		@Override
		protected void onFinish()
		{
			// refresh() does nothing if a fetch is already running.
			if (mResultOK)
			{
				// Delete succeeded - so refresh list of clips.
				refresh();
			}
			else
			{
				// If the request to delete the clip fails just silently ignore it. The next
				// refresh will correctly update the list of clips.
				Log.d(TAG, "Failed to delete clip " + mFilename);
			}
		}
	}

	private class FetchClipListTask extends AsyncTask<Void, Void, Void>
	{
		private static final String HTTP_SCHEME_PREFIX = "http://";
		private static final String JSON_CLIP_LIST_PATH = "/json/list.php";

		@Override
		protected void onPreExecute()
		{
			mRefreshInProgress = true;

			// The list stays hidden while mMarUnit and mClipState are replaced in the background,
			// and is shown again in onPostExecute.
			mListView.setVisibility(View.GONE);
			mEmptyTextView.setText(R.string.lbl_loading_clips);
			mEmptyTextView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);

			if (mRefreshClipListButton != null)
			{
				mRefreshClipListButton.setEnabled(false);
			}

			if (AppSettings.showIPAddress())
			{
				Toast.makeText(getActivity(), "IP Address: " + mMarIPAddress, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			fetchClipList();
			updateDownloadState();

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			int n;

			mProgressBar.setVisibility(View.GONE);

			mListView.setVisibility(View.VISIBLE);
			mEmptyTextView.setText(R.string.lbl_no_clips_found);

			if (mRefreshClipListButton != null)
			{
				mRefreshClipListButton.setEnabled(true);
			}

			// Determine if the previously selected/viewed clip is still in the list. If it is, remember
			// it's position.
			ListView listView = getListView();

			if ((mSelectedClipId != null) && (mMarUnit != null))
			{
				for (n = 0; n < mMarUnit.getNumberOfClips(); n++)
				{
					VideoClip clip = mMarUnit.getClip(n);

					if (clip != null)
					{
						if (clip.getVideoPath().equals(mSelectedClipId))
						{
							// Set this position value as the earlier -  necessary since we
							// might have been reloaded by the FragmentManager!
							if (mListPosition != n)
							{
								mListPosition = n;
								mListTopOffset = 0;	// Need to expel ListItem view that might be clipped at top of list!
							}

							break;
						}
					}
				}
			}

			// The new adapter is installed before setSelectionFromTop so the selection applies to
			// the rebuilt rows.
			setupAdapter();

			if ((listView != null) && (mMarUnit != null))
			{
				listView.setSelectionFromTop(mListPosition, mListTopOffset);
			}

			mRefreshInProgress = false;
		}

		// This method underlies the process of "making " a MAR Action Replay object:
		private void fetchClipList()
		{
			String cmd = HTTP_SCHEME_PREFIX + mMarIPAddress + JSON_CLIP_LIST_PATH;

			// Get the JSON data from the My Action Replay device and create an object
			// representing the list of clips that it has.
			mMarUnit = MarUnitJsonParser.createBralaLiaBox(mMarIPAddress, cmd);
		}

		// It's highly desirable to know which clips in the list have been downloaded as it makes
		// it easier/quicker to load clips directly from flash storage as opposed to VIA the network.
		// This method then is used to inquire through the session database in order to determine
		// download status.

		private void updateDownloadState()
		{
			Log.d(TAG, "updateDownloadState()");

			// The list is rebuilt with one entry per clip, in clip order, so index n matches list
			// position n. getView and the click handlers index it by position.
			mClipState.clear();

			if (mMarUnit != null)
			{
				for (int n = 0; n < mMarUnit.getNumberOfClips(); n++)
				{
					VideoClip videoClip = mMarUnit.getClip(n);
					GalleryClip clip = mDatabaseHelper.selectClip(videoClip.getVideoPath());

					if (clip != null)
					{
						Log.d(TAG, "Clip " + n + " - downloaded");
						mClipState.add(n, new ClipState(DownloadState.DOWNLOADED, clip.isFavourite(), clip.isClaimed()));
					}
					else
					{
						Log.d(TAG, "Clip " + n + " - not downloaded");
						mClipState.add(n, new ClipState(DownloadState.NOT_DOWNLOADED, false, false));
					}
				}
			}
		}
	}

	private class HitTheButtonTask extends AsyncTask<Void, Void, Boolean>
	{
		private static final String HTTP_SCHEME_PREFIX = "http://";
		private static final String HIT_BUTTON_PATH = "/pressbuttonNoShow.php?phoneTime=";

		@Override
		protected void onPreExecute()
		{
			// So that the user cannot "activate" the call to the My Action Replay at the same time, disable the button:
			mCreateActionReplayButton.setEnabled(false);
			mCreationActionReplayTextView.setEnabled(false);

			if (AppSettings.showIPAddress())
			{
				Toast.makeText(getActivity(), "IP Address: " + mMarIPAddress, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... param)
		{
			// The phone's time is sent in whole seconds. For example, 1234567890123 ms becomes
			// 1234567890.
			long unixTimeSeconds = System.currentTimeMillis() / 1000L;

			String cmd = HTTP_SCHEME_PREFIX + mMarIPAddress + HIT_BUTTON_PATH + unixTimeSeconds;

			HttpGetRequest httpGetRequest = new HttpGetRequest(cmd);
			httpGetRequest.execute();

			return httpGetRequest.isResponseOK();
		}

		@Override
		protected void onPostExecute(Boolean isResponseOK)
		{
			// Re-enable the "Create ActionReplay" button
			mCreateActionReplayButton.setEnabled(true);
			mCreationActionReplayTextView.setEnabled(true);

			if (isResponseOK)
			{
				Toast.makeText(getActivity(), R.string.toast_create_action_replay_ok, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), R.string.toast_create_action_replay_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}	// class HitTheButtonTask

	@Override
	public void onDestroy()
    {
		super.onDestroy();

		// Need to stop the video download and thumbnail download threads
		// when the activity is destroyed:
		if (mFileDownloader != null)
		{
			mFileDownloader.cancel();
			mFileDownloader.clearQueue();
			// onPause has already ended the threads, so quitting again here does nothing.
			mFileDownloader.quit();
		}

		if (mThumbnailDownloader != null)
		{
			mThumbnailDownloader.clearQueue();
			mThumbnailDownloader.quit();
		}
    }
}
