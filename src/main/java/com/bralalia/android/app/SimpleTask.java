package com.bralalia.android.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Base AsyncTask that runs onStart, onProcess and onFinish, optionally showing a progress dialog.
 */
public abstract class SimpleTask extends AsyncTask<Void, Void, Void> {

	private final String TAG = "SimpleTask";
	private ProgressDialog mProgressDlg;
	private final String mMessage;

	// Simple constructor
	public SimpleTask() {
		super();
		mProgressDlg = null;
		mMessage = null;
	}

	// Constructs a "Please Wait" or "Loading" ProgressDialog
	public SimpleTask(Context ctx, String message) {
		mMessage = message;
		if(mMessage != null) {
			mProgressDlg = new ProgressDialog(ctx);
		}
	}

	/**
	 * Runs on the UI thread before onProcess(). The dialog cannot be dismissed by the user.
	 */
	@Override
	protected void onPreExecute() {

		// Shows a progress dialog if a message was entered.
		if(mProgressDlg != null) {
			mProgressDlg.setCancelable(false);
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setMessage(mMessage);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDlg.show();
		}

		onStart();
	}

	/**
	 * onProcess() runs on a background thread, so it must not touch views.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		onProcess();
		return null;
	}

	/**
	 * Skipped entirely if the task was cancelled, so onFinish() does not run then.
	 */
	@Override
	protected void onPostExecute(final Void param) {

		// Dismisses the progress dialog.
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
		}

		onFinish();
	}

	abstract protected void onStart();
	abstract protected void onProcess();
	abstract protected void onFinish();
}
