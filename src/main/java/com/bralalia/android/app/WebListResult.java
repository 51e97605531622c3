/*
 * Base for results whose success reply carries a list: once WebResult.parse has seen result code
 * 200, parseOKResponse reads the optional "totalrows" and "rows" counters, each 0 when absent, and
 * passes the array under the subclass's key to parseArray.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebListResult extends WebResult {
	private static final String TAG = "WebListResult";
	
	private static final String TOTAL_ROWS = "totalrows";
	private static final String ROW_COUNT = "rows";

	/**
	 * Key of the array handed to parseArray, set once by each subclass constructor, e.g. "clips"
	 * or "sessions".
	 */
	private final String NAME_OF_ARRAY;
	
	private int mTotalRows = 0;
	private int mRowCount = 0;

	
	protected WebListResult(String name) {
		NAME_OF_ARRAY = name;
	}
	
	public int getTotalRows() {  return mTotalRows;  }
	public int getRowCount() {  return mRowCount;  }
	
	@Override
	protected boolean parseOKResponse(JSONObject json)
	{
		boolean parsedOK = true;
		try {
			if (json.has(TOTAL_ROWS))
				mTotalRows = json.getInt(TOTAL_ROWS);
			else
				mTotalRows = 0;
			if (json.has(ROW_COUNT))
				mRowCount = json.getInt(ROW_COUNT);
			else
				mRowCount = 0;
			// A reply without the array still returns true with no rows added; a JSONException
			// from parseArray returns false but keeps any rows it added before failing.
			if (json.has(NAME_OF_ARRAY)) {
				JSONArray jsonArray = (JSONArray) json.get(NAME_OF_ARRAY);
				if (jsonArray != null) {
					parseArray(jsonArray);	
					parsedOK = true;
				}
			}	
		}
		catch (JSONException e) {
			Log.d(TAG, "JSONException!", e);
			parsedOK = false;
		}
		return parsedOK;
	}

	protected abstract void parseArray(JSONArray json) throws JSONException;
	
}
