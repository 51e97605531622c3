package com.bralalia.android.app;

import android.util.Log;

import java.io.File;

/**
 * An "immutable" class that represents a video clip/replay.
 */
public final class VideoClip {
    private static final String TAG = VideoClip.class.getSimpleName();
    /**
     * Appended, not substituted: the YouTube name is the full video name plus this suffix, e.g.
     * clip.mp4 becomes clip.mp4.yt.mp4.
     */
    private static final String YOU_TUBE_EXT = ".yt.mp4";

    private final String mIPAddress;
    private final String mVenueName;
    private final String mPitchCamGroup;
    private final String mPitchCamName;
    private final long mTimestamp;
    private final String mThumbnailPath;        // The path to the thumbnail
    private final String mVideoPath;            // The full MAR pathname (not ending with ".yt.mp4").
    private final int mBoot;                    // Only valid for streamed videos, not "non-uploaded".
    private final int mSessionId;
    private final String mSessionName;
    private final int mFileSize;
    private final String mLocation;             // Usually null unless uploaded to the server.
    private final String mClipTime;             // Usually null unless uploaded to the server.
    private final String mTags;                 // Usually null or empty unless uploaded to the server.

    /**
     * Copies each builder field, so changing or reusing the builder afterwards leaves this clip as
     * it was.
     */
    private VideoClip(Builder builder) {
        mIPAddress = builder.mIPAddress;
        mBoot = builder.mBoot;
        mPitchCamGroup = builder.mPitchCamGroup;
        mLocation = builder.mLocation;
        mPitchCamName = builder.mPitchCamName;
        mSessionId = builder.mSessionId;
        mSessionName = builder.mSessionName;
        mVenueName = builder.mVenueName;
        mFileSize = builder.mFileSize;
        mThumbnailPath = builder.mThumbnailPath;
        mTimestamp = builder.mTimestamp;
        mVideoPath = builder.mVideoPath;
        mClipTime = builder.mClipTime;
        mTags = builder.mTags;
    }

    /**
     * The seven constructor arguments are required and final. The rest start at 0 or null and are
     * set through the chained setters, each returning this. Each build() call yields a new
     * VideoClip from the current values.
     */
    public static class Builder {
        private final String mIPAddress;
        private final String mVenueName;
        private final String mPitchCamGroup;
        private final String mPitchCamName;
        private final long mTimestamp;
        private final String mThumbnailPath;
        private final String mVideoPath;
        private int mBoot;
        private int mSessionId;
        private String mSessionName;
        private int mFileSize;
        private String mLocation;
        private String mClipTime;
        private String mTags;

        public Builder(String ipAddress, String venue, String pitchCamGroup, String pitchCamName,
                       long timestamp, String thumbnailPath, String videoPath) {
            mIPAddress = ipAddress;
            mVenueName = venue;
            mPitchCamGroup = pitchCamGroup;
            mPitchCamName = pitchCamName;
            mTimestamp = timestamp;
            mThumbnailPath = thumbnailPath;
            mVideoPath = videoPath;
            // The following values aren't always set up.
            mBoot = 0;
            mLocation = null;
            mSessionId = 0;
            mSessionName = null;
            mFileSize = 0;
            mClipTime = null;
            mTags = null;
        }

        public Builder location(String location) {
            mLocation = location;
            return this;
        }

        public Builder boot(int bootValue) {
            mBoot = bootValue;
            return this;
        }

        public Builder sessionId(int sessionId) {
            mSessionId = sessionId;
            return this;
        }

        public Builder sessionName(String sessionName) {
            mSessionName = sessionName;
            return this;
        }

        public Builder fileSize(int size) {
            mFileSize = size;
            return this;
        }

        public Builder clipTime(String clipTime) {
            mClipTime = clipTime;
            return this;
        }

        public Builder tags(String tags) {
            mTags = tags;
            return this;
        }

        public VideoClip build() {
            return new VideoClip(this);
        }
    }

    /**
     * Gets the 'boot' of this replay if this clip is retrieved from a live feed. Otherwise,
     * the default is 0.
     *
     * Note that this is separate from the timestamp. The boot cycle seems to be a number that
     * increments every time ActionReplay system starts up.
     * @return the 'boot' of the camera.
     */
    public int getBoot() { return mBoot; }

    /**
     * Gets the name of the pitch/cam group to which this clip belongs.
     * @return the pitch/cam group name.
     */
    public String getPitchCamGroup() {
        return mPitchCamGroup;
    }

    /**
     * Gets the location of this ActionReplayCam that produced this clip. This object is only
     * assigned for uploaded clips, not streamed ones.
     * @return the location of the camera.
     */
    public String getLocation() { return mLocation; }

