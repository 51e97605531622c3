/*
 * Plays YouTube videos in a full-screen WebView. playVideo builds an embed address from a video
 * URL and playPlaylistVideo takes an embed address as is; both start this activity with the
 * address as an intent extra. processIntent then configures the WebView with a client bound to
 * that address and loads a small HTML page that holds it in an iframe. It also shows a
 * non-cancelable spinner that onPageFinished or onDestroy dismisses.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class YouTubePlayerActivity extends Activity {
    private static final String TAG = "YouTubePlayerActivity";
    private static final String YOUTUBE_EMBED_URL = "YOUTUBE_EMBED_URL";
    /**
     * Embed addresses are built as this base, then the video URL's path, then YOUTUBE_PARAMS.
     */
    private static final String YOUTUBE_BASE_URL = "https://www.youtube.com/embed";
    private static final String YOUTUBE_PARAMS = "?autohide=1&autoplay=1&fs=0&modestbranding=1&rel=0";
    private WebView mWebView;
    private ProgressDialog mProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_you_tube_player);

        mWebView = (WebView)findViewById(R.id.webView);
        processIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing (a load error finished the player, or it closed while loading)
        // is dismissed so its window does not leak. Clearing the field makes a late
        // onPageFinished skip the dismiss, because the client checks for null.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
        mProgressDlg = null;
    }

    // Play a regular video: its URL path becomes the embed video ID
    public static boolean playVideo(final Context ctx, final String urlString){
        boolean success = false;
        try {
            URL myURL = new URL(urlString);
            // getPath keeps the leading slash and drops any query: a URL with path "/abc123" and
            // query "?t=5" yields the base, then "/abc123", then YOUTUBE_PARAMS, and the "t=5" is
            // lost.
            String videoID = myURL.getPath();
            String url = YouTubePlayerActivity.YOUTUBE_BASE_URL + videoID +
                    YouTubePlayerActivity.YOUTUBE_PARAMS;
            Log.d(TAG, "URL = [" + url + "]");
            playEmbedVideo(ctx, url);
            success = true;
        } catch (MalformedURLException ex){
            Log.d(TAG, "Malformed URL", ex);
        }
        // false only when the string does not parse as a URL; no activity is started then.
        return success;
    }

    // We have a different format for playlists... it's still an embed
    public static void playPlaylistVideo(final Context ctx, final String urlString){
        playEmbedVideo(ctx, urlString);
    }

    private static void playEmbedVideo(final Context ctx, final String urlString){
        Intent intent = new Intent(ctx, YouTubePlayerActivity.class);
        intent.putExtra(YOUTUBE_EMBED_URL, urlString);
        ctx.startActivity(intent);
    }

    private void processIntent(){
        Intent intent = getIntent();
        if (intent.getExtras() != null){
            String embedURL = intent.getStringExtra(YOUTUBE_EMBED_URL);
            if (embedURL != null){
                // The client is installed before loadIFrame so its URL filter and dialog handling
                // cover the first load.
                initializeWebView(embedURL);
                loadIFrame(embedURL);
                initializeProgressDialog();
            }
        }
    }

    private void initializeWebView(String embedURL) {
        mWebView.setBackgroundColor(0);
        mWebView.setWebChromeClient(new WebChromeClient());

        if (android.os.Build.VERSION.SDK_INT < 18) {
            //noinspection deprecation
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            // Available from API 17; turning the gesture requirement off lets autoplay=1 start
            // playback without a tap.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        mWebView.setWebViewClient(new MyWebViewClient(embedURL));
    }

    private void loadIFrame(String embedURL){
        // The URL is HTML-escaped so that "&" in the query becomes "&amp;" inside the src
        // attribute. For example, "&autoplay=1" becomes "&amp;autoplay=1", which the browser
        // decodes back.
        String html = "<html>\n" +
                "<body>\n" +
                "<div style=\"text-align: center;\">\n" +
                "<iframe style=\"width:100%; height:100%;\" id=\"ytplayer\" src=\"" + TextUtils.htmlEncode(embedURL) + "\" frameborder=\"0\"/>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>\n";
        // loadData renders the built string directly instead of fetching a page; the iframe then
        // requests the embed address.
        mWebView.loadData(html, "text/html", null);
    }

    private void initializeProgressDialog(){
        mProgressDlg = new ProgressDialog(this);
        // Not cancelable, so the back key cannot close it; it goes away when onPageFinished or
        // onDestroy dismisses it.
        mProgressDlg.setCancelable(false);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setMessage("Loading...");
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDlg.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt){
        // Only ACTION_DOWN of the back key is consumed: it steps back in WebView history or
        // finishes the activity, and all other keys go to the default handler.
        switch (evt.getAction()){
            case KeyEvent.ACTION_DOWN:
                switch (keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        // Handle back button
                        if (mWebView.canGoBack()){
                            mWebView.goBack();
                        } else {
                            finish();
                        }
                        return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, evt);
    }

    private class MyWebViewClient extends WebViewClient{
        /**
         * The embed address this client was created for; it is the one navigation
         * shouldOverrideUrlLoading lets through.
         */
        private final String mUrl;

        public MyWebViewClient(final String url){
            mUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            Log.d(TAG, "shouldOverrideUrlLoading(url=" + url + ")");
            // Returning true for every URL tells the WebView not to navigate on its own. Only a
            // request equal to mUrl is loaded, by hand, so following a link out of the player
            // leaves the view where it is.
            if (url.equals(mUrl)) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if ((mProgressDlg != null) && (mProgressDlg.isShowing())){
                mProgressDlg.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // A load error closes the player; onDestroy then dismisses the spinner if it is still
            // up.
            finish();
        }
    }

}
