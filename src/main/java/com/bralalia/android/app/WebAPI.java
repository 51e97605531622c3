/*
 * Builds and sends requests to the clip server's web API, one static method per endpoint. Each
 * method creates an HttpPoster, adds any form fields and hands it to execute, which returns a
 * WebHttpResponse. Most endpoints are appended to the shared static mBaseURL, which starts at the
 * built-in default and is replaced only by getBaseURL, so that call has to come first for a
 * server-supplied address to take effect. The two upload calls use the fixed upload base instead.
 * List calls take a zero-based page and a page size, and their short overloads default to page 0
 * and 100 items.
 */
package com.bralalia.android.app;

import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class WebAPI {
    private static final String TAG = WebAPI.class.getSimpleName();

    // Both fixed addresses can be pointed at another server by a system property.
    private static final String API_GET_BASE_URL = System.getProperty("clipserver.naming", "https://www.clipserver.example/api/naming");
    private static final String API_LOGIN = "auth";
    private static final String API_WHO_AM_I = "whoami";
    private static final String API_REGISTER = "register";
    private static final String API_GET_VENUES = "sites";
    private static final String API_GET_SESSIONS = "sessions";
    private static final String API_GET_CLIPS = "clips";
    private static final String API_GET_UPLOADED_CLIPS = "uploaded";
    private static final String API_FAVOURITE = "fav";
    private static final String API_UNFAVOURITE = "unfav";
    private static final String API_GET_FAVOURITES = "favourites";
    private static final String API_CLAIM = "claim";
    private static final String API_UNCLAIM = "unclaim";
    private static final String API_GET_CLAIMS = "claims";
    private static final String API_UPLOAD = "upload";
    private static final String API_UPLOAD_SESSION_CONTENT = "upload_content";

    private static final String API_TAG = "tag";
    private static final String API_FORGOT_PASSWORD = "forgot";

    private static final String BASE_UPLOAD_URL_DEFAULT = System.getProperty("clipserver.upload", "https://upload.clipserver.example/api/");
    private static final String BASE_URL_DEFAULT = "https://www.clipserver.example/api/";

    /**
     * Read fresh by every non-upload endpoint on each call, so a change made by getBaseURL affects
     * every request built afterwards.
     */
    private static String mBaseURL = BASE_URL_DEFAULT;

    private static final int DEFAULT_ITEMS_PER_PAGE = 100;
    private static final int DEFAULT_PAGE = 0;

    public static final String CATEGORY_HEADLINE = "HEADLINE";

    /**
     * Asks the naming endpoint for the API base and keeps the answer only if the reply is a 2xx
     * response whose body parses as a URL. Any other outcome resets mBaseURL to the default, even
     * if an earlier call had set a server address.
     */
    public static String getBaseURL() {
        final HttpPoster poster = new HttpPoster(API_GET_BASE_URL);
        final WebHttpResponse result = execute(poster);
        if (result.isResponseCodeOK()) {
            final String url = result.getContent();
            // Is the base URL a real URL?
            try {
                // Constructing the URL only checks its syntax and opens no connection, so a
                // well-formed but unreachable address is still accepted.
                new URL(url);
                mBaseURL = url;
            } catch (MalformedURLException ex) {
                mBaseURL = BASE_URL_DEFAULT;
            }
        } else {
            mBaseURL = BASE_URL_DEFAULT;
        }
        return mBaseURL;
    }

    public static WebHttpResponse login(String userEmail, String userPass) {
        final HttpPoster poster = new HttpPoster(mBaseURL + API_LOGIN);
        poster.addField("userEmail", userEmail);
        poster.addField("userPass", userPass);
        return execute(poster);
    }

    /**
     * Sends the marAuth value alone; the same field accompanies the favourite, claim, tag, upload
     * and clip-list calls.
     */
    public static  WebHttpResponse whoAmI(String marAuth) {
        final HttpPoster poster = new HttpPoster(mBaseURL + API_WHO_AM_I);
        poster.addField("marAuth", marAuth);
        return execute(poster);
    }

    public static WebHttpResponse register(String emailAddress, String password,
                                           String channel) {
        final HttpPoster poster = new HttpPoster(mBaseURL + API_REGISTER);
        poster.addField("userEmail", emailAddress);
        poster.addField("userPass", password);
        poster.addField("userName", channel);
        return execute(poster);
    }

    // Gets the venue list.
    public static WebHttpResponse getSites() {
        final HttpPoster poster = new HttpPoster(mBaseURL + API_GET_VENUES);
        return execute(poster);
    }

    public static WebHttpResponse favouriteClip(String marAuth, long clipId, boolean isOn) {
        // isOn picks the endpoint rather than being sent as a flag: true posts to fav, false to
        // unfav, with the same fields either way.
        final HttpPoster poster = new HttpPoster(mBaseURL + ((isOn) ? API_FAVOURITE : API_UNFAVOURITE));
        poster.addField("marAuth", marAuth);
        poster.addField("clipId", String.valueOf(clipId));
        return execute(poster);
    }

    public static WebHttpResponse claimClip(String marAuth, long clipId, boolean isOn) {
        // Same pattern as favouriteClip: true posts to claim, false to unclaim.
        final HttpPoster poster = new HttpPoster(mBaseURL + ((isOn) ? API_CLAIM : API_UNCLAIM));
        poster.addField("marAuth", marAuth);
        poster.addField("clipId", String.valueOf(clipId));
        return execute(poster);
    }

    public static WebHttpResponse tagClip(String marAuth, String tags, long clipId) {
        final HttpPoster poster = new HttpPoster(mBaseURL + API_TAG);
        poster.addField("marAuth", marAuth);
        poster.addField("tags", tags);
        poster.addField("clipId", String.valueOf(clipId));
        return execute(poster);
    }

    public static WebHttpResponse upload(String marAuth, String tags, String marName,
                                         String marGroup, String siteName, String marSessionName,
                                         int marSessionId, String marGeog, String clipTime,
                                         String filePath, String fileName) {
        // Posts to the fixed upload base rather than mBaseURL, so getBaseURL has no effect on
        // where clips are uploaded.
        final HttpPoster poster = new HttpPoster(BASE_UPLOAD_URL_DEFAULT + API_UPLOAD);
        poster.addField("marAuth", marAuth);
        poster.addField("clipTags", tags);
        poster.addField("marName", marName);
        poster.addField("marGroup", marGroup);
        poster.addField("siteName", siteName);
        poster.addField("marSessionName", marSessionName);
        poster.addField("clipGeog", marGeog);
        poster.addField("marSerial", "");
        poster.addField("clipTime", clipTime);
        // The session ID is sent as its decimal text, so 42 becomes "42"; the file is added last
        // as the clipFile part.
        poster.addField("marSessionID", String.valueOf(marSessionId));
        poster.addFile("clipFile", filePath, fileName);
        return execute(poster);
    }

    public static WebHttpResponse uploadSessionContent(String marAuth, long sessionId, String headline,
                                                      String category, InputStream imgStream, String imgName,
                                                      String fileName) {
        final HttpPoster poster = new HttpPoster(BASE_UPLOAD_URL_DEFAULT + API_UPLOAD_SESSION_CONTENT);
        poster.addField("marAuth", marAuth);
        poster.addField("sessionID", String.valueOf(sessionId));
        if (headline != null) {
            poster.addField("comment", headline);
            // A category is only sent along with a headline; when headline is null, the category
            // is dropped even if one is given.
            if (category != null) {
                poster.addField("commentTag", category);
            }
        }
        // The image needs both a stream and a name; otherwise neither the image nor its imgFile
        // and imgTag fields are sent. fileName is only sent, as imgTag, together with an image.
        if (imgStream != null && imgName != null) {
            poster.addField("imgFile", imgName);
            poster.addFile("img", imgStream, imgName);
            if (fileName != null) {
                poster.addField("imgTag", fileName);
            }
        }
        return execute(poster);
    }

    // Method overloads for the getSessions function:
    public static WebHttpResponse getSessions(String venueName, String pitch, int page,
                                              int itemsPerPage) {
        // Passing 0 for start and end date leaves out both date filters, since only positive
        // values are sent.
        return getSessions(venueName, pitch, 0, 0, page, itemsPerPage);
    }
    /**
     * Date-filtered form that always asks for the first page (page 0) with 100 items per page.
     */
    public static WebHttpResponse getSessions(String venueName, String pitch, long start,
                                              long endDate) {
        return getSessions(venueName, pitch, start, endDate, DEFAULT_PAGE,
                DEFAULT_ITEMS_PER_PAGE);
    }
    public static WebHttpResponse getSessions(String venueName, String pitch, long start,
                                              long endDate, int page, int itemsPerPage){
        Log.d(TAG, "** getSessions - page=" + String.valueOf(page) +
                ", itemsPerPage=" + String.valueOf(itemsPerPage) + " **");
        Log.d(TAG, "Venue=" + venueName);
        Log.d(TAG, "Pitch=" + pitch);
        Log.d(TAG, "StartDate=" + start);
        Log.d(TAG, "EndDate=" + endDate);
        HttpPoster poster = new HttpPoster(mBaseURL + API_GET_SESSIONS);
        // page is zero-based on the caller's side and sent plus one, so page 0 goes out as "1".
        poster.addField("page", String.valueOf(page + 1));
        poster.addField("limit", String.valueOf(itemsPerPage));
        poster.addField("siteName", venueName);
        // A null or empty pitch leaves marGroup out entirely rather than sending an empty value.
        if (pitch != null && !pitch.isEmpty()) {
                poster.addField("marGroup", pitch);
        }
        // A negative start is dropped just like 0, and each bound is checked on its own, so start
        // 0 with endDate 500 sends only endDate.
        if (start > 0) {
            poster.addField("fromDate", String.valueOf(start));
        }
        if (endDate > 0) {
            poster.addField("endDate", String.valueOf(endDate));
        }
        return execute(poster);
    }

    // Method overloads for the getReplays function:
    public static WebHttpResponse getReplays(String marAuth, long sessionId) {
        return getReplays(marAuth, sessionId, DEFAULT_PAGE, DEFAULT_ITEMS_PER_PAGE);
    }

    public static WebHttpResponse getReplays(String marAuth, long sessionId, int page,
                                             int itemsPerPage) {
        HttpPoster poster = new HttpPoster(mBaseURL + API_GET_CLIPS);
        poster.addField("marAuth", marAuth);
        // A sessionId of 0 or below sends no sessionID field, so the request carries only auth and
        // paging.
        if (sessionId > 0) {
            poster.addField("sessionID", String.valueOf(sessionId));
        }
        poster.addField("page", String.valueOf(page + 1));
        poster.addField("limit", String.valueOf(itemsPerPage));
        return execute(poster);
    }

    // Method overloads for the getUploadedClips function:
    public static WebHttpResponse getUploadedClips(String marAuth) {
        return getUploadedClips(marAuth, DEFAULT_PAGE, DEFAULT_ITEMS_PER_PAGE);
    }

    /**
     * Uses the same page-plus-one paging as getSessions; for example, page 2 with 100 items sends
     * page "3" and limit "100".
     */
    public static WebHttpResponse getUploadedClips(String marAuth, int page, int itemsPerPage){
        HttpPoster poster = new HttpPoster(mBaseURL + API_GET_UPLOADED_CLIPS);
        poster.addField("marAuth", marAuth);
        poster.addField("page", String.valueOf(page + 1));
        poster.addField("limit", String.valueOf(itemsPerPage));
        return execute(poster);
    }

    // Method overloads for the getFavouriteClips function:
    public static WebHttpResponse getFavouriteClips(String marAuth) {
        return getFavouriteClips(marAuth, DEFAULT_PAGE, DEFAULT_ITEMS_PER_PAGE);
    }

    /**
     * The favourites and claims lists send the same auth and paging fields as the uploaded list
     * and differ only in endpoint.
     */
    public static WebHttpResponse getFavouriteClips(String marAuth, int page, int itemsPerPage) {
        HttpPoster poster = new HttpPoster(mBaseURL + API_GET_FAVOURITES);
        poster.addField("marAuth", marAuth);
        poster.addField("page", String.valueOf(page + 1));
        poster.addField("limit", String.valueOf(itemsPerPage));
        return execute(poster);
    }

    // Method overloads for the getClaimedClips function:
    public static WebHttpResponse getClaimedClips(String marAuth) {
        return getClaimedClips(marAuth, DEFAULT_PAGE, DEFAULT_ITEMS_PER_PAGE);
    }

    public static WebHttpResponse getClaimedClips(String marAuth, int page, int itemsPerPage) {
        HttpPoster poster = new HttpPoster(mBaseURL + API_GET_CLAIMS);
        poster.addField("marAuth", marAuth);
        poster.addField("page", String.valueOf(page + 1));
        poster.addField("limit", String.valueOf(itemsPerPage));
        return execute(poster);
    }

    /**
     * Sends only the email address, without a marAuth field.
     */
    public static WebHttpResponse forgotPassword(String emailAddress) {
        HttpPoster poster = new HttpPoster(mBaseURL + API_FORGOT_PASSWORD);
        poster.addField("userEmail", emailAddress);
        return execute(poster);
    }

    /**
     * Every endpoint method passes through here. dump is called before post, and the content,
     * response code and message are read only after post returns, so they reflect the reply.
     */
    private static WebHttpResponse execute(HttpPoster poster) {
        poster.dump();
        poster.post();
        return new WebHttpResponse(poster.getContent(), poster.getResponseCode(),
                poster.getResponseMessage());
    }
}
