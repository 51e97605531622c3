/*
 * Fetches a JSON document from the given URL and turns it into a MarUnit, or returns null if
 * parsing fails. The top-level "marunit" object supplies the unit fields, and its name and site
 * are required for the builder. Other unit fields are set only when their keys are present. Each
 * entry of the top-level "clips" array is handed to VideoClipJsonParser with the same IP address
 * and added to the builder before build() is called. Any JSONException that is not caught locally
 * ends the parse, is logged, and leaves the result null.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarUnitJsonParser {

    private static final String MAR_UNIT_OBJECT = "marunit";
    private static final String BOOT = "marBoot";
    private static final String GROUP = "marGroup";
    private static final String INTERNET_CONNECTED = "internetConnected";
    private static final String NTP_SYNC = "ntpSync";
    private static final String PI_SERIAL_NO = "piSerial";
    private static final String SERIAL_NO = "marSerial";
    private static final String SESSION_ID = "marSessionID";
    private static final String SESSION_NAME = "marSessionName";
    private static final String SITE = "siteName";
    private static final String NAME = "marName";
    private static final String SOFTWARE_VERSION = "marSoftware";
    private static final String TIMESTAMP = "marTime";
    private static final String CLIPS_ARRAY = "clips";

    /**
     * Returns null whenever a JSONException escapes the inner handlers, for example when
     * "marunit", "marName", "siteName" or the top-level "clips" key is missing.
     */
    public static MarUnit createBralaLiaBox(String ipAddress, String urlString) {

        MarUnit marUnit = null;

        try {
            HttpGetRequest httpGetRequest = new HttpGetRequest(urlString);
            String jsonString = httpGetRequest.execute();
            JSONTokener tokener = new JSONTokener(jsonString);
            JSONObject root = new JSONObject(tokener);

            JSONObject jsonMarUnit = (JSONObject) root.get(MAR_UNIT_OBJECT);

            String marName = jsonMarUnit.getString(NAME);
            String siteName = jsonMarUnit.getString(SITE);
            MarUnit.Builder builder = new MarUnit.Builder(ipAddress, marName, siteName);

            // When the key is present but its value cannot be read as an int (for example "abc"),
            // boot stays 0 and builder.boot(0) is still called. The int, boolean and long fields
            // below follow the same pattern.
            if (jsonMarUnit.has(BOOT)) {
                int boot = 0;
                try {
                    boot = jsonMarUnit.getInt(BOOT);
                } catch (JSONException e) {
                    /* Do nothing */
                }
                builder.boot(boot);
            }

            // String fields have no inner try, so a JSONException thrown here ends the whole parse
            // and the method returns null.
            if (jsonMarUnit.has(GROUP))
                builder.groupName(jsonMarUnit.getString(GROUP));

            if (jsonMarUnit.has(INTERNET_CONNECTED)) {
                boolean isOnline = false;
                try {
                    isOnline = jsonMarUnit.getBoolean(INTERNET_CONNECTED);
                } catch (JSONException e) {
                    /* Do nothing */
                }
                builder.internetConnected(isOnline);
            }

            if (jsonMarUnit.has(NTP_SYNC)) {
                boolean ntpSync = false;
                try {
                    ntpSync = jsonMarUnit.getBoolean(NTP_SYNC);
                } catch (JSONException e) {
                    /* Do nothing */
                }
                builder.ntpSynchronised(ntpSync);
            }

            if (jsonMarUnit.has(PI_SERIAL_NO))
                builder.piSerialNo(jsonMarUnit.getString(PI_SERIAL_NO));

            if (jsonMarUnit.has(SERIAL_NO))
                builder.serialNo(jsonMarUnit.getString(SERIAL_NO));

            if (jsonMarUnit.has(SESSION_ID)) {
                int sessionId = 0;
                try {
                    sessionId = jsonMarUnit.getInt(SESSION_ID);
                } catch (JSONException e) {
                    /* Do nothing */
                }
                builder.sessionId(sessionId);
            }

            if (jsonMarUnit.has(SESSION_NAME))
                builder.sessionName(jsonMarUnit.getString(SESSION_NAME));

            if (jsonMarUnit.has(SOFTWARE_VERSION))
                builder.softwareVersion(jsonMarUnit.getString(SOFTWARE_VERSION));

            if (jsonMarUnit.has(TIMESTAMP)) {
                long timestamp = 0;
                try {
                    timestamp = jsonMarUnit.getLong(TIMESTAMP);
                } catch (JSONException e) {
                    /* Do nothing */
                }
                builder.timestamp(timestamp);
            }

            // Clips are read from the root object, not from inside "marunit".
            JSONArray jsonClipArray = (JSONArray) root.get(CLIPS_ARRAY);
            if (jsonClipArray != null) {

                for (int n = 0; n < jsonClipArray.length(); n++) {
                    JSONObject jsonClip = jsonClipArray.getJSONObject(n);

                    // Each clip gets the unit's IP address, so clip data that depends on the
                    // address refers to this unit.
                    VideoClip clip = VideoClipJsonParser.createVideoClip(jsonClip, ipAddress);
                    builder.addVideoClip(clip);
                    clip.dump();
                }
            }

            marUnit = builder.build();

        } catch (JSONException e) {
            Log.e("Error", e.getMessage());
        }

        return marUnit;
    }
}
