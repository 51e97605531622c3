/*
 * Base for decoding one web-service reply. parse rejects null or empty text, builds a JSONObject
 * and reads the "result" code. Code 200 goes to parseOKResponse, which subclasses override to pull
 * out their fields; any other code goes to parseErrorResponse, which keeps the optional "reason"
 * and "message". parse returns true only for code 200 with a successful subclass parse, so an
 * error reply returns false even when its fields were read.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebResult {
	private static final String TAG = "WebResult";

	public static final int RESULT_OK = 200;
	public static final int RESULT_AUTH_INVALID = 401;	// Authorization invalid

	private static final String RESULT = "result";
	private static final String ERROR_MESSAGE = "message";
	private static final String FAILURE_REASON = "reason";

	// Result code returned by the web service
	protected int mResultCode;

	// Some web service results may have an associated error message
	protected String mErrorMessage = "";

	// Some web service results may have an associated failure reason
	protected String mFailureReason = "";

	/**
	 * Default for replies with no payload: code 200 alone counts as success.
	 */
	protected boolean parseOKResponse(JSONObject json)  {  return true;  }

	public boolean parse(String jsonString) {		
		boolean parsedOK = false;
		Log.d(TAG,  "WebResult.parse() jsonString = " + jsonString);
		if (isResponseOK(jsonString)) {
			try {
				JSONTokener tokener = new JSONTokener(jsonString);
				JSONObject json = new JSONObject(tokener);
				// Without "result" the code keeps its previous value, 0 on a fresh instance, and
				// parse returns false.
				if (json.has(RESULT)) {
					mResultCode = json.getInt(RESULT);
					if (mResultCode == RESULT_OK)
						parsedOK = parseOKResponse(json);
					else
						parseErrorResponse(json);
				}
				else
					Log.d(TAG, "Bad or no response from server");
			} catch (JSONException e) {
				Log.d(TAG, "JSON Exception!", e);
			}
		}
		return parsedOK;
	}

	public int getResultCode() {  return mResultCode;  }
	/**
	 * Depends on the code alone, so it can be true while parse returned false because the subclass
	 * rejected the payload.
	 */
	public boolean isOK() {  return mResultCode == RESULT_OK;  }

	public String getFailureReason() {  return mFailureReason;  }
	public String getErrorMessage() {  return mErrorMessage;  }

	protected void parseErrorResponse(JSONObject json) {	
		try {
			if (json.has(FAILURE_REASON)) {
				mFailureReason = json.getString(FAILURE_REASON);
				Log.d(TAG, "reason = " + mFailureReason);
			}
			if (json.has(ERROR_MESSAGE)) {
				mErrorMessage = json.getString(ERROR_MESSAGE);
				Log.d(TAG, "message = " + mErrorMessage);
			}
		}
		catch (JSONException e) {
			// On a parse error the reason becomes a fixed text and the message is cleared, even if
			// the reason had already been read.
			Log.d(TAG, "JSONException!");
			mFailureReason = "JSON Parser Exception";
			mErrorMessage = "";
		}
	}

	// Test whether the web service returned a valid (non-empty String) response
	protected boolean isResponseOK(String response) {
		boolean responseOK = true;
		if (response == null)
			responseOK =  false;
		else if (response.length() == 0)
			responseOK =  false;
		return responseOK;
	}

}
