/*
 * Robolectric tests for the PitchCam side of MainActivity: finding the box by Wi-Fi state, the
 * Settings address or NSD discovery, listing pitches and cameras, and working with a camera's
 * clips (list, create, play, download, favourite, claim, delete). They also cover the auto-tag
 * screen with its categories, user tag buttons, session tag and latest clip. The helpers chain:
 * atTheBox turns Wi-Fi on and points Settings at Stubs.MAR_ADDRESS, openPitchCamTab opens the
 * drawer tab, openCam1 taps Cam1 and waits for its clips, and createClip and downloadBy act on row
 * 0, the newest clip. Much of the work ends off the click, so helpers wait on Stubs.waitFor for
 * what the screen shows. A few tests drive FileDownloader straight through its looper.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PitchCamTest {
    /**
     * Service type under which the app registers NSD discovery; the shadow NsdManager's discovery
     * listeners are looked up by it.
     */
    private static final String NSD_TYPE = "_bralalia-http._tcp.";

    @BeforeClass
    public static void startServers() throws Exception {
        Stubs.start();
    }

    @Before
    public void setUp() throws Exception {
        Stubs.freshDatabase();
    }

    // helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Available is always true; the state and the connected flag follow the argument, so false
        // means Wi-Fi present but not connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Settings: "use default IP address" off and the typed address, as MySettingsActivity stores them. */
    private static void settingsAddress(String ip) {
        // With the default off, the app goes to the typed address instead of running NSD
        // discovery, as the discovery test relies on.
        AppSettings.setUseDefaultIPAddress(app(), false);
        AppSettings.setOverrideIPAddress(app(), ip);
    }

    /** Home screen -> PitchCam button: the drawer opens on its PitchCam tab. */
    private static PitchCamTabFragment openPitchCamTab(MainActivity activity) throws Exception {
        Stubs.waitFor(() -> activity.findViewById(R.id.home_pitch_cam_button) != null);
        activity.findViewById(R.id.home_pitch_cam_button).performClick();
        // The drawer's pager must sit on the PitchCam tab index right after the click.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertEquals(NavigationDrawerFragment.TAB_PITCH_CAM,
                ((ViewPager) drawer.getView().findViewById(R.id.nav_drawer_pager)).getCurrentItem());
        // A one-element array lets the lambda hand the fragment out; only a resumed
        // PitchCamTabFragment counts, so the one returned has its view ready.
        final PitchCamTabFragment[] tab = new PitchCamTabFragment[1];
        Stubs.waitFor(() -> {
            for (Fragment f : drawer.getChildFragmentManager().getFragments()) {
                if (f instanceof PitchCamTabFragment && f.isResumed()) {
                    tab[0] = (PitchCamTabFragment) f;
                }
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    private static ExpandableListView cameraList(PitchCamTabFragment tab) {
        return (ExpandableListView) tab.getView().findViewById(R.id.list_pitch_cams);
    }

    /** The groups and their cameras as shown: "Pitch 1[Cam1, Cam2]". */
    private static List<String> shownCameras(PitchCamTabFragment tab) throws Exception {
        ExpandableListView list = cameraList(tab);
        // Waiting for a visible list means the no-Wi-Fi and no-connection layouts are gone and the
        // adapter holds the box's groups.
        Stubs.waitFor(() -> list.getExpandableListAdapter() != null && list.getVisibility() == View.VISIBLE);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> cams = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Rows are built fresh with no view to reuse, so the text comes from the adapter's
                // data.
                cams.add(text(adapter.getChildView(g, c, false, null, list), R.id.tv_list_item_camera));
            }
            // The group caption followed by List.toString of its cameras gives "Pitch 1[Cam1,
            // Cam2]", and "Pitch 2[]" for an empty group.
            shown.add(text(adapter.getGroupView(g, true, null, list), R.id.tv_list_group_pitch) + cams);
        }
        return shown;
    }

    /** Wi-Fi on, the box at the Settings address, PitchCam tab -> Cam1 under "Pitch 1": its clip list. */
    private static PitchCamClipsFragment openCam1(MainActivity activity) throws Exception {
        PitchCamTabFragment tab = openPitchCamTab(activity);
        // Called for its wait: the list must be filled before flat position 1 exists to click.
        shownCameras(tab);
        cameraList(tab).performItemClick(null, 1, 0);   // rows: Pitch 1, Cam1, Cam2, Pitch 2, Cam3
        PitchCamClipsFragment clips = screen(activity, "PitchCamClipsFragment");
        loaded(clips);
        return clips;
    }

    /** Waits until the screen with this tag is resumed in MainActivity's container. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T screen(MainActivity activity, String tag) throws Exception {
        Stubs.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        });
        // The cast is unchecked, so the tag has to name a fragment of the type the caller expects;
        // the auto-tag screen is tagged "AutoCamFragment".
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static MainActivity startAtTheBox() {
        return atTheBox().get();
    }

    private static ActivityController<MainActivity> atTheBox() {
        // Wi-Fi and the address are set before the activity is built, so its first lookup already
        // goes to the box.
        wifi(true);
        settingsAddress(Stubs.MAR_ADDRESS);
        // The controller is returned so tests can pause and resume the same activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Live threads of the app's clip and thumbnail downloaders. */
    private static int downloaderThreads() {
        int n = 0;
        // Counts by thread name across the whole JVM, so tests compare with a baseline taken in
        // the same test rather than with zero.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t.getName().equals("FileDownloader") || t.getName().equals("ThumbnailDownloader"))) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the clip list has been fetched and shown. */
    private static void loaded(PitchCamClipsFragment clips) throws Exception {
        // All four must hold together: an adapter alone, or a hidden progress bar alone, does not
        // mean the fetched clips are on screen.
        Stubs.waitFor(() -> clips.isResumed() && clips.getListAdapter() != null
                && !shown(clips, R.id.progress_bar) && shown(clips, android.R.id.list));
    }

    private static VideoClip clip(PitchCamClipsFragment clips, int position) {
        return (VideoClip) clips.getListAdapter().getItem(position);
    }

    /** The row as the list shows it (laid out), else as its adapter builds it. */
    private static View row(PitchCamClipsFragment clips, int position) {
        ListView list = clips.getListView();
        // Running 50 ms of main-looper work lets the list lay out its rows, so the row returned
        // carries state the fragment set on the shown view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts from the first visible row; a row scrolled off or not yet laid out
        // gives null, and then a row is built fresh.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        return child != null ? child : clips.getListAdapter().getView(position, null, list);
    }

    /** Create button -> toast; refresh -> the new clip heads the list. */
    private static VideoClip createClip(PitchCamClipsFragment clips) throws Exception {
        int before = clips.getListAdapter().getCount();
        // Baselines: the wait needs a toast newer than any shown before, and the count must grow
        // by exactly one.
        int toasts = ShadowToast.shownToastCount();
        clips.getView().findViewById(R.id.btn_create_action_replay).performClick();
        Stubs.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Action Replay created", ShadowToast.getTextOfLatestToast());
        // The new clip only shows after a refresh, and heads the list because clips are listed
        // newest first.
        clips.getView().findViewById(R.id.img_btn_refresh_cam_list).performClick();
        loaded(clips);
        assertEquals(before + 1, clips.getListAdapter().getCount());
        return clip(clips, 0);
    }

    /** Taps a button of row 0 that starts a download, and waits for the progress dialog to close. */
    private static ProgressDialog downloadBy(PitchCamClipsFragment clips, int button) throws Exception {
        row(clips, 0).findViewById(button).performClick();
        // The click must show the progress dialog at once, or the latest dialog is some other one;
        // it is returned so callers can read its final progress.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading clip…", shadowOf(progress).getMessage().toString());
        Stubs.waitFor(() -> !progress.isShowing());
        return progress;
    }

    private static Intent nextStarted(MainActivity activity, Class<?> expected) {
        // getNextStartedActivity consumes the intent, so each call checks the next activity
        // started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static AutoTagFragment openAutoTags(MainActivity activity) throws Exception {
        openCam1(activity).getView().findViewById(R.id.btn_goto_auto_tags).performClick();
        return screen(activity, "AutoCamFragment");
    }

    /** The tag buttons' captions, top to bottom. */
    private static List<String> tagButtons(AutoTagFragment tags) {
        List<String> captions = new ArrayList<>();
        // Each row is built fresh from the adapter, so the captions reflect its data, not laid-out
        // views.
        for (int i = 0; i < tags.getListAdapter().getCount(); i++) {
            captions.add(text(tagRow(tags, i), R.id.btn_tag));
        }
        return captions;
    }

    private static View tagRow(AutoTagFragment tags, int position) {
        return tags.getListAdapter().getView(position, null, tags.getListView());
    }

    private static View tagRow(AutoTagFragment tags, String caption) {
        // The caption must be present; with duplicates the first match is used.
        return tagRow(tags, tagButtons(tags).indexOf(caption));
    }

    /** Picks a category in the spinner's drop-down, as the user does. */
    private static void pickCategory(AutoTagFragment tags, int position) throws Exception {
        Spinner spinner = (Spinner) tags.getView().findViewById(R.id.spinner_tag_category);
        List<String> before = tagButtons(tags);
        spinner.setSelection(position);
        // The wait ends only when the captions change, so the position must name a category whose
        // buttons differ from the current ones.
        Stubs.waitFor(() -> !tagButtons(tags).equals(before));
    }

    /** Types into the latest dialog's text field and confirms. */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // getView of the shadow dialog is the view set on it, which these dialogs make an
        // EditText.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click on through a message
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MarUnit box() {
        // A box read straight from its list URL, apart from the screens, so tests can check what
        // it holds; getClip(0) is its newest clip.
        return MarUnitJsonParser.createBralaLiaBox(Stubs.MAR_ADDRESS, "http://" + Stubs.MAR_ADDRESS + "/json/list.php");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    // job 19: find pitch cams

    @Test
    public void findsCamerasAtTheSettingsAddressAfterNoWifiAndNoConnection() throws Exception {
        wifi(false);
        // Wi-Fi off must win over the address: the no-Wi-Fi layout shows before any connection is
        // tried.
        settingsAddress("127.0.0.2");   // nothing answers there
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PitchCamTabFragment tab = openPitchCamTab(activity);
        assertTrue(shown(tab, R.id.pitch_cam_no_wifi_layout));

        wifi(true);
        tab.getView().findViewById(R.id.btn_refresh_pitch_cam_wifi).performClick();
        Stubs.waitFor(() -> shown(tab, R.id.pitch_cam_no_conn_layout));

        // The Settings address is read again on retry, so changing it now without rebuilding the
        // activity is enough.
        settingsAddress("127.0.0.1");
        tab.getView().findViewById(R.id.btn_retry_connection).performClick();
        assertEquals(Arrays.asList("Pitch 1[Cam1, Cam2]", "Pitch 2[Cam3]"), shownCameras(tab));
        // The site name shown comes from the box's list.
        assertEquals("Riverside Park", text(tab.getView(), R.id.tv_site_name));
        assertFalse(shown(tab, R.id.pitch_cam_no_conn_layout));
    }

    @Test
    public void findsTheBoxThroughNsdDiscoveryOnRetryAfterATimeout() throws Exception {
        wifi(true);   // "use default IP address" is on by default: discovery
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PitchCamTabFragment tab = openPitchCamTab(activity);
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        // The tab starts discovery only after it opens, so this waits until a listener for
        // NSD_TYPE is registered.
        Stubs.waitFor(() -> !shadowOf(nsd).getDiscoveryListeners(NSD_TYPE).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // nothing found in time
        assertTrue(shown(tab, R.id.pitch_cam_no_conn_layout));
        tab.getView().findViewById(R.id.btn_retry_connection).performClick();   // searches again

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("BralaLia MAR unit");
        found.setServiceType(NSD_TYPE);
        // Only the listener of the repeated search is expected here; finding a service should make
        // the app ask to resolve it exactly once.
        shadowOf(nsd).getDiscoveryListeners(NSD_TYPE).get(0).onServiceFound(found);
        assertEquals(1, shadowOf(nsd).getResolveListeners(found).size());
        found.setHost(InetAddress.getByName(Stubs.MAR_ADDRESS));
        found.setPort(80);
        // Resolving to MAR_ADDRESS on port 80 hands the app the box, and the tab then lists its
        // cameras.
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(found);

        assertEquals(Arrays.asList("Pitch 1[Cam1, Cam2]", "Pitch 2[Cam3]"), shownCameras(tab));
        assertEquals("Riverside Park", text(tab.getView(), R.id.tv_site_name));
    }

    @Test
    public void comingBackFromTheWifiSettingsListsEachPitchOnce() throws Exception {
        ActivityController<MainActivity> controller = atTheBox();
        PitchCamTabFragment tab = openPitchCamTab(controller.get());
        shownCameras(tab);
        ComponentName wifiSettings = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a Wi-Fi settings activity with a matching filter lets the settings intent
        // resolve in the shadow package manager.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(wifiSettings);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(wifiSettings, filter);
        tab.getView().findViewById(R.id.btn_goto_settings_main).performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened.getAction());

        // Back from the settings: the result arrives before the screen resumes, and both refresh.
        controller.pause();
        // Pausing first and resuming after the result follows the platform's order, so both the
        // result and the resume ask for a refresh.
        shadowOf(controller.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
        controller.resume();
        FutureTask<Void> fetched = new FutureTask<>(() -> null);   // after the fetches queued so far
        // A task on AsyncTask's serial executor runs only after all queued before it, so once it
        // ends both refreshes have run and the list must still show each pitch once.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched);
        fetched.get(15, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Pitch 1[Cam1, Cam2]", "Pitch 2[Cam3]"), shownCameras(tab));
    }

    // job 20: a camera's clips

    @Test
    public void tappingACameraListsItsClips() throws Exception {
        MainActivity activity = startAtTheBox();
        PitchCamClipsFragment clips = openCam1(activity);
        assertEquals("Cam1 @ Pitch 1", activity.getSupportActionBar().getTitle().toString());

        // The seed clips, newest first; a clip without tags shows its session name.
        List<String> seeds = new ArrayList<>();
        for (int i = 0; i < clips.getListAdapter().getCount(); i++) {
            // The pattern keeps only the three seed clips, whatever else the box lists, in the
            // order the list shows them.
            if (clip(clips, i).getVideoPath().matches("/clips/c_17172(39000|39600|40200)\\.mp4")) {
                View row = row(clips, i);
                // Each entry reads filename|tags|venue|camera, so the check covers a tagged clip
                // and the session-name case together.
                seeds.add(clip(clips, i).getVideoFilename() + "|" + text(row, R.id.tv_clip_tags) + "|"
                        + text(row, R.id.tv_venue) + "|" + text(row, R.id.tv_camera_id));
            }
        }
        assertEquals(Arrays.asList(
                "c_1717240200.mp4|match one,good play|Riverside Park|Cam1 @ Pitch 1",
                "c_1717239600.mp4|goal scored|Riverside Park|Cam1 @ Pitch 1",
                "c_1717239000.mp4|Sunday League|Riverside Park|Cam1 @ Pitch 1"), seeds);
    }

    @Test
    public void pickingAnotherCameraFromTheDrawerLoadsThatCamerasClips() throws Exception {
        MainActivity activity = startAtTheBox();
        PitchCamClipsFragment clips = openCam1(activity);
        // What the PitchCam tab hands on when a camera is tapped while Cam1's clips are showing. The
        // stand-in gives every camera 127.0.0.1, so this camera names the same box as 127.0.0.1:80.
        activity.jumpToPitchCam(Stubs.MAR_ADDRESS + ":80", null, "Pitch 2", "Cam3");
        // The same fragment reloads for the new camera, so waiting on it again is enough.
        loaded(clips);
        assertEquals("Cam3 @ Pitch 2", activity.getSupportActionBar().getTitle().toString());
        assertEquals("http://127.0.0.1:80" + clip(clips, 0).getVideoPath(), clip(clips, 0).getVideoURL());
    }

    @Test
    public void switchingAwayAndBackLeavesNoExtraDownloaderThreads() throws Exception {
        ActivityController<MainActivity> controller = atTheBox();
        PitchCamClipsFragment clips = openCam1(controller.get());
        // The baseline is taken once the first load is done, so only threads added by the pause
        // and resume cycles count.
        int threads = downloaderThreads();
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
            loaded(clips);
        }
        // Each pause must stop what the following resume starts again, or the count would grow by
        // up to three sets.
        Stubs.waitFor(() -> downloaderThreads() <= threads);
    }

    // job 21: create a replay

    @Test
    public void createButtonMakesAClipThatAppearsOnRefresh() throws Exception {
        PitchCamClipsFragment clips = openCam1(startAtTheBox());
        String newestBefore = clip(clips, 0).getVideoPath();
        VideoClip made = createClip(clips);
        // A new newest path on the list shows the clip was made, and the box agrees on its newest
        // clip.
        assertNotEquals(newestBefore, made.getVideoPath());
        assertEquals(made.getVideoPath(), box().getClip(0).getVideoPath());
    }

    // job 22: play a pitch-cam clip

    @Test
    public void playsTheStreamUntilDownloadedThenTheLocalCopy() throws Exception {
        MainActivity activity = startAtTheBox();
        PitchCamClipsFragment clips = openCam1(activity);
        VideoClip made = createClip(clips);
        row(clips, 0).findViewById(R.id.img_clip_thumbnail).performClick();
        // Before any download the player gets the box URL, with no port since the Settings address
        // has none.
        assertEquals("http://127.0.0.1" + made.getVideoPath(),
                nextStarted(activity, VideoPlayerActivity.class).getStringExtra("VIDEO_URL"));

        downloadBy(clips, R.id.btn_download_clip);
        row(clips, 0).findViewById(R.id.img_clip_thumbnail).performClick();
        // After the download the player gets the local file in the app's external files folder
        // instead.
        assertEquals(new File(activity.getExternalFilesDir(null), made.getVideoFilename()).getPath(),
                nextStarted(activity, VideoPlayerActivity.class).getStringExtra("VIDEO_PATHNAME"));
    }

    // job 23: download a clip

    @Test
    public void downloadSavesFilesAndRowThenJumpsToTheGallery() throws Exception {
        MainActivity activity = startAtTheBox();
        PitchCamClipsFragment clips = openCam1(activity);
        VideoClip made = createClip(clips);
        assertEquals("Download", text(row(clips, 0), R.id.btn_download_clip));

        // The progress dialog closes at 100, the whole clip.
        assertEquals(100, downloadBy(clips, R.id.btn_download_clip).getProgress());
        File folder = activity.getExternalFilesDir(null);
        assertEquals(4096, new File(folder, made.getVideoFilename()).length());
        assertTrue(new File(folder, made.getThumbnailFilename()).length() > 0);
        GalleryClip saved = DatabaseHelper.get(activity).selectClip(made.getVideoPath());
        // The stored row joins venue, pitch, camera, session name and size, the last matching the
        // 4096 bytes on disk.
        assertEquals("Riverside Park|Pitch 1|Cam1|Sunday League|4096", saved.get().getVenueName() + "|"
                + saved.get().getPitchCamGroup() + "|" + saved.get().getPitchCamName() + "|"
                + saved.get().getSessionName() + "|" + saved.get().getFileSize());
        Button downloaded = (Button) row(clips, 0).findViewById(R.id.btn_download_clip);
        assertEquals("Downloaded", downloaded.getText().toString());

        // A downloaded clip's button jumps to the gallery instead of downloading again.
        downloaded.performClick();
        assertEquals("My Action Gallery", activity.getSupportActionBar().getTitle().toString());
        ActionGalleryFragment gallery = screen(activity, "ActionGalleryFragment");
        Stubs.waitFor(() -> gallery.getListAdapter() != null);
        // The gallery row is found at the index the database reports for this clip, and it is
        // drawn in the highlight colour.
        int at = DatabaseHelper.get(activity).getClipIndex(made.getVideoPath());
        Cursor row = (Cursor) gallery.getListAdapter().getItem(at);
        assertEquals(made.getVideoPath(), ((DatabaseHelper.GalleryClipCursor) row).getGalleryClip().get().getVideoPath());
        View shown = gallery.getListAdapter().getView(at, null, gallery.getListView());
        assertEquals(activity.getResources().getColor(R.color.web_clips_highlight_colour),
                ((ColorDrawable) shown.getBackground()).getColor());
    }

    @Test
    public void aDownloadCutShortResumesWithRangeAndTheRowShowsThePlayIcon() throws Exception {
        MainActivity activity = startAtTheBox();
        VideoClip newest = box().getClip(0);
        byte[] video = fetched(newest.getVideoURL()), thumb = fetched(newest.getThumbnailURL());
        File folder = activity.getExternalFilesDir(null);   // what a cut leaves: the thumbnail, part of the video
        // The whole thumbnail and the first 1000 bytes of the video are on disk before the clip
        // list opens.
        Files.write(new File(folder, newest.getThumbnailFilename()).toPath(), thumb);
        Files.write(new File(folder, newest.getVideoFilename()).toPath(), Arrays.copyOf(video, 1000));
        PitchCamClipsFragment clips = openCam1(activity);
        downloadBy(clips, R.id.btn_download_clip);
        // The download must pick up after those 1000 bytes and end with the same bytes as a fresh
        // fetch, and leave the thumbnail as it was.
        assertArrayEquals(video, Files.readAllBytes(new File(folder, newest.getVideoFilename()).toPath()));
        assertArrayEquals(thumb, Files.readAllBytes(new File(folder, newest.getThumbnailFilename()).toPath()));
        // a row built afresh (refresh, return, scrolling) marks the downloaded clip too
        assertEquals(View.VISIBLE, clips.getListAdapter().getView(0, null, clips.getListView())
                .findViewById(R.id.img_play_icon_overlay).getVisibility());
    }

    private static byte[] fetched(String url) throws Exception {
        // Reads a URL through a temporary file; it also serves for the box's deleteClip request
        // below.
        Path to = Files.createTempFile("mar", null);
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
        return Files.readAllBytes(to);
    }

    @Test
    public void aWholeFileReplyIsWrittenAfreshAndACutDownloadIsNotStored() throws Exception {
        VideoClip whole = box().getClip(0), cut = box().getClip(1);
        byte[] video = fetched(whole.getVideoURL());
        // One server ignores Range and sends the whole file; the other's connection drops mid-file.
        HttpServer server = HttpServer.create(new InetSocketAddress(Stubs.MAR_ADDRESS, 0), 0);
        server.createContext("/whole", exchange -> {
            // Status 200 with the full length ignores any Range asked for.
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            // A length of 0 makes the server send a chunked reply of unknown length; after 1000
            // bytes the handler throws, cutting the reply short.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(video, 0, 1000);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        String at = "http://" + Stubs.MAR_ADDRESS + ":" + server.getAddress().getPort();
        File part = new File(app().getExternalFilesDir(null), whole.getVideoFilename());
        // The 1000-byte part file is already there, so appending the whole reply would leave 1000
        // plus the full length instead of the exact file.
        Files.write(part.toPath(), Arrays.copyOf(video, 1000));
        List<String> done = new ArrayList<>();
        // Each finished request adds an entry to done, with the downloader running on its own
        // looper.
        FileDownloader downloader = Stubs.downloader(done);
        try {
            requestVideo(downloader, whole, at + "/whole");
            Stubs.waitFor(() -> done.size() == 1);
            assertArrayEquals(video, Files.readAllBytes(part.toPath()));

            requestVideo(downloader, cut, at + "/cut");
            Stubs.waitFor(() -> done.size() == 2);
            // The cut download ends but stores no gallery row for the clip.
            assertNull(DatabaseHelper.get(app()).selectClip(cut.getVideoPath()));
        } finally {
            downloader.quit();
            server.stop(0);
        }
    }

    @Test
    public void theSamePathRequestedTwiceLeavesTheDownloaderWorking() throws Exception {
        VideoClip first = box().getClip(0), next = box().getClip(1);
        List<String> done = new ArrayList<>();
        FileDownloader downloader = Stubs.downloader(done);
        CountDownLatch reported = new CountDownLatch(1);
        Handler thread = new Handler(downloader.getLooper());
        String path = new File(app().getExternalFilesDir(null), first.getVideoFilename()).getPath();
        // Both requests share one path and one DownloadInfo for the same clip.
        DownloadInfo info = new DownloadInfo(first.getVideoURL(), first.getFileSize(), 0, first, false, false);
        // Both requests are made from one task on the downloader's looper, and the blocking task
        // between them keeps that looper busy until the test sees the first completion.
        thread.post(() -> {
            downloader.requestVideoFile(path, info);
            // the second request is handled once the first one's completion has removed the entry
            thread.post(() -> {
                try {
                    reported.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
            downloader.requestVideoFile(path, info);
        });
        // Once the first is reported, countDown frees the looper, so the second request and the
        // next clip go through.
        Stubs.waitFor(() -> done.size() == 1);
        reported.countDown();
        // A different clip must still complete after the repeat.
        requestVideo(downloader, next, next.getVideoURL());
        Stubs.waitFor(() -> done.size() == 2);
        downloader.quit();
    }

    @Test
    public void aClipGoneFromTheBoxBeforeItsDownloadIsNotShownAsDownloaded() throws Exception {
        PitchCamClipsFragment clips = openCam1(startAtTheBox());
        VideoClip made = createClip(clips);
        // Deleting the clip on the box through its own page leaves the list showing a clip the box
        // no longer has.
        fetched("http://" + Stubs.MAR_ADDRESS + "/deleteClip.php?clip=" + made.getVideoFilename());   // another phone
        downloadBy(clips, R.id.btn_download_clip);
        // The failed download keeps the caption "Download" and stores no gallery row.
        assertEquals("Download", text(row(clips, 0), R.id.btn_download_clip));
        assertNull(DatabaseHelper.get(app()).selectClip(made.getVideoPath()));
    }

    /** The video request startDownload makes for this clip, from the given address. */
    private static void requestVideo(FileDownloader downloader, VideoClip clip, String url) {
        // The local path is the clip's filename in the app's external files folder, where the
        // list's download would put it.
        String path = new File(app().getExternalFilesDir(null), clip.getVideoFilename()).getPath();
        // Posted to the downloader's looper, so its handler (made in onLooperPrepared) exists.
        new Handler(downloader.getLooper()).post(() -> downloader.requestVideoFile(path,
                new DownloadInfo(url, clip.getFileSize(), 0, clip, false, false)));
    }

    // job 24: favourite / claim a pitch-cam clip

    @Test
    public void favouriteDownloadsFirstThenClaimAndUnfavouriteAreStoredLocally() throws Exception {
        MainActivity activity = startAtTheBox();
        PitchCamClipsFragment clips = openCam1(activity);
        String path = createClip(clips).getVideoPath();
        DatabaseHelper db = DatabaseHelper.get(activity);

        // Favouriting a clip not yet on the phone downloads it first, so it goes through the
        // progress dialog like the download button.
        downloadBy(clips, R.id.img_btn_make_favorite_clip);
        assertTrue(db.selectClip(path).isFavourite());
        assertFalse(db.selectClip(path).isClaimed());

        // The same row view is kept, so the waits below read the captions on it as the fragment
        // updates them.
        View row = row(clips, 0);
        row.findViewById(R.id.btn_claim_clip).performClick();
        Stubs.waitFor(() -> db.selectClip(path).isClaimed());
        Stubs.waitFor(() -> text(row, R.id.btn_claim_clip).equals("Unclaim"));
        // Tapping the favourite button again unfavourites the clip locally and leaves the claim
        // alone.
        row.findViewById(R.id.img_btn_make_favorite_clip).performClick();
        Stubs.waitFor(() -> !db.selectClip(path).isFavourite());
        assertTrue(db.selectClip(path).isClaimed());
    }

    // job 25: delete a clip on the camera

    @Test
    public void threeQuickTapsAndConfirmDeleteTheClipOnTheBox() throws Exception {
        PitchCamClipsFragment clips = openCam1(startAtTheBox());
        String path = createClip(clips).getVideoPath();
        int count = clips.getListAdapter().getCount();
        View source = row(clips, 0).findViewById(R.id.img_clip_source);
        source.performClick();
        source.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // two taps are not enough

        // The third quick tap opens the confirm dialog; confirming deletes the clip on the box.
        source.performClick();
        confirm();
        // After the delete the list reloads with one clip fewer, and the deleted clip heads
        // neither the list nor the box.
        Stubs.waitFor(() -> !shown(clips, R.id.progress_bar) && clips.getListAdapter().getCount() == count - 1);
        assertNotEquals(path, clip(clips, 0).getVideoPath());
        assertNotEquals(path, box().getClip(0).getVideoPath());
    }

    // job 26: auto tag

    @Test
    public void tagButtonCreatesAReplayWithSessionTagAndTagWhole() throws Exception {
        MainActivity activity = startAtTheBox();
        AutoTagFragment tags = openAutoTags(activity);
        assertEquals("Cam1 @ Pitch 1", activity.getSupportActionBar().getTitle().toString());
        Spinner spinner = (Spinner) tags.getView().findViewById(R.id.spinner_tag_category);
        // The box's categories are three, with the user's own tags last.
        assertEquals("football|training|just my tags|3", spinner.getAdapter().getItem(0) + "|"
                + spinner.getAdapter().getItem(1) + "|" + spinner.getAdapter().getItem(2) + "|" + spinner.getCount());
        assertEquals(Arrays.asList("goal scored", "goal conceded", "good play", "bad play", "great save",
                "Create Replay (no tag)"), tagButtons(tags));

        tags.getView().findViewById(R.id.btn_edit_session_tag).performClick();
        // The session tag is set through its dialog before the tag press.
        enter("cup final");
        int toasts = ShadowToast.shownToastCount();
        tagRow(tags, "great save").findViewById(R.id.btn_tag).performClick();
        Stubs.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Action Replay created", ShadowToast.getTextOfLatestToast());
        // The clip made by a tag button carries the session tag first, then the button's tag,
        // joined by a comma.
        assertEquals("cup final,great save", box().getClip(0).getTags());
    }

    @Test
    public void aBoxWithoutAutotagsGetsTheBuiltInCategories() throws Exception {
        MainActivity activity = startAtTheBox();
        // A site list with an empty grouplist gives the app no autotags from the box.
        activity.jumpToPitchCam(Stubs.MAR_ADDRESS, "[{\"site\":\"Riverside Park\",\"grouplist\":[]}]", "Pitch 1", "Cam1");
        activity.jumpToAutoTags();
        AutoTagFragment tags = screen(activity, "AutoCamFragment");
        Spinner spinner = (Spinner) tags.getView().findViewById(R.id.spinner_tag_category);
        // The app then falls back on its seven built-in categories, netball second and "just my
        // tags" last.
        assertEquals(7, spinner.getAdapter().getCount());
        assertEquals("netball", spinner.getAdapter().getItem(1));
        assertEquals("just my tags", spinner.getAdapter().getItem(6));
    }

    @Test
    public void switchingAwayAndBackFromAutoTagsLeavesNoExtraDownloaderThreads() throws Exception {
        ActivityController<MainActivity> controller = atTheBox();
        openAutoTags(controller.get());
        int threads = downloaderThreads();
        for (int i = 0; i < 3; i++) {
            // Like the clip list case; there is no list to wait for, so the cycles run back to
            // back.
            controller.pause().resume();
        }
        Stubs.waitFor(() -> downloaderThreads() <= threads);
    }

    // job 27: my tag buttons

    @Test
    public void myTagButtonsAreAddedEditedAndDeletedInPreferences() throws Exception {
        AutoTagFragment tags = openAutoTags(startAtTheBox());
        // User tag buttons are kept as a JSON array under UsersTagListJson in the "MyTags"
        // preferences.
        SharedPreferences prefs = app().getSharedPreferences("MyTags", 0);
        tags.getView().findViewById(R.id.btn_add_tag_button).performClick();
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        field.setText("corner kick");
        field.append("9");   // only letters, spaces and commas
        assertEquals("corner kick", field.getText().toString());
        confirm();
        // A confirmed tag is written to the preferences at once.
        assertEquals("[\"corner kick\"]", prefs.getString("UsersTagListJson", null));
        pickCategory(tags, 2);   // just my tags
        assertEquals(Arrays.asList("corner kick", "Create Replay (no tag)"), tagButtons(tags));

        // The edit dialog opens with the tag's current text.
        tagRow(tags, "corner kick").findViewById(R.id.img_btn_edit_tag).performClick();
        assertEquals("corner kick", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        enter("free kick");
        assertEquals(Arrays.asList("free kick", "Create Replay (no tag)"), tagButtons(tags));
        assertEquals("[\"free kick\"]", prefs.getString("UsersTagListJson", null));

        // Deleting asks for confirmation and leaves an empty array in the preferences.
        tagRow(tags, "free kick").findViewById(R.id.img_btn_delete_tag).performClick();
        confirm();
        assertEquals(Arrays.asList("Create Replay (no tag)"), tagButtons(tags));
        assertEquals("[]", prefs.getString("UsersTagListJson", null));
    }

    // job 28: session tag

    @Test
    public void sessionTagIsSetAndCleared() throws Exception {
        AutoTagFragment tags = openAutoTags(startAtTheBox());
        View delete = tags.getView().findViewById(R.id.btn_delete_session_tag);
        assertEquals("No session tag", text(tags.getView(), R.id.tv_session_tags));
        assertFalse(delete.isEnabled());

        tags.getView().findViewById(R.id.btn_edit_session_tag).performClick();
        // The entered text is trimmed and each run of spaces inside it becomes one, so "  cup
        // final " shows as "cup final".
        enter("  cup   final ");
        assertEquals("cup final", text(tags.getView(), R.id.tv_session_tags));
        assertTrue(delete.isEnabled());

        // The delete button is enabled only while a session tag is set, and deleting asks for
        // confirmation first.
        delete.performClick();
        confirm();
        assertEquals("No session tag", text(tags.getView(), R.id.tv_session_tags));
        assertFalse(delete.isEnabled());
    }

    // job 29: latest clip on the auto-tag screen

    @Test
    public void latestClipIsPolledAfterAPressAndPlaysOnTap() throws Exception {
        MainActivity activity = startAtTheBox();
        AutoTagFragment tags = openAutoTags(activity);
        // The latest-clip panel fills from the box on its own; its venue shows before any press.
        Stubs.waitFor(() -> text(tags.getView(), R.id.tv_latest_clip_venue).equals("Riverside Park"));
        pickCategory(tags, 1);   // training
        tagRow(tags, "skills").findViewById(R.id.btn_tag).performClick();

        // After the press the panel updates to the new clip, so its tags read "skills", with pitch
        // and camera from Cam1.
        Stubs.waitFor(() -> text(tags.getView(), R.id.tv_latest_clip_tags).equals("skills"));
        assertEquals("Pitch 1|Cam1", text(tags.getView(), R.id.tv_latest_clip_pitch) + "|"
                + text(tags.getView(), R.id.tv_latest_clip_camera));
        tags.getView().findViewById(R.id.img_clip_thumbnail).performClick();
        // Tapping the thumbnail plays the box's newest clip from its URL.
        assertEquals(box().getClip(0).getVideoURL(),
                nextStarted(activity, VideoPlayerActivity.class).getStringExtra("VIDEO_URL"));
    }
}
