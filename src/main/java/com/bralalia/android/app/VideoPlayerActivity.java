/*
 * Full-screen activity that plays one video, either a local file path or a stream URL, passed to
 * it through intent extras that the two static helpers set. onCreate picks the source and attaches
 * playback controls and a completion listener. onCompletion closes the activity once the video
 * ends.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity
                                 implements MediaPlayer.OnCompletionListener {

    // Strings used by intents.
    private static final String EXTRA_PATHNAME = "VIDEO_PATHNAME";
    private static final String EXTRA_URL = "VIDEO_URL";

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        final VideoView videoView = (VideoView) findViewById(R.id.video_view);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String pathname = intent.getStringExtra(EXTRA_PATHNAME);
            String urlString = intent.getStringExtra(EXTRA_URL);
            // A pathname wins when both extras are present; with neither, or with no extras at
            // all, the view is left without a source.
            if (pathname != null) {
                videoView.setMediaController(new MediaController(this));
                videoView.setOnCompletionListener(this);
                videoView.setVideoPath(pathname);
                // For a local file, playback starts only once the player reports that it is
                // prepared.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
            }
            else if (urlString != null) {
                Log.d(TAG, "Trying to play [" + urlString + "]");
                Uri videoUri = Uri.parse(urlString);
                videoView.setMediaController(new MediaController(this));
                videoView.setOnCompletionListener(this);
                videoView.setVideoURI(videoUri);
                // For a stream, start is called right away instead of waiting for a prepared
                // callback.
                videoView.start();
            }
        }
    }

    /**
     * Registered in both branches, so the activity finishes as soon as either kind of video plays
     * to its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stop activity.
        finish();
    }

    public static void playVideoFile(Context ctx, String pathname) {
        Intent videoIntent = new Intent(ctx, VideoPlayerActivity.class);
        videoIntent.putExtra(EXTRA_PATHNAME, pathname);
        ctx.startActivity(videoIntent);
    }

    public static void playVideoStream(Context ctx, String urlString) {
        Intent videoIntent = new Intent(ctx, VideoPlayerActivity.class);
        videoIntent.putExtra(EXTRA_URL, urlString);
        ctx.startActivity(videoIntent);
    }
}
