package com.bralalia.android.app;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader for a Cursor that subclasses get from loadCursor(), e.g. straight from
 * DatabaseHelper rather than through a ContentProvider. It delivers the very cursor loadCursor
 * returns, so callers may cast it to the subclass they made. There is no ContentObserver: a
 * client reloads with restartLoader.
 */
public abstract class MyCursorLoader extends AsyncTaskLoader<Cursor> {

    private static final String TAG = MyCursorLoader.class.getSimpleName();

    private Cursor mCursor;

    public MyCursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs on the loader's worker thread.
     */
    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // Fills the cursor window here, off the main thread
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Closes the previous cursor only once the new one has been handed over.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // A load that finishes after reset is not wanted by anyone
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
