/*
 * Runs full refreshes of the app against a local sync server and checks the rows, folders and
 * labels they write, and that a cancel stops them. setUp resets the app, points the app's
 * configuration at a new server and takes the controller and the picture source (id 16) from the
 * initializer. Each test uploads pictures over HTTP, calls refreshAndWait, which starts the
 * refresh and blocks until a RefreshStatusMessage reports that it is no longer running, and then
 * reads the tables directly. tearDown stops the server, so every test starts with an empty
 * account.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.android.TestSupport;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import syncstub.SyncServer;

/**
 * A refresh brings the server's items into the local tables, with folders and labels, and can be
 * cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTriggerTest {

    private SyncServer server;
    private Controller controller;
    private SourcePlugin pictures;

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        // Called before getInstance in every test, so each test's configuration, controller and
        // tables come from a fresh app.
        TestSupport.resetApp();
        AppInitializer app = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        app.getConfiguration().setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        app.getConfiguration().setUsername("demo");
        app.getConfiguration().setPassword("demo");
        controller = app.getController();
        pictures = app.getSourcePluginManager().getSource(16);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshBringsServerItemsAsCloudOnlyRowsWithFolderAndLabel() throws Exception {
        // upload returns the server's id, which the refresh stores as the row's guid; the folder
        // and label are attached to that item only.
        String first = upload("beach.jpg", 1000, "");
        upload("hill.jpg", 2000, "");
        server.addFolder("demo", "Trips", first);
        server.addLabel("demo", "Best", first);

        // null is passed here; only the cancel test passes its trigger.
        refreshAndWait(null);

        Table table = pictures.getMetadataTable();
        List<Tuple> rows = rows(table);
        assertEquals(2, rows.size());
        Tuple beach = null;
        for (Tuple row : rows) {
            // Every row must be cloud-only, with an empty item_path and a remote URL under this
            // server's picture path.
            assertEquals("", row.getStringField(table.getColIndexOrThrow("item_path")));
            String url = row.getStringField(table.getColIndexOrThrow("item_remote_url"));
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/sapi/media/picture/"));
            if (first.equals(row.getStringField(table.getColIndexOrThrow("guid")))) {
                beach = row;
            }
        }
        // beach stays null if no guid matches, and this line then fails with a
        // NullPointerException.
        assertEquals("beach.jpg", beach.getStringField(table.getColIndexOrThrow("name")));

        Table folders = controller.getSourcePluginManager().getFoldersSource().getFoldersTable();
        Long tripsKey = null;
        for (Tuple f : rows(folders)) {
            if ("Trips".equals(f.getStringField(folders.getColIndexOrThrow("name")))) {
                tripsKey = f.getKey();
            }
        }
        // The row's parent_folder_id must be the local key of the folder named Trips; if no such
        // folder exists, tripsKey stays null and the comparison fails.
        assertEquals(tripsKey, beach.getLongField(table.getColIndexOrThrow("parent_folder_id")));
        // The magic folder's name must be the app's fixed folder name.
        assertEquals("Gallavio", controller.getSourcePluginManager().getFoldersSource().getFolders()
                .retrieveMagicFolder().getName());

        List<Tuple> labels = rows(controller.getLabels().getTable());
        assertEquals(1, labels.size());
        Table membership = pictures.getLabelMembership().getTable();
        List<Tuple> members = rows(membership);
        assertEquals(1, members.size());
        assertEquals(beach.getKey(), members.get(0).getLongField(membership.getColIndexOrThrow("item_id")));
        // The single membership row must link the beach row's key to the single label's key.
        assertEquals(labels.get(0).getKey(), members.get(0).getLongField(membership.getColIndexOrThrow("label_id")));

        // A second refresh updates the rows instead of adding them again
        refreshAndWait(null);
        // Refreshing the same two server items must still leave two rows.
        assertEquals(2, rows(table).size());
    }

    @Test
    public void refreshDownloadsTheThumbnailOfANewCloudPictureInTheBackground() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A real 8 by 8 JPEG is uploaded so the thumbnail produced can be written as a non-empty
        // file.
        request("POST", "/sapi/media/picture?name=sky.jpg&date=1000", "image/jpeg", jpeg.toByteArray());

        refreshAndWait(null);

        Table table = pictures.getMetadataTable();
        // The thumbnail is fetched after the refresh ends, so thumbnail_remote_dirty is polled
        // every 50 ms for up to 20 seconds until it drops to 0.
        long end = System.currentTimeMillis() + 20000;
        Tuple row = rows(table).get(0);
        while (row.getLongField(table.getColIndexOrThrow("thumbnail_remote_dirty")) != 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            row = rows(table).get(0);
        }
        assertEquals(0L, (long) row.getLongField(table.getColIndexOrThrow("thumbnail_remote_dirty")));
        String thumbnail = row.getStringField(table.getColIndexOrThrow("thumbnail_path"));
        assertTrue(thumbnail, new File(thumbnail.substring("file://".length())).length() > 0);
    }

    @Test
    public void cancelStopsTheRefreshAfterTheItemBeingWritten() throws Exception {
        upload("a.jpg", 1000, "");
        upload("b.jpg", 2000, "");
        upload("c.jpg", 3000, "");
        final RefreshTrigger trigger = controller.getRefreshTrigger();
        // The first row added cancels the refresh, so the two other uploads must never be written.
        pictures.getMetadataTable().registerObserver(new TableEventListener() {
            public void itemAdded(Tuple item) {
                trigger.cancel();
            }
            public void itemUpdated(Tuple item) {
            }
            public void itemRemoved(Long id) {
            }
            public void tableReset() {
            }
        });

        refreshAndWait(trigger);

        assertEquals(1, rows(pictures.getMetadataTable()).size());
        // Once the refresh has ended, the trigger must report neither progress nor cancelling and
        // the source's monitor must no longer run.
        assertFalse(trigger.isRefreshInProgress());
        assertFalse(trigger.isCancelling());
        assertFalse(pictures.getMonitor().isRunning());
    }

    /**
     * Opens the table, copies every row of an unfiltered query, then closes the result and the
     * table.
     */
    private static List<Tuple> rows(Table table) throws Exception {
        List<Tuple> rows = new ArrayList<Tuple>();
        table.open();
        QueryResult qr = table.query();
        while (qr.hasMoreElements()) {
            rows.add(qr.nextElement());
        }
        qr.close();
        table.close();
        return rows;
    }

    private void refreshAndWait(RefreshTrigger trigger) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Counts down on the first status message whose isRunning is false; messages that report
        // running are ignored.
        BusMessageHandler handler = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                if (!((RefreshTrigger.RefreshStatusMessage) message).isRunning()) {
                    done.countDown();
                }
            }
            public boolean runOnSeparateThread() {
                return false;
            }
        };
        // Registered before the refresh starts, so a refresh that ends quickly cannot be missed.
        BusService.registerMessageHandler(RefreshTrigger.RefreshStatusMessage.class, handler);
        try {
            // refreshEnabledSources must return true; a false return fails here instead of waiting
            // 20 seconds.
            assertTrue(controller.getRefreshTrigger().refreshEnabledSources());
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } finally {
            // Unregistered even when an assertion fails, so later tests do not count this handler.
            BusService.unregisterMessageHandler(RefreshTrigger.RefreshStatusMessage.class, handler);
        }
    }

    private String upload(String name, long date, String extra) throws Exception {
        // Three bytes stand as the body; extra is appended to the query string unchanged and every
        // caller here passes "".
        String answer = request("POST", "/sapi/media/picture?name=" + name + "&date=" + date + extra,
                "image/jpeg", new byte[] { 1, 2, 3 });
        return new JSONObject(answer).getString("id");
    }

    private String request(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                .openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Basic ZGVtbzpkZW1v");
        conn.setRequestProperty("Content-Type", type);
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until read returns 0 or less and decodes the collected bytes as UTF-8.
        while ((n = in.read(buf)) > 0) {
            text.write(buf, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }
}
