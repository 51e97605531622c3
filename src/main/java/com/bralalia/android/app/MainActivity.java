/*
 * Hosts a single content area and swaps screen fragments into it in response to drawer picks, menu
 * items and callbacks from the screens. Each screen is an int constant that also indexes a
 * per-screen Bundle array. Before a swap, the outgoing fragment writes its state into its Bundle
 * and the incoming one reads its own, so a screen resumes where it was left. A stack of screen
 * numbers records forward moves, and the back button pops it. Backward moves skip the parameter
 * resets that forward moves apply. The stack, the active screen and the pitch-cam selection are
 * written to and read from the saved-instance Bundle across recreation.
 */
package com.bralalia.android.app;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.bralalia.android.app.phonecam.ContinuousCaptureActivity;

import java.util.Stack;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MainActivity";

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mScreenTitle;
    private int mActiveScreen;

    private static final String TAG_WELCOME_FRAGMENT = "WelcomeFragment";
    private static final String TAG_PITCH_CAM_CLIPS_FRAGMENT = "PitchCamClipsFragment";
    private static final String TAG_PITCH_CAM_TAGGER_FRAGMENT = "AutoCamFragment";
    private static final String TAG_MY_REELPLAYS_FRAGMENT = "MyReelplaysFragment";
    private static final String TAG_ACTION_GALLERY_FRAGMENT = "ActionGalleryFragment";
    private static final String TAG_WEB_CLIP_LIST_FRAGMENT = "WebClipListFragment";
    private static final String TAG_FIND_SESSIONS_FRAGMENT = "FindSessionsFragment";
    private static final String TAG_FOUND_SESSIONS_FRAGMENT = "FoundSessionsFragment";
    private static final String TAG_FOUND_CLIP_LIST_FRAGMENT = "WebClipListFragment2";
    private static final String TAG_CREDITS_FRAGMENT = "CreditsFragment";

    private static final String KEY_ACTIVE_SCREEN = "ActiveScreen";
    private static final String KEY_FRAGMENT_STATE = "KeyFragmentState";
    private static final String KEY_MAR_IP_ADDRESS = "PitchCamIPAddress";
    private static final String KEY_JSON_MARLIST = "JsonMarList";
    private static final String KEY_SELECTED_CAM = "SelectedCam";
    private static final String KEY_SELECTED_PITCH = "SelectedPitch";
    private static final String KEY_BACK_STACK = "BackStack";

    /**
     * Screen numbers are used as indexes into mFragmentState and are saved in the back stack as
     * single characters '0' plus the number. Each one must therefore stay between 0 and 9. They
     * are not declared in numeric order.
     */
    public static final int SCREEN_HOME_LATEST_SESSIONS = 0;
    public static final int SCREEN_HOME_CLIP_LIST = 4;
    public static final int SCREEN_PITCH_CAM = 1;
    public static final int SCREEN_MY_REELPLAYS = 2;
    public static final int SCREEN_MY_GALLERY = 3;
    public static final int SCREEN_FIND_SESSIONS = 5;
    public static final int SCREEN_FOUND_SESSIONS = 6;
    public static final int SCREEN_FOUND_CLIP_LIST = 7;
    public static final int SCREEN_AUTO_TAG = 8;
    public static final int SCREEN_CREDITS = 9;
    /**
     * Sets the length of mFragmentState and the count of Bundles that are saved and restored. The
     * bounds checks in saveCurrentFragmentState and restoreState compare against the array length,
     * not this constant.
     */
    public static final int NUMBER_OF_SCREENS = 9;

    /**
     * The address, the JSON list and the cam and pitch names are set together by jumpToPitchCam.
     * They are read when the pitch-cam and auto-tag screens and their titles are built, and all
     * four survive recreation.
     */
    private String mMarIPAddress;
    /**
     * One-shot video path for the gallery screen. activateScreen hands it over once and then sets
     * it back to null.
     */
    private String mJumpVideoPath;
    private String mSelectedCam;
    private String mSelectedPitch;

    /**
     * Set by onExpandSessionView and passed to whichever clip-list screen opens next, but only on
     * forward moves.
     */
    private long mSessionId;
    private String mSessionVenue;
    private String mSessionName;

    /**
     * Set by onSessionSearch and passed to the found-sessions screen on forward moves only.
     */
    private String mSearchVenue;
    private String mSearchPitch;
    private long mSearchStartDate;
    private long mSearchEndDate;

    private String mJsonMarList;

    /**
     * Every fragment placed in the container is cast to this type. saveState writes into that
     * screen's Bundle and restoreState reads it back.
     */
    static interface FragmentStateInterface {
        public void saveState(Bundle outStates);
        public void restoreState(Bundle inStates);
    }

    /**
     * Holds the numbers of screens to return to, with the most recent on top. It is filled by
     * pushToBackStack and the credits rule in activateScreen, and popped by onBackPressed.
     */
    private Stack<Integer> mBackStack = new Stack<Integer>();
    private Handler mHandler = new Handler();

    /**
     * Each action bar background runs left to right from an edge colour to a darker middle and
     * back. setActionBarBackground picks one according to the active screen.
     */
    private final GradientDrawable mGreenGradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF8DC63F, 0xFF3AB54A, 0xFF8DC63F});
    private final GradientDrawable mDarkBlueGradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF007AFF, 0xFF0058DC, 0xFF007AFF});
    private final GradientDrawable mRedGradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFFE7432A, 0xFFCF1015, 0xFFE7432A});
    private final GradientDrawable mGreyGradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFFB0B0B0, 0xFF939393, 0xFFB0B0B0});
    private final GradientDrawable mLightBlueGradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF68C6DF, 0xFF5EAFD1, 0xFF68C6DF});

    private Bundle[] mFragmentState = new Bundle[NUMBER_OF_SCREENS];
    /**
     * Starts every slot with an empty Bundle, so fragments never receive null even for a screen
     * not yet visited or not found in saved state.
     */
    public MainActivity() {
        for(int n = 0; n < mFragmentState.length; ++n) {
            mFragmentState[n] = new Bundle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_main);

        // Per-screen Bundles are restored before the drawer is set up or any screen is activated,
        // so fragments read the saved values on their first restoreState.
        if(savedInstanceState != null) {
            restoreFragmentStates(savedInstanceState);
        }

        mScreenTitle = getTitle();

        // Set up the drawer.
        FragmentManager fm = getSupportFragmentManager();
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                fm.findFragmentById(R.id.navigation_drawer);
        // The drawer must be set up before onScreenSelected and any later activateScreen, which
        // use mNavigationDrawerFragment.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        if(savedInstanceState != null) {
            // restore back stack, selected pitch, etc
            restoreState(savedInstanceState);
        } else {
            Fragment fragment = fm.findFragmentById(R.id.fragment_container);
            // The welcome screen is added only when the container is empty, so a fragment already
            // there is not covered by a second one.
            if(fragment == null) {
                // Directly add the first fragment without adding to the backstack
                fm.beginTransaction()
                        .add(R.id.fragment_container, new WelcomeFragment(), TAG_WELCOME_FRAGMENT)
                        .commit();
                mActiveScreen = SCREEN_HOME_LATEST_SESSIONS;
            }
        }

        // Sets mActiveScreen and the title for the current screen. The action bar shows that title
        // when onResume calls restoreActionBar.
        onScreenSelected(mActiveScreen);
    }

    private void restoreState(Bundle savedInstanceState) {
        // The stack is stored as one character per screen, bottom first. For example, "015" pushes
        // 0, then 1, then 5, leaving 5 on top. A missing key leaves the stack empty.
        String backStack = savedInstanceState.getString(KEY_BACK_STACK);
        Log.d(TAG, "backStack=" + backStack);
        if(backStack != null) {
            for (int n = 0; n < backStack.length(); ++n) {
                mBackStack.push(backStack.charAt(n) - '0');
            }
        }

        // getInt returns 0 when the key is absent, which is the home screen.
        mActiveScreen = savedInstanceState.getInt(KEY_ACTIVE_SCREEN);
        mMarIPAddress = savedInstanceState.getString(KEY_MAR_IP_ADDRESS);
        mJsonMarList = savedInstanceState.getString(KEY_JSON_MARLIST);
        mSelectedCam = savedInstanceState.getString(KEY_SELECTED_CAM);
        mSelectedPitch = savedInstanceState.getString(KEY_SELECTED_PITCH);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");

        // elementAt walks from bottom to top, which is the order restoreState pushes back. A stack
        // of 0 then 3 becomes "03".
        StringBuilder builder = new StringBuilder();
        for(int n = 0; n < mBackStack.size(); ++n) {
            builder.append((char)('0' + mBackStack.elementAt(n)));
        }
        outState.putString(KEY_BACK_STACK, builder.toString());
        Log.d(TAG, "backStack=" + builder.toString());

        outState.putInt(KEY_ACTIVE_SCREEN, mActiveScreen);
        outState.putString(KEY_MAR_IP_ADDRESS, mMarIPAddress);
        outState.putString(KEY_JSON_MARLIST, mJsonMarList);
        outState.putString(KEY_SELECTED_CAM, mSelectedCam);
        outState.putString(KEY_SELECTED_PITCH, mSelectedPitch);

        saveFragmentStates(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreActionBar();
    }

    /**
     * Only Bundles found under "KeyFragmentState" plus the index replace the defaults. Any other
     * slot keeps its empty Bundle from the constructor.
     */
    private void restoreFragmentStates(Bundle inState) {
        Log.d(TAG, "restoreFragmentStates()");
        for(int n = 0; n < NUMBER_OF_SCREENS; ++n) {
            Bundle fragmentState = inState.getBundle(KEY_FRAGMENT_STATE + n);
            if(fragmentState != null) {
                mFragmentState[n] = fragmentState;
            }
        }
    }

    private void saveFragmentStates(Bundle outState) {
        for(int n = 0; n < NUMBER_OF_SCREENS; ++n) {
            outState.putBundle(KEY_FRAGMENT_STATE + n, mFragmentState[n]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the only one handled. Only the first grant result is checked, and on
        // denial nothing happens.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                Intent intent = new Intent(this, ContinuousCaptureActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void openDrawer(int tab) {
        if(mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.openDrawer(tab);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d(TAG, "onNavigationDrawerItemSelected()");
        activateScreen(position, true);

    }

    /**
     * Applies the forward back-stack rules, saves the outgoing screen, finds or creates the target
     * fragment by tag and feeds it parameters. It then restores its Bundle, swaps it in, and
     * refreshes the title, drawer and action bar. forward is false only when called from
     * onBackPressed.
     */
    private void activateScreen(int position, boolean forward) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;
        String tag = null;

        // Trace for home with an empty stack, moving to find-sessions (5): 0 is pushed.
        // onSessionSearch then pushes 5 and opens 6. A back press pops 5 and reopens find-sessions
        // without resetting its venue.
        if(forward) {
            if (mBackStack.empty() && mActiveScreen == SCREEN_HOME_LATEST_SESSIONS &&
                    position != SCREEN_HOME_LATEST_SESSIONS) {
                pushToBackStack();
            } else if (mActiveScreen == SCREEN_PITCH_CAM &&
                    position == SCREEN_MY_GALLERY) {
                pushToBackStack();
            } else if (mActiveScreen == SCREEN_PITCH_CAM &&
                    position == SCREEN_AUTO_TAG) {
                pushToBackStack();
            } else if (mActiveScreen == SCREEN_CREDITS &&
                    position != SCREEN_CREDITS) {
                // Leaving credits for any other screen discards the stack and leaves only home
                // under it. A back press from there returns to home.
                clearBackStack();
                mBackStack.push(SCREEN_HOME_LATEST_SESSIONS);
            } else if (position == SCREEN_CREDITS && mActiveScreen != SCREEN_CREDITS) {
                pushToBackStack();
            }
        }

        // This must run before onScreenSelected changes mActiveScreen, so the outgoing fragment
        // writes into its own screen's Bundle, not the target's.
        saveCurrentFragmentState();
        switch (position) {
            case SCREEN_HOME_LATEST_SESSIONS:
                // Home is the root, so the stack is emptied. A back press from home then reaches
                // the default handling in onBackPressed.
                clearBackStack();
                tag = TAG_WELCOME_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new WelcomeFragment();
                }
                break;
            case SCREEN_PITCH_CAM:
                tag = TAG_PITCH_CAM_CLIPS_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new PitchCamClipsFragment();
                }
                PitchCamClipsFragment pitchCamClipsFragment = (PitchCamClipsFragment)fragment;
                // The address is handed over on both forward and backward moves, not only forward
                // ones.
                pitchCamClipsFragment.setMarIPAddress(mFragmentState[position], mMarIPAddress, forward);
                // A fragment that is already resumed gets no new onResume, so it takes the new
                // address now and is told to reload with it directly.
                if(pitchCamClipsFragment.isResumed()) {
                    restoreState(fragment, position);
                    pitchCamClipsFragment.refresh();
                }

                break;
            case SCREEN_MY_REELPLAYS:
                tag = TAG_MY_REELPLAYS_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new MyReelplaysFragment();
                }
                break;
            case SCREEN_MY_GALLERY:
                tag = TAG_ACTION_GALLERY_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new ActionGalleryFragment();
                }
                // The jump path is consumed here, so a later visit to the gallery through the
                // drawer does not reuse it.
                ActionGalleryFragment.initialize(mFragmentState[position], mJumpVideoPath);
                mJumpVideoPath = null;
                break;
            case SCREEN_HOME_CLIP_LIST:
                tag = TAG_WEB_CLIP_LIST_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new WebClipListFragment();
                }
                // On backward moves, the session parameters already in the screen's Bundle are
                // kept, so the list shows the session it showed before.
                if(forward) {
                    WebClipListFragment.setSessionParameters(mFragmentState[position], mSessionId, mSessionVenue, mSessionName);
                }
                break;
            case SCREEN_FIND_SESSIONS:
                tag = TAG_FIND_SESSIONS_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new FindSessionsFragment();
                }
                if(forward) {
                    FindSessionsFragment.setPreferredVenue(mFragmentState[position], AppSettings.getPreferredVenue(this));
                }
                break;
            case SCREEN_FOUND_SESSIONS:
                tag = TAG_FOUND_SESSIONS_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new FoundSessionsFragment();
                }
                if(forward) {
                    FoundSessionsFragment.setSearchParameters(mFragmentState[position], mSearchVenue, mSearchPitch, mSearchStartDate, mSearchEndDate);
                }
                break;
            case SCREEN_FOUND_CLIP_LIST:
                tag = TAG_FOUND_CLIP_LIST_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new WebClipListFragment();
                }
                if(forward) {
                    WebClipListFragment.setSessionParameters(mFragmentState[position], mSessionId, mSessionVenue, mSessionName);
                }
                break;
            case SCREEN_AUTO_TAG:
                tag = TAG_PITCH_CAM_TAGGER_FRAGMENT;
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new AutoTagFragment();
                }
                // Unlike the clip lists, the auto-tag screen gets the current address and list on
                // every activation, forward or back.
                AutoTagFragment.setSessionParameters(mFragmentState[position], mMarIPAddress, mJsonMarList);
                break;
                case SCREEN_CREDITS:
                    tag = TAG_CREDITS_FRAGMENT;
                    fragment = fm.findFragmentByTag(tag);
                    if(fragment == null) {
                        fragment = new CreditsFragment();
                    }
                    break;
        }

        // A position matching no case leaves fragment null. No swap happens and the title stays,
        // but the drawer is still closed and the action bar refreshed.
        if(fragment != null) {
            // The Bundle is applied before the replace is committed, so the fragment has its state
            // before it is attached.
            restoreState(fragment, position);
            fm.beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag)
                    .commit();
            onScreenSelected(position);
        }

        if(mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.closeDrawer();
        }
        restoreActionBar();
    }

    /**
     * Records the active screen and derives its title. The action bar is updated only when
     * restoreActionBar runs later.
     */
    public void onScreenSelected(int number) {
        mActiveScreen = number;
        switch (mActiveScreen) {
            case SCREEN_HOME_LATEST_SESSIONS:
            case SCREEN_HOME_CLIP_LIST:
                mScreenTitle = getString(R.string.title_section_home);
                break;
            case SCREEN_PITCH_CAM:
                // With cam "Cam2" and pitch "North", the title reads "Cam2 @ North". If either is
                // null, the generic pitch-cam title is used.
                if (mSelectedCam != null && mSelectedPitch != null) {
                    mScreenTitle = mSelectedCam + " @ " + mSelectedPitch;
                } else {
                    mScreenTitle = getString(R.string.title_activity_pitch_cam_clips);
                }
                break;
            case SCREEN_MY_REELPLAYS:
                mScreenTitle = getString(R.string.title_section_reelplays);
                break;
            case SCREEN_MY_GALLERY:
                mScreenTitle = getString(R.string.title_section_action_gallery);
                break;
            case SCREEN_FIND_SESSIONS:
                mScreenTitle = getString(R.string.title_section_find_sessions);
                break;
            case SCREEN_FOUND_SESSIONS:
            case SCREEN_FOUND_CLIP_LIST:
                mScreenTitle = getString(R.string.title_section_found_sessions);
                break;
            case SCREEN_AUTO_TAG:
                if (mSelectedCam != null && mSelectedPitch != null) {
                    mScreenTitle = mSelectedCam + " @ " + mSelectedPitch;
                } else {
                    mScreenTitle = getString(R.string.title_activity_pitch_cam_clips);
                }
                break;
            case SCREEN_CREDITS:
                mScreenTitle = getString(R.string.title_section_credits);
                break;
        }
    }

    @Override
    public void jumpToPitchCam(String ipAddress, String jsonMarList, String pitchName, String camName) {
        mMarIPAddress = ipAddress;
        mJsonMarList = jsonMarList;
        mSelectedPitch = pitchName;
        mSelectedCam = camName;
        activateScreen(SCREEN_PITCH_CAM, true);
    }

    @Override
    public void jumpToActionGallery(String videoPath) {
        // Jumps to Action Gallery with the given video path
        mJumpVideoPath = videoPath;
        activateScreen(SCREEN_MY_GALLERY, true);
    }

    @Override
    public void jumpToAutoTags() {
        activateScreen(SCREEN_AUTO_TAG, true);
    }

    /**
     * Finds whatever fragment is in the container now and saves it into the slot of mActiveScreen.
     * Nothing is saved when the container is empty or the index is outside the array.
     */
    private void saveCurrentFragmentState() {
        Log.d(TAG, "saveCurrentFragmentState()");
        FragmentManager fm = getSupportFragmentManager();
        FragmentStateInterface fs = (FragmentStateInterface)fm.findFragmentById(R.id.fragment_container);
        if(fs != null && mActiveScreen >= 0 && mActiveScreen < mFragmentState.length) {
            fs.saveState(mFragmentState[mActiveScreen]);
        }
    }

    /**
     * Loads a screen's Bundle into a fragment. Indexes outside the array are skipped, leaving the
     * fragment with whatever state it already holds.
     */
    private void restoreState(Fragment fragment, int screen) {
        FragmentStateInterface fs = (FragmentStateInterface)fragment;
        if(fs != null && screen >= 0 && screen < mFragmentState.length) {
            fs.restoreState(mFragmentState[screen]);
        }
    }

    /**
     * Applies the current title, the menu logo and the screen's gradient. It is called after every
     * activation, on resume, and when the options menu is built.
     */
    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mScreenTitle);
            actionBar.setLogo(R.drawable.ic_menu_white_48dp);
            setActionBarBackground(actionBar);
        }
    }

    private void setActionBarBackground(ActionBar actionBar) {
        // Grey is the fallback for any screen number not matched below.
        GradientDrawable gd = mGreyGradient;
        switch (mActiveScreen) {
            case SCREEN_HOME_LATEST_SESSIONS:
            case SCREEN_HOME_CLIP_LIST:
                gd = mDarkBlueGradient;
                break;
            case SCREEN_PITCH_CAM:
                gd = mGreenGradient;
                break;
            case SCREEN_MY_REELPLAYS:
                gd = mRedGradient;
                break;
            case SCREEN_MY_GALLERY:
                gd = mLightBlueGradient;
                break;
            case SCREEN_FIND_SESSIONS:
                gd = mLightBlueGradient;
                break;
            case SCREEN_FOUND_SESSIONS:
            case SCREEN_FOUND_CLIP_LIST:
                gd = mDarkBlueGradient;
                break;
            case SCREEN_AUTO_TAG:
                gd = mDarkBlueGradient;
                break;
            case SCREEN_CREDITS:
                gd = mDarkBlueGradient;
                break;
        }
        actionBar.setBackgroundDrawable(gd);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;
        // When the drawer is open, this menu is not inflated and the base class decides the
        // result.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawerFragment
            // decide what to show.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            created = true;
        } else {
            created = super.onCreateOptionsMenu(menu);
        }
        return created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean processed = false;
        int id = item.getItemId();

        switch(id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, MySettingsActivity.class);
                startActivity(intent);
                processed = true;
                break;
            case R.id.action_about:
                showAboutBox();
                processed = true;
                break;
            case R.id.action_credits:
                activateScreen(MainActivity.SCREEN_CREDITS, true);
                processed = true;
                break;
        }

        // Items not handled here fall through to the base class, which handles Home/Up.
        if(!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void showAboutBox() {
        // Shown in the dialog when the package lookup throws.
        String versionName = "Not Available";
        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            // A flags value of 0 requests no extra package details; only versionName is used.
            int flags = 0;

            PackageInfo pkgInfo = pm.getPackageInfo(packageName, flags);
            versionName = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Resources res = getResources();
        String msg = "Version " + versionName + "\r\n\r\n" + res.getString(R.string.copyright_notice)+"\r\n\r\n"+res.getString(R.string.more_info);

        final AlertDialog aboutDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name_tm)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.visit_website,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebViewActivity.launchURL(MainActivity.this, "http://www.videoapp.example/");
                            }
                        })
                .setNegativeButton(R.string.lbl_contact_us,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto", "info@videoapp.example", null));
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                startActivity(Intent.createChooser(emailIntent, "Send us an email..."));
                            }
                        })
                .setNeutralButton("OK", null)
                .create();
        // Dialog buttons exist only once the dialog is shown, so their text colour is set in
        // onShow, not right after create.
        aboutDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                aboutDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                aboutDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
                aboutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
        aboutDialog.show();
    }

    @Override
    public void onExpandSessionView(long sessionId, String venueName, String sessionName) {
        // The current screen is pushed before activation. The push inside activateScreen is then
        // either skipped or collapsed by pushToBackStack's duplicate check.
        pushToBackStack();
        mSessionId = sessionId;
        mSessionVenue = venueName;
        mSessionName = sessionName;
        // Sessions opened from home list under the home clip list (4). Any other origin, such as
        // found-sessions, uses the found clip list (7), keeping separate saved states.
        if(mActiveScreen == MainActivity.SCREEN_HOME_LATEST_SESSIONS) {
            activateScreen(SCREEN_HOME_CLIP_LIST, true);
        } else {
            activateScreen(SCREEN_FOUND_CLIP_LIST, true);
        }
    }

    @Override
    public void onSessionSearch(String venue, String pitch, long startDate, long endDate) {
        // Pushes the search screen so a back press from the results returns to it with its entered
        // values restored.
        pushToBackStack();
        mSearchVenue = venue;
        mSearchPitch = pitch;
        mSearchStartDate = startDate;
        mSearchEndDate = endDate;
        activateScreen(SCREEN_FOUND_SESSIONS, true);
    }

    /**
     * The active screen is pushed only if it differs from the top. With 5 on top and screen 5
     * active, nothing is added, so one back press never returns to the same screen.
     */
    private void pushToBackStack() {
        if(mBackStack.empty()) {
            mBackStack.push(mActiveScreen);
        } else if(mBackStack.peek() != mActiveScreen) {
            mBackStack.push(mActiveScreen);
        }
    }

    private void clearBackStack() {
        mBackStack.clear();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. An empty stack gives default back handling. Otherwise
        // the popped screen is activated as a backward move, which skips the push rules and
        // forward-only parameter resets.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else if (mBackStack.empty()) {
            super.onBackPressed();
        } else {
            int screen = mBackStack.pop().intValue();
            activateScreen(screen, false);
        }
    }
}
