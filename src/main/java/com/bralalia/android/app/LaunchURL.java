package com.bralalia.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * Opens a URL in an app outside this one, e.g. a browser or the YouTube app. Not to be confused
 * with WebViewActivity.launchURL, which shows the page inside the app.
 */
public class LaunchURL {

    private static final String TAG = LaunchURL.class.getSimpleName();

    // Private constructor to prevent instantiation of this utility class
    private LaunchURL() {
    }

    /**
     * Does nothing when no installed app handles the URL, since startActivity would throw.
     */
    public static void launch(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() > 0) {
            ctx.startActivity(intent);
        } else {
            Log.w(TAG, "No app to open " + url);
        }
    }
}
