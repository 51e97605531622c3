/*
 * Holds one MAR unit's status fields and its video clips, as parsed from the clip-list reply.
 * Instances come only from Builder: its constructor takes the address, name and venue name, the
 * optional setters can be chained in any order, and build() sorts the clips with
 * VideoClipComparator before copying every field into a new MarUnit. Fields whose setter is never
 * called keep Java defaults: 0, false or null. The unit has no setters, and its clips are reached
 * only through an index lookup and a count.
 */
package com.bralalia.android.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MarUnit {

    private final String mIPAddress;
    private final String mName;
    private final String mVenueName;

    private final int mBoot;
    private final String mGroupName;
    private final boolean mInternetConnected;
    private final boolean mIsNtpSynchronised;
    private final String mPiSerialNo;
    private final String mSerialNo;
    private final int mSessionId;
    private final String mSessionName;
    private final String mSoftwareVersion;
    private final long mTimestamp;

    /**
     * This is the same list object the builder filled, not a copy. Clips added to the builder
     * after build() also appear here, and another build() re-sorts it.
     */
    private final List<VideoClip> mVideoClipList;

    private MarUnit(Builder builder) {

        mIPAddress = builder.mIPAddress;
        mName = builder.mName;
        mVenueName = builder.mVenueName;
        mVideoClipList = builder.mVideoClipList;

        mBoot = builder.mBoot;
        mGroupName = builder.mGroupName;
        mInternetConnected = builder.mInternetConnected;
        mIsNtpSynchronised = builder.mIsNtpSynchronised;
        mPiSerialNo = builder.mPiSerialNo;
        mSerialNo = builder.mSerialNo;
        mSessionId = builder.mSessionId;
        mSessionName = builder.mSessionName;
        mSoftwareVersion = builder.mSoftwareVersion;
        mTimestamp = builder.mTimestamp;
    }

    public int getBoot() { return mBoot; }
    public String getGroupName() { return mGroupName; }
    public boolean isInternetConnected() { return mInternetConnected; }
    public String getIPAddress() { return mIPAddress; }
    public String getName() { return mName; }
    public boolean isNtpSynchronised() { return mIsNtpSynchronised; }
    public String getPiSerialNo() { return mPiSerialNo; }
    public String getSerialNo() { return mSerialNo; }
    public int getSessionId() { return mSessionId; }
    public String getSessionName() { return mSessionName; }
    public String getVenueName() { return mVenueName; }
    public String getSoftwareVersion() { return mSoftwareVersion; }
    public long getTimestamp() { return mTimestamp; }

    /**
     * The index refers to sorted order. An out-of-range index, such as -1, or 3 when there are
     * three clips, returns null instead of throwing.
     */
    public VideoClip getClip(int clipIndex) {

        VideoClip videoClip = null;

        if((clipIndex >=0) && (clipIndex < mVideoClipList.size())) {
            videoClip = mVideoClipList.get(clipIndex);
        }

        return videoClip;
    }

    public int getNumberOfClips() {
        return mVideoClipList.size();
    }


    /**
     * Each setter returns this so calls can be chained before build().
     */
    public static class Builder {

        private final String mIPAddress;
        private final String mName;
        private final String mVenueName;
        /**
         * Created empty in the constructor and filled by addVideoClip in call order until build()
         * sorts it.
         */
        private final List<VideoClip> mVideoClipList;

        // Optional fields
        private int mBoot;
        private String mGroupName;
        private boolean mInternetConnected;
        private boolean mIsNtpSynchronised;
        private String mPiSerialNo;
        private String mSerialNo;
        private int mSessionId;
        private String mSessionName;
        private String mSoftwareVersion;
        private long mTimestamp;

        /**
         * siteName is stored as the unit's venue name.
         */
        public Builder(String ipAddress, String name, String siteName) {

            mIPAddress = ipAddress;
            mName = name;
            mVenueName = siteName;

            mVideoClipList = new ArrayList<>();
        }

        public Builder boot(int boot) {
            mBoot = boot;
            return this;
        }

        public Builder groupName(String  groupName) {
            mGroupName = groupName;
            return this;
        }

        public Builder internetConnected(boolean internetConnected){
            mInternetConnected = internetConnected;
            return this;
        }

        public Builder ntpSynchronised(boolean ntpSynced){
            mIsNtpSynchronised = ntpSynced;
            return this;
        }

        public Builder piSerialNo(String piSerialNo) {
            mPiSerialNo = piSerialNo;
            return this;
        }

        public Builder serialNo(String serialNo) {
            mSerialNo = serialNo;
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

        public Builder softwareVersion(String softwareVersion) {
            mSoftwareVersion = softwareVersion;
            return this;
        }

        public Builder timestamp(long timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        public Builder addVideoClip(VideoClip videoClip) {
            mVideoClipList.add(videoClip);
            return this;
        }

        public MarUnit build() {
            // Sorts in place on the builder's own list, so the built unit's clip order is the
            // comparator's order rather than the order clips were added.
            Collections.sort(mVideoClipList, new VideoClipComparator());
            return new MarUnit(this);
        }
    }
}
