package com.bralalia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): runs the app from its launcher the way a device would, following the screens
 * it opens, and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Stubs.start();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "1-splash");

        // The splash either starts MainActivity (a valid stored token) or shows the login form.
        final Intent[] next = new Intent[1];
        Stubs.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                || splash.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
        if (next[0] == null) {
            save(splash, "2-login");
            splash.findViewById(R.id.btn_skip).performClick();
            next[0] = shadowOf(splash).getNextStartedActivity();
        }

        // The started Intent names the next screen's activity; it is built with that Intent.
        Class<? extends Activity> target = Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity main = Robolectric.buildActivity(target, next[0]).setup().get();
        Stubs.waitFor(() -> {
            ListView list = (ListView) main.findViewById(android.R.id.list);
            return list != null && list.getCount() > 0;
        });
        save(main, "3-home");
    }

    private static void save(Activity activity, String name) throws Exception {
        // Lets the window's own layout passes run first, as before a device's first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = activity.getWindow().getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
