/*
 * Builds a tab whose four buttons each send a fixed MainActivity screen constant to the host
 * activity's navigation-drawer callback, so picking a button acts like picking that drawer item.
 * onAttach must run first, as it stores the activity as that callback; onCreateView then inflates
 * the layout and wires each button's listener to it.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Tab fragment offering buttons that jump to sections of the navigation drawer.
 */
public class ActionReplayTabFragment extends Fragment {

	/**
	 * Set in onAttach and read by every click listener, so a click can only work once the fragment
	 * has been attached.
	 */
	private NavigationDrawerFragment.NavigationDrawerCallbacks mNavigationDrawerCallback;
	
	private Button mMyOnlineReelplaysButton;
	private Button mFindASessionButton;
	private Button mLatestReelplaysButton;
	private Button mMyActionGalleryButton;
		
	/**
	 * No arguments bundle is set, so a recreated fragment needs no saved state.
	 */
	public static ActionReplayTabFragment newInstance() {
		ActionReplayTabFragment fragment = new ActionReplayTabFragment();
		return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Retrieve the callback information for the navigation drawer.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The cast is the host contract check. An activity without the interface fails at
        	// attach time, and the exception is rethrown with a message naming that activity.
        	mNavigationDrawerCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
        }
	}

	/**
	 * Create the fragment view and initialize the buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_action_replay_tab,
				container, false);

		/*
		 * Initialize the buttons.
		 */
		mMyOnlineReelplaysButton = (Button) rootView
				.findViewById(R.id.btn_my_online_reelplays);
		mMyOnlineReelplaysButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each button passes a fixed MainActivity screen number to the activity's
				// callback, which uses it directly as the drawer position.
				mNavigationDrawerCallback.onNavigationDrawerItemSelected(MainActivity.SCREEN_MY_REELPLAYS);				
			}
		});

		// The other three buttons follow the first button's pattern, each with its own screen
		// constant.
		mFindASessionButton = (Button) rootView
				.findViewById(R.id.btn_find_a_session);
		mFindASessionButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mNavigationDrawerCallback.onNavigationDrawerItemSelected(MainActivity.SCREEN_FIND_SESSIONS);				
			}
		});

		mLatestReelplaysButton = (Button) rootView
				.findViewById(R.id.btn_latest_reelplays);
		mLatestReelplaysButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mNavigationDrawerCallback.onNavigationDrawerItemSelected(MainActivity.SCREEN_HOME_LATEST_SESSIONS);				
			}
		});

		mMyActionGalleryButton = (Button) rootView
				.findViewById(R.id.btn_my_action_gallery);
		mMyActionGalleryButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mNavigationDrawerCallback.onNavigationDrawerItemSelected(MainActivity.SCREEN_MY_GALLERY);				
			}
		});

		return rootView;
	}
}
