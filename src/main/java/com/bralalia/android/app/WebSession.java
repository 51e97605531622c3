/*
 * Holds one recording session from a session list; it cannot change once built. Its thumbnail
 * getters build image URLs from the YouTube image-host prefix, the first video ID and a fixed file
 * name. Only the high-quality getter prefers a separate playlist thumbnail when one was supplied.
 */
package com.bralalia.android.app;

import android.util.Log;

public class WebSession {
	private final String TAG = "WebSession";

	private static final String STD_DEF_THUMBNAIL = "/sddefault.jpg";
	private static final String HIGH_QUALITY_THUMBNAIL = "/hqdefault.jpg";
	private static final String MEDIUM_QUALITY_THUMBNAIL = "/mqdefault.jpg";
	private static final String MAX_RES_THUMBNAIL = "/maxresdefault.jpg";
	private static final String YOU_TUBE_URL_PREFIX = "http://img.youtube.com/vi/";

	private final long mId;
	private final String mName;
	private final String mEmbedURL;
	private final String mVenue;
	private final String mPitch;
	/**
	 * Stored as read with getLong; the list parser passes 0 when the field is absent.
	 */
	private final long mStartDate;
	private final long mEndDate;
	private final String mTags;	
	private final String mFirstYouTubeVideoID;
	private final String mPlaylistThumb;

	public WebSession(long id, String name, String embedURL, String venue, String pitch, 
			long startDate, long endDate, String tags, 
			String firstYouTubeVideoID, String playlistThumb) {
		mId = id;
		mName = name;
		mEmbedURL = embedURL;
		mVenue = venue;
		mPitch = pitch;
		mStartDate = startDate;
		mEndDate = endDate;
		mTags = tags;
		mFirstYouTubeVideoID = firstYouTubeVideoID;
		mPlaylistThumb = playlistThumb;
	}

	public long getId() {  return mId;  }
	public String getName() {  return mName;  }
	public String getEmbedURL() {  return mEmbedURL;  }
	public String getVenue() {  return mVenue;  }
	public String getPitch() {  return mPitch;  }
	public long getStartDate() {  return mStartDate;  }
	public long getEndDate() {  return mEndDate;  }
	public String getTags() {  return mTags;  }	
	public String getFirstYouTubeVideoID() {  return mFirstYouTubeVideoID;  }

	/**
	 * With an empty playlist thumbnail and video ID "abc" this gives the prefix followed by
	 * "abc/hqdefault.jpg"; any non-empty thumbnail is returned as is.
	 */
	public String getHighQualityThumbnailURL()
	{
		// isEmpty needs a non-null value; the list parser passes an empty string when
		// "playlistThumb" is absent.
		if (mPlaylistThumb.isEmpty()) {
			return YOU_TUBE_URL_PREFIX + mFirstYouTubeVideoID + HIGH_QUALITY_THUMBNAIL;
		} else {
			return mPlaylistThumb;
		}
	}

	/**
	 * Ignores the playlist thumbnail; an empty video ID gives the prefix followed directly by
	 * "/mqdefault.jpg", and the next two getters behave the same way.
	 */
	public String getMediumQualityThumbnailURL()
	{
		return YOU_TUBE_URL_PREFIX + mFirstYouTubeVideoID + MEDIUM_QUALITY_THUMBNAIL;
	}

	public String getStandardDefinitionThumbnailURL()
	{
		return YOU_TUBE_URL_PREFIX + mFirstYouTubeVideoID + STD_DEF_THUMBNAIL;
	}

	public String getMaxResolutionThumbnailURL()
	{
		return YOU_TUBE_URL_PREFIX + mFirstYouTubeVideoID + MAX_RES_THUMBNAIL;
	}

	/**
	 * Logs every field at debug level under this class's tag.
	 */
	public void dump() {
		Log.d(TAG, "mId = " + mId);
		Log.d(TAG, "mName = " + mName);
		Log.d(TAG, "mEmbedURL = " + mEmbedURL);
		Log.d(TAG, "mVenue = " + mVenue);
		Log.d(TAG, "mPitch = " + mPitch);
		Log.d(TAG, "mStartDate = " + mStartDate);
		Log.d(TAG, "mEndDate = " + mEndDate);
		Log.d(TAG, "mTags = " + mTags);
		Log.d(TAG, "mFirstYouTubeVideoID = " + mFirstYouTubeVideoID);	
		Log.d(TAG, "mPlaylistThumb = " + mPlaylistThumb);	
	}

}
