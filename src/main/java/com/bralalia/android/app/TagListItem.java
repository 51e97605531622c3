/*
 * Holds a tag and a can-delete flag, both set only in the constructor.
 */
package com.bralalia.android.app;

public class TagListItem {
	public TagListItem(String tag, boolean canDelete) {
		mTag = tag;
		mCanDelete = canDelete;
	}
	public String getTag()  { return mTag;  }
	public boolean canDelete() { return mCanDelete; }
	
	private String mTag;
	private boolean mCanDelete;
}
