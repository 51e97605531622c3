package com.bralalia.android.app;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Wraps a Spinner so that a choice the user makes in the drop-down can be told apart from a
 * selection made by code. The plain item-selected listener hears every selection; the
 * user-selected listener hears only the user's.
 */
public class SpinnerHelper {

    private static final String TAG = SpinnerHelper.class.getSimpleName();

    /**
     * Told only when the user picks an item, never for the adapter's default selection or a
     * setSelection call.
     */
    public interface OnUserSelectedItemListener {
        void onUserSelectedItem(int position);
    }

    private final Spinner mSpinner;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    private OnUserSelectedItemListener mUserSelectedItemListener;

    /**
     * The position the last selection from code (or the adapter's default) leads to. The Spinner
     * reports a selection only when the position changes, so a report of any other position comes
     * from the user.
     */
    private int mProgrammaticPosition = AdapterView.INVALID_POSITION;

    /**
     * Takes the View from findViewById, which must be a Spinner.
     */
    public SpinnerHelper(View spinner) {
        mSpinner = (Spinner) spinner;
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(parent, view, position, id);
                }
                if (position != mProgrammaticPosition && mUserSelectedItemListener != null) {
                    Log.d(TAG, "User selected position " + position);
                    mUserSelectedItemListener.onUserSelectedItem(position);
                }
                mProgrammaticPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onNothingSelected(parent);
                }
                mProgrammaticPosition = AdapterView.INVALID_POSITION;
            }
        });
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setUserSelectedItemListener(OnUserSelectedItemListener listener) {
        mUserSelectedItemListener = listener;
    }

    /**
     * A new adapter selects its first item (if it has any), which is not the user's choice.
     */
    public void setAdapter(SpinnerAdapter adapter) {
        mProgrammaticPosition = (adapter != null && adapter.getCount() > 0) ? 0 : AdapterView.INVALID_POSITION;
        mSpinner.setAdapter(adapter);
    }

    public void setSelection(int position, boolean animate) {
        mProgrammaticPosition = position;
        mSpinner.setSelection(position, animate);
    }

    public void setSelection(int position) {
        mProgrammaticPosition = position;
        mSpinner.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }

    public void setEnabled(boolean enabled) {
        mSpinner.setEnabled(enabled);
    }
}
