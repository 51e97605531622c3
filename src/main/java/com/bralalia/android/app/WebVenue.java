/*
 * Holds one venue: its name, numeric id, venue and visit URLs, latitude and longitude, and an
 * ordered list of group names. Instances come only from the nested Builder. The Builder takes the
 * scalar fields in its constructor and collects groups through addGroup, and build() passes its
 * fields to the private constructor. Getters return the stored values, and dump writes each field
 * and group to the debug log.
 */
package com.bralalia.android.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WebVenue {
    private final String mName;
    private final List<String> mGroupList;
    private final long mId;
    private final String mVenueURL;
    private final String mVisitURL;
    private final double mLatitude;
    private final double mLongitude;

    private final String TAG = "WebVenue";

    private WebVenue(final Builder builder){
        mName = builder.mName;
        // The builder's list object itself is stored, not a copy, so an addGroup on the same
        // builder after build() also shows up in this venue.
        mGroupList = builder.mGroupList;
        mId = builder.mId;
        mVenueURL = builder.mVenueURL;
        mVisitURL = builder.mVisitURL;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
    }

    public String getName(){ return mName; }

    public int getNumberOfGroups(){ return mGroupList.size(); }

    /**
     * Returns null rather than throwing for an index outside 0..size-1; with two groups,
     * getGroup(2) and getGroup(-1) both give null.
     */
    public String getGroup(final int index){
        String name = null;
        if ((index >= 0) && (index < mGroupList.size())){
            name = mGroupList.get(index);
        }
        return name;
    }

    public long getId(){ return mId; }

    public String getVenueURL(){ return mVenueURL; }

    public String getVisitURL(){ return mVisitURL; }

    public double getLatitude(){ return mLatitude; }

    public double getLongitude(){ return mLongitude; }

    public void dump(){
        Log.d(TAG, "mName = " + mName);
        Log.d(TAG, "GroupList:");
        for(int i = 0; i < getNumberOfGroups(); i++){
            Log.d(TAG, "- " + getGroup(i));
        }
        Log.d(TAG, "mId = " + mId);
        Log.d(TAG, "mVenueURL = " + mVenueURL);
        Log.d(TAG, "mVisitURL = " + mVisitURL);
        Log.d(TAG, "mLatitude = " + mLatitude);
        Log.d(TAG, "mLongitude = " + mLongitude);
    }

    public static class Builder {
        private final String mName;
        private final List<String> mGroupList;
        private final long mId;
        private final String mVenueURL;
        private final String mVisitURL;
        private final double mLatitude;
        private final double mLongitude;

        Builder(final String name, long id, String venueURL, final String visitURL,
                double latitude, double longitude){
            mName = name;
            mGroupList = new ArrayList<>();
            mId = id;
            mVenueURL = venueURL;
            mVisitURL = visitURL;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        void addGroup(final String name){
            mGroupList.add(name);
        }

        public WebVenue build(){
            return new WebVenue(this);
        }
    }
}
