/*
 * Holds one clip from a replay list. Every field is fixed at construction except the favourite and
 * claimed flags, which the setters change in place. The thumbnail getters derive other sizes from
 * the stored thumbnail URL by swapping its last path segment for a fixed file name. They call
 * methods on that URL, so it must not be null; the list parser passes an empty string when the
 * field is absent.
 */
package com.bralalia.android.app;

import android.util.Log;

public class WebReplay {
	private final String TAG = "WebReplay";

	/**
	 * Each name keeps its leading '/' because the getters cut the URL just before its last '/',
	 * dropping that slash.
	 */
	private static final String STD_DEF_THUMBNAIL = "/sddefault.jpg";
	private static final String HIGH_QUALITY_THUMBNAIL = "/hqdefault.jpg";
	private static final String MEDIUM_QUALITY_THUMBNAIL = "/mqdefault.jpg";
	private static final String MAX_RES_THUMBNAIL = "/maxresdefault.jpg";

	private final long mClipId;
	private final String mVideoFilename; 
	private final String mThumbnailURL;
	private final String mVideoURL;
	private final String mVenue;
	private final String mPitch;
	private final String mDate;
	private final String mTitle;	
	private final long mSessionId;
	/**
	 * Not final: setFavourite and setClaimed change these after parsing, and the list's toJson
	 * writes the current values.
	 */
	private boolean mIsFavourite;
	private boolean mIsClaimed;	
	private final String mTags;
	
	public WebReplay(long clipId, String videoFilename, String thumbnailURL, String videoURL, 
			String venue, String pitch, String date, String title, long sessionId, 
			boolean isFavourite, boolean isClaimed, String tags) {
		mClipId = clipId;
		mVideoFilename = videoFilename;
		mThumbnailURL = thumbnailURL;	
		mVideoURL = videoURL;
		mVenue = venue;
		mPitch = pitch;
		mDate = date;
		mTitle = title;
		mSessionId = sessionId;
		mIsFavourite = isFavourite;
		mIsClaimed = isClaimed;
		mTags = tags;
	}
	
	public long getClipId() {  return mClipId;  }
	public String getVideoFilename() {  return mVideoFilename;  }
	public String getThumbnailURL() {  return mThumbnailURL;  }	
	/**
	 * Replaces the last path segment with a fixed file name, e.g. ".../vi/abc/default.jpg" becomes
	 * ".../vi/abc/hqdefault.jpg". A URL without a '/', such as the empty one of a clip parsed
	 * without a thumbnail, is returned unchanged.
	 */
	public String getHighQualityThumbnailURL() {  return mThumbnailURL.lastIndexOf('/') < 0 ? mThumbnailURL : mThumbnailURL.substring(0, mThumbnailURL.lastIndexOf('/')) + HIGH_QUALITY_THUMBNAIL;  }
	/**
	 * Rewrites only when the URL contains "youtube.com"; any other URL, including an empty one,
	 * comes back unchanged, while ".../vi/abc/default.jpg" on that host becomes
	 * ".../vi/abc/mqdefault.jpg".
	 */
	public String getMediumQualityThumbnailURL() {  
		return mThumbnailURL.contains("youtube.com") ?
				mThumbnailURL.substring(0, mThumbnailURL.lastIndexOf('/')) + MEDIUM_QUALITY_THUMBNAIL : 
				mThumbnailURL;
	}
	/**
	 * Same rule as the high-quality getter, e.g. ".../vi/abc/default.jpg" becomes
	 * ".../vi/abc/sddefault.jpg", and the next getter gives ".../vi/abc/maxresdefault.jpg".
	 */
	public String getStandardDefinitionThumbnailURL() {  return mThumbnailURL.lastIndexOf('/') < 0 ? mThumbnailURL : mThumbnailURL.substring(0, mThumbnailURL.lastIndexOf('/')) + STD_DEF_THUMBNAIL;  }
	public String getMaxResolutionThumbnailURL() {  return mThumbnailURL.lastIndexOf('/') < 0 ? mThumbnailURL : mThumbnailURL.substring(0, mThumbnailURL.lastIndexOf('/')) + MAX_RES_THUMBNAIL;  }
	public String getVideoURL() {  return mVideoURL;  }
	public String getVenue() {  return mVenue;  }
	public String getPitch() {  return mPitch;  }
	public String getDate() {  return mDate;  }
	public String getTitle() {  return mTitle;  }
	public long getSessionId() {  return mSessionId;  }
	public boolean isFavourite() {  return mIsFavourite;  }
	public boolean isClaimed() {  return mIsClaimed;  }	
	public String getTags() {  return mTags;  }
	public void setFavourite(boolean isFavourite) {  mIsFavourite = isFavourite;  }	
	public void setClaimed(boolean isClaimed) {  mIsClaimed = isClaimed;  }
	
	/**
	 * Writes every field to the debug log under this class's tag, one line per field.
	 */
	public void dump() {
		Log.d(TAG, "mClipId = " + mClipId);
		Log.d(TAG, "mVideoFilename = " + mVideoFilename);
		Log.d(TAG, "mThumbnailURL = " + mThumbnailURL);
		Log.d(TAG, "mVideoURL = " + mVideoURL);
		Log.d(TAG, "mVenue = " + mVenue);
		Log.d(TAG, "mPitch = " + mPitch);
		Log.d(TAG, "mDate = " + mDate);
		Log.d(TAG, "mTitle = " + mTitle);
		Log.d(TAG, "mSessionId = " + mSessionId);
		Log.d(TAG, "mIsFavourite = " + mIsFavourite);
		Log.d(TAG, "mIsClaimed = " + mIsClaimed);
		Log.d(TAG, "mTags = " + mTags);
	}

}
