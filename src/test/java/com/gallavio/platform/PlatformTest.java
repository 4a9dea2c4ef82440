/*
 * Exercises the platform adapters against real files, a local HTTP socket and Robolectric's
 * shadows of system services. Each test first sets the state the adapter will see (temporary
 * files, a shadow active network, shadow accounts, the global roaming setting), then calls the
 * adapter and asserts what it reads. NetworkStatus and DeviceInfo are built fresh after each
 * change, and the assertions rely on them reading the state at call time. The HTTP test runs a
 * one-context HttpServer on a free port and records what the adapter sent through arrays that the
 * handler fills.
 */
package com.gallavio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.gallavio.util.ConnectionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extensionsAndMimeTypes() {
        // The query and fragment are dropped and only the last path segment is split at its last
        // dot, so the dots in "a.b", "v=1.2" and "x.y" are ignored. The result keeps its case:
        // "JPG".
        assertEquals("JPG", MimeTypeMap.getFileExtensionFromUrl("http://h/a.b/My Photo.JPG?v=1.2#x.y"));
        // The last segment has no dot, so the answer is an empty string even though a directory
        // name contains one.
        assertEquals("", MimeTypeMap.getFileExtensionFromUrl("file:///sdcard/a.b/noext"));
        // The upper-case "JPG" still maps to image/jpeg, so the lookup ignores case.
        assertEquals("image/jpeg", MimeTypeMap.getInstance().getMimeTypeFromExtension("JPG"));
        // An empty extension yields null, not an exception.
        assertNull(MimeTypeMap.getInstance().getMimeTypeFromExtension(""));
    }

    @Test
    public void fileAdapterListsNamesSplitsExtensionsAndCloses() throws IOException {
        // TemporaryFolder deletes these files after the test.
        tmp.newFile("a.txt");
        tmp.newFile(".hidden");
        FileAdapter dir = new FileAdapter(tmp.getRoot());
        // list returns an Enumeration. With false, dot-files such as .hidden are left out; with
        // true, both files are listed.
        assertEquals("[a.txt]", Collections.list(dir.list(false)).toString());
        assertEquals(2, Collections.list(dir.list(true)).size());

        // The file need not exist. The name is split at its last dot, giving "pdf" and
        // "report.final".
        FileAdapter f = new FileAdapter(tmp.getRoot() + "/report.final.pdf");
        assertEquals("pdf", f.getFileExtension());
        assertEquals("report.final", f.getNameWithoutExtension());
        // rename takes a bare name and keeps the file in its directory, as the b.txt check shows.
        assertTrue(new FileAdapter(tmp.getRoot() + "/a.txt").rename("b.txt"));
        assertTrue(new File(tmp.getRoot(), "b.txt").exists());

        // Once closed, the adapter throws IOException even for exists.
        dir.close();
        try {
            dir.exists();
            fail("closed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives NetworkStatus the application before instances are created, so they can reach its
        // ConnectivityManager.
        NetworkStatus.init(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertTrue(new NetworkStatus().isConnected());
        // Roaming is reported for a connected mobile network that is flagged as roaming.
        assertTrue(new NetworkStatus().isDataConnectionOverNetworkRoaming());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifi.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The same roaming flag on a Wi-Fi network does not count.
        assertFalse(new NetworkStatus().isDataConnectionOverNetworkRoaming());
        // A null active network reads as not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(new NetworkStatus().isConnected());

        // Reads Settings.Global.DATA_ROAMING: unset gives false, 1 gives true.
        assertFalse(new NetworkStatus().isDataRoamingEnable());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        assertTrue(new NetworkStatus().isDataRoamingEnable());
    }

    @Test
    public void emailAddressIsTheFirstAccountNamedLikeOne() {
        Application app = RuntimeEnvironment.getApplication();
        // With no accounts there is no address, and the result is null.
        assertNull(new DeviceInfo(app).getEmailAddress());
        shadowOf(AccountManager.get(app)).addAccount(new Account("Phone", "com.example.phone"));
        // "Phone" comes first but is skipped because it is not shaped like an address, so the
        // later account's name is returned.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        assertEquals("me@example.com", new DeviceInfo(app).getEmailAddress());
    }

    @Test
    public void timersRunAtTheirTimeUnlessCancelled() throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        Runnable run = new Runnable() {
            public void run() {
                ran.countDown();
            }
        };
        Runnable cancel = new Runnable() {
            public void run() {
                cancelled.countDown();
            }
        };
        TimerHandler timers = TimerHandler.getInstance();
        // Times are absolute wall-clock milliseconds. Both timers fire 100 ms ahead, and cancel is
        // removed by passing the same Runnable before it is due.
        timers.setTimer(System.currentTimeMillis() + 100, cancel);
        timers.setTimer(System.currentTimeMillis() + 100, run);
        timers.cancelTimer(cancel);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Waits a further 300 ms after run has fired, to show that the cancelled timer never ran.
        assertFalse(cancelled.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void httpConnectionSendsTheBodyAndReadsTheCode() throws IOException {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The handler runs on the server's own thread, so the method and header reach the test
        // through this array and the shared stream.
        final String[] header = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/client-log", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                header[0] = ex.getRequestMethod();
                header[1] = ex.getRequestHeaders().getFirst("x-gallavio-file-size");
                InputStream in = ex.getRequestBody();
                for (int b; (b = in.read()) != -1;) {
                    received.write(b);
                }
                // The -1 length tells HttpServer the 501 response has no body.
                ex.sendResponseHeaders(HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED, -1);
                ex.close();
            }
        });
        server.start();
        try {
            HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/client-log", null);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("x-gallavio-file-size", "5");
            // The stream goes out as the request body with 5 as its length, matching the size
            // header set above.
            conn.execute(new ByteArrayInputStream("hello".getBytes()), 5);
            // execute did not throw on the 501, so the status is read with getResponseCode.
            assertEquals(HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED, conn.getResponseCode());
            assertEquals("POST", header[0]);
            assertEquals("5", header[1]);
            assertEquals("hello", received.toString());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
