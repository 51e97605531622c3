package com.bralalia.android.app;

import android.support.v4.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServers() throws Exception {
        Stubs.start();
    }

    @Test
    public void splashShowsLoginWhenNobodyIsLoggedIn() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        final SplashActivity activity = controller.get();
        Stubs.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
    }
}
