/*
 * Reads the uploaded clip's URL from a success reply; a missing "clipURL" still counts as success
 * and leaves getClipURL null, and only a JSONException from getString makes parseOKResponse return
 * false.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebUploadResult extends WebResult {
	private static final String TAG = "WebUploadResult";

	private static final String CLIP_URL = "clipURL";

	private String mClipURL;

	public String getClipURL() {
		return mClipURL;
	}

	@Override
	protected boolean parseOKResponse(JSONObject json) {
		boolean parsedOK = false;
		try {
			if (json.has(CLIP_URL)) {
				mClipURL = json.getString(CLIP_URL);
			}
			parsedOK = true;
		}
		catch (JSONException e) {
			Log.d(TAG, "JSONException!");
		}
		return parsedOK;
	}

}
