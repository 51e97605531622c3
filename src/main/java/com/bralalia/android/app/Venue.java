/*
 * Holds one venue's name, its pitch camera groups, named tag lists and a JSON string, all
 * assembled through Builder. Builder collects groups, dropping any whose name contains the kiosk
 * id. It also collects tag lists, where each added tag goes to the most recently added list. build
 * sorts the groups and hands the builder's collections to the Venue. Getters return null for
 * out-of-range indexes or unknown tag names instead of throwing.
 */
package com.bralalia.android.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Venue
{
    private static final boolean HIDE_KIOSK = true;
    private static final String KIOSK_ID = "kiosk";
    private final String mVenueName;
    private final List<PitchCamGroup> mPitchCamGroupList;
    private final Map<String, List<String>> mTagLists;
    private final List<String> mTagNames;
    private final String mJsonMarList;

    /**
     * Takes the builder's collections themselves, not copies, so builder calls made after build
     * also change this Venue.
     */
    private Venue(Builder builder)
    {
        this.mVenueName = builder.mVenueName;
        this.mPitchCamGroupList = builder.mPitchCamGroupList;
        this.mTagLists = builder.mTagLists;
        this.mTagNames = builder.mTagNames;
        this.mJsonMarList = builder.mJsonMarList;
    }

    public String getName()
    {
        return mVenueName;
    }

    public int getNumberOfPitchCamGroups()
    {
        return mPitchCamGroupList.size();
    }

    /**
     * Indexes follow the order in which addTagList was called.
     */
    public String getTagListName(int index)
    {
        String result = null;
        if (index >= 0 && index < mTagNames.size())
        {
            result = mTagNames.get(index);
        }
        return result;
    }

    /**
     * Null when tagName has no list or when index is outside that list.
     */
    public String getTagListItem(String tagName, int index)
    {
        String result = null;
        List<String> tagList = mTagLists.get(tagName);
        if (tagList != null)
        {
            if (index >= 0 && index < tagList.size())
            {
                result = tagList.get(index);
            }
        }
        return result;
    }

    public PitchCamGroup getPitchCamGroup(int group)
    {
        PitchCamGroup result = null;
        if (group >= 0 && group < mPitchCamGroupList.size())
        {
            result = mPitchCamGroupList.get(group);
        }
        return result;
    }

    public String getJsonMarList()
    {
        return mJsonMarList;
    }

    public static class Builder
    {
        private final String mVenueName;
        private final List<PitchCamGroup> mPitchCamGroupList;
        private final Map<String, List<String>> mTagLists;
        private final List<String> mTagNames;
        private String mJsonMarList;

        public Builder(String venueName)
        {
            mVenueName = venueName;
            mPitchCamGroupList = new ArrayList<PitchCamGroup>();
            mTagLists = new HashMap<String, List<String>>();
            mTagNames = new ArrayList<String>();
            // Empty until addJsonMarList sets it.
            mJsonMarList = "";
        }
        public Builder addPitchCamGroup(PitchCamGroup pcg)
        {
            boolean addItem = true;
            // The match is case-insensitive over the whole name: "Main Kiosk" lowercases to "main
            // kiosk", contains "kiosk", and is left out.
            if (HIDE_KIOSK && pcg.getName().toLowerCase().contains(KIOSK_ID))
            {
                addItem = false;
            }
            if (addItem)
            {
                this.mPitchCamGroupList.add(pcg);
            }
            return this;
        }
        public Builder addTagList(String tagName)
        {
            this.mTagNames.add(tagName);
            // A repeated name appears twice in mTagNames, and its map entry is replaced by a new
            // empty list, losing the tags already added under it.
            this.mTagLists.put(tagName, new ArrayList<String>());
            return this;
        }
        public Builder addTag(String tag)
        {
            // Before any addTagList call the tag is silently ignored.
            if (!mTagNames.isEmpty())
            {
                String lastTagName = mTagNames.get(mTagNames.size() - 1);
                List<String> tagList = mTagLists.get(lastTagName);
                tagList.add(tag);
            }
            return this;
        }

        public Builder addJsonMarList(String jsonMarList)
        {
            this.mJsonMarList = jsonMarList;
            return this;
        }

        /**
         * Sorts groups by PitchCamGroup's natural order, so indexes passed to getPitchCamGroup
         * follow that order, not insertion order.
         */
        Venue build()
        {
            Collections.sort(mPitchCamGroupList);
            return new Venue(this);
        }
    }
}
