/*
 * Asks another installed app to play an MP4, either a local file or a URL. Each method builds an
 * ACTION_VIEW intent typed video/mp4 and starts it only when at least one activity can handle it;
 * otherwise the call does nothing.
 */
package com.bralalia.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class ExternalVideoPlayer {
  
  private static final String FILE_SCHEME = "file://";
  private static final String MP4_MIME_TYPE = "video/mp4";

  public static void playVideoFile(Context ctx, String videoPathname) {
    Uri uri = Uri.parse(FILE_SCHEME + videoPathname);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, MP4_MIME_TYPE);
    List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);

    if(list.size() > 0) {
      ctx.startActivity(intent);
    }
  }

  public static void playVideoStream(Context ctx, String urlString) {
    // The URL is used as given, with no scheme added.
    Uri uri = Uri.parse(urlString);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, MP4_MIME_TYPE);
    List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);

    if(list.size() > 0) {
      ctx.startActivity(intent);
    }
  }

}
