/*
 * Robolectric tests that drive the launcher splash, its login, register and forgot-password forms,
 * the MainActivity drawer and Back handling, and the options menu's settings, about and credits
 * entries against the stub servers. Each test builds activities with Robolectric and clicks views
 * directly. It then polls with Stubs.waitFor until background requests and delayed posts have
 * landed, and uses nextStarted to collect the intent an activity fired. The account server lives
 * for the whole run, so tests make fresh accounts with Stubs.newUser or a nanoTime name instead of
 * reusing one. The helpers screenOf and screen read the fragment in the splash or main container
 * to tell which screen is showing.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-6 and 38-42: getting in through the launcher, moving around MainActivity, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Same password Stubs.newUser registers every account with, so any freshly made user can be
     * typed into the login form with it.
     */
    private static final String PASS = Stubs.PASSWORD;
    /**
     * Application context used to read and write AppSettings and to resolve the expected resource
     * strings; the activities built here share it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs once per class; Stubs.launch returns early for a port that already answers, so later
     * classes reuse the running servers.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Stubs.start();
    }

    @Test
    public void splashShowsLoginOrMainByTheServersWordOnTheToken() throws Exception {
        // newUser returns {name, token}: index 1 is the server-issued token, index 0 the name that
        // serves as both e-mail prefix and channel.
        String token = Stubs.newUser()[1];
        // The splash itself must fetch the base URL (naming): start from the built-in default again.
        ReflectionHelpers.setStaticField(WebAPI.class, "mBaseURL", "https://www.clipserver.example/api/");
        // A token the server rejects: the splash must end on the login form and leave the user
        // logged out, as the next two lines check.
        AppSettings.setAuthToken(ctx, "token-the-server-never-issued");
        loginScreen();
        assertFalse(AppSettings.isUserLoggedIn(ctx));

        // Now a token the server did issue, so the splash must skip the form, open MainActivity
        // and keep the token unchanged.
        AppSettings.setAuthToken(ctx, token);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertStarts(MainActivity.class, nextStarted(splash));
        assertEquals(token, AppSettings.getAuthToken(ctx));
    }

    @Test
    @Config(qualifiers = "450dpi")   // the largest size the splash allows its name, 200dp, is then a whole 563px
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashLaysItsNameOutAtTheSizeThatFitsTheWidth() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper 100 ms so that work the splash posts after setup has run before
        // the lines are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Both the name and the tagline are checked; the drawn line width may differ from the
        // measured text width by at most 1 px.
        for (int id : new int[]{R.id.tv_app_name, R.id.tv_tagline}) {
            TextView line = (TextView) splash.findViewById(id);
            // The line is drawn from a layout made at the fitted size, not at the size before it.
            assertEquals(line.getPaint().measureText(line.getText().toString()), line.getLayout().getLineWidth(0), 1);
        }
    }

    @Test
    public void splashEntersAgainWhenTheUserComesBackToIt() throws Exception {
        AppSettings.setAuthToken(ctx, Stubs.newUser()[1]);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // nextStarted consumes this intent, so the check after the restart can only pass on a
        // second, new start of MainActivity.
        assertStarts(MainActivity.class, nextStarted(controller.get()));
        controller.pause().stop();   // MainActivity shows; Back from it returns to the splash
        // Restart, start and resume run the return-to-splash path without a new onCreate, and the
        // splash must still hand over again.
        controller.restart().start().resume();
        assertStarts(MainActivity.class, nextStarted(controller.get()));
    }

    @Test
    public void loginStoresTokenAndChannelAndOpensMain() throws Exception {
        String id = Stubs.newUser()[0];
        SplashActivity login = loginScreen();
        type(login, R.id.edit_email, id + "@example.org");
        type(login, R.id.edit_password, PASS);
        login.findViewById(R.id.btn_login).performClick();
        assertStarts(MainActivity.class, nextStarted(login));
        assertEquals(id, AppSettings.getUserChannel(ctx));
        // Checks the stored token with the server's whoAmI rather than by value, since the login
        // issues a new token.
        assertTrue(isTokenValid(AppSettings.getAuthToken(ctx)));
    }

    @Test
    public void loginRejectsMalformedEmailAndWrongPassword() throws Exception {
        String id = Stubs.newUser()[0];
        SplashActivity login = loginScreen();
        // A missing @ is caught before any request: the toast is read at once with no waiting.
        type(login, R.id.edit_email, "no-at-sign");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(ctx.getString(R.string.warn_invalid_email_format), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_email, id + "@example.org");
        type(login, R.id.edit_password, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        // Wrong passwords are only known from the server's reply, which arrives later, so the
        // toast is polled for.
        waitForToast("(401) Unauthorized: Wrong email or password");
        // getNextStartedActivity returns null here because a failed login must start nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AppSettings.isUserLoggedIn(ctx));
    }

    @Test
    public void skipOpensMainWithoutAnAccount() throws Exception {
        SplashActivity login = loginScreen();
        login.findViewById(R.id.btn_skip).performClick();
        Intent intent = nextStarted(login);
        assertStarts(MainActivity.class, intent);
        // MainActivity is built from the very intent the skip fired, to check it opens on the home
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(screen(main) instanceof WelcomeFragment);
        assertFalse(AppSettings.isUserLoggedIn(ctx));
    }

    @Test
    public void registerMakesTheAccountAndOpensMain() throws Exception {
        // nanoTime keeps the name unique across runs, so the long-lived server does not answer 409
        // for an account made earlier.
        String id = "reg" + System.nanoTime();
        SplashActivity login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        // The register button swaps the fragment in the splash container; the swap is waited for
        // before typing into its fields.
        Stubs.waitFor(() -> screenOf(login) instanceof RegisterFragment);
        type(login, R.id.edit_email, id + "@example.org");
        type(login, R.id.edit_password, PASS);
        type(login, R.id.edit_channel, id);
        login.findViewById(R.id.btn_submit).performClick();
        assertStarts(MainActivity.class, nextStarted(login));
        assertEquals(id, AppSettings.getUserChannel(ctx));
        assertTrue(isTokenValid(AppSettings.getAuthToken(ctx)));
        // Logging in through WebAPI directly proves the account exists with this password; a JSON
        // result of 200 means success.
        assertTrue(WebAPI.login(id + "@example.org", PASS).getContent().contains("\"result\":200"));
    }

    @Test
    public void registerRejectsInvalidFieldsAndATakenEmail() throws Exception {
        String taken = Stubs.newUser()[0];
        SplashActivity login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        Stubs.waitFor(() -> screenOf(login) instanceof RegisterFragment);
        // Each row breaks one rule, and its toast names that rule; the channel row uses a space
        // and '!' as the bad name.
        String[][] cases = {  // e-mail, password, channel (typed), expected toast
                {"no-at-sign", PASS, "chan", ctx.getString(R.string.advise_valid_email_address)},
                {"a@start.example", "ab", "chan", ctx.getString(R.string.advise_valid_password)},
                {"a@start.example", PASS, "bad name!", ctx.getString(R.string.advise_valid_channel)}};
        for (String[] c : cases) {
            type(login, R.id.edit_email, c[0]);
            type(login, R.id.edit_password, c[1]);
            type(login, R.id.edit_channel, "");  // the channel field rolls back to its previous text
            type(login, R.id.edit_channel, c[2]);
            login.findViewById(R.id.btn_submit).performClick();
            // Local validation toasts at once, so the latest toast is read without waiting.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The last row left PASS in the password field, so with a fresh channel only the taken
        // e-mail is wrong, which the server refuses with 409.
        type(login, R.id.edit_email, taken + "@example.org");
        type(login, R.id.edit_channel, "other" + System.nanoTime());
        login.findViewById(R.id.btn_submit).performClick();
        waitForToast("(409) Conflict: An account already exists for this email");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginAndRegisterAnsweredAfterTheScreenTurnedLeaveTheFormShowing() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Stubs.waitFor(() -> screenOf(controller.get()) instanceof LoginFragment);
        type(controller.get(), R.id.edit_email, Stubs.newUser()[0] + "@example.org");
        type(controller.get(), R.id.edit_password, PASS);
        // overrideExecutor makes the AsyncTask hand its background runnable to this list instead
        // of running it, holding the login request.
        List<Runnable> loginRequest = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loginRequest::add);
        controller.get().findViewById(R.id.btn_login).performClick();
        // Recreate destroys and rebuilds the activity, as a screen turn does, while the request is
        // still held.
        controller.recreate();
        // Runs the held request now; idling the main looper then delivers its result to the old,
        // detached fragment.
        loginRequest.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        SplashActivity login = controller.get();
        // The credentials were valid, yet the late answer must leave the rebuilt activity on its
        // login form.
        assertTrue(screenOf(login) instanceof LoginFragment);
        login.findViewById(R.id.btn_register).performClick();
        Stubs.waitFor(() -> screenOf(login) instanceof RegisterFragment);
        String id = "reg" + System.nanoTime();
        type(login, R.id.edit_email, id + "@example.org");
        type(login, R.id.edit_password, PASS);
        type(login, R.id.edit_channel, id);
        List<Runnable> request = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(request::add);   // the request waits until the screen has turned
        login.findViewById(R.id.btn_submit).performClick();
        controller.recreate();
        request.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();   // the answer reaches the fragment the turn detached
        assertTrue(screenOf(controller.get()) instanceof RegisterFragment);
    }

    @Test
    public void forgotPasswordToastsTheResetEmail() throws Exception {
        String email = Stubs.newUser()[0] + "@example.org";
        SplashActivity login = loginScreen();
        type(login, R.id.edit_email, email);
        login.findViewById(R.id.btn_forgot_password).performClick();
        waitForToast(ctx.getString(R.string.inform_reset_password_email) + email);

        type(login, R.id.edit_email, "no-at-sign");
        login.findViewById(R.id.btn_forgot_password).performClick();
        assertEquals(ctx.getString(R.string.warn_invalid_email_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerTabsOpenScreensAndBackReturnsHome() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final NavigationDrawerFragment nav = (NavigationDrawerFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Parallel arrays: home button i must open the drawer on tab i.
        int[] homeButtons = {R.id.home_phone_cam_button, R.id.home_pitch_cam_button, R.id.home_gallery_button};
        Class<?>[] tabs = {PhoneCamTabFragment.class, PitchCamTabFragment.class, ActionReplayTabFragment.class};
        for (int tab = 0; tab < 3; tab++) {
            // After the first pass the drawer is open and covers the home buttons, so it is closed
            // before the next press.
            if (tab > 0) {
                main.onBackPressed();  // Back closes the drawer first
                // computeScroll steps the drawer's slide animation forward; without it the drawer
                // would not finish moving.
                Stubs.waitFor(() -> { drawer.computeScroll(); return !nav.isDrawerOpen(); });
            }
            main.findViewById(homeButtons[tab]).performClick();
            Stubs.waitFor(() -> { drawer.computeScroll(); return nav.isDrawerOpen(); });
            Fragment shown = null;
            // The tab on show is the child fragment with the user-visible hint set; shown stays
            // null, and the assert fails, if none is.
            for (Fragment f : nav.getChildFragmentManager().getFragments()) {
                if (f != null && f.getUserVisibleHint()) shown = f;
            }
            assertEquals(tabs[tab], shown.getClass());
        }
        // The gallery button inside the drawer must close the drawer and put ActionGalleryFragment
        // in the main container.
        nav.getView().findViewById(R.id.btn_my_action_gallery).performClick();
        Stubs.waitFor(() -> { drawer.computeScroll(); return !nav.isDrawerOpen(); });
        assertTrue(screen(main) instanceof ActionGalleryFragment);
        assertTitleAndColour(main, R.string.title_section_action_gallery, 0xFF68C6DF);

        // Back from a section returns to home with its title and colour; Back on home then
        // finishes the activity.
        main.onBackPressed();
        Stubs.waitFor(() -> screen(main) instanceof WelcomeFragment);
        assertTitleAndColour(main, R.string.title_section_home, 0xFF007AFF);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowTheAccountAndStoreChoices() throws Exception {
        // Values are stored before the settings screen opens so it can read them when created; no
        // token is set, hence the logged-out label.
        AppSettings.setUserEmail(ctx, "fan@start.example");
        AppSettings.setUserChannel(ctx, "fan_1");
        AppSettings.setPreferredVenue(ctx, "Hilltop Arena");
        MySettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("fan@start.example", text(settings, R.id.tv_user_email_content));
        assertEquals("fan_1", text(settings, R.id.tv_channel_name_content));
        assertEquals(ctx.getString(R.string.lbl_user_logged_out), text(settings, R.id.tv_settings_login_state_content));
        assertEquals("Hilltop Arena", text(settings, R.id.tv_settings_preferred_venue));

        // Each click turns its player option on, and both settings are checked together.
        settings.findViewById(R.id.checkBox_video_player).performClick();
        settings.findViewById(R.id.checkBox_youtube_player).performClick();
        assertTrue(AppSettings.getUseExternalVideoPlayer(ctx) && AppSettings.getUseExternalYouTubePlayer(ctx));

        CheckBox auto = (CheckBox) settings.findViewById(R.id.check_box_auto_ip_address);
        EditText ip = (EditText) settings.findViewById(R.id.edit_ip_address);
        // Automatic address is on by default, so the manual field starts hidden until the box is
        // cleared.
        assertTrue(auto.isChecked() && ip.getVisibility() == View.GONE);
        auto.performClick();
        assertEquals(View.VISIBLE, ip.getVisibility());
        // Setting the text fires the field's watchers, so a valid address is stored without
        // further action.
        ip.setText("127.0.0.1");
        assertEquals("127.0.0.1", NetConf.getPrimaryMarAddress(ctx));
        ip.setText("300.1.1.1");
        assertEquals(ctx.getResources().getColor(R.color.error), ((ColorDrawable) ip.getBackground()).getColor());
        assertEquals("127.0.0.1", NetConf.getPrimaryMarAddress(ctx));
    }

    @Test
    public void clearCacheDeletesTheDownloadedThumbnails() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final File thumbs = new File(main.getCacheDir(), AppSettings.WEB_SESSIONS_THUMB_CACHE);
        // list() is null until the thumbnail folder exists, so this waits for the main screen's
        // first download.
        Stubs.waitFor(() -> thumbs.list() != null && thumbs.list().length > 0);
        openSettings(main).findViewById(R.id.btn_clear_cache).performClick();
        // The folder itself must remain after clearing, since list() returning null here would
        // throw instead of giving 0.
        assertEquals(0, thumbs.list().length);
    }

    @Test
    public void logoutForgetsTheToken() throws Exception {
        AppSettings.setAuthToken(ctx, Stubs.newUser()[1]);
        MySettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(ctx.getString(R.string.lbl_user_logged_in), text(settings, R.id.tv_settings_login_state_content));
        // Logging out must update the label and hide the button in place, without reopening
        // settings.
        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals(ctx.getString(R.string.lbl_user_logged_out), text(settings, R.id.tv_settings_login_state_content));
        assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
        assertFalse(AppSettings.isUserLoggedIn(ctx));
    }

    @Test
    public void aboutBoxShowsVersionAndOpensWebsiteAndMail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog about = openAbout(main);
        String msg = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg.startsWith("Version 1.0") && msg.contains(ctx.getString(R.string.copyright_notice)));
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent web = nextStarted(main);
        assertStarts(WebViewActivity.class, web);
        // Building WebViewActivity from the positive button's intent shows which page it loads.
        WebView view = (WebView) Robolectric.buildActivity(WebViewActivity.class, web).setup().get()
                .findViewById(R.id.webView);
        assertEquals("http://www.videoapp.example/", shadowOf(view).getLastLoadedUrl());

        // The negative button wraps a mailto intent in a chooser; the address is the mailto URI's
        // scheme-specific part.
        openAbout(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals("info@videoapp.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void creditsMenuOpensTheCreditsScreen() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_credits);
        Stubs.waitFor(() -> screen(main) instanceof CreditsFragment);
        assertTitleAndColour(main, R.string.title_section_credits, 0xFF007AFF);
        // Credits chosen again on Credits adds no history: one Back leaves it.
        shadowOf(main).clickMenuItem(R.id.action_credits);
        // Because the second Credits choice added no entry, one Back reaches home.
        main.onBackPressed();
        Stubs.waitFor(() -> screen(main) instanceof WelcomeFragment);
    }

    /**
     * Asks the server's whoAmI with the token and parses the reply; a reply the parser does not
     * take as OK counts as invalid.
     */
    private static boolean isTokenValid(String token) {
        WebWhoAmIResult result = new WebWhoAmIResult();
        result.parse(WebAPI.whoAmI(token).getContent());
        return result.isOK();
    }

    /** Starts the launcher and waits until the splash hands over to the login form. */
    private static SplashActivity loginScreen() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Stubs.waitFor(() -> screenOf(splash) instanceof LoginFragment);
        return splash;
    }

    /**
     * Returns null while no fragment is attached, so instanceof checks simply fail and waitFor
     * keeps polling.
     */
    private static Fragment screenOf(SplashActivity splash) {
        return splash.getSupportFragmentManager().findFragmentById(R.id.splash_container);
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The one-element array lets the lambda hand the intent out; each call consumes one started
     * intent and times out after 15 seconds if none comes.
     */
    private static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        Stubs.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Compares class names, so only the target component is checked, not the extras.
     */
    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /**
     * Settings opens as its own activity, built from the intent the menu fired.
     */
    private static MySettingsActivity openSettings(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = nextStarted(main);
        assertStarts(MySettingsActivity.class, intent);
        return Robolectric.buildActivity(MySettingsActivity.class, intent).setup().get();
    }

    /**
     * The latest dialog must already be showing; the cast fails if the menu opened a dialog of
     * another kind.
     */
    private static AlertDialog openAbout(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * The action bar container's background is read by reflection, and only its first gradient
     * colour is compared.
     */
    private static void assertTitleAndColour(MainActivity main, int title, int firstColour) {
        assertEquals(main.getString(title), main.getSupportActionBar().getTitle().toString());
        GradientDrawable bar = ReflectionHelpers.getField(main.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(firstColour, bar.getColors()[0]);
    }

    /**
     * setText replaces the whole field and fires its text watchers, as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so a matching toast followed by another one never
     * satisfies the wait.
     */
    private static void waitForToast(final String text) throws Exception {
        Stubs.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
