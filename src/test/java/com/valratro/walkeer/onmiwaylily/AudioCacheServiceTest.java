/*
 * Runs AudioCacheService under Robolectric against a local HttpServer and checks its downloads,
 * deletes, cache files and size limit through the broadcasts it sends. The recorder turns each
 * broadcast into a short event string, such as "DOWNLOADED <uri>", and the tests assert on that
 * list after each host.run(). Requests to paths under /held send half the track and then wait on
 * the release latch, so a test can cancel, switch files or break the target path while a download
 * is in progress. tearDown opens that latch, so no server thread is left waiting.
 */
package com.valratro.walkeer.onmiwaylily;

import static com.valratro.walkeer.onmiwaylily.AudioCacheService.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** AudioCacheService's jobs, driven by its intents and LocalBinder; ServiceHost runs the services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The fixed seed makes every run serve the same 20000 bytes, and the downloaded file is
     * compared against them byte for byte.
     */
    private static final byte[] TRACK = new byte[20000];
    static {
        new Random(1).nextBytes(TRACK);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * partSent opens once a held response has flushed its first part, and release lets that
     * response send the rest. Both latches are single-use, so a test can hold only one download.
     */
    private final CountDownLatch partSent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * A cached pool lets a held response block one thread while the server still answers other
     * requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService cache;

    /** Records the service's broadcasts, and what the notification shows at each download PROGRESS. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For the downloader's progress action the event is the notification's progress and
            // maximum at that moment, written as "PROGRESS n/max". This lets a test check that the
            // notification follows the bytes.
            if (action.contains("FileDownloader")) {
                Bundle shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification).extras;
                events.add("PROGRESS " + shown.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + shown.getInt(Notification.EXTRA_PROGRESS_MAX));
                return;
            }
            // Any other event is the action's last dotted segment followed by whichever of the
            // five extras are set, in this fixed order. For example, a broadcast with only
            // ERROR_MESSAGE set gives "ERROR <message>".
            StringBuilder event = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
            for (String key : new String[] {FROM_URI, FILENAME, FILE, EXTRA_STATUS, ERROR_MESSAGE}) {
                if (intent.getStringExtra(key) != null) event.append(' ').append(intent.getStringExtra(key));
            }
            events.add(event.toString());
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and uri() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
        host = new ServiceHost();
        cache = bind();
        IntentFilter filter = new IntentFilter("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_STATUS_CHANGE,
                BROADCAST_CANCELLED, BROADCAST_ERROR}) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Frees a held response before the server stops, so its thread does not sit out the
        // 20-second wait.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        cache.onDestroy(); // takes its receivers off the shared LocalBroadcastManager
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Three kinds of reply: a path ending in .html gets an HTML page, a path under /missing
        // gets a 404 with no body, and any other path gets the track as audio/mpeg with its full
        // length declared.
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
        } else if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream body = exchange.getResponseBody();
            // Under /held only the first 10000 bytes go out at first. The declared length stays
            // 20000, so the client keeps reading until the rest arrives.
            int part = path.startsWith("/held") ? 10000 : TRACK.length;
            body.write(TRACK, 0, part);
            if (part < TRACK.length) { // the rest only once the test releases it
                body.flush();
                partSent.countDown();
                try {
                    release.await(20, SECONDS);
                } catch (InterruptedException ex) {
                    // The interrupt comes from executor.shutdownNow(), and the exchange is left
                    // unfinished.
                    return;
                }
                body.write(TRACK, part, TRACK.length - part);
            }
        }
        exchange.close();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a service command with a single extra; callers chain further putExtra calls onto it.
     */
    private Intent command(String action, String key, String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(key, value);
    }

    /** Starts and binds the service as a player page does; the service comes from its LocalBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // An array lets the anonymous connection store the service. It is filled once host.run()
        // has let the binding complete, which is why run() comes before the return.
        AudioCacheService[] bound = {null};
        Intent start = new Intent(START, null, app, AudioCacheService.class);
        app.startService(start);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a LocalBinder, so the test holds the running service itself and
                // calls its methods directly.
                bound[0] = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
        return bound[0];
    }

    private PendingIntent autoplay(String action) {
        // A broadcast PendingIntent for the service to fire when autoplay is requested.
        // broadcastSent later looks for its action.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean broadcastSent(String action) {
        // Searches the app-wide broadcasts that Robolectric keeps, not the local ones the recorder
        // sees.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /** Starts a download that sends part of the body and waits till the part file has it. */
    private File startHeldDownload(Intent download) throws InterruptedException {
        app.startService(download);
        host.run(false); // the download runs on in its worker
        assertTrue(partSent.await(20, SECONDS));
        // Until the download finishes, its data is written to the target path with ".part"
        // appended.
        File part = new File(cache.getFilePath(download.getStringExtra(FROM_URI)) + ".part");
        // Polls for up to 20 seconds in 10 ms steps, because the worker may not have written the
        // flushed bytes yet.
        for (int i = 0; i < 2000 && part.length() == 0; i++) Thread.sleep(10);
        assertTrue(part.length() > 0);
        return part;
    }

    @Test
    public void downloadsOnceThenFindsItInTheCacheAndLeavesTheForeground() throws IOException {
        String uri = uri("/music/song.mp3");
        app.startService(command(DOWNLOAD, FROM_URI, uri).putExtra(AUTOPLAY, true)
                .putExtra(AUTOPLAY_INTENT, autoplay("test.PLAY")));
        host.run();
        String seen = String.join("\n", events);
        // The joined events serve as the failure message, so a failing assertion shows every
        // broadcast.
        assertTrue(seen, events.contains("DOWNLOADING " + uri) && events.contains("DOWNLOADED " + uri));
        // Needs at least one progress event with a non-zero count against the full 20000-byte
        // maximum.
        assertTrue(seen, seen.matches("(?s).*PROGRESS [1-9]\\d*/20000.*"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(cache.isCached(uri));
        assertTrue(broadcastSent("test.PLAY"));

        events.clear();
        // A second request for the same uri must be answered from the cache without a new
        // download. Afterwards the service must be out of the foreground and have no notification
        // left.
        app.startService(command(DOWNLOAD, FROM_URI, uri));
        host.run();
        assertTrue(events.toString(), events.contains("ALREADY_IN_CACHE " + uri));
        assertFalse(events.contains("DOWNLOADING " + uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void refusedDownloadsEndInErrorWithTheirMessageAndNoFile() {
        // One download is refused for its content type and one for its HTTP status. Neither may
        // leave the file or its part behind.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = uri(path);
            app.startService(command(DOWNLOAD, FROM_URI, uri));
            host.run();
            assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        }
        assertTrue(events.toString(), events.contains("ERROR Unacceptable content type text/html; charset=utf-8"));
        assertTrue(events.toString(), events.contains("ERROR HTTP 404 Not Found"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsPart() throws InterruptedException {
        String uri = uri("/held/song.mp3");
        File part = startHeldDownload(command(DOWNLOAD, FROM_URI, uri));
        cache.cancelDownload(uri);
        host.run(false); // the CANCEL reaches the downloader while it waits for the rest
        release.countDown();
        host.run();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        // The part file must be gone even though the server sent the rest of the body after the
        // cancel.
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedFile() {
        String uri = uri("/song.mp3");
        app.startService(command(DOWNLOAD, FROM_URI, uri));
        host.run();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        app.startService(command(DELETE, FROM_URI, uri));
        host.run();
        assertFalse(file.exists());
        assertTrue(events.contains("DELETED " + uri));
        assertFalse(cache.isCached(uri));
        assertFalse(cache.deleteCache(uri));
    }

    @Test
    public void savedCacheComesBackInAFreshService() {
        String uri = uri("/song.mp3");
        cache.switchFile("saved.cache");
        host.run();
        cache.setState(uri, CacheItem.State.DOWNLOADED);
        cache.setMarked(uri, true);
        for (int i = 0; i < 2; i++) { // the second finds nothing changed
            // With an empty filename and ONLY_IF_CHANGED, the current file saved.cache is expected
            // to be written on the first pass and skipped on the second, hence the count of 1.
            app.startService(command(SAVE_CACHE, FILENAME, "").putExtra(ONLY_IF_CHANGED, true));
            host.run();
        }
        assertEquals(1, Collections.frequency(events, "SAVED saved.cache"));
        // Without ONLY_IF_CHANGED the file is saved even though nothing changed.
        app.startService(command(SAVE_CACHE, FILENAME, "saved.cache"));
        host.run();
        assertEquals(2, Collections.frequency(events, "SAVED saved.cache"));

        cache.onDestroy(); // the process ends, and with it the static registry of maps
        // Drops the in-memory map for this name, so only the saved file can bring the entry back.
        AudioCacheService.registerMap("saved.cache", null);
        host = new ServiceHost();
        cache = bind();
        app.startService(command(LOAD_CACHE, FILENAME, "saved.cache"));
        host.run(); // the loaded file becomes the current one
        assertTrue(events.contains("LOADED saved.cache"));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
    }

    @Test
    public void switchesFilesAndMergesAnotherSavedFileOnce() {
        String one = uri("/one.mp3"), two = uri("/two.mp3");
        cache.switchFile("first.cache");
        host.run();
        cache.setState(one, CacheItem.State.DOWNLOADED);
        cache.switchFile("second.cache");
        host.run();
        // Each file keeps its own entries, so after a switch the other file's uri is absent until
        // that file is current again.
        assertFalse(cache.hasEntry(one));
        cache.setState(two, CacheItem.State.DOWNLOADED);
        cache.switchFile("first.cache");
        host.run();
        assertTrue(cache.hasEntry(one));
        assertFalse(cache.hasEntry(two));

        // The merge adds second.cache's entries to the current file and then removes second.cache
        // from disk. It also sets the notfound_ flag in shared preferences, and a second merge of
        // that name queues no service command.
        cache.loadAndMerge("second.cache");
        host.run();
        assertTrue(events.contains("LOADED second.cache"));
        assertTrue(cache.hasEntry(one) && cache.hasEntry(two));
        assertFalse(app.getFileStreamPath("second.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_second.cache", false));
        cache.loadAndMerge("second.cache");
        // No host.run() is needed here, because the check is that nothing was queued.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsSavedInItsOwnFileAndAutoplays() throws Exception {
        String uri = uri("/held/song.mp3");
        cache.switchFile("before.cache");
        host.run();
        startHeldDownload(command(DOWNLOAD, FROM_URI, uri).putExtra(AUTOPLAY, true)
                .putExtra(AUTOPLAY_INTENT, autoplay("test.AUTOPLAY")));
        // The switch happens while the download is held, so its result must go to before.cache and
        // not to the file now current.
        cache.switchFile("after.cache");
        release.countDown();
        host.run();
        assertTrue(events.toString(), events.contains("DOWNLOADED " + uri));
        assertTrue(broadcastSent("test.AUTOPLAY"));
        assertFalse(cache.hasEntry(uri));
        // A separate map reads before.cache from disk to show what that file holds.
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.read(app, "before.cache");
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFailingAfterASwitchStillLeavesTheForeground() throws Exception {
        String uri = uri("/held/song.mp3");
        cache.switchFile("before.cache");
        host.run();
        startHeldDownload(command(DOWNLOAD, FROM_URI, uri));
        File file = new File(cache.getFilePath(uri));
        cache.switchFile("after.cache");
        file.mkdirs(); // the finished part cannot be renamed onto a directory
        release.countDown();
        host.run();
        assertFalse(events.toString(), events.contains("DOWNLOADED " + uri));
        assertFalse(new File(file.getPath() + ".part").exists()); // removed by the downloader's error
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void markingPastTheSizeLimitDeletesTheEarliestFileAndReportsIt() throws IOException {
        // The map is registered under the name first, and the switch then makes it current.
        AudioCacheService.registerMap("small.cache", new AudioCacheMap(1, null));
        cache.switchFile("small.cache");
        String[] uris = {uri("/a.mp3"), uri("/b.mp3"), uri("/c.mp3"), uri("/d.mp3")};
        File[] files = new File[uris.length];
        new File(cache.getCacheDirectory()).mkdirs();
        for (int i = 0; i < uris.length; i++) {
            files[i] = new File(cache.getFilePath(uris[i]));
            // Each file is 400 KB and is written straight into the cache directory, so no download
            // is needed.
            Files.write(files[i].toPath(), new byte[400 * 1024]);
        }
        for (int i = 0; i < 3; i++) cache.setMarked(uris[i], true); // 1200 KB of 1 MB: a goes
        host.run();
        // The earliest marked uri is removed: its file and its entry both go, and a DELETED
        // broadcast names it.
        assertFalse(files[0].exists());
        assertFalse(cache.isCached(uris[0]));
        assertTrue(cache.isCached(uris[1]) && files[1].exists());
        assertTrue(events.toString(), events.contains("DELETED " + uris[0]));

        files[1].delete();
        new File(files[1], "x").mkdirs(); // b is now a directory that cannot be deleted
        // Marking d brings three 400 KB entries again, so the limit is passed once more and b is
        // now the earliest. Its file stays, but its entry must go, and an ERROR carrying the
        // unable_to_delete_file message is expected.
        cache.setMarked(uris[3], true);
        host.run();
        assertFalse(cache.isCached(uris[1]));
        assertTrue(events.toString(), events.contains("ERROR " + uris[1] + " "
                + app.getString(R.string.unable_to_delete_file, files[1].getPath())));
    }
}
