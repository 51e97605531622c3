package com.bralalia.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

/**
 * Splash screen that runs InitTask on every resume and leaves through enter() when the task
 * finishes or the maximum show time passes, whichever comes first.
 */
public class SplashFragment extends Fragment {

	public interface LoginListener {
		void onLogin();
	}
	
	private static final String TAG = "SplashFragment";
	private static final long MIN_SPLASH_SHOW_TIME = 2000;
	private static final long MAX_SPLASH_SHOW_TIME = 5000;
	
	private Context mContext;
	private Button mEnterButton;
	private ImageView mImgLogo;
	private InitTask mTask;
	private boolean mFinished = false;
	private LoginListener mLoginCallback;
	private Handler mHandler;
	private Runnable mEnterRunnable;
	private Runnable mDelayedRunnable;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

		AutoResizeTextView tvTitle = (AutoResizeTextView)rootView.findViewById(R.id.tv_app_name);
		tvTitle.setMaxTextSize(200);
		tvTitle.setMaxWidthPercent(65);
		
		AutoResizeTextView tvTagline = (AutoResizeTextView)rootView.findViewById(R.id.tv_tagline);
		tvTagline.setMaxTextSize(200);
		tvTagline.setMaxWidthPercent(55);
		
		mImgLogo = (ImageView)rootView.findViewById(R.id.img_logo);
		mEnterButton = (Button)rootView.findViewById(R.id.btn_enter);
		
		mImgLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enter();
			}});
		
		mEnterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enter();
			}});

		// Taps are ignored until enableAndEnterAfter turns them on, so the user cannot skip the
		// startup task.
		mImgLogo.setClickable(false);
		mEnterButton.setClickable(false);
		
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		try {
			// The host activity must implement LoginListener, or attaching fails with a
			// ClassCastException that names the context.
			mLoginCallback = (LoginListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement LoginListener");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new handler and task are made on each resume, and onPause drops both, so returning to
		// the fragment restarts the whole wait and lets it enter again.
		mFinished = false;
		mHandler = new Handler();
		mTask = new InitTask(getContext().getApplicationContext());
		mTask.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mTask != null ) {
			// onFinish checks isCancelled and does nothing after a cancel, so a paused splash
			// never enables entry from a stale task.
			mTask.cancel(false);
		}
		stopRunnables();
	}
	
	private void stopRunnables() {
		if (mHandler != null) {
			if (mEnterRunnable != null) {
				mHandler.removeCallbacks(mEnterRunnable);
			}
			if (mDelayedRunnable != null) {
				mHandler.removeCallbacks(mDelayedRunnable);
			}
		}
		mEnterRunnable = null;
		mDelayedRunnable = null;
		// With mHandler null, enableAndEnterAfter skips its automatic enter after a pause.
		mHandler = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
		mLoginCallback = null;
	}
	
	/**
	 * enter() can be called by both views, the timeout and the task. mFinished lets only the first
	 * call after each resume act, and stopRunnables cancels the other pending timer.
	 */
	private void enter() {
		if (mContext != null) {
			if ( ! mFinished ) {
				mFinished = true;
				stopRunnables();
				if (AppSettings.isUserLoggedIn(mContext)) {
					Intent intent = new Intent(mContext, MainActivity.class);
					startActivity(intent);
				} else {
					if (mLoginCallback != null) {
						mLoginCallback.onLogin();
					}
				}
			}
		}
	}
	
	/**
	 * Fallback that enables entry and enters at once if the task has not finished by then.
	 */
	private void scheduleEnableAndEnter(long delayMillis) {
		mDelayedRunnable = new Runnable() {
			@Override
			public void run() {
				enableAndEnterAfter(0);
			}};
		mHandler.postDelayed(mDelayedRunnable, delayMillis );
	}
	
	/**
	 * Enables taps, then enters now if the delay is zero or negative, otherwise after the delay.
	 * Taps can still enter earlier.
	 */
	private void enableAndEnterAfter(long delayMillis) {
		mEnterButton.setText(R.string.caption_enter_ready);
		mEnterButton.setClickable(true);
		mImgLogo.setClickable(true);
		if (delayMillis <= 0) {
			enter();
		} else {
			if (mHandler != null) {
				mEnterRunnable = new Runnable() {
					@Override
					public void run() {
						enter();
					}};
				mHandler.postDelayed(mEnterRunnable, delayMillis);
			}
		}
	}
	
	// Task to notify server and services that user is running the app.
	private class InitTask extends SimpleTask {
		private Context mContext;
		private Timer mTimer;
		
		@Override
		protected void onStart() {
			mTimer.start();
			// Prepare members for access in a thread-safe manner.
			mToken = AppSettings.getAuthToken(mContext);
			mIsConnected = NetConf.isConnected(mContext);
			
			// The maximum-time fallback is started with the task, so entry happens by then even if
			// the server check hangs.
			scheduleEnableAndEnter(MAX_SPLASH_SHOW_TIME);
		}
		
		@Override
		protected void onProcess() {
			// Clear any files from old cache folder.
			if (mContext != null) {
				// The flag is set only after a clear, so with no external storage the clear is
				// retried on a later launch.
				if ( ! AppSettings.hasOldCacheBeenCleared(mContext) ) {
					File cacheDir = mContext.getExternalFilesDir(null);
					if (cacheDir != null) {
						String path = cacheDir.getPath() + "/";
						AppSettings.clearCache(path);
						AppSettings.setOldCacheHasBeenCleared(mContext);
					}
				}
			}
			// Attempt to get server response.
			if (mIsConnected) {
				// Cancellation is checked before each network step so a pause stops the work
				// early.
				if ( isCancelled() == false ) {
					// Determine server to send data to.
					String url = WebAPI.getBaseURL();
					Log.d(TAG, "BaseURL = " + url);
					
					// Notify the server that the user is running the app.
					if ( isCancelled() == false ) {
						mHttpResponse = WebAPI.whoAmI(mToken);
					}
				}
			}
		}

		@Override
		protected void onFinish() {
			if (isCancelled() == false) {
				mTimer.stop();
				long milliseconds = mTimer.milliseconds();
				if (mHttpResponse != null) {
					if (mHttpResponse.isResponseCodeOK()) {
						String resultStr = mHttpResponse.getContent();
						WebWhoAmIResult result = new WebWhoAmIResult();
						result.parse(resultStr);
						// If the server rejects the token, the user is logged out first, so
						// enter() goes to the login callback.
						if (result.isOK() == false) {
							if (mContext != null) {
								AppSettings.logoutUser(mContext);
							}
						}
						// Pads the splash to the minimum time: a 700 ms check gives 2000 - 700 =
						// 1300 ms more, and a 2600 ms check gives -600, which enters at once.
						long delay = MIN_SPLASH_SHOW_TIME - milliseconds;
						enableAndEnterAfter( delay );
					}
				}
				else {
					// With no response (offline, or cancelled before the request), entry still
					// follows the minimum show time.
					long delay = MIN_SPLASH_SHOW_TIME - milliseconds;
					enableAndEnterAfter( delay );
				}
			}
		}

		private WebHttpResponse mHttpResponse;
		private String mToken;
		private boolean mIsConnected;
		
		public InitTask(Context context) {
			super(context, null);
			mContext = context;
			mTimer = new Timer();
		}
	}
}
