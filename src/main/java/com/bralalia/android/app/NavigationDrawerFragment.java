package com.bralalia.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * MainActivity's drawer. It holds three tabs as child fragments in a pager: PhoneCam (0),
 * PitchCam (1) and Action Replay (2). The action bar's home button opens and closes it.
 * <p>
 * It never selects a screen by itself: MainActivity adds the home screen, and the tabs report
 * their choices straight to the activity through NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity hosting the drawer. The drawer's tabs and the screens cast the
     * activity to this interface in their onAttach.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Shows a screen. The position is one of MainActivity's SCREEN_* numbers.
         */
        void onNavigationDrawerItemSelected(int position);

        /**
         * Opens the drawer on the given tab (TAB_PHONE_CAM, TAB_PITCH_CAM or TAB_ACTION_REPLAY).
         */
        void openDrawer(int tab);

        /**
         * Shows the clips of a pitch camera found on the local network.
         */
        void jumpToPitchCam(String ipAddress, String jsonMarList, String pitchName, String camName);

        /**
         * Shows the Action Gallery, scrolled to the given video.
         */
        void jumpToActionGallery(String videoPath);

        /**
         * Shows the auto tags of the current pitch camera.
         */
        void jumpToAutoTags();

        /**
         * Shows the clips of a web session.
         */
        void onExpandSessionView(long sessionId, String venueName, String sessionName);

        /**
         * Shows the sessions matching a search. Dates are Unix times in seconds.
         */
        void onSessionSearch(String venue, String pitch, long startDate, long endDate);
    }

    public static final int TAB_PHONE_CAM = 0;
    public static final int TAB_PITCH_CAM = 1;
    public static final int TAB_ACTION_REPLAY = 2;

    /**
     * Tab titles, in tab order.
     */
    private static final int[] TAB_TITLES = {
            R.string.nav_tab_phone_cam,
            R.string.nav_tab_pitch_cam,
            R.string.nav_tab_action_replay
    };

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer takes part in the options menu so that it receives the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Child fragment manager: the tabs belong to this fragment, and after a restart the
        // adapter finds the restored tabs again by their tags instead of creating new ones.
        // The pager restores its current tab by itself.
        mViewPager = (ViewPager) rootView.findViewById(R.id.nav_drawer_pager);
        mViewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewPager = null;
    }

    /**
     * Connects the drawer to the activity's DrawerLayout and action bar. Called by the activity
     * once its layout is set.
     *
     * @param fragmentId   id of this fragment in the activity layout
     * @param drawerLayout the activity's DrawerLayout
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The home button shows the drawer indicator and toggles the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // MainActivity leaves the menu to the drawer while it is open.
                refreshOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // MainActivity rebuilds its menu and restores title and colour.
                refreshOptionsMenu();
            }
        };

        // Runs after the DrawerLayout has restored its open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                if (mDrawerToggle != null) {
                    mDrawerToggle.syncState();
                }
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * @return true if the drawer is fully open; false before setUp
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mFragmentContainerView != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Selects a tab, then opens the drawer.
     *
     * @param tab TAB_PHONE_CAM, TAB_PITCH_CAM or TAB_ACTION_REPLAY
     */
    public void openDrawer(int tab) {
        if (mViewPager != null) {
            // No scrolling animation: the drawer slides in already showing the tab.
            mViewPager.setCurrentItem(tab, false);
        }
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    /**
     * Closes the drawer. Does nothing if it is closed or before setUp.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * While the drawer is open, the activity adds no items and the action bar shows the app
     * name instead of the screen title. MainActivity puts the title back when the drawer closes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isDrawerOpen()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.app_name);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The home button toggles the drawer. MainActivity passes items it does not handle here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    private ActionBar getActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        return null;
    }

    /**
     * Makes the tab fragments. FragmentPagerAdapter keeps them in the child fragment manager, so
     * each tab keeps its state while the drawer is closed.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_PHONE_CAM:
                    return PhoneCamTabFragment.newInstance();
                case TAB_PITCH_CAM:
                    return PitchCamTabFragment.newInstance();
                default:
                    return ActionReplayTabFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }
}
