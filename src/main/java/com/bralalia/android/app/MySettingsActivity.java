/*
 * Shows the app settings screen: the activity gives its action bar a gradient background and hosts
 * a fragment whose controls read their starting state from AppSettings and write changes back to
 * it. Covered settings are the external video and YouTube player options, automatic or
 * user-entered IP address, and login state with logout. The screen also shows the user's email,
 * channel and preferred venue, and has a button that clears the cache directory. Each checkbox is
 * set to its stored value before its listener is attached, so restoring the state does not write
 * it back.
 */
package com.bralalia.android.app;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * Activity to manage the App settings
 */
public class MySettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_settings);

        // On recreation the fragment manager restores the existing fragment, so a fragment is
        // added only on first creation to avoid stacking a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new PlaceholderFragment())
                    .commit();
        }

        // Three-stop left-to-right gradient whose two ends use the same colour.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFFb0b0b0, 0xFF939393, 0xFFb0b0b0});

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(gd);}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    // Implementation of the fragment that hosts the settings controls
    public static class PlaceholderFragment extends Fragment {

        /**
         * Kept as fields because the listeners created in onCreateView refer to these views after
         * that method returns.
         */
        private EditText mEditIPAddress;
        private TextView mTVLoginState;
        private Button mLogoutButton;
        private Button mClearCacheButton;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            mEditIPAddress = (EditText)rootView.findViewById(R.id.edit_ip_address);

            CheckBox checkBoxUseExtVideoPlayer = (CheckBox)rootView.findViewById(R.id.checkBox_video_player);
            boolean useExternalVideoPlayer = AppSettings.getUseExternalVideoPlayer(getActivity());
            checkBoxUseExtVideoPlayer.setChecked(useExternalVideoPlayer);
            checkBoxUseExtVideoPlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setUseExternalVideoPlayer(getActivity(), isChecked);
                }
            });

            CheckBox checkBoxUseDefaultIPAddress = (CheckBox)rootView.findViewById(R.id.check_box_auto_ip_address);
            boolean useDefaultIPAddress = AppSettings.getUseDefaultIPAddress(getActivity());
            checkBoxUseDefaultIPAddress.setChecked(useDefaultIPAddress);

            // On Jelly Bean and later the checkbox uses the alternate caption resource instead of
            // the layout's text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                checkBoxUseDefaultIPAddress.setText(R.string.caption_settings_auto_ip_address_bonjour);
            }

            checkBoxUseDefaultIPAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setUseDefaultIPAddress(getActivity(), isChecked);
                    // Checked means the address comes from Wi-Fi, so the manual field is hidden.
                    if (isChecked) {
                        mEditIPAddress.setVisibility(View.GONE);
                    } else {
                        mEditIPAddress.setVisibility(View.VISIBLE);

                        // Fills the field in order of preference: a valid stored override, then a
                        // valid auto address, then the literal default. Each setText fires the
                        // TextWatcher below, which saves the text as the override when it is
                        // valid.
                        boolean done = false;
                        /* Retrieve IP address from previous settings, possibly entered by the
                           user */
                        String userDefinedAddress = AppSettings.getOverrideIPAddress(getActivity());
                        if (userDefinedAddress != null) {
                            if (AppSettings.isIPAddressValid(userDefinedAddress)) {
                                mEditIPAddress.setText(userDefinedAddress);
                                done = true;
                            }
                        }

                        if (!done) {
                            /* No user defined address, therefore either the auto address, or
                               a default address. Use the auto address if not null and valid */
                            String autoAddress = NetConf.getAutoAddress(getActivity());
                            if (autoAddress != null) {
                                if (AppSettings.isIPAddressValid(autoAddress)) {
                                    mEditIPAddress.setText(autoAddress);
                                    done = true;
                                }
                            }
                        }

                        if (!done) {
                            /* Last resort: use the default address */
                            mEditIPAddress.setText("192.168.1.11");
                        }
                    }
                }
            });

            // The field's text is set before the TextWatcher is attached, so loading the stored
            // value does not trigger validation or a save.
            mEditIPAddress.setVisibility(useDefaultIPAddress ? View.GONE : View.VISIBLE);
            mEditIPAddress.setText(AppSettings.getOverrideIPAddress(getActivity()));
            mEditIPAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before,
                                          int count) {

                    String ipAddress = mEditIPAddress.getText().toString();
                    Resources res = getResources();
                    // A valid address is saved at once. An invalid one only turns the background
                    // to the error colour, so the last valid override stays stored while the user
                    // is typing.
                    if (AppSettings.isIPAddressValid(ipAddress)) {
                        mEditIPAddress.setBackgroundColor(res.getColor(R.color.window_background));
                        AppSettings.setOverrideIPAddress(getActivity(), ipAddress);
                    } else {
                        mEditIPAddress.setBackgroundColor(res.getColor(R.color.error));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            TextView tvEmail = (TextView)rootView.findViewById(R.id.tv_user_email_content);
            String emailAddress = AppSettings.getUserEmail(getActivity());
            // An empty email shows the "unknown" string resource instead.
            if (emailAddress.length() > 0) {
                tvEmail.setText(emailAddress);
            } else {
                tvEmail.setText(R.string.email_unknown);
            }

            TextView tvChannel = (TextView)rootView.findViewById(R.id.tv_channel_name_content);
            String channel = AppSettings.getUserChannel(getActivity());
            if (channel.length() > 0) {
                tvChannel.setText(channel);
            } else {
                tvChannel.setText(R.string.channel_unknown);
            }

            boolean isUserLoggedIn = AppSettings.isUserLoggedIn(getActivity());
            mTVLoginState = (TextView)rootView.findViewById(R.id.tv_settings_login_state_content);
            mTVLoginState.setText(isUserLoggedIn ? R.string.lbl_user_logged_in :
                    R.string.lbl_user_logged_out);

            mLogoutButton = (Button)rootView.findViewById(R.id.btn_logout);
            mLogoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After logout the label is updated and the button hidden in place, with no
                    // reload of the screen.
                    AppSettings.logoutUser(getActivity());
                    mTVLoginState.setText(R.string.lbl_user_logged_out);
                    mLogoutButton.setVisibility(View.GONE);
                }
            });
            // The logout button starts visible only when a user is logged in.
            mLogoutButton.setVisibility(isUserLoggedIn ? View.VISIBLE : View.GONE);

            CheckBox checkBoxUseExtYouTubePlayer = (CheckBox)rootView.findViewById(R.id.checkBox_youtube_player);
            boolean useExternalYouTubePlayer = AppSettings.getUseExternalYouTubePlayer(getActivity());
            checkBoxUseExtYouTubePlayer.setChecked(useExternalYouTubePlayer);
            checkBoxUseExtYouTubePlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setUseExternalYouTubePlayer(getActivity(), isChecked);
                }
            });

            /* Cache management */
            mClearCacheButton = (Button)rootView.findViewById(R.id.btn_clear_cache);
            mClearCacheButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is passed with a trailing "/" appended.
                    File baseDir = getActivity().getCacheDir();
                    String cacheBaseDir = baseDir.getPath() + "/";
                    AppSettings.clearCache(cacheBaseDir);
                }
            });

            /* Default venue management */
            TextView preferredVenueTextView = (TextView)rootView.findViewById(R.id.tv_settings_preferred_venue);
            String preferredVenue = AppSettings.getPreferredVenue(getActivity());
            // A null venue is shown as "None".
            if (preferredVenue == null)
                preferredVenue = "None";
            preferredVenueTextView.setText(preferredVenue);

            return rootView;
        }
    }
}
