/*
 * Drives AudioCacheService end to end under Robolectric against a local HttpServer, with
 * AndroidHost starting the services it asks for and delivering local broadcasts. Each test sends
 * action intents or calls the bound service, then waits for broadcasts and checks item state,
 * files on disk and the JSON of saved cache files. The slow.mp3 route stalls halfway until the
 * release latch opens, which lets tests act while a download is in progress.
 */
package com.zaltero.evie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The slow route sends this twice, so halfway through it has sent SONG.length of 2 *
     * SONG.length bytes.
     */
    private static final byte[] SONG = "one song".getBytes(StandardCharsets.UTF_8);

    /**
     * Counted down once, in a test or in tearDown, so a handler thread stalled on slow.mp3 can
     * finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, read back into base below; the cached pool lets other requests
        // run while slow.mp3 stalls a thread.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves the path's own name as audio; page.html as HTML; no missing.mp3; slow.mp3 holds
        // back its second half until the test releases it.
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            if (name.equals("/missing.mp3")) {
                // A length of -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            } // if
            boolean slow = name.equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The content length matches the body: for /a.mp3 it is 6, the bytes of the path
            // itself.
            exchange.sendResponseHeaders(200, slow ? 2 * SONG.length : name.length());
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(SONG);
                    out.flush();
                    release.await();
                    out.write(SONG);
                } else {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                } // if
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        host = new AndroidHost();
        // One pass of runUntil creates and starts the service, so the bind below reaches the
        // instance that handled START.
        host.send("START", "FILENAME", "");
        host.runUntil(() -> true);
        cache = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping anything, so no server thread stays blocked on slow.mp3.
        release.countDown();
        host.stopAll();
        server.stop(0);
    }

    private void send(String action, String fromURI) {
        host.send(action, "FROM_URI", fromURI);
    }

    /**
     * Sends every request before waiting, then takes one DOWNLOADED per URI in whatever order they
     * arrive.
     */
    private void download(String... uris) {
        for (String uri : uris) {
            send("DOWNLOAD", uri);
        } // for
        for (String uri : uris) {
            host.await("com.zaltero.evie.AudioCache.broadcast.DOWNLOADED");
        } // for
    }

    private JSONObject savedFile(String filename) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.application.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadStoresFilesAndReportsHtmlAsError() throws Exception {
        download(base + "a.mp3", base + "b.mp3");
        assertArrayEquals("/a.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(cache.getItemPath(base + "a.mp3")).toPath()));
        assertArrayEquals("/b.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(cache.getItemPath(base + "b.mp3")).toPath()));
        assertTrue(cache.isCached(base + "a.mp3") && cache.isCached(base + "b.mp3"));
        // The service is expected to drop its foreground state once the downloads are done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", base + "page.html");
        Intent error = host.await("com.zaltero.evie.AudioCache.broadcast.ERROR");
        // page.html is served as text/html, and the error text is expected to name that type.
        assertTrue(error.getStringExtra("com.zaltero.evie.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getItem(base + "page.html").state);
        assertFalse(new File(cache.getItemPath(base + "page.html")).exists());

        // missing.mp3 gets a 404, which is expected to surface as an ERROR naming the status and
        // leave the item uncached.
        send("DOWNLOAD", base + "missing.mp3");
        assertTrue(host.await("com.zaltero.evie.AudioCache.broadcast.ERROR").getStringExtra("com.zaltero.evie.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isCached(base + "missing.mp3"));
    }

    @Test
    public void downloadOfCachedUriLeavesNoForeground() {
        download(base + "a.mp3");
        // A cached URI is not fetched again; its state stays READY and no foreground is left
        // behind.
        send("DOWNLOAD", base + "a.mp3");
        host.await("com.zaltero.evie.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(CacheItem.State.READY, cache.getItem(base + "a.mp3").state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() {
        download(base + "a.mp3");
        String path = cache.getItemPath(base + "a.mp3");
        send("DELETE", base + "a.mp3");
        // DELETED carries the path of the removed file in TO_PATH.
        assertEquals(path, host.await("com.zaltero.evie.AudioCache.broadcast.DELETED").getStringExtra("com.zaltero.evie.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(base + "a.mp3"));

        // The service may end before a delete finishes.
        download(base + "b.mp3");
        // deleteCached reports the delete as started; destroying the service right after must not
        // lose its DELETED broadcast.
        assertTrue(cache.deleteCached(base + "b.mp3"));
        host.stopAll();
        host.await("com.zaltero.evie.AudioCache.broadcast.DELETED");
    }

    @Test
    public void progressShowsAndStoppingDownloaderCancels() {
        send("DOWNLOAD", base + "slow.mp3");
        host.await("com.zaltero.evie.AudioCache.broadcast.DOWNLOADING");
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows the first half of slow.mp3 against the full length
        // sent by the server.
        host.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == SONG.length
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 2 * SONG.length;
        });
        // The stop is queued and acted on by the next runUntil pass, which destroys the downloader
        // while its read is stalled.
        host.application.stopService(new Intent(host.application, FileDownloader.class));
        host.runUntil(() -> true);
        // Only after the destroy is the rest of the body let through, so the loop sees the flag
        // and the item ends CANCELLED with no file left.
        release.countDown();
        host.runUntil(() -> cache.getItem(base + "slow.mp3").state == CacheItem.State.CANCELLED);
        assertFalse(new File(cache.getItemPath(base + "slow.mp3")).exists());
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        CacheCallbacks client = host.bind(AudioCacheService.class);
        // Any name works as a key here; setting a state also sends STATUS_CHANGE naming the item
        // in FILE.
        client.setItemState("x", CacheItem.State.QUEUED);
        client.setItemFlag("x", true);
        client.setItemProgress("x", 40);
        assertTrue(client.hasItem("x") && client.isCached("x"));
        assertEquals(CacheItem.State.QUEUED, client.getItem("x").state);
        assertEquals(40, client.getItem("x").progress);
        assertEquals("x", host.await("com.zaltero.evie.AudioCache.broadcast.STATUS_CHANGE").getStringExtra("com.zaltero.evie.extra.FILE"));

        // requestDownload starts a real fetch, awaited as DOWNLOADED before the file is checked.
        assertTrue(client.requestDownload(base + "a.mp3"));
        host.await("com.zaltero.evie.AudioCache.broadcast.DOWNLOADED");
        assertTrue(new File(client.getItemPath(base + "a.mp3")).exists());
        assertTrue(client.deleteCached(base + "a.mp3"));
        host.await("com.zaltero.evie.AudioCache.broadcast.DELETED");
    }

    @Test
    public void saveCacheWritesItsItems() throws Exception {
        cache.switchToFile("saved", false);
        download(base + "a.mp3", base + "b.mp3");
        host.send("SAVE_CACHE", "FILENAME", "backup");
        // Downloads into "saved" may send their own SAVED broadcasts, so the loop discards every
        // SAVED until one names backup.
        while (!"backup".equals(host.await("com.zaltero.evie.AudioCache.broadcast.SAVED").getStringExtra("com.zaltero.evie.extra.FILENAME"))) {
        } // while
        JSONObject saved = savedFile("backup");
        // backup holds exactly the two downloaded items, with the same paths and cached flags as
        // the service.
        assertEquals(2, saved.length());
        assertEquals(cache.getItemPath(base + "b.mp3"), saved.getJSONObject(base + "b.mp3").getString("path"));
        assertTrue(saved.getJSONObject(base + "a.mp3").getBoolean("cached"));
    }

    @Test
    public void switchingFreshServiceLoadsSavedFile() throws Exception {
        cache.switchToFile("songs", false);
        download(base + "a.mp3", base + "b.mp3");
        // The SAVED awaited here means songs is on disk before the service is destroyed.
        host.await("com.zaltero.evie.AudioCache.broadcast.SAVED");
        String path = cache.getItemPath(base + "a.mp3");
        host.stopAll();
        // Clearing the registered map makes the fresh service read songs from disk instead of
        // reusing it.
        AudioCacheService.registerCache("songs", null);

        AudioCacheService fresh = host.bind(AudioCacheService.class);
        // Drops earlier broadcasts so the LOADED awaited next comes from this switch.
        host.broadcasts.clear();
        fresh.switchToFile("songs", false);
        assertEquals("songs", host.await("com.zaltero.evie.AudioCache.broadcast.LOADED").getStringExtra("com.zaltero.evie.extra.FILENAME"));
        assertTrue(fresh.isCached(base + "a.mp3") && fresh.isCached(base + "b.mp3"));
        assertEquals(path, fresh.getItemPath(base + "a.mp3"));

        Files.write(host.application.getFileStreamPath("corrupt").toPath(), SONG);
        // missing has no file and corrupt holds plain text rather than JSON; each is expected to
        // end in the service's ERROR.
        for (String filename : new String[] {"missing", "corrupt"}) {
            host.send("LOAD_CACHE", "FILENAME", filename);
            host.await("com.zaltero.evie.AudioCache.broadcast.ERROR");
        } // for

        // A load of a file that is not current is dropped, and a later load of it still runs.
        Files.copy(host.application.getFileStreamPath("songs").toPath(), host.application.getFileStreamPath("copy").toPath());
        // The loader's own LOADED is watched because the service is expected to drop this load,
        // copy not being its current file.
        host.listen("com.zaltero.evie.AudioCacheLoader.broadcast.LOADED");
        host.send("LOAD_CACHE", "FILENAME", "copy");
        host.await("com.zaltero.evie.AudioCacheLoader.broadcast.LOADED");
        fresh.switchToFile("copy", false);
        host.send("LOAD_CACHE", "FILENAME", "copy");
        assertEquals("copy", host.await("com.zaltero.evie.AudioCache.broadcast.LOADED").getStringExtra("com.zaltero.evie.extra.FILENAME"));
    }

    @Test
    public void mergeTakesInSavedFileAndDeletesIt() {
        cache.switchToFile("other", false);
        download(base + "b.mp3");
        host.await("com.zaltero.evie.AudioCache.broadcast.SAVED");
        cache.switchToFile("main", false);
        download(base + "a.mp3");
        assertFalse(cache.hasItem(base + "b.mp3"));

        // Goes straight to the loader with MERGE_AND_DELETE set; the service is expected to fold
        // other's items into main and delete the file.
        Intent merge = new Intent(host.application, AudioCacheLoader.class)
                .putExtra("com.zaltero.evie.extra.FILENAME", "other")
                .putExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", true);
        host.application.startService(merge);
        assertEquals("other", host.await("com.zaltero.evie.AudioCache.broadcast.LOADED").getStringExtra("com.zaltero.evie.extra.FILENAME"));
        assertTrue(cache.isCached(base + "a.mp3") && cache.isCached(base + "b.mp3"));
        host.runUntil(() -> !host.application.getFileStreamPath("other").exists());

        host.listen("com.zaltero.evie.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // other is gone now, so the second merge ends in FILE_NOT_FOUND, and the broadcast still
        // carries MERGE_AND_DELETE as true.
        host.application.startService(merge);
        assertTrue(host.await("com.zaltero.evie.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                .getBooleanExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", false));
    }

    @Test
    public void downloadForEarlierCacheIsWrittenToItsFile() throws Exception {
        cache.switchToFile("first", false);
        send("DOWNLOAD", base + "slow.mp3");
        host.await("com.zaltero.evie.AudioCache.broadcast.DOWNLOADING");
        // Switching while slow.mp3 is stalled leaves the download tied to first; after release its
        // result is expected in first's saved file and not in second's map.
        cache.switchToFile("second", false);
        release.countDown();
        assertEquals(base + "slow.mp3", host.await("com.zaltero.evie.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.zaltero.evie.extra.FROM_URI"));
        assertTrue(savedFile("first").getJSONObject(base + "slow.mp3").getBoolean("cached"));
        assertFalse(cache.hasItem(base + "slow.mp3"));
    }
}
