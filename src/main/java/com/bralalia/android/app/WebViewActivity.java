/*
 * Shows one web page full screen with no title bar. launchURL starts the activity with the address
 * as an intent extra. onCreate sets up the WebView, then processIntent loads that address and
 * shows a cancelable "Loading..." spinner. The WebViewClient dismisses the spinner when the page
 * finishes and closes the activity on a load error, and the back key steps through page history
 * before closing.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
    private static final String WEB_PAGE_URL = "WEB_PAGE_URL";
    private WebView mWebView;
    private ProgressDialog mProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature above must run before setContentView, and findViewById below needs
        // the layout already set.
        setContentView(R.layout.activity_web_view);

        mWebView = (WebView)findViewById(R.id.webView);
        // The WebView is configured before processIntent starts loading, so the settings and
        // client apply to the first page.
        initializeWebView();
        processIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    public static void launchURL(final Context ctx, final String webURL){
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra(WEB_PAGE_URL, webURL);
        ctx.startActivity(intent);
    }

    private void processIntent(){
        Intent intent = getIntent();
        if (intent.getExtras() != null){
            String webURL = intent.getStringExtra(WEB_PAGE_URL);
            if (webURL != null){
                loadURL(webURL);
                // The dialog is created just after loadUrl; the client callbacks that dismiss it
                // run later on the main thread.
                initializeProgressDialog();
            }
        }
    }

    private void initializeWebView() {
        // 0 is a fully transparent color, so the layout behind shows through until the page
        // paints.
        mWebView.setBackgroundColor(0);
        mWebView.setWebChromeClient(new WebChromeClient());

        if (android.os.Build.VERSION.SDK_INT < 18) {
            //noinspection deprecation
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Together with setLoadWithOverviewMode, the page opens zoomed out to fit its full width
        // on screen.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // setDisplayZoomControls exists from API 11; false hides the on-screen zoom buttons while
        // pinch zoom from setBuiltInZoomControls still works.
        if (android.os.Build.VERSION.SDK_INT > 10){
            mWebView.getSettings().setDisplayZoomControls(false);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgressDlg.isShowing()){
                    mProgressDlg.dismiss();
                }
            }

            // Any load error closes the activity, and its loading dialog, instead of showing an
            // error page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                mProgressDlg.dismiss();
                finish();
            }
        });
    }

    private void loadURL(String webURL){
        mWebView.loadUrl(webURL);
    }

    private void initializeProgressDialog(){
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setCancelable(true);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setMessage("Loading...");
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDlg.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt){
        // Only the back key's ACTION_DOWN is handled here; every other key or action goes to the
        // default handler.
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
                        // Returning true consumes the key, so the default back handling does not
                        // also finish the activity after goBack.
                        return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, evt);
    }
}
