/*
 * Downloads video and thumbnail files over HTTP into given pathnames on its own looper thread, one
 * request at a time. Callers store a pathname-keyed DownloadInfo in a synchronized map and post a
 * message. The thread's handler then runs the matching handle method, which reads the entry,
 * fetches its URL and streams the body to disk through writeInputStreamToFile. Progress and
 * completion are posted to the response handler's thread, where the entry is removed and the
 * listener is told. mHandler is set only in onLooperPrepared, so the thread must be started before
 * requests or clearQueue are called.
 */
package com.bralalia.android.app;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends HandlerThread {

	private static final String TAG = "FileDownloader";
	private static final int MESSAGE_VIDEO_DOWNLOAD = 0;
	private static final int MESSAGE_THUMBNAIL_DOWNLOAD = 1;

	/**
	 * Read between chunk reads and before completion is posted; nothing resets it, so once set
	 * every later download stops at its first read and reports no completion.
	 */
	private boolean mThreadCancelled;

	/**
	 * Per-download working state, overwritten by each request; safe to share because all handle
	 * methods run in turn on this one looper thread.
	 */
	private long mStartByte;
	private long mCurrentByte;
	private long mExpectedLength;
	private int mListPosition;

	private final DatabaseHelper mDBHelper;

	// Keys are files pathnames, values are download info
	private final Map<String, DownloadInfo> mFileRequestMap = Collections.synchronizedMap(new HashMap<String, DownloadInfo>());

	private Handler mHandler;
	private final Handler mResponseHandler;
	private FileListener mFileListener;

	/**
	 * Both callbacks are invoked through mResponseHandler, so they run on that handler's thread,
	 * not on this download thread.
	 */
	public interface FileListener {
		void onFileDownloaded(String pathname, DownloadInfo info);
		void onFileProgress(int listPosition, int progress);
	}

	public FileDownloader(DatabaseHelper dbHelper, Handler responseHandler) {
		super("FileDownloader");

		mDBHelper = dbHelper;
		mResponseHandler = responseHandler;
		mThreadCancelled = false;
	}

	public void setFileListener(FileListener listener) {
		mFileListener = listener;
	}

	public void cancel() {
		mThreadCancelled = true;
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {
		// Created with no Looper argument inside onLooperPrepared, so it binds to this thread's
		// looper and every download runs here; msg.obj carries the pathname key.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_VIDEO_DOWNLOAD:
					String videoPathname = (String) msg.obj;
					handleVideoRequest(videoPathname);
					break;
				case MESSAGE_THUMBNAIL_DOWNLOAD:
					String thumbnailPathname = (String) msg.obj;
					handleThumbnailRequest(thumbnailPathname);
					break;
				}
			}
		};
	}

	public void requestVideoFile(String pathname, DownloadInfo info) {
		// The entry is stored before the message is sent so the handler always finds it; a second
		// request for the same path replaces the earlier info.
		mFileRequestMap.put(pathname, info);
		mHandler.obtainMessage(MESSAGE_VIDEO_DOWNLOAD, pathname).sendToTarget();
	}

	public void requestThumbnailFile(String pathname, DownloadInfo info) {
		mFileRequestMap.put(pathname, info);
		mHandler.obtainMessage(MESSAGE_THUMBNAIL_DOWNLOAD, pathname).sendToTarget();
	}

	private void handleVideoRequest(final String pathname) {

		final DownloadInfo info = mFileRequestMap.get(pathname);

		// A repeated request for a path finds no entry once the first one's completion removed it.
		if (info == null) {
			return;
		}

		final String url = info.getURL();
		// Used both as the progress denominator and as the length fallback when the server sends
		// no Content-Length.
		mExpectedLength = info.getFileSize();
		mListPosition = info.getListPosition();

		if (url == null) {
			return;
		}

		try {
			final File file = new File(pathname);

			if (file.exists()) {
				// An existing file is resumed from its current length. Its bytes are kept only if
				// the server answers with the rest of the file (206).
				mStartByte = file.length();
			}
			else {
				mStartByte = 0;
			}

			mCurrentByte = mStartByte;

			URL requestUrl = new URL(url);
			HttpURLConnection httpConnection = (HttpURLConnection) requestUrl.openConnection();
			httpConnection.setRequestMethod("GET");

			if (mStartByte > 0) {
				// An open-ended range asks for everything from that byte on; an existing 1000-byte
				// file sends "bytes=1000-".
				httpConnection.setRequestProperty("Range", "bytes=" + String.valueOf(mStartByte) + "-");
			}

			httpConnection.setUseCaches(true);
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(10000);
			httpConnection.connect();

			final int responseCode = httpConnection.getResponseCode();
			Log.d(TAG, "HTTP Response Code = " + responseCode);

			// 200 = response code if we requested from the beginning of the file
			// 206 = response code if we requested from midway through the file
			if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {

				// A 200 carries the whole file, even when a range was asked for, so the file is
				// written afresh from byte 0.
				if (HttpURLConnection.HTTP_OK == responseCode) {
					mStartByte = 0;
					mCurrentByte = 0;
				}

				// Returns -1 when the header is absent; on a 206 it counts only the remaining
				// bytes, not the whole file.
				int contentLength = httpConnection.getContentLength();
				Log.d(TAG, "HTTP Content-Length = " + contentLength);

				if (contentLength < 0) {
					// The length only sizes the buffer and decides whether writing happens at all;
					// the copy loop still reads until end of stream.
					contentLength = (int) mExpectedLength;
				}

				InputStream inputStream = httpConnection.getInputStream();
				final boolean written = writeInputStreamToFile(inputStream, file, contentLength, true);

				final VideoClip clip = info.getVideoClip();

				// The clip is stored only when the write ran to the end.
				if (written && clip != null) {
					final GalleryClip galleryClip = new GalleryClip(clip, info.getFavourite(), info.getClaim());
					mDBHelper.insertClip(galleryClip);
				}
			}
			else {
				// An error reply is not read, so its connection is released here.
				httpConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			Log.e("Error", e.getMessage());
		} catch (IOException e) {
			Log.e("Error", e.getMessage());
		} finally {
			// Reached after success and after caught errors alike, so a failed download's entry is
			// also removed and reported as downloaded.
			if (!mThreadCancelled) {
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						final DownloadInfo latestInfo = mFileRequestMap.get(pathname);

						// If a newer request for the same path has replaced the entry with a
						// different URL, that entry is left for its own queued message to handle.
						if (latestInfo != null && url.equals(latestInfo.getURL())) {
							mFileRequestMap.remove(pathname);
							mFileListener.onFileDownloaded(pathname, latestInfo);
						}
					}
				});
			}
		}
	}

	private void updateProgress(long currentBytes, long expectedLength) {

		// Includes bytes already on disk when resuming; 512000 of 1024000 gives 50, and an unknown
		// length of 0 reports 100.
		final int progress = (expectedLength == 0) ? 100 : (int)((100 * currentBytes) / expectedLength);

		mResponseHandler.post(new Runnable() {
			@Override
			public void run() {
				mFileListener.onFileProgress(mListPosition, progress);
			}
		});
	}

	private void handleThumbnailRequest(final String pathname) {

		final DownloadInfo info = mFileRequestMap.get(pathname);

		if (info == null) {
			return;
		}

		final String url = info.getURL();

		if (url == null) {
			return;
		}

		try {
			final File file = new File(pathname);

			// Thumbnails always start at byte 0, so no Range header is sent and any existing file
			// is overwritten.
			mStartByte = 0;
			mCurrentByte = mStartByte;

			URL requestUrl = new URL(url);
			HttpURLConnection httpConnection = (HttpURLConnection) requestUrl.openConnection();
			httpConnection.setRequestMethod("GET");

			if (mStartByte > 0) {
				httpConnection.setRequestProperty("Range", "bytes=" + String.valueOf(mStartByte) + "-");
			}

			httpConnection.setUseCaches(true);
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(10000);
			httpConnection.connect();

			final int responseCode = httpConnection.getResponseCode();
			Log.d(TAG, "HTTP Response Code = " + responseCode);

			// 200 = response code if we requested from the beginning of the file
			// 206 = response code if we requested from midway through the file
			if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {

				int contentLength = httpConnection.getContentLength();
				Log.d(TAG, "HTTP Content-Length = " + contentLength);

				if (contentLength < 0) {
					// mExpectedLength is not set by thumbnail requests, so this uses whatever the
					// last video request left; while it is 0 nothing is written.
					contentLength = (int) mExpectedLength;
				}

				InputStream inputStream = httpConnection.getInputStream();
				// Thumbnails report no progress and the write result is ignored; completion only
				// removes the map entry and does not call the listener.
				writeInputStreamToFile(inputStream, file, contentLength, false);
			}
			else {
				httpConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			Log.e("Error", e.getMessage());
		} catch (IOException e) {
			Log.e("Error", e.getMessage());
		} finally {
			if (!mThreadCancelled) {
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						final DownloadInfo latestInfo = mFileRequestMap.get(pathname);

						if (latestInfo != null && url.equals(latestInfo.getURL())) {
							mFileRequestMap.remove(pathname);
						}
					}
				});
			}
		}
	}

	// Returns true only when the stream was written to its end, not cut short by an error or a cancel.
	private boolean writeInputStreamToFile(InputStream inputStream, File file, int contentLength,
										boolean updateProgress) {
		BufferedInputStream bufferedInputStream = null;
		FileOutputStream outputStream = null;

		// An empty or unknown length writes nothing, leaves any existing file untouched and
		// returns false.
		if (contentLength <= 0) {
			try { inputStream.close(); } catch (IOException e) { Log.e(TAG, e.getMessage()); }

			return false;
		}

		try {
			bufferedInputStream = new BufferedInputStream(inputStream);
			// Appends only when resuming after a 206; after a 200 mStartByte was reset to 0, so
			// the file is truncated.
			outputStream = new FileOutputStream(file, mStartByte > 0);

			// The buffer is capped at 64 KiB: a 10000-byte body uses a 10000-byte buffer, while a
			// 200000-byte body uses 65536.
			final int bufferSize = (contentLength > 65536) ? 65536 : contentLength;
			final byte[] buffer = new byte[bufferSize];
			int length = 0;

			while ((length = bufferedInputStream.read(buffer, 0, bufferSize)) != -1) {
				// The chunk just read is dropped, and the partial file stays on disk for a later
				// video request to resume from.
				if (mThreadCancelled) {
					return false;
				}

				// Starts from mStartByte, so this is the absolute position in the file rather than
				// the count for this response.
				mCurrentByte += length;

				if (updateProgress) {
					updateProgress(mCurrentByte, mExpectedLength);
				}

				outputStream.write(buffer, 0, length);
			}

			return true;
		} catch (IOException e) {
			// Streams are closed in the finally block
			return false;
		} finally {
			// Runs on every exit from the try, including the cancel return, so both streams are
			// closed.
			try { inputStream.close(); } catch (IOException e) { Log.e(TAG, e.getMessage()); }
			try { if (outputStream != null) outputStream.close(); } catch (IOException e) { Log.e(TAG, e.getMessage()); }
		}
	}

	/**
	 * A download already running is not stopped, but its completion finds no entry and so the
	 * listener is not called.
	 */
	public void clearQueue() {
		mHandler.removeMessages(MESSAGE_THUMBNAIL_DOWNLOAD);
		mHandler.removeMessages(MESSAGE_VIDEO_DOWNLOAD);
		mFileRequestMap.clear();
	}
}
