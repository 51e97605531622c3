/*
 * Robolectric tests that drive MainActivity through the home screen, session searches, a session's
 * clip list and My Reelplays, with the Stubs servers started once for the whole class. Most tests
 * build the activity through startHome or openHarbourDerbyClips and then read rows through row and
 * text. A few tests first call serve, which must run before the activity is built: it points
 * WebAPI's static base URL at a local HttpServer whose answers come from the sites field. That
 * server can hold back one named request until the release latch opens, and stopLocalServer opens
 * the latch and restores the URL after each test. Tests that change server-side lists call login
 * first, so each works on a new account.
 */
package com.bralalia.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-18: web sessions and their clips, against stubs/ClipServer. */
@RunWith(RobolectricTestRunner.class)
public class WebSessionsTest {
    /**
     * Base of every venue page, media file and thumbnail URL the assertions expect from the Stubs
     * clip server.
     */
    private static final String SERVER = "http://127.0.0.1:" + Stubs.CLIP_SERVER_PORT + "/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each startHome and recreate; main must be re-read from it after a recreate,
     * because the old activity instance is gone.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by login; null for tests that never log in.
     */
    private String token;

    /**
     * Runs once before any test in the class, so every test uses the same running Stubs servers.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Stubs.start();
    }

    @Test
    public void homeListsTheVenuesSessionsAndStoresOnlyAVenueTheUserPicks() throws Exception {
        WelcomeFragment home = startHome("Nowhere");
        Spinner venues = (Spinner) home.getView().findViewById(R.id.spinner_venue_list);
        assertEquals(3, venues.getCount());
        assertEquals("Nowhere", AppSettings.getPreferredVenue(app));   // the random pick is not stored

        // Picks the venue after the current one, wrapping with modulo 3, so the selection always
        // changes; e.g. a random pick at position 2 gives 0.
        int pick = (venues.getSelectedItemPosition() + 1) % 3;
        String venue = (String) venues.getItemAtPosition(pick);
        venues.setSelection(pick);   // what the drop-down does when the user taps a venue
        // Waits on the first row's name rather than on the row count, since the list of the venue
        // left can have the same count.
        Stubs.waitFor(() -> firstSessionOf(venue).equals(text(row(home, 0), R.id.tv_session_name)));
        assertEquals(countOf(venue), home.getListAdapter().getCount());
        assertEquals(venue, AppSettings.getPreferredVenue(app));

        // The assertion right after the click, with no wait, checks that refresh empties the list
        // at once, before the new page comes back.
        home.getView().findViewById(R.id.btn_refresh_sessions).performClick();
        assertEquals(0, home.getListAdapter().getCount());
        Stubs.waitFor(() -> home.getListAdapter().getCount() == countOf(venue)
                && firstSessionOf(venue).equals(text(row(home, 0), R.id.tv_session_name)));
    }

    @Test
    public void aLatePageOfTheVenueLeftStaysOutOfTheNewVenuesList() throws Exception {
        // Each local venue has 45 sessions, and at the default page size of 20, positions 20 to 39
        // fall on page 2.
        serve("[" + site("Alpha") + "," + site("Beta") + "]");   // 45 sessions each
        WelcomeFragment home = startHome("Alpha");
        held = "sessions Alpha page 2";
        // Binding position 25 asks for page 2, whose answer the local server now holds until
        // release counts down.
        assertEquals("", text(row(home, 25), R.id.tv_session_name));   // asks for Alpha's second page, held back
        ((Spinner) home.getView().findViewById(R.id.spinner_venue_list)).setSelection(1);
        Stubs.waitFor(() -> home.getListAdapter().getCount() == 0);   // Beta's list restarts first
        // Lets the held Alpha page 2 answer arrive only after Beta's list has restarted, so it
        // lands late.
        release.countDown();
        Stubs.waitFor(() -> "Beta 0".equals(text(row(home, 0), R.id.tv_session_name)));
        assertEquals("", text(row(home, 25), R.id.tv_session_name));   // Beta's page is asked for, no Alpha row
        Stubs.waitFor(() -> "Beta 25".equals(text(row(home, 25), R.id.tv_session_name)));
    }

    @Test
    public void homeLoadsTheSessionsOnResumeAfterAPauseMidLoad() throws Exception {
        // Held "sites" keeps the venue list from arriving until the activity is paused.
        serve("[" + site("Alpha") + "]");
        held = "sites";
        AppSettings.setPreferredVenue(app, "Alpha");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        WelcomeFragment home = (WelcomeFragment) fragment("WelcomeFragment");
        Spinner venues = (Spinner) home.getView().findViewById(R.id.spinner_venue_list);
        controller.pause();   // e.g. a call comes in while the venues load
        release.countDown();
        // An enabled spinner and a visible progress bar mean the venue was picked and its sessions
        // asked for while paused.
        Stubs.waitFor(() -> venues.isEnabled()   // the venue is picked and its sessions asked for
                && home.getView().findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);
        controller.resume();
        Stubs.waitFor(() -> home.getListAdapter() != null && "Alpha 0".equals(text(row(home, 0), R.id.tv_session_name)));

        home.getView().findViewById(R.id.btn_refresh_sessions).performClick();
        controller.pause().resume();   // before the refreshed page arrives
        // Expects the full 45 rows and Alpha's first row once the paused refresh completes.
        Stubs.waitFor(() -> home.getListAdapter().getCount() == 45 && "Alpha 0".equals(text(row(home, 0), R.id.tv_session_name)));
    }

    @Test
    public void homeTakesAnEmptyVenueListAndVenuesWithoutPitches() throws Exception {
        // An empty venue array must still leave the spinner enabled, with no entries.
        serve("[]");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        WelcomeFragment home = (WelcomeFragment) fragment("WelcomeFragment");
        Spinner venues = (Spinner) home.getView().findViewById(R.id.spinner_venue_list);
        Stubs.waitFor(() -> venues.isEnabled());
        assertEquals(0, venues.getCount());

        // The server thread reads sites on each request, so the refresh below fetches this new
        // array.
        sites = "[{\"id\":1,\"sitename\":\"Alpha\"}," + site("Beta") + "]";   // Alpha has no "groups"
        home.getView().findViewById(R.id.btn_refresh_sessions).performClick();
        // Whichever venue is selected, its first local-server session is "<venue> 0".
        Stubs.waitFor(() -> venues.isEnabled() && venues.getCount() == 2 && home.getListAdapter() != null
                && (venues.getSelectedItem() + " 0").equals(text(row(home, 0), R.id.tv_session_name)));
    }

    @Test
    public void visitVenueOpensItsPageInTheWebView() throws Exception {
        WelcomeFragment home = startHome("Hilltop Arena");
        home.getView().findViewById(R.id.button_visit_venue).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Hilltop Arena's page comes from the Stubs seed at venue/2 on the clip server.
        assertEquals(SERVER + "venue/2", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void findSessionsListsTheSessionsOfThePitchInTheDates() throws Exception {
        WelcomeFragment home = startHome("Hilltop Arena");
        home.getView().findViewById(R.id.home_find_session_button).performClick();
        View find = fragment("FindSessionsFragment").getView();
        Spinner venues = (Spinner) find.findViewById(R.id.spinner_venue_list);
        Spinner pitches = (Spinner) find.findViewById(R.id.spinner_pitch_list);
        Stubs.waitFor(() -> venues.getCount() == 3);
        venues.setSelection(0);   // Riverside Park: ANY, Pitch 1, Pitch 2
        Stubs.waitFor(() -> pitches.getCount() == 3 && "Pitch 1".equals(pitches.getItemAtPosition(1)));
        pitches.setSelection(1);
        // DatePickerDialog.updateDate counts months from 0, so 4 is May and 5 is June.
        pickDate(find, R.id.btn_start_date, 2024, 4, 31);
        pickDate(find, R.id.btn_end_date, 2024, 5, 3);   // 103 (Pitch 1) starts on 5 June, 102 is on Pitch 2
        find.findViewById(R.id.btn_find_sessions).performClick();

        ListFragment found = (ListFragment) fragment("FoundSessionsFragment");
        Stubs.waitFor(() -> found.getListAdapter() != null && found.getListAdapter().getCount() == 1);
        assertEquals("Saturday League", text(row(found, 0), R.id.tv_session_name));
        // The search summary quotes the chosen venue and pitch.
        assertTrue(text(found.getView(), R.id.tv_search_results_description).contains("\"Riverside Park\", \"Pitch 1\" between"));
    }

    @Test
    public void aFoundSessionsRowBoundWhilePausedLoadsItsPageOnResume() throws Exception {
        serve("[" + site("Alpha") + "]");   // 45 sessions
        startHome("Alpha").getView().findViewById(R.id.home_find_session_button).performClick();
        View find = fragment("FindSessionsFragment").getView();
        // With only Alpha served, the find screen's venue spinner has one entry.
        Stubs.waitFor(() -> ((Spinner) find.findViewById(R.id.spinner_venue_list)).getCount() == 1);
        find.findViewById(R.id.btn_find_sessions).performClick();
        ListFragment found = (ListFragment) fragment("FoundSessionsFragment");
        Stubs.waitFor(() -> found.getListAdapter() != null && found.getListAdapter().getCount() == 45);
        controller.pause();
        // A row bound while paused shows an empty name, and its page is not requested yet.
        assertEquals("", text(row(found, 25), R.id.tv_session_name));   // e.g. a re-layout: its page is not held
        controller.resume();
        // Resume must then request that page, so row 25 fills with "Alpha 25".
        Stubs.waitFor(() -> "Alpha 25".equals(text(row(found, 25), R.id.tv_session_name)));
    }

    @Test
    public void tappingASessionThumbnailListsItsClips() throws Exception {
        WebClipListFragment clips = openHarbourDerbyClips();
        // Harbour Derby has two clips in the seed; row 1 is titled "Header".
        assertEquals(2, clips.getListAdapter().getCount());
        assertEquals("Header", text(row(clips, 1), R.id.tv_web_clip_title));
        assertEquals("Harbour Derby", text(clips.getView(), R.id.tv_web_clip_list_session_name));
    }

    @Test
    public void backFromCreditsShowsTheSameSessionsClipsAfterTheActivityIsRebuilt() throws Exception {
        openHarbourDerbyClips();
        // Rebuilds the activity on the clip list; main is re-read because the old instance is
        // destroyed.
        controller.recreate();
        main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_credits);
        fragment("CreditsFragment");
        controller.recreate();   // and rebuilt again while on Credits
        main = controller.get();
        // Back from Credits must restore the clip list of the same session, even after two
        // rebuilds.
        main.onBackPressed();
        WebClipListFragment clips = (WebClipListFragment) fragment("WebClipListFragment");
        Stubs.waitFor(() -> clips.getListAdapter() != null && clips.getListAdapter().getCount() > 0);
        assertEquals(2, clips.getListAdapter().getCount());
        assertEquals("Harbour Derby", text(clips.getView(), R.id.tv_web_clip_list_session_name));
    }

    @Test
    public void clipListPagesPastTwentyRowsAndNeverShowsAnotherPagesRows() throws Exception {
        login();
        // An eight-byte file is written and then uploaded 64 times as the clip body.
        File clip = new File(app.getCacheDir(), "paged.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Row 0 of Training Night is its seeded clip, so uploaded clip n ends up at position n.
        for (int n = 1; n <= 64; n++) {   // Training Night (202) then has 65 clips, rows 1-64 titled "row <n>"
            WebAPI.upload(token, "row " + n, "Cam1", "", "", "", 202, "50.9,-1.4", "3:10pm", clip.getPath(), "paged.mp4.yt.mp4");
        }
        tapThumbnail(row(startHome("Hilltop Arena"), 0), R.id.img_session_thumbnail);
        WebClipListFragment clips = (WebClipListFragment) fragment("WebClipListFragment");
        Stubs.waitFor(() -> clips.getListAdapter() != null && clips.getListAdapter().getCount() >= 65);
        // With 20 rows a page, position 20 falls on page 1 and 40 on page 2; e.g. 40 divided by 20
        // gives page 2.
        for (int n : new int[]{20, 40}) {   // pages 1 and 2 come into the other two slots
            Stubs.waitFor(() -> ("row " + n).equals(text(row(clips, n), R.id.tv_web_clip_title)));
        }
        // Position 60 is on page 3 (60 divided by 20); binding it here only starts the request.
        row(clips, 60);                 // page 3 takes page 0's slot ...
        controller.pause().resume();    // ... and the screen pauses before it arrives
        assertEquals("", text(row(clips, 60), R.id.tv_web_clip_title));   // loading, not a row of page 0
        Stubs.waitFor(() -> "row 60".equals(text(row(clips, 60), R.id.tv_web_clip_title)));
    }

    @Test
    public void tappingAClipPlaysItInAppOrInTheOutsidePlayerWhenSet() throws Exception {
        WebClipListFragment clips = openHarbourDerbyClips();
        String url = SERVER + "media/5010.mp4";
        tapThumbnail(row(clips, 0), R.id.img_clip_thumbnail);
        Intent intent = shadowOf(main).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // With the default setting, a clip opens in VideoPlayerActivity playing the clip's media
        // URL.
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());

        AppSettings.setUseExternalYouTubePlayer(app, true);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registers an app for the VIEW intent of that URL, so the package manager finds a handler
        // for the outside player.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);
        tapThumbnail(row(clips, 0), R.id.img_clip_thumbnail);
        intent = shadowOf(main).getNextStartedActivity();
        // With the setting on and a handler present, the tap starts a plain VIEW intent for the
        // media URL.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void favouriteFlipsTheIconAndTheServersList() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        View row = row(clips, 0);
        View icon = row.findViewById(R.id.img_clip_thumbnail);
        row.findViewById(R.id.img_btn_make_favorite_clip).performClick();
        // The favourite state is read through reflection from the thumbnail view's mIsFavourite
        // field, waiting until the server call has returned.
        Stubs.waitFor(() -> ReflectionHelpers.<Boolean>getField(icon, "mIsFavourite"));
        // Checks the server side too: the account's favourites list now starts with clip 5010.
        assertEquals(5010, firstClipOf(WebAPI.getFavouriteClips(token)));
        controller.pause().resume();   // e.g. the share chooser over the list: the flag must not revert
        assertTrue(ReflectionHelpers.<Boolean>getField(row(clips, 0).findViewById(R.id.img_clip_thumbnail), "mIsFavourite"));
        row.findViewById(R.id.img_btn_make_favorite_clip).performClick();
        Stubs.waitFor(() -> !ReflectionHelpers.<Boolean>getField(icon, "mIsFavourite"));
        // After the second tap the favourites list is empty, which firstClipOf reports as -1.
        assertEquals(-1, firstClipOf(WebAPI.getFavouriteClips(token)));
    }

    @Test
    public void claimFlipsTheCaptionAndTheServersList() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        View row = row(clips, 0);
        row.findViewById(R.id.btn_claim_clip).performClick();
        // The button caption swaps to the unclaim string once the claim has been stored.
        Stubs.waitFor(() -> app.getString(R.string.caption_unclaim).equals(text(row, R.id.btn_claim_clip)));
        assertEquals(5010, firstClipOf(WebAPI.getClaimedClips(token)));
        row.findViewById(R.id.btn_claim_clip).performClick();
        Stubs.waitFor(() -> app.getString(R.string.caption_claim).equals(text(row, R.id.btn_claim_clip)));
        assertEquals(-1, firstClipOf(WebAPI.getClaimedClips(token)));
    }

    @Test
    public void taggingAClipSendsTheTagsAndReloadsTheList() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        // nanoTime makes the tag unique, so a tag left from earlier cannot satisfy the wait.
        String word = "t" + System.nanoTime();
        row(clips, 1).findViewById(R.id.btn_tag_clip).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" header,  " + word + " ");
        confirm(dialog);
        // Leading and trailing spaces and the spaces after the comma are dropped: " header,  tX "
        // is shown as "header,tX".
        Stubs.waitFor(() -> ("header," + word).equals(text(row(clips, 1), R.id.tv_web_clip_tags)));
    }

    @Test
    public void aTagThatFinishesWhileTheAppIsAwayShowsOnReturn() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        // This local list hides the held field; it collects AsyncTask work so each request runs
        // only when the test takes it out.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // the tag request goes out when the test says
        // The first pass only pauses; the second also stops and saves instance state, and the tag
        // must show after both.
        for (boolean stateSaved : new boolean[]{false, true}) {
            String word = "t" + System.nanoTime();
            row(clips, 1).findViewById(R.id.btn_tag_clip).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(word);
            confirm(dialog);
            controller.pause();                          // the user leaves while it is "Updating..."
            // Runs the queued tag request while the activity is paused.
            held.remove(0).run();
            // Delivers its result on the main looper while the app is away.
            shadowOf(Looper.getMainLooper()).idle();     // the answer comes while the app is away
            if (stateSaved) {
                controller.stop().saveInstanceState(new Bundle()).start();
            }
            controller.resume();
            Stubs.waitFor(() -> clips.getListAdapter().getCount() == 2
                    && word.equals(text(row(clips, 1), R.id.tv_web_clip_tags)));
        }
    }

    @Test
    public void tagsWithQuotesComeBackFromTheSavedListAfterCredits() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        row(clips, 1).findViewById(R.id.btn_tag_clip).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("header \"wall\" C:\\");
        confirm(dialog);
        String tags = "header,\"wall\",C:\\";
        Stubs.waitFor(() -> tags.equals(text(row(clips, 1), R.id.tv_web_clip_tags)));
        shadowOf(main).clickMenuItem(R.id.action_credits);
        fragment("CreditsFragment");
        main.onBackPressed();
        // Running the pending transactions makes the fragment come back at once, so the assertion
        // below reads the saved list and not a new server answer.
        main.getSupportFragmentManager().executePendingTransactions();   // the list is back before any answer from the server
        ListFragment back = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("WebClipListFragment");
        assertEquals(tags, text(row(back, 1), R.id.tv_web_clip_tags));   // read from the saved list
    }

    @Test
    public void shareOffersTheClipsLink() throws Exception {
        WebClipListFragment clips = openHarbourDerbyClips();
        row(clips, 0).findViewById(R.id.btn_share_clip).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(SERVER + "media/5010.mp4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPhotoPickedForTheSessionIsUploaded() throws Exception {
        login();
        // With camera permission granted, the tap goes straight to the chooser, with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebClipListFragment clips = openHarbourDerbyClips();
        clips.getView().findViewById(R.id.btn_upload_session_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Gives the content resolver bytes to return for the picked image URI, so the upload can
        // read it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Session 301 is Harbour Derby, the session whose clips are open.
        assertEquals("Photo for session 301 uploaded OK", runUploadService());
    }

    @Test
    public void aCameraPermissionRequestCutShortStillOffersTheGallery() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        clips.getView().findViewById(R.id.btn_upload_session_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Empty permission and result arrays stand for a request that was interrupted rather than
        // answered.
        main.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);   // e.g. the request was interrupted
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Without camera permission the chooser offers no camera intent, so EXTRA_INITIAL_INTENTS
        // is absent.
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));   // the gallery only
    }

    @Test
    public void aCommentForTheSessionIsUploaded() throws Exception {
        login();
        WebClipListFragment clips = openHarbourDerbyClips();
        clips.getView().findViewById(R.id.btn_upload_session_comment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("What a match");
        confirm(dialog);
        // The upload runs through UploadService, and its last notification reports the result.
        assertEquals("Comment for session 301 uploaded OK", runUploadService());
    }

    @Test
    public void sessionPhotoAndCommentNeedALoginAndANetwork() throws Exception {
        WebClipListFragment clips = openHarbourDerbyClips();
        int[] buttons = {R.id.btn_upload_session_photo, R.id.btn_upload_session_comment};
        for (int button : buttons) {
            clips.getView().findViewById(button).performClick();
            // Not logged in: each button shows this toast and starts nothing.
            assertEquals(app.getString(R.string.toast_upload_not_logged_in_session_info), ShadowToast.getTextOfLatestToast());
        }
        login();
        // Clearing the active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int button : buttons) {
            clips.getView().findViewById(button).performClick();
            assertEquals(app.getString(R.string.toast_check_internet_connection_session_info), ShadowToast.getTextOfLatestToast());
        }
        // Neither branch may have started UploadService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void myReelplaysListsFavouritesClaimsAndUploads() throws Exception {
        login();
        // Sets up one favourite (5010) and one claim (5011) directly through WebAPI before the
        // screen opens.
        WebAPI.favouriteClip(token, 5010, true);
        WebAPI.claimClip(token, 5011, true);
        File clip = new File(app.getCacheDir(), "mine.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        String title = "my upload " + System.nanoTime();
        // Session 0 here, unlike 202 in the paging test; the call must succeed so the uploads list
        // has this clip.
        assertTrue(WebAPI.upload(token, title, "Cam1", "", "", "", 0, "50.9,-1.4", "3:10pm",
                clip.getPath(), "mine.mp4.yt.mp4").isResponseCodeOK());

        ListFragment mine = openMyReelplays();
        mine.getView().findViewById(R.id.btn_view_my_claims).performClick();
        // The claims list holds only the claimed clip, titled "Header".
        Stubs.waitFor(() -> mine.getListAdapter().getCount() == 1 && "Header".equals(text(row(mine, 0), R.id.tv_web_clip_title)));
        View claimed = row(mine, 0);
        claimed.findViewById(R.id.img_btn_make_favorite_clip).performClick();
        Stubs.waitFor(() -> ReflectionHelpers.<Boolean>getField(claimed.findViewById(R.id.img_clip_thumbnail), "mIsFavourite"));
        controller.pause().resume();   // the star stays after e.g. the share chooser
        // The star must survive pause and resume on a row bound afresh.
        assertTrue(ReflectionHelpers.<Boolean>getField(row(mine, 0).findViewById(R.id.img_clip_thumbnail), "mIsFavourite"));
        mine.getView().findViewById(R.id.btn_view_my_uploads).performClick();
        // The uploads list shows only this test's upload, found by its unique title.
        Stubs.waitFor(() -> mine.getListAdapter().getCount() == 1 && title.equals(text(row(mine, 0), R.id.tv_web_clip_title)));
    }

    @Test
    public void myReelplaysAfterLogoutShowsTheLoginHintAndAnEmptyList() throws Exception {
        login();
        WebAPI.favouriteClip(token, 5010, true);
        ListFragment mine = openMyReelplays();
        // Logs out behind the open list; the pause and resume below act as returning to it.
        AppSettings.logoutUser(app);   // Settings -> Log out, then back to the list
        controller.pause().resume();
        View claims = mine.getView().findViewById(R.id.btn_view_my_claims);
        claims.performClick();
        // Waits for the button to be enabled again, meaning the attempt has finished.
        Stubs.waitFor(claims::isEnabled);
        assertEquals("To access My Reelplays restart the app and log in", ShadowToast.getTextOfLatestToast());
        TextView empty = (TextView) mine.getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.lbl_no_clips_found), empty.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Home -> Gallery -> My Reelplays, once its favourites list shows the one favourite, "Derby equaliser". */
    private ListFragment openMyReelplays() throws Exception {
        WelcomeFragment home = startHome("Harbour Fields");
        home.getView().findViewById(R.id.home_gallery_button).performClick();
        // Waits for the Gallery screen's button, as the fragment change is not immediate.
        Stubs.waitFor(() -> main.findViewById(R.id.btn_my_online_reelplays) != null);
        main.findViewById(R.id.btn_my_online_reelplays).performClick();
        final ListFragment mine = (ListFragment) fragment("MyReelplaysFragment");
        // Opening the screen shows favourites first; the account has exactly one, clip 5010.
        Stubs.waitFor(() -> mine.getListAdapter() != null && mine.getListAdapter().getCount() == 1
                && "Derby equaliser".equals(text(row(mine, 0), R.id.tv_web_clip_title)));
        return mine;
    }

