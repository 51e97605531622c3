package com.bralalia.android.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VenueJsonParser {
    private static final String TAG = "ParseJSONVenue";

    private static final String VENUE_NAME = "site";
    private static final String PITCH_CAM_GROUP_LIST = "grouplist";

    private static final String DEFAULT_VENUE_NAME = "";

    /**
     * Given a URL that points to the MAR server list containing ONE venue, parse the content
     * and return the Venue object.
     * @param urlString the URL of the MAR server that produces the JSON list of cameras for a venue.
     * @return a Venue object or null if there was a problem.
     */
    public static Venue createVenue(String urlString) {
        // Stays null when the request reports an error or any JSON step throws, so callers get
        // null rather than a partly built Venue.
        Venue venue = null;
        try {
            HttpGetRequest getRequest = new HttpGetRequest(urlString);
            String jsonString = getRequest.execute();
            if (getRequest.getErrorCode() == HttpGetRequest.ErrorCode.NO_ERROR) {
                JSONTokener tokenizer = new JSONTokener(jsonString);
                // Only the first element is read. An empty array makes getJSONObject(0) throw,
                // which lands in the catch and returns null.
                JSONArray jsonArray = new JSONArray(tokenizer);

                // This will be the entire list of cameras for a venue.
                JSONObject jsonObj = jsonArray.getJSONObject(0);

                String venueName;
                if (jsonObj.has(VENUE_NAME)) {
                    venueName = jsonObj.getString(VENUE_NAME);
                }
                else {
                    venueName = DEFAULT_VENUE_NAME;
                }
                // Unlike the site name, the group list is required. A missing grouplist key throws
                // and the whole venue comes back null.
                Venue.Builder venueBuilder = new Venue.Builder(venueName);

                // Populate the Venue with PitchCamGroup objects.
                JSONArray jsonGroupList = jsonObj.getJSONArray(PITCH_CAM_GROUP_LIST);
                for (int i = 0; i < jsonGroupList.length(); i++) {
                    JSONObject jsonGroup = jsonGroupList.getJSONObject(i);
                    PitchCamGroup cameraGroup = PitchCamGroupJsonParser.createPitchCamGroup(jsonGroup);
                    venueBuilder.addPitchCamGroup(cameraGroup);
                }
                // The raw response text is kept with the venue as well as the parsed groups.
                venueBuilder.addJsonMarList(jsonString);
                venue = venueBuilder.build();
            }
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return venue;
    }

}
