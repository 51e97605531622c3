package com.bralalia.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static screen showing the app's credits (screen 9, opened from the options menu).
 */
public class CreditsFragment extends Fragment implements MainActivity.FragmentStateInterface {

    private static final String TAG = CreditsFragment.class.getSimpleName();

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public CreditsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credits, container, false);
    }

    /**
     * The credits have no state to keep, and MainActivity keeps no state slot for this screen.
     */
    @Override
    public void saveState(Bundle outStates) {
    }

    @Override
    public void restoreState(Bundle inStates) {
    }
}
