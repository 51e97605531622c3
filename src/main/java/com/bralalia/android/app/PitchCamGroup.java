/*
 * A named group of PitchCams, built through its Builder. build() sorts the cameras by name before
 * creating the group, so indexes given to getPitchCam follow that sorted order. Groups compare by
 * group name.
 */
package com.bralalia.android.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of Pitch Cams
 */
public final class PitchCamGroup implements Comparable<PitchCamGroup> {
    private final String mGroupName;
    private final List<PitchCam> mPitchCamList;

    public final String getName() {return this.mGroupName;}

    private PitchCamGroup(Builder builder) {
        mGroupName = builder.mGroupName;
        // The group keeps the builder's own list rather than a copy, so later addCamera calls on
        // the same builder would change this group.
        mPitchCamList = builder.mCameraList;
    }

    public final PitchCam getPitchCam(int n) {
        PitchCam pitchCam = null;
        // Out-of-range indexes such as -1 or size() return null instead of throwing.
        if (n >= 0 && n < this.mPitchCamList.size()) {
            pitchCam = this.mPitchCamList.get(n);
        }
        return pitchCam;
    }

    public final int getNumberOfPitchCams() {
        return this.mPitchCamList.size();
    }

    @Override
    public int compareTo(PitchCamGroup that) {
        return this.mGroupName.compareTo(that.mGroupName);
    }

    public static class Builder {
        private final String mGroupName;
        private final List<PitchCam> mCameraList;

        /**
         * Package-private, so only code in this package can start a group.
         */
        Builder(String groupName) {

            this.mGroupName = groupName;
            this.mCameraList = new ArrayList<PitchCam>();
        }

        public Builder addCamera(PitchCam camera) {

            this.mCameraList.add(camera);
            return this;
        }

        /**
         * Sorts the list in place with PitchCam.compareTo.
         */
        public PitchCamGroup build() {

            /* Sort the PitchCams by name */
            Collections.sort(this.mCameraList);

            return new PitchCamGroup(this);
        }
    }
}
