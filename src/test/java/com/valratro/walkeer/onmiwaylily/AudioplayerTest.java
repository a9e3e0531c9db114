/*
 * Launches each player page listed in pages() by loading its Audioplayer subclass by name, against
 * a loopback HTTP server that answers /track.mp3 with the TRACK bytes and anything else with 404.
 * setUp clears the static current playlist of all three page managers, creates a fresh ServiceHost
 * and starts the server. Each test launches the page with launch or launchWith, clicks or
 * long-clicks rows, and calls host.run() before checking results. The controller field keeps the
 * last launched activity, which the first test uses to find, rewrite and relaunch over the saved
 * playlist file.
 */
package com.valratro.walkeer.onmiwaylily;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of each player page, launched as the launcher does, with ServiceHost running the services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * The cached file is compared with these bytes to show the download copied them unchanged.
     * They are not real audio, so play() registers media info for the player shadow.
     */
    private static final byte[] TRACK = "ID3 track bytes".getBytes(UTF_8);

    /**
     * The parameter is a simple class name. launch() resolves it in the test's package, and it
     * prefixes the playlist file, the cache map name and, lowercased, the resource array names.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][] {{"Audioplayer_1608351515_2ef8f82613"},
                {"Audioplayer_1608351820_6aaffc6e43"}, {"Audioplayer_1608351974_c707c0458e"}});
    }

    private final String name;
    private ServiceHost host;
    private HttpServer server;
    private ActivityController<? extends Audioplayer> controller;

    public AudioplayerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws IOException {
        // The current playlist is static and outlives a test, so all three are cleared, not just
        // this page's, so no launch starts from a playlist an earlier test left.
        Audioplayer_1608351515_2ef8f82613_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1608351820_6aaffc6e43_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1608351974_c707c0458e_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap(name + ".cache", null);
        host = new ServiceHost();
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/track.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The exact body length goes in the headers, and -1 on the 404 means the response
                // has no body.
                exchange.sendResponseHeaders(200, TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TRACK);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, and the next setUp binds a new one on another
        // port.
        server.stop(0);
    }

    @Test
    public void launchExpandsAndSavesThePlaylistThenLoadsItFromTheFile() throws Exception {
        // The expected rows come from the page's own resource arrays, which a launch with no saved
        // file expands into the playlist.
        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        assertRows(launch(), titles, descriptions);
        // The next run, in a new process, shows what the file holds.
        File file = controller.get().getFileStreamPath(name + ".playlist");
        String saved = new String(Files.readAllBytes(file.toPath()), UTF_8);
        // Only the first title changes in the file. If the relaunch showed the resource title
        // instead of "Saved", the page would have rebuilt the playlist rather than loaded the
        // file.
        Files.write(file.toPath(), saved.replace(titles[0], "Saved").getBytes(UTF_8));
        controller.pause().stop().destroy();
        // Without clearing the static playlist, the relaunch could show the playlist still in
        // memory and never read the changed file.
        controller.get().setCurrentPlaylist(null);
        titles[0] = "Saved";
        assertRows(launch(), titles, descriptions);
    }

    @Test
    public void tapDownloadsTheTrackThroughTheCacheAndPlaysIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created during the test is collected, so the test can prove that
        // exactly one player was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Audioplayer page = launchWith(url("/track.mp3"));
        String path = play(page, 0);
        assertArrayEquals(TRACK, Files.readAllBytes(Paths.get(path)));
        assertEquals(1, players.size());
        // The player is given the cached file path, not the URL, so playback reads the downloaded
        // copy.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        // "Track 0" is the title launchWith gives the item at index 0.
        assertEquals("Playing Track 0", page.status.getText().toString());
        ShadowService audio = shadowOf(host.service(AudioService.class));
        assertEquals("Track 0", audio.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // At the end of the track the service leaves the foreground and stops.
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertTrue(audio.isForegroundStopped());
        assertTrue(audio.isStoppedBySelf());
    }

    @Test
    public void trackThatCannotBeDownloadedShowsUnableToLoad() throws Exception {
        String missing = url("/missing.mp3");
        String track = url("/track.mp3");
        Audioplayer page = launchWith(missing, track);
        row(page, 0).performClick();
        host.run();
        // The first URL gets a 404 from the server, so the load fails.
        assertEquals("Unable to load " + missing, page.status.getText().toString());
        // The server does serve the second URL, but with external storage reported unmounted its
        // load shows the same failure message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        row(page, 1).performClick();
        host.run();
        assertEquals("Unable to load " + track, page.status.getText().toString());
    }

    @Test
    public void longPressShowsTheTrackInfoReadFromTheTrack() throws Exception {
        Audioplayer page = launch();
        AudioItem item = page.adapter.items.get(0);
        // The track is not downloaded, so the metadata is keyed by the item's location as given in
        // the resource arrays.
        ShadowMediaMetadataRetriever.addMetadata(item.location, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(item.location, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(item.location, METADATA_KEY_GENRE, "Genre");
        row(page, 0).performLongClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Getting track info", shadowOf(progress).getMessage().toString());
        // join waits for the info thread to finish. The main looper still has to run to deliver
        // its answer to the page.
        page.infoWorker.join();
        // Past the time-out too: the answer drops it.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertNull(shadowOf(page).getDialogById(3));
        // The message is the title, then each metadata value found, then the location, one per
        // line.
        assertInfo(item.title + "\nArtist\nAlbum\nGenre\n" + item.location);
    }

    @Test
    public void infoOfADownloadedTrackIsReadFromItsFile() throws Exception {
        String url = url("/track.mp3");
        Audioplayer page = launchWith(url);
        String path = play(page, 0);
        // After download, the metadata is read from the cached path. The expected text has no
        // album or genre lines, because values that were not added are left out, while the
        // location shown stays the URL.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        row(page, 0).performLongClick();
        page.infoWorker.join();
        ShadowLooper.idleMainLooper();
        assertInfo("Track 0\nArtist\n" + url);
    }

    @Test
    public void noAnswerInTimeShowsTitleAndLocationAndALateAnswerIsIgnored() throws Exception {
        Audioplayer page = launch();
        AudioItem item = page.adapter.items.get(0);
        ShadowMediaMetadataRetriever.addMetadata(item.location, METADATA_KEY_ARTIST, "Artist");
        Thread worker;
        // The worker's answer waits for the main queue's lock until the time-out has run.
        synchronized (Looper.getMainLooper().getQueue()) {
            row(page, 0).performLongClick();
            worker = page.infoWorker;
            // Polls in 1 ms sleeps and fails after 10000 of them, roughly ten seconds, if the
            // worker never reaches BLOCKED.
            for (int waited = 0; worker.getState() != Thread.State.BLOCKED; waited++) {
                assertTrue(waited < 10000);
                Thread.sleep(1);
            }
            ShadowLooper.idleMainLooper(10, SECONDS);
            // Only the time-out has run by now, so the dialog has just the title and the location.
            assertInfo(item.title + "\n" + item.location);
        }
        worker.join();
        ShadowLooper.idleMainLooper();
        // The late answer has now been handled, yet the dialog still shows what the time-out put
        // there.
        assertInfo(item.title + "\n" + item.location);
    }

    @Test
    public void retrieverFailureShowsTheToastAndDropsTheTimeOut() throws Exception {
        Audioplayer page = launch();
        // The exception is keyed by the data source of the item's location, so the retriever
        // throws when the worker reads that track.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(page.adapter.items.get(0).location), new IllegalArgumentException());
        row(page, 0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        page.infoWorker.join();
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getDialogById(3));
        // No dialog after it: the time-out is dropped.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private Audioplayer launch() throws ClassNotFoundException {
        controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Audioplayer.class)).setup();
        host.run();
        return controller.get();
    }

    /** Launches the page over a saved playlist of tracks at these urls. */
    private Audioplayer launchWith(String... urls) throws Exception {
        // The playlist gets this page's name, and each item gets index i, the title "Track i" and
        // the given URL.
        Playlist playlist = new Playlist(name, "Test");
        for (int i = 0; i < urls.length; i++) {
            playlist.items.add(new AudioItem(i, i + 1, "Track " + i, "", urls[i], "audio/mpeg"));
        }
        // It is saved under the same file name that the first test shows a launch writing and then
        // reading back.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), name + ".playlist");
        return launch();
    }

    /** Taps the row, its file being playable media; returns the file's path. */
    private String play(Audioplayer page, int position) {
        // The cache service's path for the item's URL is where the download is expected to land.
        String path = page.cacheService.getFilePath(page.adapter.items.get(position).location);
        // The media info must be registered before the tap, because the player shadow only
        // prepares sources it knows about. The 60000 is the duration in ms and the 0 is the
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(page, position).performClick();
        host.run();
        return path;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String[] array(String kind) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // For example, the page Audioplayer_1608351515_2ef8f82613 with kind "titles" looks up the
        // array audioplayer_1608351515_2ef8f82613_titles.
        return resources.getStringArray(resources.getIdentifier(
                name.toLowerCase() + "_" + kind, "array", "com.valratro.walkeer.onmiwaylily"));
    }

    private static View row(Audioplayer page, int position) {
        // Rows are found by their child position in the tracks view, so a row only exists here
        // once it has been laid out.
        return page.tracks.getChildAt(position);
    }

    private static void assertRows(Audioplayer page, String[] titles, String[] descriptions) {
        // The count is checked first, so the loop never asks for a row past the end.
        assertEquals(titles.length, page.tracks.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(page, i).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(page, i).findViewById(android.R.id.text2)).getText().toString());
        }
    }

    private static void assertInfo(String text) {
        // The cast fails if the progress dialog is still the latest dialog, which also shows that
        // it has been replaced.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track info", shadowOf(dialog).getTitle().toString());
        assertEquals(text, shadowOf(dialog).getMessage().toString());
    }
}
