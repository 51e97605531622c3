/*
 * Builds a PitchCamGroup from a JSON object whose "group" string names it and whose "marlist"
 * array lists cameras. Each entry with an "address" becomes a PitchCam, with a positional default
 * name and empty URLs when those keys are absent. Entries without an address are skipped. A
 * missing "group" or "marlist" throws JSONException to the caller.
 */
package com.bralalia.android.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PitchCamGroupJsonParser {

    private static final String GROUP_NAME = "group";
    private static final String MAR_LIST = "marlist";
    private static final String MAR_NAME = "name";
    private static final String MAR_IP_ADDRESS = "address";
    private static final String MAR_SNAPSHOT_URL = "snapshot";
    private static final String MAR_LIVE_VIDEO_URL = "liveURL";

    public static PitchCamGroup createPitchCamGroup(JSONObject jsonGroup) throws JSONException {

        String groupName = jsonGroup.getString(GROUP_NAME);
        PitchCamGroup.Builder builder = new PitchCamGroup.Builder(groupName);

        JSONArray jsonMarList = jsonGroup.getJSONArray(MAR_LIST);
        for (int n = 0; n < jsonMarList.length(); n++) {

            JSONObject jsonCamera = jsonMarList.getJSONObject(n);
            // Only entries that have an address become cameras.
            if (jsonCamera.has(MAR_IP_ADDRESS)) {

                String cameraIPAddress = jsonCamera.getString(MAR_IP_ADDRESS);

                String cameraName;
                if (jsonCamera.has(MAR_NAME)) {
                    cameraName = jsonCamera.getString(MAR_NAME);
                } else {
                    // The number is the entry's position in the raw array, so skipped entries
                    // still use up numbers. For example, if entry 0 has no address and entry 1 has
                    // no name, entry 1 is called "Camera 2".
                    cameraName = "Camera " + (n + 1);
                }

                String cameraSnapshotUrl;
                if (jsonCamera.has(MAR_SNAPSHOT_URL)) {
                    cameraSnapshotUrl = jsonCamera.getString(MAR_SNAPSHOT_URL);
                } else {
                    cameraSnapshotUrl = "";
                }

                String cameraLiveVideoUrl;
                if (jsonCamera.has(MAR_LIVE_VIDEO_URL)) {
                    cameraLiveVideoUrl = jsonCamera.getString(MAR_LIVE_VIDEO_URL);
                } else {
                    cameraLiveVideoUrl = "";
                }

                PitchCam camera = new PitchCam(cameraName, cameraIPAddress, cameraSnapshotUrl, cameraLiveVideoUrl);
                builder.addCamera(camera);
            }
        }

        // build() sorts the cameras by name, so their order can differ from the array order.
        return builder.build();
    }
}
