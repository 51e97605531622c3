/*
 * Downloads clip thumbnails into an on-disk cache on a background thread, and fetches paged
 * session and clip lists from WebAPI. Each request method stores its parameters in a synchronized
 * map keyed by view or slot, then posts a message carrying only that key. The worker reads
 * whatever request is current for the key when the message runs. Results go back through the
 * caller's response handler, and a result is delivered only if the map still holds the same
 * request, so a newer request for a key drops stale replies. The worker handler exists only after
 * onLooperPrepared; earlier requests are stored but never queued.
 */
package com.bralalia.android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailDownloader extends HandlerThread {
	
	private static final String TAG = "ThumbnailDownloader";
	private static final int MESSAGE_IMAGE_DOWNLOAD = 0;
	private static final int MESSAGE_REQUEST_SESSIONS = 1;
	private static final int MESSAGE_REQUEST_CLIPS = 2;
	private static final int MESSAGE_REQUEST_MY_CLIPS = 3;
	/**
	 * Before each new download, deleteOldFiles keeps the 500 most recently modified files, so the
	 * folder can briefly hold 501.
	 */
	private static final int MAX_NUMBER_OF_CACHED_FILES = 500;
	private static final int BUFFER_SIZE = 8192;
	
	public interface ImageListener {
		void onImageDownloaded(ClipThumbnailView imgView, Bitmap bitmap, int position);
	}

	public interface SessionListListener {
		void onSessionListDownloaded(int page, int targetSlot, String content, WebSessionListResult result);
	}

	public interface ClipListListener {
		void onClipListDownloaded(int page, int targetSlot, String content, WebReplayListResult result);
	}

	private class ImageRequest {
		public String mURL;
		public int mListPosition;
	}
	
	private class SessionRequest {
		public String mVenueName;
		public String mPitchName;
		public long mStartDate;
		public long mEndDate;
		public int mPage;
		public int mItemsPerPage;
		public int mTargetSlot;
	}
	
	private class ClipRequest {
		public String mToken;
		public long mSessionId;
		public int mPage;
		public int mItemsPerPage;
		public int mTargetSlot;
	}
	
	/**
	 * A second request for the same key replaces the first, and the delivery runnables compare by
	 * identity against these entries. Writes come from the caller thread, reads from the worker
	 * and response threads, hence the synchronized wrappers.
	 */
	private final Map<ClipThumbnailView, ImageRequest> mImageRequestMap = 
		Collections.synchronizedMap(new HashMap<ClipThumbnailView, ImageRequest>());
	private final Map<Integer, SessionRequest> mSessionRequestMap = 
		Collections.synchronizedMap(new HashMap<Integer, SessionRequest>());
	private final Map<Integer, ClipRequest> mClipRequestMap = 
		Collections.synchronizedMap(new HashMap<Integer, ClipRequest>());
	
	/**
	 * Listener callbacks run on this handler's thread, not the worker thread.
	 */
	private final Handler mResponseHandler;
	private Handler mHandler;
	private final Context mContext;
	private ImageListener mImageListener;
	private SessionListListener mSessionListListener;
	private ClipListListener mClipListListener;
	/**
	 * Set on the worker thread and polled from the caller in waitUntilReady, so access goes
	 * through synchronized accessors.
	 */
	private boolean mIsReady;
	private final String mCacheSubDir;
	
	public ThumbnailDownloader(Context context, Handler responseHandler, String cacheSubDir) {
		super(TAG);
		Log.d(TAG, "ThumbnailDownloader()");
		mContext = context;
		mResponseHandler = responseHandler;
		mCacheSubDir = cacheSubDir;
		createCacheDirectory();
		Log.d(TAG, "ThumbnailDownloader - Done");
	}
	
	public void setImageListener(ImageListener listener) {
		mImageListener = listener;
	}

	public void setSessionListListener(SessionListListener listener) {
		mSessionListListener = listener;
	}

	public void setClipListListener(ClipListListener listener) {
		mClipListListener = listener;
	}
	
	private synchronized boolean isReady() {
		return mIsReady;
	}
	
	private synchronized void setReady(boolean isReady) {
		mIsReady = isReady;
	}
	
	/**
	 * Busy-waits with yield for at most about 500 ms. On timeout it returns anyway, mHandler may
	 * still be null, and later requests are then only stored in the maps.
	 */
	public void waitUntilReady() {
		Timer timer = new Timer();
		timer.start();
		while ( isReady() == false && timer.milliseconds() < 500) {
			yield();
		}
		Log.d(TAG, "waitUntilReady() -> " + timer.milliseconds() );
	}
	
	private void createCacheDirectory() {
		String cachePath = getCachePath();
		Log.d(TAG, "Make Directory: " + cachePath);
		File file = new File(cachePath);
		file.mkdirs();
	}

	/**
	 * Runs on the worker thread after start(), so the handler binds to this thread's looper and
	 * all handle* methods, including network calls, run off the caller's thread.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {
		Log.d(TAG, "onLooperPrepared()");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_IMAGE_DOWNLOAD:
					ClipThumbnailView imgView = (ClipThumbnailView) msg.obj;
					handleImageRequest(imgView);
					break;
				case MESSAGE_REQUEST_SESSIONS:
					Integer sessionSlot = (Integer) msg.obj;
					handleSessionRequest(sessionSlot);
					break;
				case MESSAGE_REQUEST_CLIPS:
					Log.d(TAG, "Processing Clip Request!");
					Integer clipSlot = (Integer) msg.obj;
					handleClipsRequest(clipSlot);
					break;
				}
			}
		};
		setReady(true);
		Log.d(TAG, mHandler == null ? "Handler is null" : "Handler is not null");
	}	
	
	/**
	 * Keyed by view, so rebinding a recycled view to a new URL overwrites its pending request;
	 * every queued message for that view acts on the latest URL.
	 */
	public void requestImage(ClipThumbnailView imgView, String url, int listPosition) {
		ImageRequest request = new ImageRequest();
		request.mURL = url;
		request.mListPosition = listPosition;
		mImageRequestMap.put(imgView, request);
		if (mHandler != null) {
			mHandler.obtainMessage(MESSAGE_IMAGE_DOWNLOAD, imgView).sendToTarget();
		}
	}

	/**
	 * Keyed by targetSlot, so a newer request for a slot supersedes one still pending or in
	 * flight.
	 */
	public void requestSession(String venueName, String pitchName, long startDate, long endDate, 
			int page, int itemsPerPage, int targetSlot) {
		Log.d(TAG, "requestSession - targetSlot=" + targetSlot);
		SessionRequest request = new SessionRequest();
		request.mVenueName = venueName;
		request.mPitchName = pitchName;
		request.mStartDate = startDate;
		request.mEndDate = endDate;
		request.mPage = page;
		request.mItemsPerPage = itemsPerPage;
		request.mTargetSlot = targetSlot;
		mSessionRequestMap.put(targetSlot, request);
		if (mHandler != null) {
			mHandler.obtainMessage(MESSAGE_REQUEST_SESSIONS, targetSlot).sendToTarget();
		}
	}

	public void requestClips(String token, long sessionId, int page, int itemsPerPage, int targetSlot) {
		Log.d(TAG, "requestClips - targetSlot=" + targetSlot);
		Log.d(TAG, "token=" + (token != null ? "[set]" : "null"));
		Log.d(TAG, "sessionId=" + sessionId);
		Log.d(TAG, "page=" + page);
		Log.d(TAG, "itemsPerPage=" + itemsPerPage);
		Log.d(TAG, "targetSlot=" + targetSlot);
		
		ClipRequest request = new ClipRequest();
		request.mToken = token;
		request.mSessionId = sessionId;
		request.mPage = page;
		request.mItemsPerPage = itemsPerPage;
		request.mTargetSlot = targetSlot;
		Log.d(TAG, "Put request into map!");
		mClipRequestMap.put(targetSlot, request);
		if (mHandler != null) {
			Log.d(TAG, "ObtainMessage!");
			mHandler.obtainMessage(MESSAGE_REQUEST_CLIPS, targetSlot).sendToTarget();
		}
		else {
			Log.d(TAG, "mHandler is NULL!!");
		}
	}

	/**
	 * Blocking network call on the worker. The result is parsed only for an OK response code;
	 * otherwise an unparsed result object is delivered together with the raw content.
	 */
	private void handleSessionRequest(final int targetSlot) {
		Log.d(TAG, "handleSessionRequest - targetSlot=" + targetSlot);
		final SessionRequest request = mSessionRequestMap.get(targetSlot);
		if (request != null) {
			if (mResponseHandler != null) {
				//Get Sessions from Server
				Log.d(TAG, "getSessions");
				Log.d(TAG, "Venue=" + request.mVenueName );
				Log.d(TAG, "Pitch=" + request.mPitchName );
				Log.d(TAG, "StartDate=" + request.mStartDate );
				Log.d(TAG, "EndDate=" + request.mEndDate );
				Log.d(TAG, "Page=" + request.mPage );
				Log.d(TAG, "ItemsPerPage=" + request.mItemsPerPage );
				WebHttpResponse httpResponse = 
						WebAPI.getSessions(request.mVenueName, request.mPitchName, request.mStartDate, 
								request.mEndDate, request.mPage, request.mItemsPerPage );
				final int page = request.mPage;
				final WebSessionListResult result = new WebSessionListResult();
				final String content = httpResponse.getContent();
				if (httpResponse.isResponseCodeOK()) {
					result.parse( content );
				}
				//Use result notified on UI Thread (from mainloop run queue)
				mResponseHandler.post(new Runnable(){
					@Override
					public void run() {
						if (mSessionListListener != null) {
							// Identity check: if request A for slot 2 is in flight and the caller
							// puts B for slot 2, A's runnable sees B, delivers nothing and leaves
							// B for its own message.
							SessionRequest latestRequest = mSessionRequestMap.get(targetSlot);
							if (latestRequest == request) {
								// Removing before the callback lets the listener issue a fresh
								// request for the same slot without it being erased.
								mSessionRequestMap.remove(targetSlot);
								mSessionListListener.onSessionListDownloaded( page, targetSlot, content, result);
							}
						}
					}});
			}
		}
	}

	/**
	 * Same flow as handleSessionRequest: a blocking fetch on the worker, parsing only on an OK
	 * code, then delivery on the response thread only if this request is still the one stored for
	 * the slot.
	 */
	private void handleClipsRequest(final int targetSlot) {
		Log.d(TAG, "handleClipsRequest - targetSlot=" + targetSlot);
		
		final ClipRequest request = mClipRequestMap.get(targetSlot);
		if (request != null) {
			if (mResponseHandler != null) {
				WebHttpResponse httpResponse = 
						WebAPI.getReplays(request.mToken, request.mSessionId, 
								request.mPage, request.mItemsPerPage);
				final int page = request.mPage;
				final WebReplayListResult result = new WebReplayListResult();
				final String content = httpResponse.getContent();
				if (httpResponse.isResponseCodeOK()) {
					result.parse( content );
				}
				//Use result notified on UI Thread (from mainloop run queue)
				mResponseHandler.post(new Runnable(){
					@Override
					public void run() {
						if (mClipListListener != null) {
							ClipRequest latestRequest = mClipRequestMap.get(targetSlot);
							if (latestRequest == request) {
								mClipRequestMap.remove(targetSlot);
								mClipListListener.onClipListDownloaded( page, targetSlot, content, result);
							}
						}
					}});
			}
		}
	}
	
	/**
	 * The subdirectory separates instances, so each has its own cache and its own 500-file
	 * eviction.
	 */
	private String getCachePath() {
		return mContext.getCacheDir().getPath() + "/" + mCacheSubDir;
	}

	private void handleImageRequest(final ClipThumbnailView imgView) {
		ImageRequest request = mImageRequestMap.get(imgView);
		if (request != null) {
			final String urlString = request.mURL;
			if (urlString != null) {
				
				// The cache file name comes from the URL alone, so the same URL always maps to the
				// same file, whichever view asked for it.
				String cachePathname = getCachePath() + "/" + urlToFileName(urlString);
				if (fileExists(cachePathname) == false) {
					deleteOldFiles();
					downloadFile(urlString, cachePathname);
				}
				// If the download failed, the file is absent, the stream is null and the listener
				// receives a null bitmap.
				InputStream in = loadFile(cachePathname);
				
				final Bitmap bitmap;
				if (in == null) {
					bitmap = null;
				}
				else {
					// decodeStream returns null for data it cannot decode, which also reaches the
					// listener as a null bitmap.
					bitmap = BitmapFactory.decodeStream(in);
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				
				//Display the clip object (thumbnail) on main thread
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						// Re-read on the response thread because the view may have been rebound
						// while the worker was downloading.
						ImageRequest request = mImageRequestMap.get(imgView);
						int listPosition = -1;
						if (request != null) {
							listPosition = request.mListPosition;
							String imgUrlString = request.mURL;
							if ( imgUrlString != null ) {
								// The view now wants a different URL: drop this bitmap and keep
								// the newer request in the map for its own message.
								if ( imgUrlString.equals(urlString) == false )
								{
									return;
								}
							}
						}
						// A missing entry, for example after clearQueue, still delivers the
						// bitmap, with listPosition -1.
						mImageRequestMap.remove(imgView);
						mImageListener.onImageDownloaded(imgView, bitmap, listPosition);
					}
				});
			}
		}
	}

	/**
	 * Sorts newest first by modification time, then deletes from index 500 on; with 503 files the
	 * three oldest go. Because loadFile touches files when read, eviction is least recently used.
	 */
	private void deleteOldFiles() {
		String cachePathname = getCachePath();
		File dir = new File(cachePathname);
		File [] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>(){
			    public int compare(File f1, File f2)
			    {
			        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			    } });
			for(int n = MAX_NUMBER_OF_CACHED_FILES; n < files.length; ++n) {
				File f = files[n];
				try {
					f.delete();
				} catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * Returns an open stream that the caller must close, or null if the file is missing. Updating
	 * the modification time marks the file as recently used for deleteOldFiles.
	 */
	private InputStream loadFile(String filename) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);
			File file = new File(filename);
			file.setLastModified(System.currentTimeMillis());
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not Found: " + filename);
		}
		return inputStream;
	}

	/**
	 * A directory with the same name is treated as absent, so a download is attempted instead of
	 * opening it as a bitmap.
	 */
	private boolean fileExists(String filename) {
		File file = new File(filename);
		return file.exists() && file.isDirectory() == false;
	}

	private String urlToFileName(String urlString) {
		//Generate a valid filename based on provided URL
		String filename = URLEncoder.encode(urlString)
				.replace("*",  "%2A");
		
		Log.d(TAG, "URL=[" + urlString + "]" );
		Log.d(TAG, "filename=[" + filename + "]" );
		return filename;
	}

	/**
	 * Failures are swallowed after cleanup. The caller detects them only by the file still being
	 * absent when it loads.
	 */
	private void downloadFile(String urlString, String filename) {
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(urlString);
			in = 
					new BufferedInputStream( url.openStream() );
			// The whole body is read into memory first, so a failed read never creates the file.
			// The catch closes the streams and deletes a file left by a failed write.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int n = 0;
			while ( (n=in.read(buf)) != -1 )
			{
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			byte[] response = out.toByteArray();
			
			fos = new FileOutputStream(filename);
			fos.write(response);
			fos.close();
		} catch ( IOException e) {
			//Delete the file if there was an error downloading the file.
			try {
				e.printStackTrace();
				Log.d(TAG, "IOException - delete filename = " + filename);
				File f = new File(filename);
				f.delete();
				if (fos != null) {
					fos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch ( Exception e2 ) {
			}
		}
	}
	
	/**
	 * Drops queued messages and pending requests. A handler already running still posts its
	 * result: for sessions and clips the identity check then fails and nothing is delivered, while
	 * an image still reaches the listener with position -1.
	 */
	public void clearQueue() {
		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_IMAGE_DOWNLOAD);
			mHandler.removeMessages(MESSAGE_REQUEST_SESSIONS);
			mHandler.removeMessages(MESSAGE_REQUEST_CLIPS);
			mHandler.removeMessages(MESSAGE_REQUEST_MY_CLIPS);
		}
		mImageRequestMap.clear();
		mSessionRequestMap.clear();
		mClipRequestMap.clear();
	}
}