    /**
     * Gets the name of the ActionReplayCam that produced this clip.
     * @return the name of the ActionReplayCam
     */
    public String getPitchCamName() {
        return mPitchCamName;
    }

    /**
     * Gets the session ID. Usually only assigned for uploaded clips, not streamed ones.
     * @return the session ID.
     */
    public int getSessionId() { return mSessionId; }

    /**
     * Gets the name of the session. Usually only assigned for uploaded clips, not streamed ones.
     * @return the name of the session.
     */
    public String getSessionName() { return mSessionName; }

    /**
     * Gets the name of the venue where this clip was taken.
     * @return the name of the venue.
     */
    public String getVenueName() {
        return mVenueName;
    }

    /**
     * Gets the file size of the uploaded clip. Usually only assigned for uploaded clips, not
     * streamed ones.
     * @return the file size.
     */
    public int getFileSize() { return mFileSize; }

    /**
     * Gets the thumbnail filename for this clip.
     * @return the thumbnail filename.
     */
    public String getThumbnailFilename() {
        // Returns only the last path segment, e.g. /clips/a/b.jpg gives b.jpg. A null path makes
        // the File constructor throw.
        File f = new File(mThumbnailPath);
        return f.getName();
    }

    /**
     * Gets the path of the MAR server that points to the thumbnail.
     * @return the thumbnail MAR path.
     */
    public String getThumbnailPath() { return mThumbnailPath; }

    /**
     * Gets a URL that points to the thumbnail that lives on the MAR server.
     * @return the thumbnail URL.
     */
    public String getThumbnailURL() {
        return "http://" + mIPAddress + mThumbnailPath;
    }

    /**
     * Gets the time stamp for this clip. Note that this is not the same thing as the
     * filename.
     * @return the clip's timestamp.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Get the filename of the video clip.
     * @return the video filename.
     */
    public String getVideoFilename() {
        File f = new File(mVideoPath);
        return f.getName();
    }

    /**
     * The video clip filename for YouTube is the same name with ".yt.mp4" appended.
     * @return the file name of the video that can be uploaded to YouTube.
     */
    public String getYouTubeVideoFilename(){
        File f = new File(mVideoPath);
        return f.getName() + YOU_TUBE_EXT;
    }

    /**
     * Get the path to the video on the MAR server.
     * @return the video MAR path.
     */
    public String getVideoPath() { return mVideoPath; }

    /**
     * Creates a URL to view this video.
     * @return the URL to view the video.
     */
    public String getVideoURL() {
        // Plain HTTP to the clip's own server address, unlike the HTTPS web API hosts.
        return "http://" + mIPAddress + mVideoPath;
    }

    /**
     * Creates a URL to the YouTube version of this video.
     * @return the URL of the YouTube version of the video.
     */
    public String getYouTubeVideoURL() {
        // Same as getVideoURL with the suffix appended, so it names the same file as
        // getYouTubeVideoFilename.
        return "http://" + mIPAddress + mVideoPath + YOU_TUBE_EXT;
    }

    /**
     * Raw text from the clipTime field. It is null unless the parsed JSON had that key.
     */
    public String getClipTime() {
        return mClipTime;
    }

    /**
     * All tags as one raw string, not split. It is null when never set.
     */
    public String getTags() {
        return mTags;
    }

    /**
     * Logs every field at debug level and ends with a separator line, so consecutive dumps can be
     * told apart.
     */
    public void dump() {
        Log.d(TAG, "VideoClip.mIPAddress = " + mIPAddress);
        Log.d(TAG, "VideoClip.mVenueName = " + mVenueName);
        Log.d(TAG, "VideoClip.mPitchCamGroup = " + mPitchCamGroup);
        Log.d(TAG, "VideoClip.mPitchCamName = " + mPitchCamName);
        Log.d(TAG, "VideoClip.mTimestamp = " + mTimestamp);
        Log.d(TAG, "VideoClip.mThumbnailPath = " + mThumbnailPath);
        Log.d(TAG, "VideoClip.mVideoPath = " + mVideoPath);
        Log.d(TAG, "VideoClip.mLocation = " + mLocation);
        Log.d(TAG, "VideoClip.mBoot = " + mBoot);
        Log.d(TAG, "VideoClip.mSessionId = " + mSessionId);
        Log.d(TAG, "VideoClip.mSessionName = " + mSessionName);
        Log.d(TAG, "VideoClip.mFileSize = " + mFileSize);
        Log.d(TAG, "VideoClip.mClipTime = " + mClipTime);
        Log.d(TAG, "VideoClip.mTags = " + mTags);
        Log.d(TAG, "--------------------------------------------------");

    }
}
