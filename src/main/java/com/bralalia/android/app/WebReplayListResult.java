/*
 * Turns the "clips" array of a replay-list reply into WebReplay objects and can write them back
 * out as JSON text. WebResult.parse reads the result code, WebListResult.parseOKResponse reads the
 * row counters, and parseArray here appends one WebReplay per usable element. Callers then read
 * replays by index or call toJson. Nothing clears the list, so parsing a second reply on the same
 * instance appends to the first.
 */
package com.bralalia.android.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebReplayListResult extends WebListResult {
	private static final String TAG = "WebReplayListResult";

	private static final String CLIPS_ARRAY = "clips";

	private static final String CLIP_ID = "clipId";
	private static final String VIDEO_FILENAME = "clipName";
	private static final String THUMBNAIL_URL = "clipThumb";
	private static final String VIDEO_URL = "clipURL";
	private static final String VENUE = "siteName";
	private static final String PITCH = "marGroup";
	private static final String CLIP_DATE = "clipDate";
	private static final String CLIP_TITLE = "clipTitle";

	private static final String SESSION_ID = "marSessionID";
	private static final String IS_FAVOURITE = "faved";
	private static final String IS_CLAIMED = "claimed";
	private static final String TAGS = "tags";

	/**
	 * Pieces of JSON syntax that toJson joins by hand; BEGIN_KEY, a key and END_KEY give e.g.
	 * "clipId": before each value.
	 */
	final String BEGIN_LIST = "[";
	final String END_LIST = "]";
	final String BEGIN_OBJECT = "{";
	final String END_OBJECT = "}";
	final String BEGIN_KEY = "\"";
	final String END_KEY = "\":";
	final String BEGIN_VALUE = "\"";
	final String END_VALUE = "\"";
	final String COMMA = ",";
	/**
	 * Booleans go out as quoted strings, not JSON literals; org.json's getBoolean accepts the
	 * strings "true" and "false", so parseArray reads them back.
	 */
	final String TRUE_VALUE = "\"true\"";
	final String FALSE_VALUE = "\"false\"";

	private final List<WebReplay> mReplayList = new ArrayList<WebReplay>();
		
	/**
	 * Package-private; passes "clips" as the array key that WebListResult looks up.
	 */
	WebReplayListResult() {
		super(CLIPS_ARRAY);
	}

	public int getNumberOfReplays() {   return mReplayList.size();   }

	/**
	 * Returns null for any index outside 0..size-1 instead of throwing.
	 */
	public WebReplay getReplay(int index) {
		WebReplay replay = null;
		if (index >= 0 && index < mReplayList.size())
			replay = mReplayList.get(index);
		return replay;
	}

	@Override
	protected void parseArray(JSONArray jsonReplays) throws JSONException {
		// getJSONObject throws JSONException on a non-object element, which stops the loop;
		// replays added before it stay in the list.
		for (int r = 0; r < jsonReplays.length(); r++) {
			JSONObject jsonReplay = jsonReplays.getJSONObject(r);

			// Defaults are reset per element, so a field missing from one clip never inherits the
			// previous clip's value.
			String videoFilename = "";
			String thumbnailURL = ""; 
			String videoURL = "";
			String venue = "";
			String pitch = "";
			String date = "";
			String title = "";			
			long sessionId = 0;
			boolean isFavourite = false;
			boolean isClaimed = false;
			String tags = "";

			// Elements without "clipId" are skipped, so getNumberOfReplays can be smaller than the
			// array length or the "rows" counter.
			if (jsonReplay.has(CLIP_ID)) {
				long clipId = jsonReplay.getLong(CLIP_ID);

				if (jsonReplay.has(VIDEO_FILENAME))
					videoFilename = jsonReplay.getString(VIDEO_FILENAME);

				if (jsonReplay.has(THUMBNAIL_URL))
					thumbnailURL = jsonReplay.getString(THUMBNAIL_URL);

				if (jsonReplay.has(VIDEO_URL))
					videoURL = jsonReplay.getString(VIDEO_URL);

				if (jsonReplay.has(VENUE))
					venue = jsonReplay.getString(VENUE);

				if (jsonReplay.has(PITCH))
					pitch = jsonReplay.getString(PITCH);

				if (jsonReplay.has(CLIP_DATE))
					date = jsonReplay.getString(CLIP_DATE);

				if (jsonReplay.has(CLIP_TITLE))
					title = jsonReplay.getString(CLIP_TITLE);

				if (jsonReplay.has(SESSION_ID))
					sessionId = jsonReplay.getLong(SESSION_ID);

				if (jsonReplay.has(IS_FAVOURITE))
					isFavourite = jsonReplay.getBoolean(IS_FAVOURITE);

				if (jsonReplay.has(IS_CLAIMED))
					isClaimed = jsonReplay.getBoolean(IS_CLAIMED);

				if (jsonReplay.has(TAGS))
					tags = jsonReplay.getString(TAGS);					

				WebReplay replay = new WebReplay(clipId, videoFilename, thumbnailURL, videoURL, 
						venue, pitch, date, title, sessionId, isFavourite, isClaimed, tags);
				mReplayList.add(replay);					
			}
		}
	}

	
	// Serialises the result back into the server's JSON layout
	public String toJson()
	{
		StringBuilder json = new StringBuilder();
		json.append(BEGIN_OBJECT);
		// Result code and counters go out as bare numbers. Clip and session ids are wrapped in
		// quotes. Text values go through JSONObject.quote, which escapes quotes, backslashes and
		// control characters, so any title, venue or tag parses back.
		json.append(BEGIN_KEY + "result" + END_KEY + mResultCode);
		json.append(COMMA);
		// totalrows and rows echo the counters read at parse time, not the list size, so skipped
		// clips make them differ from the number of clips written.
		json.append(BEGIN_KEY + "totalrows" + END_KEY + getTotalRows());
		json.append(COMMA);
		json.append(BEGIN_KEY + "rows" + END_KEY + getRowCount());
		json.append(COMMA);
		json.append(BEGIN_KEY + CLIPS_ARRAY + END_KEY);		
		json.append(BEGIN_LIST);
		for (int i = 0; i < getNumberOfReplays(); i++) {
			// Comma only between elements: no replays gives "clips":[], two give [{...},{...}].
			if (i > 0)
				json.append(COMMA);
			WebReplay replay = getReplay(i);
			json.append(BEGIN_OBJECT);
			json.append(BEGIN_KEY + CLIP_ID + END_KEY);
			json.append(BEGIN_VALUE + replay.getClipId() + END_VALUE);
			json.append(COMMA);
			json.append(BEGIN_KEY + VIDEO_FILENAME + END_KEY);
			json.append(JSONObject.quote(replay.getVideoFilename()));
			json.append(COMMA);		
			json.append(BEGIN_KEY + THUMBNAIL_URL + END_KEY);
			json.append(JSONObject.quote(replay.getThumbnailURL()));
			json.append(COMMA);
			json.append(BEGIN_KEY + VIDEO_URL + END_KEY);
			json.append(JSONObject.quote(replay.getVideoURL()));
			json.append(COMMA);
			json.append(BEGIN_KEY + VENUE + END_KEY);
			json.append(JSONObject.quote(replay.getVenue()));
			json.append(COMMA);
			json.append(BEGIN_KEY + PITCH + END_KEY);
			json.append(JSONObject.quote(replay.getPitch()));
			json.append(COMMA);
			json.append(BEGIN_KEY + CLIP_DATE + END_KEY);
			json.append(JSONObject.quote(replay.getDate()));
			json.append(COMMA);
			json.append(BEGIN_KEY + CLIP_TITLE + END_KEY);
			json.append(JSONObject.quote(replay.getTitle()));
			json.append(COMMA);
			json.append(BEGIN_KEY + SESSION_ID + END_KEY);
			json.append(BEGIN_VALUE + replay.getSessionId() + END_VALUE);
			json.append(COMMA);
			json.append(BEGIN_KEY + IS_FAVOURITE + END_KEY);
			json.append(replay.isFavourite() ? TRUE_VALUE : FALSE_VALUE);
			json.append(COMMA);	
			json.append(BEGIN_KEY + IS_CLAIMED + END_KEY);
			json.append(replay.isClaimed() ? TRUE_VALUE : FALSE_VALUE);
			json.append(COMMA);
			json.append(BEGIN_KEY + TAGS + END_KEY);
			// Tags is the last key, so no COMMA follows before END_OBJECT.
			json.append(JSONObject.quote(replay.getTags()));
			json.append(END_OBJECT);
		}
		json.append(END_LIST);
		json.append(END_OBJECT);
		String jsonString = json.toString();
		// Logs the whole string at debug level before returning it.
		Log.d(TAG, jsonString);
		return jsonString;
	}

}
