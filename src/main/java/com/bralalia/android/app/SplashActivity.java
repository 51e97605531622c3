package com.bralalia.android.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Launcher activity. Shows the splash, then the login form if nobody is logged in, and the
 * registration form on request. The fragments start MainActivity themselves; the manifest's
 * noHistory then drops this activity, so Back from MainActivity leaves the app.
 */
public class SplashActivity extends AppCompatActivity
        implements SplashFragment.LoginListener, LoginFragment.RegisterListener {

    private static final String TAG = "SplashActivity";

    private static final String TAG_SPLASH_FRAGMENT = "SplashFragment";
    private static final String TAG_LOGIN_FRAGMENT = "LoginFragment";
    private static final String TAG_REGISTER_FRAGMENT = "RegisterFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_splash);

        // The splash and the forms show the app name themselves.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // After recreation the fragment manager restores whichever fragment was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.splash_container, new SplashFragment(), TAG_SPLASH_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Replaces the splash with the login form. The splash is not kept on the back stack.
     */
    @Override
    public void onLogin() {
        Log.d(TAG, "onLogin()");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.splash_container, new LoginFragment(), TAG_LOGIN_FRAGMENT)
                .commit();
    }

    /**
     * Shows the registration form on top of the login form; Back returns to the login form.
     */
    @Override
    public void onRegister() {
        Log.d(TAG, "onRegister()");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.splash_container, new RegisterFragment(), TAG_REGISTER_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }
}
