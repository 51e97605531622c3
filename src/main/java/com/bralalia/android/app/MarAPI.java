/*
 * Talks to a MAR unit over plain HTTP at a given IP address and turns its JSON replies into Venue
 * and MarUnit objects. Each public method builds a URL from the address and a path, runs an
 * HttpGetRequest, and parses the body only when isResponseOK() is true. The group-list and button
 * URLs also carry the phone's current Unix time in seconds as phoneTime. Both fetch methods return
 * null when the request is not OK or when parsing throws a JSONException, which is logged.
 * Optional numeric and boolean fields fall back to 0 or false when they can't be read, while a
 * failed string, object or array read aborts the whole parse.
 */
package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarAPI {

    private static final String TAG = "MarAPI";

    // JSON Node Names
    private static final String NAME = "marName";
    /**
     * Venue name key in the group-list reply; the clip-list reply keeps its venue name under SITE
     * instead.
     */
    private static final String VENUE_NAME = "site";
    private static final String GROUP = "marGroup";
    private static final String BOOT = "marBoot";
    private static final String INTERNET_CONNECTED = "internetConnected";
    private static final String NTP_SYNC = "ntpSync";
    private static final String PI_SERIAL_NO = "piSerial";
    private static final String SERIAL_NO = "marSerial";
    private static final String SESSION_ID = "marSessionID";
    private static final String SESSION_NAME = "marSessionName";
    private static final String SITE = "siteName";
    private static final String SOFTWARE_VERSION = "marSoftware";
    private static final String TIMESTAMP = "marTime";

    /**
     * Read from the root of the clip-list reply, as a sibling of the marunit object, not from
     * inside it.
     */
    private static final String CLIPS_ARRAY = "clips";

    private static final String AUTO_TAGS = "autotags";
    private static final String TAG_LIST_COACH = "coach";
    private static final String TAG_LIST_GAME  = "game";

    private static final String PITCH_CAM_GROUP_LIST = "grouplist";

    private static final String HTTP_PREFIX = "http://";

    private static final String DEFAULT_VENUE_NAME = "";


    /**
     * Key of the object in the clip-list root that holds the unit's status fields.
     */
    private static final String MAR_UNIT_OBJECT = "marunit";

    /**
     * Both of these paths end in "?phoneTime=" so the caller only has to append the seconds value.
     */
    private static final String JSON_MARLIST_PATH = "/json/marList.php?phoneTime=";
    private static final String HIT_BUTTON_PATH = "/pressbuttonNoShow.php?phoneTime=";

    /**
     * Has no query string, so no phone time is sent with the clip-list request.
     */
    private static final String JSON_CLIP_LIST_PATH = "/json/list.php";




    // Fetch Cam & Group List from Primary MAR IP Address
    public static Venue fetchCamGroupList(String primaryMARIPAddress) {

        // Stays null unless the request is OK and parsing succeeds.
        Venue venue = null;

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(HTTP_PREFIX);
        sbUrl.append(primaryMARIPAddress);
        sbUrl.append(JSON_MARLIST_PATH);
        // Appends the current seconds, so the URL is the address, the path and a number such as
        // "1700000000".
        sbUrl.append(unixTimeInSeconds());
        String url = sbUrl.toString();

        HttpGetRequest httpGetRequest = new HttpGetRequest(url);
        // The body is only used after isResponseOK() confirms the request; otherwise it is
        // ignored.
        String jsonResult = httpGetRequest.execute();

        if(httpGetRequest.isResponseOK()) {
            venue = parseCamGroupList(jsonResult);
        }

        return venue;
    }

    // Hit the MAR button
    public static boolean hitTheButton(String marIPAddress) {

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(HTTP_PREFIX);
        sbUrl.append(marIPAddress);
        sbUrl.append(HIT_BUTTON_PATH);
        sbUrl.append(unixTimeInSeconds());
        String url = sbUrl.toString();

        HttpGetRequest httpGetRequest = new HttpGetRequest(url);
        // The response body is discarded; only the OK status is reported back to the caller.
        httpGetRequest.execute();

        return httpGetRequest.isResponseOK();
    }

    // Fetch Clip List JSON from MAR at the specified IP Address
    public static MarUnit fetchClipList(String marIPAddress) {

        MarUnit marUnit = null;

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(HTTP_PREFIX);
        sbUrl.append(marIPAddress);
        sbUrl.append(JSON_CLIP_LIST_PATH);
        String url = sbUrl.toString();

        HttpGetRequest httpGetRequest = new HttpGetRequest(url);
        String jsonResult = httpGetRequest.execute();

        if(httpGetRequest.isResponseOK()) {
            marUnit = parseClipList(marIPAddress, jsonResult);
        }

        return marUnit;
    }

    private static String unixTimeInSeconds() {
        // Integer division drops the milliseconds, so 1700000000123 ms becomes 1700000000.
        long unixTime = System.currentTimeMillis() / 1000L;
        return unixTime + "";
    }

    private static Venue parseCamGroupList(String jsonString) {

        Venue venue = null;

        try {
            JSONTokener tokener = new JSONTokener(jsonString);
            // The reply must be a top-level JSON array, and only its first element is used; an
            // empty array makes getJSONObject(0) throw, so the method returns null.
            JSONArray siteArray = new JSONArray(tokener);
            JSONObject jsonSite = siteArray.getJSONObject(0);


            // Site Name
            String venueName;
            // A missing site key leaves the venue with DEFAULT_VENUE_NAME rather than failing the
            // parse.
            if( jsonSite.has(VENUE_NAME) ) venueName = jsonSite.getString(VENUE_NAME);
            else venueName = DEFAULT_VENUE_NAME;

            Venue.Builder builder = new Venue.Builder(venueName);

            // AutoTags
            if (jsonSite.has(AUTO_TAGS)) {
                JSONArray autoTags = jsonSite.getJSONArray(AUTO_TAGS);
                parseAutoTags(builder, autoTags);
            }



            // Pitch Cam Group List
            JSONArray groupArray = jsonSite.getJSONArray(PITCH_CAM_GROUP_LIST);
            // The group list is required, because getJSONArray throws when it is missing and the
            // venue comes back null; an empty array gives a venue with no groups.
            for(int i=0; i < groupArray.length(); i++) {

                JSONObject jsonGroup = groupArray.getJSONObject(i);

                // Each group object is handed to the builder in array order.
                PitchCamGroup cameraGroup = PitchCamGroupJsonParser.createPitchCamGroup(jsonGroup);
                builder.addPitchCamGroup(cameraGroup);
            }

            // Reached only when every read above succeeded, so a partly parsed venue is never
            // returned.
            venue = builder.build();
        }
        catch(JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return venue;
    }

    private static void parseAutoTags(Venue.Builder builder, JSONArray tagListArray) {
    }

    private static MarUnit parseClipList(String marIPAddress, String jsonString) {

        MarUnit marUnit = null;

        try {
            JSONTokener tokener = new JSONTokener(jsonString);
            // The clip-list reply must be a JSON object at the root, unlike the group-list reply.
            JSONObject root = new JSONObject(tokener);

            // get throws a JSONException when marunit is absent, which ends in a null result; the
            // value is expected to be an object.
            JSONObject jsonMarUnit = (JSONObject) root.get(MAR_UNIT_OBJECT);

            // Name and site name are required. A JSONException from either read fails the whole
            // unit.
            String name = jsonMarUnit.getString(NAME);
            String siteName = jsonMarUnit.getString(SITE);
            MarUnit.Builder builder = new MarUnit.Builder(marIPAddress, name, siteName);

            // Boot
            if(jsonMarUnit.has(BOOT)) {
                // Numeric and boolean fields use this pattern: the key must be present, and a
                // value that can't be read as the expected type leaves the default and does not
                // fail the unit.
                int boot = 0;
                try {
                    boot = jsonMarUnit.getInt(BOOT);
                } catch (JSONException e) {

                }
                builder.boot(boot);
            }

            // marGroup
            if(jsonMarUnit.has(GROUP)) {
                // String fields are not wrapped in their own try, so a failed read here fails the
                // whole unit.
                String marGroup = jsonMarUnit.getString(GROUP);
                builder.groupName(marGroup);
            }

            // Internet Connect
            if(jsonMarUnit.has(INTERNET_CONNECTED)) {
                boolean internetConnect = false;
                try {
                    internetConnect = jsonMarUnit.getBoolean(INTERNET_CONNECTED);
                } catch (JSONException e) {}
                builder.internetConnected(internetConnect);
            }

            // NTP Synced
            if(jsonMarUnit.has(NTP_SYNC)) {
                boolean isNTPSynced = false;
                try {
                    isNTPSynced = jsonMarUnit.getBoolean(NTP_SYNC);
                } catch (JSONException e){

                }
                builder.ntpSynchronised(isNTPSynced);
            }

            // PI Serial No
            if(jsonMarUnit.has(PI_SERIAL_NO)) {
                String piSerialNo = jsonMarUnit.getString(PI_SERIAL_NO);
                builder.piSerialNo(piSerialNo);

            }

            // MAR Serial No
            if(jsonMarUnit.has(SERIAL_NO)) {
                String serialNo = jsonMarUnit.getString(SERIAL_NO);
                builder.serialNo(serialNo);
            }

            // Session ID
            if(jsonMarUnit.has(SESSION_ID)) {
                int sessionId = 0;
                try {
                    sessionId = jsonMarUnit.getInt(SESSION_ID);
                } catch (JSONException e) {}
                builder.sessionId(sessionId);
            }

            // Session Name
            if(jsonMarUnit.has(SESSION_NAME)) {
                String sessionName = jsonMarUnit.getString(SESSION_NAME);
                builder.sessionName(sessionName);
            }

            // Software Version
            if(jsonMarUnit.has(SOFTWARE_VERSION)) {
                String softwareVersion = jsonMarUnit.getString(SOFTWARE_VERSION);
                builder.softwareVersion(softwareVersion);
            }


            // Timestamp
            if(jsonMarUnit.has(TIMESTAMP)) {
                // Read as a long and passed on unchanged.
                long timestamp = 0L;
                try {
                    timestamp = jsonMarUnit.getLong(TIMESTAMP);
                } catch (JSONException e) {}
                builder.timestamp(timestamp);
            }


            // Get Video Clip List
            // A missing or null clips entry gives no clips rather than failing the unit.
            JSONArray jsonClipArray = root.optJSONArray(CLIPS_ARRAY);

            if(jsonClipArray != null) {
                for(int i = 0; i < jsonClipArray.length(); i++) {
                    // A clips element that is not an object throws and fails the whole unit, not
                    // just that clip.
                    JSONObject jsonClip = jsonClipArray.getJSONObject(i);
                    // The unit's address is passed along with each clip object.
                    VideoClip videoClip = VideoClipJsonParser.createVideoClip(jsonClip, marIPAddress);
                    builder.addVideoClip(videoClip);

                    videoClip.dump();
                }
            }

            // build() sorts the collected clips before the unit is created.
            marUnit = builder.build();

        }
        catch (JSONException e) {

            // Logged under the literal tag "Error" rather than TAG, and the method then returns
            // null.
            Log.e("Error", e.getMessage());
        }

        return marUnit;
    }

}
