/*
 * Runs the controller's server jobs (capability check, log upload and email update) against a
 * SyncServer on a free local port and against a bare HttpServer with no handlers. setUp builds a
 * loaded AndroidConfiguration pointed at the SyncServer with demo/demo credentials, and an
 * AndroidController whose display manager is a reflective proxy. That proxy writes what it is
 * asked to show into the shared queue `shown`. Tests reach the not-supported branches by switching
 * the sync URL to the bare server's port. Results that arrive on other threads are read from
 * blocking queues polled for at most ten seconds, so a job that never reports yields null rather
 * than hanging the test.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.util.Log;
import com.gallavio.util.MemoryAppender;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import syncstub.SyncServer;

/**
 * The first commit's server jobs against the sync server stand-in: the capability check, send
 * log and the email update.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    private SyncServer server;
    private HttpServer bare;
    private AndroidConfiguration cfg;
    private AndroidLocalization localization;
    private Controller controller;
    /** What the display manager was asked: "message: text" or "screen: id". */
    private final BlockingQueue<String> shown = new ArrayBlockingQueue<String>(10);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports for the sync URL. The
        // accounts file path is relative, so it resolves against the working directory of the test
        // run.
        server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        // A server without any of the calls: it answers 404 to everything.
        bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.start();
        Context app = RuntimeEnvironment.getApplication();
        AndroidCustomization customization = new AndroidCustomization();
        cfg = new AndroidConfiguration(app, customization);
        // The setters run after load so the URL and credentials below are the ones in effect for
        // every test.
        cfg.load();
        cfg.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        cfg.setUsername("demo");
        cfg.setPassword("demo");
        cfg.setCredentialsCheckPending(false);
        localization = new AndroidLocalization(app);
        // The data factory returns null labels, and null is passed for three further
        // collaborators. The jobs under test run with these absent.
        controller = new AndroidController(new ControllerDataFactory() {
            public Labels createLabels() {
                return null;
            }
        }, cfg, customization, localization, null, null, null, app);
        // With null as the email, any getEmail call on the display manager answers null.
        controller.setDisplayManager(recorder(DisplayManager.class, null));
    }

    @After
    public void tearDown() {
        server.stop();
        bare.stop(0);
    }

    @Test
    public void capsCheckStoresSapiVersionAndFollowsSubscriptions() throws Exception {
        try {
            // Before any check has run, the configuration holds no SAPI version, so isSupported
            // throws rather than answering false.
            ServerCaps.from(cfg).isSupported(ServerCaps.Feature.FOLDER_SYNC);
            fail("the SAPI version is not known yet");
        } catch (UnknownSapiVersionException expected) {
        }
        // The assertions that follow read the configuration at once with no wait, so the check has
        // finished by the time this call returns.
        new ServerCapsHandler(controller).startServerCapsCheck(true, false);
        assertEquals(SyncServer.SAPI_VERSION, cfg.getSapiVersion());
        assertTrue(cfg.getSubscriptionsEnabled());
        // After a successful check at SyncServer.SAPI_VERSION, FOLDER_SYNC is reported as
        // supported.
        assertTrue(ServerCaps.from(cfg).isSupported(ServerCaps.Feature.FOLDER_SYNC));

        // Without subscription calls (NotSupportedCallException) they are turned off, and the
        // version that could not be read is kept.
        cfg.setSyncUrl("http://127.0.0.1:" + bare.getAddress().getPort() + "/sync");
        // Every request to the bare server gets a 404, so this check cannot read a version or
        // reach the subscription calls.
        new ServerCapsHandler(controller).startServerCapsCheck(true, false);
        assertFalse(cfg.getSubscriptionsEnabled());
        assertEquals(SyncServer.SAPI_VERSION, cfg.getSapiVersion());
    }

    @Test
    public void sendLogReachesServerAndMapsStatus() throws Exception {
        // The INFO level lets the Log.info line below into the memory appender, whose contents are
        // what sendLog uploads.
        Log.initLog(new MemoryAppender(10000), Log.INFO);
        Log.info("ServerClientTest", "line-to-send");
        assertEquals(SendLogHandler.SEND_LOG_STATUS_OK, sendLog());
        String received = server.getClientLogs("demo").get(0);
        // The received text is the assertion message, so a failure prints what the server got.
        assertTrue(received, received.startsWith(localization.getLanguage("app_name") + " Log"));
        assertTrue(received, received.contains("Username: demo"));
        assertTrue(received, received.contains("line-to-send"));

        cfg.setPassword("wrong");
        // With the wrong password the server refuses the upload, which maps to KO.
        assertEquals(SendLogHandler.SEND_LOG_STATUS_KO, sendLog());
        cfg.setSyncUrl("http://127.0.0.1:" + bare.getAddress().getPort() + "/sync");
        // The bare server's 404 maps to NOT_SUPPORTED, not KO.
        assertEquals(SendLogHandler.SEND_LOG_STATUS_NOT_SUPPORTED, sendLog());
        // Only the first upload was stored, so the KO and NOT_SUPPORTED attempts left nothing on
        // the server.
        assertEquals(1, server.getClientLogs("demo").size());
    }

    @Test
    public void emailUpdateReachesServerOrShowsLocalizedFailure() throws Exception {
        // Set beforehand so the test can see a successful update clear it.
        cfg.setEmailRequestPending(true);
        // The screen proxy answers getEmail with the new address, which is the value updateEmail
        // sends.
        EmailRequestScreen screen = recorder(EmailRequestScreen.class, "new@example.com");
        new EmailRequestScreenController(screen, controller).updateEmail();
        // updateEmail reports on another thread, so the poll waits. Success shows up as a
        // showScreen call ("screen: id") and not as a message.
        assertTrue(shown.poll(10, TimeUnit.SECONDS).startsWith("screen: "));
        assertEquals("new@example.com", server.getEmail("demo"));
        assertEquals("new@example.com", cfg.getEmail());
        assertFalse(cfg.getEmailRequestPending());

        // With the server stopped, the second update fails to connect and is reported as the
        // localized status_network_error text through showMessage.
        server.stop();
        new EmailRequestScreenController(screen, controller).updateEmail();
        assertEquals("message: " + localization.getLanguage("status_network_error"),
                shown.poll(10, TimeUnit.SECONDS));
    }

    /**
     * The observer's completion status is passed through a one-slot queue. If nothing arrives
     * within ten seconds, poll returns null and unboxing it into the int return throws
     * NullPointerException.
     */
    private int sendLog() throws InterruptedException {
        final BlockingQueue<Integer> status = new ArrayBlockingQueue<Integer>(1);
        new SendLogHandler(controller).sendLog(new SendLogHandler.SendLogObserver() {
            public void sendLogStarted() {
            }

            public void sendLogCompleted(int s) {
                status.add(s);
            }
        });
        return status.poll(10, TimeUnit.SECONDS);
    }

    /**
     * A stand-in for a UI interface: records showMessage and showScreen(int) in shown, answers
     * getEmail with the given email, and the rest with defaults.
     */
    private <T> T recorder(Class<T> type, final String email) {
        // Dispatches by method name only. showMessage records its second argument, and only the
        // one-argument showScreen is recorded. Because `shown` holds 10 entries, an eleventh add
        // throws IllegalStateException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("showMessage")) {
                            shown.add("message: " + args[1]);
                        } else if (m.getName().equals("showScreen") && args.length == 1) {
                            shown.add("screen: " + args[0]);
                        } else if (m.getName().equals("getEmail")) {
                            return email;
                        }
                        // A proxy cannot return null for a primitive result, so int methods get 1
                        // and boolean methods get false. Everything else, including void methods,
                        // gets null.
                        return m.getReturnType() == int.class ? Integer.valueOf(1)
                                : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                }));
    }
}
