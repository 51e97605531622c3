package com.bralalia.android.app;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers of stubs/ once for the whole test run (the web clip server on the port the build
 * points the app at, the pitch-camera box on 127.0.0.1:80), and waits on the app's background work.
 */
final class Stubs {
    static final int CLIP_SERVER_PORT = Integer.parseInt(System.getProperty("clipserver.port", "18765"));
    static final String MAR_ADDRESS = "127.0.0.1";

    private Stubs() {
    }

    static final String PASSWORD = "pass1234";

    static void start() throws IOException {
        launch(CLIP_SERVER_PORT, "ClipServer", String.valueOf(CLIP_SERVER_PORT));
        launch(80, "MarBox", MAR_ADDRESS, "80");
        // The base URL the splash asks for at every start of the app.
        WebAPI.getBaseURL();
    }

    /** Registers a fresh account through the app's WebAPI (e-mail name@example.org, PASSWORD); returns name and token. */
    static String[] newUser() {
        String name = "u" + System.nanoTime();
        WebLoginResult result = new WebLoginResult();
        result.parse(WebAPI.register(name + "@example.org", PASSWORD, name).getContent());
        if (!result.isOK()) {
            throw new AssertionError("register failed");
        }
        return new String[]{name, result.getToken()};
    }

    /** Each sandbox has its own copy of this class, so a server already listening is taken as started. */
    private static synchronized void launch(int port, String name, String... args) throws IOException {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return;
        } catch (IOException notYet) {
            // start it below
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
        cmd.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        do {
            line = out.readLine();
        } while (line != null && !line.contains("listening on"));
        if (line == null) {
            throw new IOException(name + " did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keeps the server's log from blocking it
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** DatabaseHelper keeps one instance for the process, while each test has fresh app folders: drop it. */
    static void freshDatabase() throws Exception {
        Field db = DatabaseHelper.class.getDeclaredField("sThis");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DatabaseHelper) db.get(null)).close();
            db.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper's clock moves with real time, so the app's delayed posts come due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** A FileDownloader as PitchCamClipsFragment makes it; the paths it reports go into done. */
    static FileDownloader downloader(List<String> done) {
        FileDownloader downloader = new FileDownloader(DatabaseHelper.get(RuntimeEnvironment.getApplication()), new Handler(Looper.getMainLooper()));
        downloader.setFileListener(new FileDownloader.FileListener() {
            @Override
            public void onFileDownloaded(String pathname, DownloadInfo info) {
                done.add(pathname);
            }

            @Override
            public void onFileProgress(int listPosition, int progress) {
            }
        });
        downloader.start();
        return downloader;
    }
}
