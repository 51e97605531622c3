package com.bralalia.android.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the PitchCam tab's list: one group per pitch, holding the names of that pitch's
 * cameras. Positions follow the order of the lists, so a click's group and child positions map
 * straight back to the venue's pitch and camera.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    private static final String TAG = ExpandableListViewAdapter.class.getSimpleName();

    private final Context mContext;
    private final List<String> mListDataHeader;
    private final HashMap<String, List<String>> mListDataChild;

    /**
     * listChildData holds each header's camera names, keyed by the header.
     */
    public ExpandableListViewAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData) {
        mContext = context;
        mListDataHeader = listDataHeader;
        mListDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    /**
     * A header without a child list counts as an empty group.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = mListDataChild.get(mListDataHeader.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mListDataChild.get(mListDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_group_pitch, parent, false);
        }

        TextView tvPitchName = (TextView) convertView.findViewById(R.id.tv_list_group_pitch);
        tvPitchName.setText((String) getGroup(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_camera, parent, false);
        }

        TextView tvCameraName = (TextView) convertView.findViewById(R.id.tv_list_item_camera);
        tvCameraName.setText((String) getChild(groupPosition, childPosition));

        return convertView;
    }

    /**
     * Must be true, or the list treats camera rows as disabled and never reports a click on them.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
