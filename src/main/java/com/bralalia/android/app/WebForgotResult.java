package com.bralalia.android.app;

import org.json.JSONObject;

/**
 * Any OK response counts as success. The reply body is not examined.
 */
public class WebForgotResult extends WebResult {
    /**
     * Parses the JSON object for a successful result.
     * @param jsonObject a JSON result from MAR servers for a successful request.
     * @return always true.
     */
    @Override
    protected boolean parseOKResponse(JSONObject jsonObject) {
        return true;
    }
}
