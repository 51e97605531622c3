/*
 * Immutable record of one camera's name, IP address, snapshot URL and live video URL, ordered by
 * name.
 */
package com.bralalia.android.app;

/**
 * A Pitch Cam
 */
public final class PitchCam implements Comparable<PitchCam> {

    private final String mName;
    private final String mIPAddress;
    private final String mSnapshotUrl;
    private final String mLiveVideoUrl;

    public PitchCam(String name, String ipAddress, String snapshotUrl, String liveVideoUrl) {
        mName = name;
        mIPAddress = ipAddress;
        mSnapshotUrl = snapshotUrl;
        mLiveVideoUrl = liveVideoUrl;
    }

    public String getName() {
        return mName;
    }

    public String getIPAddress() {
        return mIPAddress;
    }

    public String getSnapshotUrl() {
        return mSnapshotUrl;
    }

    public String getLiveVideoUrl() {
        return mLiveVideoUrl;
    }

    /**
     * Uses case-sensitive String ordering, so "Camera 10" sorts before "Camera 2" because '1' <
     * '2'.
     */
    @Override
    public int compareTo(PitchCam that) {
        return this.mName.compareTo(that.mName);
    }
}
