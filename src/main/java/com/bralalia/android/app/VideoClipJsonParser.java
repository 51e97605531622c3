/*
 * Turns one clip object from a server JSON reply into an immutable VideoClip, paired with the
 * server address that later prefixes its thumbnail and video URLs. Five keys are required, and a
 * failure reading any of them propagates as JSONException to the caller. The timestamp and the
 * remaining keys are optional and fall back to the builder's defaults of 0 or null.
 */
package com.bralalia.android.app;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoClipJsonParser {
    private static final String SIZE = "clipSize";
    private static final String THUMBNAIL = "clipThumb";
    private static final String VIDEO = "clipLoc";
    private static final String TIMESTAMP = "clipDate";
    private static final String BOOT = "clipBoot";
    private static final String MAR_GROUP = "marGroup";
    private static final String MAR_NAME = "marName";
    private static final String MAR_SITE = "siteName";
    private static final String MAR_LOCATION = "marGeog";
    private static final String MAR_SESSION_ID = "marSessionID";
    private static final String MAR_SESSION_NAME = "marSessionName";
    private static final String CLIP_TIME = "clipTime";
    private static final String CLIP_TAGS = "tags";

    public static VideoClip createVideoClip(JSONObject jsonObj, String ipAddress)
            throws JSONException {

        // The following items are a minimum.
        String site = jsonObj.getString(MAR_SITE);
        String group = jsonObj.getString(MAR_GROUP);
        String name = jsonObj.getString(MAR_NAME);

        // Some clips have no timestamp.
        long timestamp = 0;
        // A missing or unreadable clipDate leaves the timestamp at 0, which VideoClipComparator
        // then orders after any positive timestamp within the same boot.
        try {
            timestamp = jsonObj.getLong(TIMESTAMP);
        } catch (JSONException ex) {
            // Do nothing.
        }
        String thumbnail = jsonObj.getString(THUMBNAIL);
        String video = jsonObj.getString(VIDEO);

        // The siteName value becomes the venue name, and marGroup and marName become the pitch/cam
        // group and camera name.
        VideoClip.Builder builder = new VideoClip.Builder(ipAddress, site, group, name,
                timestamp, thumbnail, video);

        // The following is optional:
        if (jsonObj.has(BOOT)) {
            // If clipBoot is present but not an int, the builder still receives 0, the same value
            // it holds when the key is absent; sessionId and size below follow the same rule.
            int boot = 0;
            try {
                boot = jsonObj.getInt(BOOT);
            } catch (JSONException ex) {
                // Do nothing. Use default.
            }
            builder.boot(boot);
        }
        if (jsonObj.has(MAR_LOCATION)) {
            String location = jsonObj.getString(MAR_LOCATION);
            builder.location(location);
        }
        if (jsonObj.has(MAR_SESSION_ID)) {
            int sessionId = 0;
            try {
                sessionId = jsonObj.getInt(MAR_SESSION_ID);
            } catch (JSONException ex) {
                // Do nothing. Use default.
            }
            builder.sessionId(sessionId);
        }
        if (jsonObj.has(MAR_SESSION_NAME)) {
            String sessionName = jsonObj.getString(MAR_SESSION_NAME);
            builder.sessionName(sessionName);
        }
        if (jsonObj.has(SIZE)) {
            int size = 0;
            try {
                size = jsonObj.getInt(SIZE);
            } catch (JSONException ex) {
                // Do nothing. Use default.
            }
            builder.fileSize(size);
        }
        if (jsonObj.has(CLIP_TIME)) {
            String clipTime = jsonObj.getString(CLIP_TIME);
            builder.clipTime(clipTime);
        }
        if (jsonObj.has(CLIP_TAGS)) {
            String clipTags = jsonObj.getString(CLIP_TAGS);
            builder.tags(clipTags);
        }
        return builder.build();
    }

}
