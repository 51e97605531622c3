/*
 * Reads a login success reply: parseOKResponse returns true only when both "marAuth" and
 * "userName" are present, storing them as token and channel.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginResult extends WebResult {
	private static final String TAG = "WebLoginResult";
	
	private static final String TOKEN = "marAuth";
	private static final String CHANNEL = "userName";
	
	private String mToken;
	private String mChannel;
	
	public String getToken() {  return mToken;  }
	public String getChannel() {  return mChannel;  }

	@Override
	public boolean parseOKResponse(JSONObject json) {
		boolean parsedOK = false;
		try {
			if (json.has(TOKEN)) {
				mToken = json.getString(TOKEN);
				// The token is stored before this check, so a reply lacking "userName" returns
				// false yet leaves getToken set.
				if (json.has(CHANNEL)) {
					mChannel = json.getString(CHANNEL);
					parsedOK = true;
				}
			}			
		} catch (JSONException e) {
			Log.d(TAG, "JSONException!", e);
		}
		return parsedOK;
	}
	
}
