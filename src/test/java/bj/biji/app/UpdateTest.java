/*
 * Runs the update flow end to end against a local HttpServer. The server answers update.json with
 * whatever the test last put in json, serves a small APK body and a download that never completes,
 * and returns 404 for anything else. Before each test, startServer points the biji.update.base
 * system property at the server; afterwards, stopServer puts the old value back. Each test
 * launches the launcher, waits for the background check thread, then inspects the offer dialog,
 * the progress dialog, the installer intent, toasts and the cache dir. checks counts update.json
 * requests, so a missing dialog can be told apart from a check that never happened.
 */
package bj.biji.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6 through the launcher Activity, against an update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final byte[] apk = "PK stand-in apk".getBytes();
    /**
     * Incremented on the server's thread and read by the test, hence atomic.
     */
    private final AtomicInteger checks = new AtomicInteger();
    /**
     * Written by the test thread and read by the server thread; volatile makes each new value
     * visible there.
     */
    private volatile String json;
    private HttpServer server;
    private String oldBase;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which getAddress reads back to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath();
                try (OutputStream o = x.getResponseBody()) {
                    if (p.equals("/apk/update.json")) {
                        checks.incrementAndGet();
                        byte[] b = json.getBytes("UTF-8");
                        x.sendResponseHeaders(200, b.length);
                        o.write(b);
                    } else if (p.equals("/apk/biji.apk")) {
                        x.sendResponseHeaders(200, apk.length);
                        o.write(apk);
                    } else if (p.equals("/apk/slow.apk")) {
                        // Half now, more after a progress tick, then a byte at a time, never all:
                        // the JDK's disconnect waits for a read under way to return.
                        x.sendResponseHeaders(200, 40000);
                        o.write(new byte[20000]); o.flush();
                        Thread.sleep(300);
                        o.write(new byte[10000]); o.flush();
                        for (int k = 0; k < 50; k++) { Thread.sleep(100); o.write(0); o.flush(); }
                    } else {
                        // A length of -1 sends the headers with no body.
                        x.sendResponseHeaders(404, -1);
                    }
                } catch (InterruptedException | IOException ignored) {
                    // the app hung up (cancel)
                }
            }
        });
        server.start();
        // Saved first so stopServer can restore it.
        oldBase = System.getProperty("biji.update.base");
        System.setProperty("biji.update.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("biji.update.base", oldBase);
    }

    static String releaseJson(int code, String url) {
        // A release with the given versionCode, versionName 1.0.<code>, a declared size of 40000
        // bytes and two notes, the second of them blank.
        return "{\"versionCode\":" + code + ",\"versionName\":\"1.0." + code + "\",\"url\":\"" + url
                + "\",\"sizeBytes\":40000,\"publishedAt\":\"2026-12-20\",\"notes\":[\"更稳\",\" \"]}";
    }

    /** Waits for the app's background thread of that name, then runs what it posted. */
    static void awaitThread(String name) throws InterruptedException {
        // Joins each live thread with that name for up to 10 seconds, then idles the main looper
        // so callbacks the thread posted run on the main thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (name.equals(t.getName())) t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity launchAndCheck() throws Exception {
        Activity a = MainActivityTest.launch(ctx);
        awaitThread("biji-update-check");
        return a;
    }

    /**
     * Presses the offer's positive button, then idles so the progress dialog shows and the
     * download starts.
     */
    private Activity acceptOffer(String url) throws Exception {
        json = releaseJson(17, url);
        Activity a = launchAndCheck();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private boolean cacheHasDownload() {
        // Any .apk or .part name left in the cache dir counts as a leftover download.
        for (String n : ctx.getCacheDir().list()) if (n.endsWith(".apk") || n.endsWith(".part")) return true;
        return false;
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToInstaller() throws Exception {
        json = releaseJson(17, "/apk/biji.apk");
        Activity main = launchAndCheck();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本 1.0.17", MainActivityTest.title(offer));
        // 40000 bytes shows as 39 KB, and the blank second note gets no line of its own.
        assertEquals("大小：39 KB\n发布：2026-12-20\n· 更稳", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The download thread must finish before the test looks for the installer intent.
        awaitThread("biji-update-download");

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://bj.biji.app.apk/biji-17.apk", install.getData().toString());
        assertArrayEquals(apk, ProvidersTest.readAll(ctx.getContentResolver().openInputStream(install.getData())));
        // Only the finished APK is left in the cache dir.
        assertEquals(Arrays.asList("biji-17.apk"), Arrays.asList(ctx.getCacheDir().list()));
    }

    @Test
    public void sameVersionOrMissingUrlOffersNothing() throws Exception {
        // First code 16 with a URL, then code 17 with an empty URL; as the test's name says,
        // neither may be offered.
        json = releaseJson(16, "apk/biji.apk");
        launchAndCheck();
        json = releaseJson(17, "");
        launchAndCheck();
        // Both launches reached the server, so the missing dialog does not come from a failed
        // check.
        assertEquals(2, checks.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelDuringDownloadLeavesNothing() throws Exception {
        Activity main = acceptOffer("apk/slow.apk");
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Polls up to 100 times at 50 ms until the message leaves the connecting text, which marks
        // the first progress tick.
        for (int k = 0; k < 100 && "正在连接…".equals(shadowOf(progress).getMessage().toString()); k++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Done KB / total KB, then a speed in KB/s, with the total taken from the declared 40000
        // bytes.
        assertTrue(shadowOf(progress).getMessage().toString().matches("\\d+ KB / 39 KB　\\d+ KB/s"));
        // Cancels while the server is still trickling bytes. Afterwards there must be no
        // installer, no toast and no leftover file.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitThread("biji-update-download");
        assertFalse(progress.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(cacheHasDownload());
    }

    @Test
    public void missingApkIsReportedAsFailure() throws Exception {
        Activity main = acceptOffer("apk/missing.apk");
        awaitThread("biji-update-download");
        // The 404 must show up as a toast with this error text, and nothing may be left in the
        // cache dir.
        assertEquals("下载失败：IOException", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(cacheHasDownload());
    }
}
