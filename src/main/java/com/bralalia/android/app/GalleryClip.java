/*
 * Wraps a video clip with its gallery state: favourite and claimed flags, tags, and upload URL and
 * progress. The full constructor merges the clip's own tags with the extra tags; the short one
 * uses clip id -1 and no upload URL.
 */
package com.bralalia.android.app;

import android.util.Log;

public class GalleryClip {

	private final String TAG = "GalleryClip";
	
	private final VideoClip mVideoClip;
	private final long mClipId;
	private boolean mIsFavourite;
	private boolean mIsClaimed;
	private String mTags;
	private String mUploadURL;
	private boolean mUploadInProgress;
	
	public GalleryClip(long clipId, VideoClip videoClip, boolean isFavourite, boolean isClaimed, String tags, String uploadURL, boolean uploadInProgress) {
		super();
		mClipId = clipId;
		mVideoClip = videoClip;
		mIsFavourite = isFavourite;
		mIsClaimed = isClaimed;
		
		// E.g. clip tags "a b" and extra tags "c" give "a b c"; null clip tags with "c" give "c";
		// null extra tags keep the clip's tags only.
		String mergedTags = videoClip.getTags();
		if (mergedTags == null) { mergedTags = ""; }
		
		if (tags != null) {
			if (!mergedTags.isEmpty()) {
				mergedTags += ' ';
			}
			
			mergedTags += tags;
		}
		mTags = mergedTags;
		mUploadURL = uploadURL;
		
		mUploadInProgress = uploadInProgress;
	}

	public GalleryClip(VideoClip videoClip, boolean isFavourite, boolean isClaimed) {
		super();
		mClipId = -1;
		mVideoClip = videoClip;
		mIsFavourite = isFavourite;
		mIsClaimed = isClaimed;
		mTags = videoClip.getTags();
		mUploadURL = null;
		mUploadInProgress = false;
	}

	public VideoClip get() {
		return mVideoClip;
	}
	
	public long getClipId() {
		return mClipId;
	}
	
	public boolean isFavourite() {
		return mIsFavourite;
	}
	
	public void setFavourite(boolean value) {
		mIsFavourite = value;
	}
	
	public boolean isClaimed() {
		return mIsClaimed;
	}
	
	public void setClaimed(boolean value) {
		mIsClaimed = value;
	}
	
	public String getTags() {
		return mTags;
	}
	
	public void setTags(String tags) {
		mTags = tags;
	}
	
	public String getUploadURL() {
		String url = mUploadURL;
		// The value "..." is returned as empty. isUploaded reads the stored value, so there it
		// still counts as a non-empty URL.
		if (url != null && url.equals("...")) {
			url = "";
		}
		return url;
	}
	
	public void setUploadURL(String urlValue) {
		mUploadURL = urlValue;
	}
	
	public boolean isUploaded() {
		// A clip counts as uploaded only with a non-empty URL and no upload in progress; a null
		// URL gives false.
		return (mUploadURL == null) ? false : (!mUploadInProgress && mUploadURL.length() > 0);
	}
	
	public boolean isUploading() {
		return mUploadInProgress;
	}
	
	public void dump() {
		Log.d(TAG, "GalleryClip.mClipId = " + mClipId);
		Log.d(TAG, "GalleryClip.mIsFavourite = " + mIsFavourite);
		Log.d(TAG, "GalleryClip.mIsClaimed = " + mIsClaimed);
		Log.d(TAG, "GalleryClip.mTags = [" + mTags + "]");
		Log.d(TAG, "GalleryClip.mUploadURL = " + mUploadURL);
		Log.d(TAG, "GalleryClip.mUploadInProgress = " + mUploadInProgress);
		mVideoClip.dump();
	}

}
