/*
 * Robolectric tests that drive PhoneCam from MainActivity's home screen, where the enter control
 * either asks for the camera permission or starts ContinuousCaptureActivity. With the permission
 * granted, one test builds the capture screen from the intent MainActivity started, raises its
 * preview surface so recording begins, writes the bytes a recorder would leave, taps capture and
 * follows the saved clip into the gallery list. The other test checks the permission request, and
 * that only a granted result starts the camera screen.
 */
package com.bralalia.android.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bralalia.android.app.phonecam.ContinuousCaptureActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneCamTest {
    @BeforeClass
    public static void startServers() throws Exception {
        Stubs.start();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts on a fresh database, so the gallery count of one checked below is not
        // thrown off by clips from another test.
        Stubs.freshDatabase();
    }

    /** MainActivity's home phone-cam button opens the drawer on the PhoneCam tab; taps its enter control. */
    private static MainActivity tapEnterPhoneCam() throws Exception {
        // setup() takes the activity through create, start and resume; the waits still cover
        // controls that only appear after later work on the screen.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.waitFor(() -> activity.findViewById(R.id.home_phone_cam_button) != null);
        activity.findViewById(R.id.home_phone_cam_button).performClick();
        Stubs.waitFor(() -> activity.findViewById(R.id.img_enter_phone_cam) != null);
        // Which activity this tap starts depends on the CAMERA permission: granted, it is
        // ContinuousCaptureActivity; otherwise it is the system permission request, as the second
        // test shows.
        activity.findViewById(R.id.img_enter_phone_cam).performClick();
        return activity;
    }

    private static void assertStartsPhoneCam(Intent intent) {
        assertEquals(ContinuousCaptureActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void captureSavesClipThatShowsInGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting CAMERA before the tap makes it start the camera screen at once instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = tapEnterPhoneCam();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertStartsPhoneCam(started);

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering a back-facing camera as id 0 gives the capture screen a camera to find and
        // open.
        ShadowCamera.addCameraInfo(0, info);
        ContinuousCaptureActivity cam =
                Robolectric.buildActivity(ContinuousCaptureActivity.class, started).setup().get();
        SurfaceView preview = (SurfaceView) cam.findViewById(R.id.sv_camera_preview);
        // Robolectric never creates the surface; recording starts when it is.
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Every callback on the holder gets surfaceCreated, as the platform would call it once the
        // surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        View capture = cam.findViewById(R.id.btn_capture);
        assertTrue("recording", capture.isEnabled());

        // The device's recorder would have filled this file.
        File folder = app.getExternalFilesDir(null);
        // Only the length is checked later, so 4096 zero bytes do.
        byte[] video = new byte[4096];
        try (FileOutputStream out = new FileOutputStream(new File(folder, "PhoneCam_recording.mp4"))) {
            out.write(video);
        }
        // Capture stores the recording under the next clip number. Here it is the first, so
        // PhoneCam_0.mp4 holds the 4096 bytes, PhoneCam_0.jpg is a non-empty thumbnail, and the
        // stored count reads 1.
        capture.performClick();
        assertEquals(cam.getString(R.string.toast_phone_cam_clip_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(video.length, new File(folder, "PhoneCam_0.mp4").length());
        assertTrue(new File(folder, "PhoneCam_0.jpg").length() > 0);
        assertEquals(1, AppSettings.getPhoneCamCount(app));
        assertTrue("recording goes on", capture.isEnabled());

        main.onNavigationDrawerItemSelected(MainActivity.SCREEN_MY_GALLERY);
        // The gallery fills its adapter after the switch, so this waits for a list holding just
        // the one saved clip.
        Stubs.waitFor(() -> {
            ListFragment gallery = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("ActionGalleryFragment");
            return gallery != null && gallery.getListAdapter() != null && gallery.getListAdapter().getCount() == 1;
        });
        ListFragment gallery = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("ActionGalleryFragment");
        ListAdapter adapter = gallery.getListAdapter();
        View row = adapter.getView(0, null, gallery.getListView());
        // The camera column is "Android " plus the device model with spaces turned to underscores,
        // so a model "Pixel 7" shows "Android Pixel_7".
        assertEquals("Android " + Build.MODEL.replace(" ", "_"),
                ((TextView) row.findViewById(R.id.tv_camera_id)).getText().toString());
        assertEquals("PhoneCam", ((TextView) row.findViewById(R.id.tv_venue)).getText().toString());
    }

    @Test
    public void cameraPermissionIsAskedThenGrantStartsPhoneCam() throws Exception {
        MainActivity main = tapEnterPhoneCam();
        ShadowActivity shadow = shadowOf(main);
        // Robolectric records the permission request as a started activity with this action;
        // nothing follows it, so the camera screen has not started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull("no permission, no camera yet", shadow.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        String[] permissions = {Manifest.permission.CAMERA};
        // A denied result starts nothing, and a later grant with the same request code 1 still
        // opens the camera screen.
        main.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull("denied", shadow.getNextStartedActivity());
        main.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertStartsPhoneCam(shadow.getNextStartedActivity());
    }
}
