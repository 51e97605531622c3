/*
 * Reads the integer "userid" from an OK JSON response into mUserId, reporting success only when
 * the key exists and reads as an int.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebWhoAmIResult extends WebResult {
    private static final String TAG = "WebWhoAmIResult";
    private static final String USER_ID = "userid";

    /**
     * Stays 0 until a parse succeeds; a failed parse leaves the previous value.
     */
    private int mUserId;

    public int getUserId(){ return mUserId; }

    @Override
    protected boolean parseOKResponse(final JSONObject jsonResponse){
        boolean retValue = false;
        try {
            if (jsonResponse.has(USER_ID)){
                mUserId = jsonResponse.getInt(USER_ID);
                retValue = true;
            }
        } catch (JSONException e){
            Log.d(TAG, "JSONException!");
        }
        return retValue;
    }

}
