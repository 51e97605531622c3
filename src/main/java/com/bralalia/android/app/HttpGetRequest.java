package com.bralalia.android.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// performs an HTTP Get request to the specified url and
// returns the results as a string (if the response code matches
// 200 - OK)
public class HttpGetRequest {
	/**
	 * NOT_ACTIONED holds until execute() runs; every completed execute() replaces it with one of
	 * the other four values.
	 */
	public enum ErrorCode { NOT_ACTIONED, MALFORMED_URL, IO_EXCEPTION, HTTP_NOT_OK, NO_ERROR }  
	
	private static final String TAG = "HttpGetRequest";
	private final String mUrlString;
	private int mResponseCode;
	private ErrorCode mErrorCode;

	// Constructor
	HttpGetRequest(String urlString) {
		mUrlString = urlString;
		mResponseCode = 0;
		mErrorCode = ErrorCode.NOT_ACTIONED;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
	
	boolean isResponseOK() {
		return (HttpURLConnection.HTTP_OK == mResponseCode);
	}
	
	ErrorCode getErrorCode() {
		return mErrorCode;
	}
	// Perform the get request reading the response into the returned string
	// NB: The response code is also set appropriately so that a call to method
	// getResponseCode() or isResponseOK() can be called after this call returns.
	public String execute() {
		// Reset so a repeated execute() never reports the previous call's status if this one fails
		// before a response arrives.
		mResponseCode = 0;
		// Stays empty on every failure path, so an empty result alone cannot tell an empty body
		// from an error; check getErrorCode() or isResponseOK().
		String bodyString = new String();
		
		HttpURLConnection httpConnection = null; 
		try {
			Log.d(TAG,mUrlString);
			
			URL url = new URL(mUrlString);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.setUseCaches(false);
			httpConnection.setConnectTimeout(HttpConf.CONNECT_TIMEOUT_MS);
			httpConnection.setReadTimeout(HttpConf.READ_TIMEOUT_MS);
			httpConnection.connect();
			
			// e.g. 200 is HttpURLConnection.HTTP_OK
			mResponseCode = httpConnection.getResponseCode(); 
			if (HttpURLConnection.HTTP_OK == mResponseCode) {
				mErrorCode = ErrorCode.NO_ERROR;
				int contentLength = httpConnection.getContentLength();
				// getContentLength() returns -1 when the length is unknown. The value only sizes
				// buffers and never limits how much is read.
				if (contentLength <= 0) {
					contentLength = HttpConf.DEFAULT_BUFFER_SIZE;
				}

				InputStream inputStream = httpConnection.getInputStream();
				bodyString = readStreamToString(inputStream, contentLength);
			}
			else {
				mErrorCode = ErrorCode.HTTP_NOT_OK;
			}
		}
		catch(MalformedURLException urlExc) { 
			mErrorCode = ErrorCode.MALFORMED_URL;
		}
		catch(IOException ioExc) { 
			mErrorCode = ErrorCode.IO_EXCEPTION;
		}
		finally {
			// Null when URL parsing failed before a connection was opened.
			if (httpConnection != null) {
				httpConnection.disconnect();	
			}
		}
		
		return bodyString;
	}
	
	private String readStreamToString(InputStream inputStream, int contentLength) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder responseStrBuilder = new StringBuilder(contentLength);  // Prime it
	
			// A Content-Length of 100000 allocates a 100000-char array here. The loop below still
			// reads until end of stream, whatever the size.
			int charBuffSize = contentLength;  // Use same value as string buffer to be safe
			char[] charBuff = new char[charBuffSize];
		
			while (true) {
				int readResult = reader.read(charBuff);
				if (readResult == -1) {
					break;  // End of stream
				}
				responseStrBuilder.append(charBuff, 0, readResult);				
			}
			
			return responseStrBuilder.toString();
		}
		finally {
			// Runs even when a read throws, so the stream is closed on every exit.
			inputStream.close();
		}
	}
}
