/*
 * Drives the Action Gallery screen of MainActivity under Robolectric. Each test first puts clips
 * in place, either through download (a pitch-cam fetch plus FileDownloader) or by inserting
 * database rows directly. It then opens the gallery by clicking through the home screen and checks
 * rows, clicks and stored state. The fields app, controller and activity are set by setUp and
 * openGallery, and tearDown winds down whatever controller the latest openGallery built. The
 * helpers gallery, list, row and text all assume openGallery has run, while upload tests register
 * a user first and then run UploadService by hand on the intent the gallery started.
 */
package com.bralalia.android.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30-36: the Action Gallery of clips downloaded from a pitch cam. */
@RunWith(RobolectricTestRunner.class)
public class ActionGalleryTest {
    private Application app;
    /**
     * Set only by openGallery; JUnit makes a new instance per test, so it stays null in tests that
     * never open the gallery and tearDown skips them.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Static and run once for the class, before any instance exists, so whatever Stubs.start
     * brings up is shared by every test.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Stubs.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so rows stored by an earlier test cannot upset a row count such
        // as the one waitForRows(1) checks.
        Stubs.freshDatabase();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();   // unregisters the gallery's upload receiver
        }
    }

    @Test
    public void galleryListsDownloadedClipsNewestFirst() throws Exception {
        List<VideoClip> clips = download(2);
        openGallery();
        waitForRows(2);
        // download returns clips oldest first, so index 1 is the newest and must be list row 0,
        // and index 0 must be row 1.
        VideoClip newest = clips.get(1);
        assertEquals(MarFormatter.formatTimestamp(newest.getTimestamp()), text(0, R.id.tv_clip_timestamp));
        assertEquals(MarFormatter.formatTimestamp(clips.get(0).getTimestamp()), text(1, R.id.tv_clip_timestamp));
        assertEquals("Riverside Park", text(0, R.id.tv_venue));
        assertEquals("Cam1 @ Pitch 1", text(0, R.id.tv_camera_id));
        assertEquals("Size: " + MarFormatter.formatFileSize(newest.getFileSize()), text(0, R.id.tv_clip_size));
        assertEquals("Upload", text(0, R.id.btn_upload_clip));
    }

    @Test
    public void aRowBoundTwiceBeforeItsThumbnailLoadsLeavesTheLoaderWorking() throws Exception {
        download(2);
        openGallery();
        waitForRows(2);
        // Two layouts in a row bind row 0 twice; the first load is shown before the second message is handled.
        Handler loader = new Handler(ReflectionHelpers.<ThumbnailLoader>getField(gallery(), "mThumbnailLoader").getLooper());
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        loader.post(() -> await(first));
        list().getAdapter().getView(0, row(0), list());
        loader.post(() -> await(second));
        list().getAdapter().getView(0, row(0), list());
        // Captured while both loads are still blocked, so any later change of the image's bitmap
        // shows a load has completed.
        Object placeholder = ReflectionHelpers.getField(row(0).findViewById(R.id.img_clip_thumbnail), "mBitmap");
        // Releases only the first block; the image must change even though row 0 has been bound a
        // second time since that load was requested.
        first.countDown();
        Stubs.waitFor(() -> ReflectionHelpers.getField(row(0).findViewById(R.id.img_clip_thumbnail), "mBitmap") != placeholder);
        // Without this release the loader thread stays blocked for the rest of the run.
        second.countDown();

        // Binding row 1 after both releases checks that the loader still serves new requests, not
        // only the ones queued before.
        list().getAdapter().getView(1, row(1), list());
        Object placeholder1 = ReflectionHelpers.getField(row(1).findViewById(R.id.img_clip_thumbnail), "mBitmap");
        Stubs.waitFor(() -> ReflectionHelpers.getField(row(1).findViewById(R.id.img_clip_thumbnail), "mBitmap") != placeholder1);
    }

    @Test
    public void tappingAClipPlaysItsLocalFile() throws Exception {
        VideoClip clip = download(1).get(0);
        openGallery();
        waitForRows(1);
        // Built the same way download stored the video: getExternalFilesDir(null) plus the clip's
        // video filename.
        String local = new File(app.getExternalFilesDir(null), clip.getVideoFilename()).getPath();

        row(0).findViewById(R.id.img_clip_thumbnail).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
        // Building the player from the started intent checks that the intent alone carries the
        // path the VideoView is given.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, played).setup().get();
        assertEquals(local, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());

        // With the external-player setting on, an outside app gets the file.
        AppSettings.setUseExternalVideoPlayer(activity, true);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("file://" + local), "video/mp4");
        ResolveInfo outside = new ResolveInfo();
        outside.activityInfo = new ActivityInfo();
        outside.activityInfo.packageName = "com.example.player";
        outside.activityInfo.name = "Player";
        // Registers an activity for exactly this ACTION_VIEW intent, with type video/mp4 and a
        // file Uri, so the package manager resolves it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, outside);
        row(0).findViewById(R.id.img_clip_thumbnail).performClick();
        played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(Uri.fromFile(new File(local)), played.getData());
    }

    @Test
    public void aRecreatedGalleryJumpsToTheClipLastPlayed() throws Exception {
        for (int i = 0; i < 3; i++) {   // rows as downloads leave them; three, so the list can scroll
            // Written straight to the database with both booleans false and no download, so these
            // rows have no files; timestamps one second apart give each row a distinct order key.
            DatabaseHelper.get(app).insertClip(new GalleryClip(new VideoClip.Builder(null, "Riverside Park", "Pitch 1",
                    "Cam1", 1717239000L + i, "/clips/j" + i + ".jpg", "/clips/j" + i + ".mp4").location("51.5,-0.12").build(), false, false));
        }
        openGallery();
        // More than one child must be laid out, so row(1) exists as a view before it is clicked.
        Stubs.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3 && list().getChildCount() > 1);
        row(1).findViewById(R.id.img_clip_thumbnail).performClick();
        controller.recreate();   // e.g. the phone turned while the player showed
        activity = controller.get();
        // The activity is re-read from the controller after recreation; the wait passes only when
        // the new gallery's first visible position is 1, the row clicked before.
        Stubs.waitFor(() -> gallery() != null && gallery().isResumed() && list().getFirstVisiblePosition() == 1);
    }

    @Test
    public void uploadSendsTheClipWithTagsAndTheRowShowsViewOnline() throws Exception {
        // Kept for the WebAPI queries that check what the server stored.
        String token = registerFreshUser();
        VideoClip clip = download(1).get(0);
        openGallery();
        waitForRows(1);

        Intent service = uploadFromGallery("Olé! Čudo – 1:0");   // sent and stored as typed
        // Checked before the service runs: uploadFromGallery already waited for this label, and
        // the button must be disabled while it shows.
        assertEquals("Uploading…", text(0, R.id.btn_upload_clip));
        assertFalse(row(0).findViewById(R.id.btn_upload_clip).isEnabled());
        // Robolectric records started services without running them, so the work runs here, on the
        // test thread.
        runUploadService(service);

        Stubs.waitFor(() -> "View Online".equals(text(0, R.id.btn_upload_clip)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        // Only the last entry in the manager's notification list is checked.
        assertEquals("Clip Uploaded OK", notes.get(notes.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        WebReplayListResult uploaded = new WebReplayListResult();
        // Asks the server for this token's clips; one must be listed, with the tags exactly as
        // typed, accents and dash included.
        uploaded.parse(WebAPI.getUploadedClips(token).getContent());
        assertEquals(1, uploaded.getNumberOfReplays());
        assertEquals("Olé! Čudo – 1:0", uploaded.getReplay(0).getTags());
        assertEquals(clip.getYouTubeVideoFilename(), uploaded.getReplay(0).getVideoFilename());
        // The row's stored URL must equal the one the server lists, since it is what View Online
        // later opens.
        assertEquals(uploaded.getReplay(0).getVideoURL(), storedClip().getUploadURL());

        // The server's answer to an upload parses as a success.
        String local = new File(app.getExternalFilesDir(null), clip.getVideoFilename()).getPath();
        WebUploadResult answer = new WebUploadResult();
        // A second, direct upload of the same local file, to check that WebUploadResult.parse
        // returns true and yields a clip URL on the clip server's port.
        assertTrue(answer.parse(WebAPI.upload(token, "again", "Cam1", "", "", "", 0, "", "3:10pm", local,
                clip.getYouTubeVideoFilename()).getContent()));
        assertTrue(answer.getClipURL(), answer.getClipURL().startsWith("http://127.0.0.1:" + Stubs.CLIP_SERVER_PORT + "/media/"));
    }

    /** The stand-in's parser tolerates stray and missing delimiters, so a plain local server takes the raw bodies. */
    @Test
    public void uploadAndCommentBodiesAreWellFormedMultipart() throws Exception {
        final List<String> bodies = new ArrayList<>();
        // Port 0 lets the system choose a free port; the real port is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            // Reads the whole body a byte at a time until the stream ends.
            for (int b = in.read(); b != -1; b = in.read()) {
                body.write(b);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Replaces the generated boundary with "B" so fixed strings can be compared: for
            // "multipart/form-data; boundary=xyz", indexOf finds "boundary=" and +9 skips its nine
            // characters, leaving "xyz".
            bodies.add(body.toString("UTF-8").replace(type.substring(type.indexOf("boundary=") + 9), "B"));
            // A 200 status and small JSON body, so post() returns 200 for both requests.
            byte[] ok = "{\"result\":200}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
            HttpPoster clip = new HttpPoster(url + "upload");   // fields, then the file, as WebAPI.upload sends them
            clip.addField("clipTags", "great goal");
            clip.addFile("clipFile", new ByteArrayInputStream(new byte[]{'m', 'p', '4'}), "a.mp4");
            assertEquals(200, clip.post());
            HttpPoster comment = new HttpPoster(url + "upload_content");   // fields only, as a session comment
            comment.addField("comment", "What a match");
            assertEquals(200, comment.post());
        } finally {
            // In finally, so the server is stopped even when a post or assertion throws.
            server.stop(0);
        }
        // Each part opens with "--B" and CRLF, then its disposition line, a blank line, the value
        // and CRLF; "--B--" ends the body. The file part has no space before filename and no
        // Content-Type line.
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"clipTags\"\r\n\r\ngreat goal\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"clipFile\";filename=\"a.mp4\"\r\n\r\nmp4\r\n--B--\r\n", bodies.get(0));
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nWhat a match\r\n--B--\r\n", bodies.get(1));
    }

    @Test
    public void uploadNeedsALoginAndANetwork() throws Exception {
        download(1);
        openGallery();
        waitForRows(1);
        // No auth token is stored yet, so the click must stop at the login toast.
        row(0).findViewById(R.id.btn_upload_clip).performClick();
        assertTrue(ShadowToast.showedToast("Log in to upload clips"));

        AppSettings.setAuthToken(activity, "any-token");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection is reported, which gives the second toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(0).findViewById(R.id.btn_upload_clip).performClick();
        assertTrue(ShadowToast.showedToast("Please check your internet connection"));
        // Neither the tags dialog nor the service may start when either check fails.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void viewOnlineOpensTheUploadedClipInTheWebView() throws Exception {
        registerFreshUser();
        download(1);
        openGallery();
        waitForRows(1);
        // The upload must finish first, because the button only changes to View Online after the
        // service's result.
        runUploadService(uploadFromGallery("view me"));
        Stubs.waitFor(() -> "View Online".equals(text(0, R.id.btn_upload_clip)));

        row(0).findViewById(R.id.btn_upload_clip).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = storedClip().getUploadURL();
        // The same URL prefix check as the upload test, here on the row's stored URL.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + Stubs.CLIP_SERVER_PORT + "/media/"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The WebView must load the stored URL unchanged.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void favouriteAndClaimAreStoredWithTheClip() throws Exception {
        download(1);
        openGallery();
        waitForRows(1);
        // A fresh download starts unclaimed.
        assertEquals("Claim", text(0, R.id.img_btn_claim_clip));

        row(0).findViewById(R.id.img_btn_make_favorite_clip).performClick();
        // The favourite flag reaches the database later, so the test waits on the stored row
        // rather than the view.
        Stubs.waitFor(() -> storedClip().isFavourite());
        row(0).findViewById(R.id.img_btn_claim_clip).performClick();
        // The label changes at once, before the claim is stored.
        assertEquals("Unclaim", text(0, R.id.img_btn_claim_clip));
        Stubs.waitFor(() -> storedClip().isClaimed());
        assertTrue(storedClip().isFavourite());
        FutureTask<Void> updated = new FutureTask<>(() -> null);   // after the update tasks queued so far
        // SERIAL_EXECUTOR runs tasks one at a time in queue order, so this empty task finishes
        // only after the update tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(updated);
        updated.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();   // their onPostExecute runs before the gallery is left

        // Back in the gallery later, the row reads the flags from the database.
        controller.pause().stop().destroy();
        openGallery();
        waitForRows(1);
        assertEquals("Unclaim", text(0, R.id.img_btn_claim_clip));
    }

    @Test
    public void deleteAfterConfirmRemovesTheRowAndItsFiles() throws Exception {
        VideoClip clip = download(1).get(0);
        File video = new File(app.getExternalFilesDir(null), clip.getVideoFilename());
        File thumb = new File(app.getExternalFilesDir(null), clip.getThumbnailFilename());
        // Both files come from download and must exist before the delete, or the later checks
        // would prove nothing.
        assertTrue(video.exists() && thumb.exists());
        openGallery();
        waitForRows(1);

        row(0).findViewById(R.id.img_btn_clip_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete happens only on the confirm dialog's positive button.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.waitFor(() -> list().getAdapter().getCount() == 0);
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        // With no rows left, the fragment's empty view shows this text.
        assertEquals("No clips found", ((TextView) gallery().getView().findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void shareSendsTheClipsVideoFile() throws Exception {
        VideoClip clip = download(1).get(0);
        openGallery();
        waitForRows(1);

        row(0).findViewById(R.id.img_btn_share_video_file).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(new File(app.getExternalFilesDir(null), clip.getVideoFilename())),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        String tags = clip.getTags();
        // The subject uses the tags when the clip has any, otherwise venue, pitch, camera, league
        // and clip time.
        assertEquals(tags.isEmpty() ? "My Action Replay: Riverside Park Pitch 1 Cam1 Sunday League " + clip.getClipTime()
                : "My Action Replay: " + tags, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- fixture: what the pitch-cam download and the login leave behind, and the user's way in ----

    /**
     * Downloads the newest and (for two) the oldest clip on the pitch cam as PitchCamClipsFragment.startDownload
     * does: thumbnail and video into getExternalFilesDir(null) by FileDownloader, which adds the database row.
     * Returned oldest first, in download order.
     */
    private List<VideoClip> download(int count) throws Exception {
        // Presses the camera's button until the fetched list holds at least count clips.
        MarUnit unit = MarAPI.fetchClipList(Stubs.MAR_ADDRESS);
        while (unit.getNumberOfClips() < count) {
            MarAPI.hitTheButton(Stubs.MAR_ADDRESS);
            unit = MarAPI.fetchClipList(Stubs.MAR_ADDRESS);
        }
        List<VideoClip> clips = new ArrayList<>();
        VideoClip first = unit.getClip(0), last = unit.getClip(unit.getNumberOfClips() - 1);
        // Which end of the list is newer is found by comparing timestamps. Example: timestamps 100
        // first and 90 last give firstIsNewer true, so for count 2 clips become [90-clip,
        // 100-clip].
        boolean firstIsNewer = first.getTimestamp() > last.getTimestamp();
        if (count == 2) {
            clips.add(firstIsNewer ? last : first);
        }
        clips.add(firstIsNewer ? first : last);

        final String dir = app.getExternalFilesDir(null).getPath();
        final List<String> done = new ArrayList<>();
        // done collects one entry each time the downloader reports a finished clip.
        final FileDownloader downloader = Stubs.downloader(done);
        for (int i = 0; i < clips.size(); i++) {
            final VideoClip clip = clips.get(i);
            final int position = i;
            // Posted to the downloader's looper, so its handler (made in onLooperPrepared) exists.
            new Handler(downloader.getLooper()).post(() -> {
                // Thumbnail and video are requested together for the same list position.
                downloader.requestThumbnailFile(dir + "/" + clip.getThumbnailFilename(),
                        new DownloadInfo(clip.getThumbnailURL(), 0, position, null, false, false));
                downloader.requestVideoFile(dir + "/" + clip.getVideoFilename(),
                        new DownloadInfo(clip.getVideoURL(), clip.getFileSize(), position, clip, false, false));
            });
            final int expected = i + 1;
            // Waits for clip i to finish before the next is requested, so done holds i + 1
            // entries.
            Stubs.waitFor(() -> done.size() == expected);
        }
        // Ends the downloader's thread once every clip has finished.
        downloader.quit();
        return clips;
    }

    /** Registers a new account through WebAPI and stores its token and channel as RegisterFragment does. */
    private String registerFreshUser() {
        // user[0] is used as the channel and user[1] as the token.
        String[] user = Stubs.newUser();
        // Stored under the application context, so activities built later read the same settings.
        AppSettings.setAuthToken(app, user[1]);
        AppSettings.setUserChannel(app, user[0]);
        return user[1];
    }

    /** Home screen's gallery button opens the drawer on its Action Replay tab; "My Action Gallery" there. */
    private void openGallery() throws Exception {
        // setup drives create, start and resume, so the home screen is ready for clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Each click waits for its button to exist, because the next screen's views appear only
        // after the previous click is handled.
        Stubs.waitFor(() -> activity.findViewById(R.id.home_gallery_button) != null);
        activity.findViewById(R.id.home_gallery_button).performClick();
        Stubs.waitFor(() -> activity.findViewById(R.id.btn_my_action_gallery) != null);
        activity.findViewById(R.id.btn_my_action_gallery).performClick();
        Stubs.waitFor(() -> gallery() != null && gallery().isResumed());
    }

    /** Upload button, tags typed into the dialog, Upload: returns the UploadService intent the gallery started. */
    private Intent uploadFromGallery(String tags) throws Exception {
        row(0).findViewById(R.id.btn_upload_clip).performClick();
        // The tags dialog's view is an EditText, which is where the tags are typed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(tags);
        // The positive button starts the upload and stores the tags.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tags are written by UpdateClipTask; the service's result must come after it.
        Stubs.waitFor(() -> tags.equals(storedClip().getTags()) && "Uploading…".equals(text(0, R.id.btn_upload_clip)));
        // The service intent is only recorded; callers run it with runUploadService.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        return service;
    }

    /**
     * Runnables posted to a Handler cannot throw checked exceptions, so an interrupt is turned
     * back into the thread's interrupt flag.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void runUploadService(Intent intent) {
        // Calls onHandleIntent directly, so the upload finishes before this returns.
        Robolectric.buildIntentService(UploadService.class, intent).get().onHandleIntent(intent);
    }

    private GalleryClip storedClip() {
        // Reads only the first row; every caller's test has exactly one clip stored.
        DatabaseHelper.GalleryClipCursor cursor = DatabaseHelper.get(app).queryAllClips();
        cursor.moveToFirst();
        GalleryClip clip = cursor.getGalleryClip();
        // Closed before returning; the GalleryClip already holds the row's values.
        cursor.close();
        return clip;
    }

    private ActionGalleryFragment gallery() {
        // Found by tag; null until openGallery has clicked through to the gallery.
        return (ActionGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("ActionGalleryFragment");
    }

    private ListView list() {
        return gallery().getListView();
    }

    private void waitForRows(int n) throws Exception {
        // Both the adapter count and the laid-out child count must match, so row(i) finds views
        // and not only data.
        Stubs.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == n
                && list().getChildCount() == n);
    }

    private View row(int i) {
        // getChildAt counts visible children, so it matches adapter positions only while the list
        // is scrolled to the top.
        return list().getChildAt(i);
    }

    private String text(int i, int id) {
        // Every id passed in must name a TextView or subclass, such as the upload Button.
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }
}
