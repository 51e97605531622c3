/*
 * Turns the "sessions" array of a session-list reply into WebSession objects by the same path as
 * the replay list. WebResult.parse checks the code, WebListResult.parseOKResponse reads the
 * counters and calls parseArray here, and callers then read sessions by index. Nothing clears the
 * list, so a second parse on one instance appends to the first.
 */
package com.bralalia.android.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSessionListResult extends WebListResult {
	private static final String TAG = "WebSessionListResult";

	private static final String SESSIONS_ARRAY = "sessions";

	private static final String SESSION_ID = "sessionId";
	private static final String SESSION_NAME = "sessionName";
	private static final String EMBED_URL = "embedURL";
	private static final String VENUE = "siteName";
	private static final String PITCH = "marGroup";
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";
	private static final String TAGS = "tags";
	private static final String YOU_TUBE_VIDEO_ID = "firstYoutubeID";
	private static final String PLAYLIST_THUMB = "playlistThumb";

	private final List<WebSession> mSessionInfoList = new ArrayList<WebSession>();

	/**
	 * Package-private; passes "sessions" as the array key that WebListResult looks up.
	 */
	WebSessionListResult()
	{
		super(SESSIONS_ARRAY);
	}

	public int getNumberOfSessions()
	{
		return mSessionInfoList.size();
	}

	/**
	 * Returns null for an index outside 0..size-1.
	 */
	public WebSession getSessionInfo(int index)
	{
		WebSession sessionInfo = null;
		if (index >= 0 && index < mSessionInfoList.size()) {
			sessionInfo = mSessionInfoList.get(index);
		}
		return sessionInfo;
	}

	@Override
	protected void parseArray(JSONArray jsonSessions) throws JSONException {
		for (int s = 0; s < jsonSessions.length(); s++) {
			// A non-object element throws JSONException, ending the loop; sessions added before it
			// remain.
			JSONObject jsonSession = jsonSessions.getJSONObject(s);

			// Defaults are reset per element so that missing fields never carry over from the
			// previous session.
			String name = "";

			String embedURL = "";
			String venue = "";
			String pitch = "";
			long startDate = 0;
			long endDate = 0;
			String tags = "";
			String strYouTubeVideoID = "";
			String strPlaylistThumb = "";

			// Elements without "sessionId" are skipped, so getNumberOfSessions can be below the
			// array length or the "rows" counter.
			if (jsonSession.has(SESSION_ID)) {

				long id = jsonSession.getLong(SESSION_ID);

				if (jsonSession.has(SESSION_NAME)) {
					name = jsonSession.getString(SESSION_NAME);
				}

				if (jsonSession.has(EMBED_URL)) {
					embedURL = jsonSession.getString(EMBED_URL);
				}

				if (jsonSession.has(VENUE)) {
					venue = jsonSession.getString(VENUE);
				}

				if (jsonSession.has(PITCH)) {
					pitch = jsonSession.getString(PITCH);
				}

				if (jsonSession.has(START_DATE)) {
					startDate = jsonSession.getLong(START_DATE);
				}

				if (jsonSession.has(END_DATE)) {
					endDate = jsonSession.getLong(END_DATE);
				}

				if (jsonSession.has(TAGS)) {
					tags = jsonSession.getString(TAGS);
				}
				
				if (jsonSession.has(YOU_TUBE_VIDEO_ID)) {
					strYouTubeVideoID = jsonSession.getString(YOU_TUBE_VIDEO_ID);
				}
				
				// Left empty when absent, which makes WebSession's high-quality thumbnail fall
				// back to the one built from the video ID.
				if (jsonSession.has(PLAYLIST_THUMB)) {
					strPlaylistThumb = jsonSession.getString(PLAYLIST_THUMB);
				}

				WebSession session = new WebSession(id, name, embedURL, venue, pitch, startDate, endDate, tags, strYouTubeVideoID, strPlaylistThumb);
				mSessionInfoList.add(session);
			}
		}
	}

	/**
	 * Logs each session's fields in list order; nothing is logged for an empty list.
	 */
	public void dump() {
		for (int i = 0; i < mSessionInfoList.size(); i++) {
			WebSession session = getSessionInfo(i);
			session.dump();
		}
	}

}
