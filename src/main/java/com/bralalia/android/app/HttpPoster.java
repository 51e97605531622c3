/*
 * Builds a multipart/form-data POST from text fields and file streams collected through addField
 * and addFile, sends it with post, and keeps the status code, status message and body for the
 * getters to return afterwards. Fields and files live in two maps keyed by part name, so adding a
 * name twice keeps only the last value, and parts go out in map iteration order rather than
 * insertion order. One random UUID made per instance is the boundary for every part and for the
 * closing delimiter.
 */
package com.bralalia.android.app;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HttpPoster {
	private static final String TAG = "HttpPoster";
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private static final int CONNECT_TIMEOUT = 8000;
	private static final int READ_TIMEOUT = 8000;
	private static final String CR_LF = "\r\n";
	private static final String HYPHEN_X2 = "--";
	private static final String NAME_VALUE_PREFIX = "Content-Disposition: form-data; name=\"";
	private static final String NAME_VALUE_POSTFIX = "\"\r\n\r\n";

	private class FileInfo {
		public String mFilename;
		public InputStream mInputStream;
	}
	
	private URL mURL;
	/**
	 * Stays -1 when post fails before the server's status is read, for example when the connection
	 * cannot be opened, so a caller can tell "no response" apart from an HTTP error status.
	 */
	private int mResponseCode = -1;
	private String mResponseMessage;
	private String mResponse;
	
	private final HashMap<String,String> mFields = new HashMap<String,String>();
	private final HashMap<String,FileInfo> mFiles = new HashMap<String,FileInfo>();
	private final String mBoundary; 

	public HttpPoster(String url) {
		mBoundary = UUID.randomUUID().toString();
		try {
			// If parsing fails, mURL stays null; post then fails inside its try block, the
			// catch-all handler logs it, and post returns -1.
			mURL = new URL(url);
		} catch (Exception e) {
			Log.d(TAG, "Malformed URL");
		}
	}

	public void addField(String name, String value) {
		mFields.put(name, value);
	}

	public void addFile(String name, InputStream inputStream, String filename) {
		FileInfo fileData = new FileInfo();
		fileData.mFilename = filename;
		fileData.mInputStream = inputStream;
		mFiles.put(name, fileData);
	}
	
	public void addFile(String name, String pathname, String filename) {
		FileInfo fileData = new FileInfo();
		fileData.mFilename = filename;
		try {
			fileData.mInputStream = new FileInputStream(pathname);
		} catch (FileNotFoundException exc) {
			// A missing file is still stored, with a null stream; post then stops with an
			// exception when it reaches this part, logs it, and sends no response read.
			fileData.mInputStream = null;
		}
		mFiles.put(name, fileData);
	}
	
	public void dump() {
		Log.d(TAG, "mURL="+mURL);
		for (Map.Entry<String,String> entry : mFields.entrySet()) {
			Log.d(TAG, entry.getKey()+"="+entry.getValue());
		}		
	}

	public int post() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) mURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + getBoundary());
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			if (mFiles.isEmpty()) {
				// Only set (default) read timeout if were not uploading file(s)
				conn.setReadTimeout(READ_TIMEOUT);
			}
		
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());

			// Write the post fields
			for (Map.Entry<String,String> entry : mFields.entrySet()) {
				// For field "a" with value "b" and boundary B, postField writes
				// "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nb\r\n".
				postField(outStream, entry.getKey(), entry.getValue());
			}		

			// Write to the stream any selected files
			for (Map.Entry<String,FileInfo> entry : mFiles.entrySet()) {
				String fieldName = entry.getKey();
				FileInfo fileData = entry.getValue();

				outStream.writeBytes(HYPHEN_X2 + getBoundary() + CR_LF);	

				InputStream istream = fileData.mInputStream;
				// Same header as a text field plus a filename attribute; no Content-Type line is
				// written for a file part.
				outStream.writeBytes(NAME_VALUE_PREFIX+fieldName+"\";filename=\""+fileData.mFilename+"\""+CR_LF);
				outStream.writeBytes(CR_LF);
	
				// write file data
				byte[] dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
				int bytesRead;
				// Copies the stream in 8192-byte chunks; read returns -1 at end of stream and
				// never 0 for a non-empty buffer, so the loop ends only at end of stream.
				while ((bytesRead = istream.read(dataBuffer)) > 0) {
					outStream.write(dataBuffer, 0, bytesRead);
				}
		
				// after file data need crlf
				outStream.writeBytes(CR_LF);
				istream.close();
			}
			// Closing delimiter, once after all parts
			outStream.writeBytes(HYPHEN_X2 + getBoundary() + HYPHEN_X2 + CR_LF);
			
			outStream.flush();

			// Read response
			mResponseCode = conn.getResponseCode();
			mResponseMessage = conn.getResponseMessage();
			// The status and message are recorded before the body is read, so if getInputStream
			// throws for an error status they are still kept, while mResponse keeps its previous
			// value.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
			while (true) {
				int ch = is.read();
				if (ch == -1) {
					break;
				}
				responseBuffer.write(ch);
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			mResponse = responseBuffer.toString("UTF-8");

			outStream.close();
		} catch (FileNotFoundException fileEx) {
			Log.d(TAG, "Exception: FileNotFoundException", fileEx);

		} catch (MalformedURLException badURLEx) {
			Log.d(TAG, "URL Error: " + badURLEx.getMessage(), badURLEx);

		} catch (IOException ioEx) {
			Log.d(TAG, "I/O Error: " + ioEx.getMessage(), ioEx);

		} catch (Exception ex) {
			Log.d(TAG, "Exception: " + ex.getMessage(), ex);
		} finally {
			// Releases the connection and its streams, on failure too.
			if (conn != null) {
				conn.disconnect();
			}
			// File streams left open by a failed part, or by parts never reached, are closed too.
			for (FileInfo fileData : mFiles.values()) {
				try { if (fileData.mInputStream != null) fileData.mInputStream.close(); } catch (IOException e) { }
			}
		}

		return mResponseCode;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	} 
	
	public String getResponseMessage() {
		return mResponseMessage;
	}

	public String getContent() {
		return mResponse;
	}
	
	private void postField(DataOutputStream outStream, String fieldName, String fieldData) throws IOException {
		outStream.writeBytes(HYPHEN_X2 + getBoundary() + CR_LF);
		outStream.writeBytes(NAME_VALUE_PREFIX+fieldName+NAME_VALUE_POSTFIX);
		// The value is encoded as UTF-8, while writeBytes keeps only the low byte of each char, so
		// the boundary, header and field name go out as one byte per char.
		outStream.write(fieldData.getBytes("UTF-8"));
		outStream.writeBytes(CR_LF);
	}

	private final String getBoundary() {
		return mBoundary;
	}
}