    /**
     * Null unless serve ran; stopLocalServer uses that to skip cleanup.
     */
    private HttpServer server;
    /**
     * WebAPI's base URL as it was before serve replaced it.
     */
    private String savedBaseURL;
    /** The local server's "sites" array. */
    private volatile String sites;
    /** The local server's answer to this request ("sites", "sessions <venue> page <n>") waits for release. */
    private volatile String held = "";
    /**
     * A single count, so one countDown frees every held handler for good; later calls do nothing.
     * JUnit builds a new instance per test, so each test gets a fresh latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Points the app at a local web server for what the stand-in's seed cannot give (no venues, more than 20
     * sessions, a held answer): "sites" answers the given array and each venue has 45 sessions "<venue> <n>".
     */
    private void serve(String siteArray) throws Exception {
        sites = siteArray;
        // Port 0 lets the system pick a free port, read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor HttpServer handles requests on its one dispatcher thread, so a held
        // answer would block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", exchange -> {
            Map<String, String> form = new HashMap<>();
            // Pulls multipart form fields: each part's name, then after the blank line the value
            // up to the next carriage return.
            Matcher field = Pattern.compile("name=\"(\\w+)\"\r\n\r\n([^\r]*)")
                    .matcher(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            while (field.find()) {
                form.put(field.group(1), field.group(2));
            }
            String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
            // Missing page and limit fields default to page 1 and 20 rows.
            int page = Integer.parseInt(form.containsKey("page") ? form.get("page") : "1");
            int limit = Integer.parseInt(form.containsKey("limit") ? form.get("limit") : "20");
            // Builds the request's key, "sites" or for example "sessions Alpha page 2", and blocks
            // while it matches held until release opens.
            if ((endpoint.equals("sites") ? "sites" : endpoint + " " + form.get("siteName") + " page " + page).equals(held)) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            StringBuilder json = new StringBuilder("{\"result\":200,");
            if (endpoint.equals("sites")) {
                json.append("\"sites\":").append(sites);
            } else {
                json.append("\"totalrows\":45,\"rows\":").append(limit).append(",\"sessions\":[");
                // Emits the rows of this page, capped at 45; e.g. page 3 with limit 20 runs n from
                // 40 to 44, five sessions.
                for (int n = (page - 1) * limit; n < Math.min(page * limit, 45); n++) {
                    // A comma goes before every session except the page's first; ids are n + 1 and
                    // names are "<siteName> n".
                    json.append(n > (page - 1) * limit ? "," : "").append("{\"sessionId\":").append(n + 1)
                            .append(",\"sessionName\":\"").append(form.get("siteName")).append(' ').append(n)
                            .append("\",\"siteName\":\"").append(form.get("siteName")).append("\",\"marGroup\":\"Pitch\",")
                            .append("\"playlistThumb\":\"" + SERVER + "thumbs/session_101.png\"}");
                }
                json.append(']');
            }
            byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        savedBaseURL = ReflectionHelpers.getStaticField(WebAPI.class, "mBaseURL");
        // Swaps WebAPI's private static base URL by reflection, after saving the old one for
        // stopLocalServer.
        ReflectionHelpers.setStaticField(WebAPI.class, "mBaseURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    private static String site(String name) {
        // Every venue built here shares id 1 and has one pitch group, "Pitch".
        return "{\"id\":1,\"sitename\":\"" + name + "\",\"visitURL\":\"\",\"groups\":[\"Pitch\"]}";
    }

    @After
    public void stopLocalServer() {
        if (server != null) {
            // Frees any handler still held, so server.stop does not wait on it.
            release.countDown();
            // Restores the saved base URL so later tests talk to Stubs again.
            ReflectionHelpers.setStaticField(WebAPI.class, "mBaseURL", savedBaseURL);
            server.stop(0);
        }
    }

    /** A fresh account for this test, logged in as LoginFragment/RegisterFragment would leave it. */
    private void login() {
        // Only the second element of newUser's result is used, as the auth token.
        token = Stubs.newUser()[1];
        AppSettings.setAuthToken(app, token);
    }

    private WelcomeFragment startHome(String preferredVenue) throws Exception {
        // Stored before the activity is built, so the home screen sees it as it starts.
        AppSettings.setPreferredVenue(app, preferredVenue);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        WelcomeFragment home = (WelcomeFragment) fragment("WelcomeFragment");
        Spinner venues = (Spinner) home.getView().findViewById(R.id.spinner_venue_list);
        // Ready once the selected venue's first session is in row 0, which also means the spinner
        // has picked a venue.
        Stubs.waitFor(() -> home.getListAdapter() != null && venues.getSelectedItem() != null
                && firstSessionOf((String) venues.getSelectedItem()).equals(text(row(home, 0), R.id.tv_session_name)));
        return home;
    }

    private WebClipListFragment openHarbourDerbyClips() throws Exception {
        WelcomeFragment home = startHome("Harbour Fields");
        View session = row(home, 0);
        // Harbour Fields' first session is Harbour Derby, on Main Pitch.
        assertEquals("Main Pitch", text(session, R.id.tv_session_pitch));
        tapThumbnail(session, R.id.img_session_thumbnail);
        WebClipListFragment clips = (WebClipListFragment) fragment("WebClipListFragment");
        Stubs.waitFor(() -> clips.getListAdapter() != null
                && "Derby equaliser".equals(text(row(clips, 0), R.id.tv_web_clip_title)));
        return clips;
    }

    private Fragment fragment(String tag) throws Exception {
        // Polls because a fragment transaction may still be pending after a click.
        Stubs.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The thumbnail takes taps once its image (or the placeholder) has arrived. */
    private static void tapThumbnail(View row, int id) throws Exception {
        View thumbnail = row.findViewById(id);
        Stubs.waitFor(thumbnail::isClickable);
        thumbnail.performClick();
    }

    private static void pickDate(View screen, int button, int year, int month, int day) {
        screen.findViewById(button).performClick();
        // The latest dialog is the picker opened by the click above; it is an AlertDialog, so
        // confirm can press its positive button.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        confirm(dialog);
    }

    /** A dialog button's listener runs from a message on the main looper. */
    private static void confirm(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs that message, so the listener has finished when confirm
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the upload the screen handed to UploadService and returns the notification's last text. */
    private String runUploadService() {
        // Takes the intent the screen passed to startService and runs onHandleIntent directly on
        // the test thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(UploadService.class, intent).create().get().onHandleIntent(intent);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertFalse(shown.isEmpty());
        // Reads the text of the newest notification, the final state of the upload.
        return String.valueOf(shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static View row(ListFragment list, int position) {
        // A null convertView makes the adapter bind a new row for the position, which is also what
        // asks for that position's page.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first clip id of a My Reelplays list as the server has it, -1 if it is empty. */
    private static long firstClipOf(WebHttpResponse response) {
        WebReplayListResult list = new WebReplayListResult();
        // Parses the raw server answer with the app's own list parser and asserts it reports
        // success.
        list.parse(response.getContent());
        assertTrue(list.isOK());
        return list.getNumberOfReplays() == 0 ? -1 : list.getReplay(0).getClipId();
    }

    private static String firstSessionOf(String venue) {
        // Seeded venues have named first sessions; any other venue comes from serve, whose first
        // session is "<venue> 0".
        return venue.equals("Riverside Park") ? "Evening Kickabout" : venue.equals("Hilltop Arena") ? "Training Night"
                : venue.equals("Harbour Fields") ? "Harbour Derby" : venue + " 0";   // the last: the local server's venues
    }

    private static int countOf(String venue) {
        // Session counts of the seeded venues; any other name gives 1.
        return venue.equals("Riverside Park") ? 3 : venue.equals("Hilltop Arena") ? 2 : 1;
    }
}
