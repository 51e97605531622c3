/*
 * Turns an OK JSON response into a list of WebVenue objects by overriding WebResult's
 * parseOKResponse. The response's "sites" array is walked entry by entry, and each entry's fields
 * go into a WebVenue.Builder. The entry's "groups" array, if present, is added to that builder,
 * and the built venue is appended to mSiteList. Callers then read the venues by index.
 */
package com.bralalia.android.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebVenueListResult extends WebResult {
    private final static String TAG = "WebVenueListResult";
    private static final String SITES_ARRAY = "sites";
    private static final String GROUP_ARRAY = "groups";
    private static final String VENUE_NAME = "sitename";
    private static final String VENUE_URL = "siteurl";
    private static final String VISIT_URL = "visitURL";
    private static final String VENUE_ID = "id";
    private static final String VENUE_LATITUDE = "latitude";
    private static final String VENUE_LONGITUDE = "longitude";

    /**
     * Filled only by parseSiteArray, in the order the entries appear in the response.
     */
    private final List<WebVenue> mSiteList;

    WebVenueListResult(){
        super();
        mSiteList = new ArrayList<>();
    }

    public int getNumberOfSites(){ return mSiteList.size(); }

    /**
     * Returns null for an index outside 0..size-1 instead of throwing.
     */
    public WebVenue getSite(final int index){
        WebVenue site = null;
        if ((index >= 0) && (index < mSiteList.size())){
            site = mSiteList.get(index);
        }
        return site;
    }

    @Override
    protected boolean parseOKResponse(final JSONObject jsonResponse){
        boolean retValue = false;
        try {
            // get throws JSONException when "sites" is absent, which lands in the catch below and
            // makes the method return false.
            JSONArray jsonSiteArray = (JSONArray)jsonResponse.get(SITES_ARRAY);
            if (jsonSiteArray != null){
                parseSiteArray(jsonSiteArray);
                // Set only after the whole array parses; a JSONException from parseSiteArray skips
                // this, so the result is false even though earlier sites stay in mSiteList.
                retValue = true;
            }
        } catch (JSONException e){
            Log.d(TAG, "JSONException!");
        }
        return retValue;
    }

    /**
     * Entries without "sitename" are skipped. Any other missing field falls back to 0, the empty
     * string or no groups, so a site with only a name has id 0, coordinates 0,0 and no groups. A
     * JSONException thrown here ends the loop and leaves the sites added so far in the list.
     */
    private void parseSiteArray(final JSONArray jsonSiteArray) throws JSONException {
        for (int i = 0; i < jsonSiteArray.length(); i++){
            JSONObject jsonSite = jsonSiteArray.getJSONObject(i);
            long id = 0;
            String url = "";
            String visitURL = "";
            double latitude = 0;
            double longitude = 0;
            if (jsonSite.has(VENUE_NAME)){
                String name = jsonSite.getString(VENUE_NAME);
                if (jsonSite.has(VENUE_ID)){
                    id = jsonSite.getLong(VENUE_ID);
                }
                if (jsonSite.has(VENUE_URL)){
                    url = jsonSite.getString(VENUE_URL);
                }
                if (jsonSite.has(VISIT_URL)){
                    visitURL = jsonSite.getString(VISIT_URL);
                }
                if (jsonSite.has(VENUE_LATITUDE)){
                    latitude = jsonSite.getDouble(VENUE_LATITUDE);
                }
                if (jsonSite.has(VENUE_LONGITUDE)){
                    longitude = jsonSite.getDouble(VENUE_LONGITUDE);
                }
                WebVenue.Builder siteBuilder = new WebVenue.Builder(name, id, url, visitURL,
                        latitude, longitude);
                // optJSONArray gives null when "groups" is missing or not an array, and the venue
                // is then built with no groups.
                JSONArray jsonGroupArray = jsonSite.optJSONArray(GROUP_ARRAY);
                if (jsonGroupArray != null){
                    parseGroupArray(jsonGroupArray, siteBuilder);
                }
                WebVenue siteInfo = siteBuilder.build();
                mSiteList.add(siteInfo);
            }
        }
    }

    /**
     * Adds group names in array order. A JSONException stops adding further names but keeps those
     * already added and does not reach the caller, so the site is still built. For
     * ["north","south"] the venue gets group 0 "north" and group 1 "south".
     */
    private void parseGroupArray(final JSONArray jsonGroupArray, WebVenue.Builder siteBuilder){
        try {
            for (int j = 0; j < jsonGroupArray.length(); j++) {
                String group = jsonGroupArray.getString(j);
                siteBuilder.addGroup(group);

            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON Exception!");
        }
    }
}
