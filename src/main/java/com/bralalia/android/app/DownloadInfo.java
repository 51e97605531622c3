/*
 * Immutable value object that holds what a clip download needs: source URL, expected size in
 * bytes, the list position it came from, the clip, and its favourite and claim flags.
 */
package com.bralalia.android.app;

public class DownloadInfo {
    private final String mURL;
    private final int mFileSize;
    private final int mListPosition;
    private final VideoClip mVideoClip;
    private final boolean mFavourite;
    private final boolean mClaim;
    
    /**
     * Package-private, so only classes in this package create instances.
     */
    DownloadInfo(String urlString, int fileSize, int listPosition, VideoClip videoClip, boolean favourite, boolean claim) {
      mURL = urlString;
      mFileSize = fileSize;
      mListPosition = listPosition;
      mVideoClip = videoClip;
      mFavourite = favourite;
      mClaim = claim;
    }

    int getListPosition() {
      return mListPosition;
    }
    
    public String getURL() {
      return mURL;
    }
    
    public int getFileSize() {
      return mFileSize;
    }

    public VideoClip getVideoClip() {
      return mVideoClip;
    }
    
    public boolean getFavourite() {
      return mFavourite;
    }
    
    public boolean getClaim() {
      return mClaim;
    }
}
