/*
 * Runs one set of checks against four PlaylistManager classes, found by name, and calls their
 * static methods by reflection. The constructor takes each class's reader method names in a fixed
 * order and reads the action prefix from the class. setUp clears the static playlists and
 * registers a receiver that records each local broadcast as a short line. run starts intents,
 * calls host.run() and returns the recorded lines, which the tests compare with expected lists.
 * cancelWhileRunning pauses a service's worker looper so that a CANCEL reaches the service before
 * the job is taken up.
 */
package com.valratro.walkeer.onmiwaylily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The four PlaylistManagers' jobs, each driven by the manager's own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key read or written here is this prefix plus a name, such as STATUS or FILENAME.
     */
    private static final String X = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.";

    /** Manager id, then its status readers: the status, loading-or-expanding, saving-or-expanding. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The reader names differ between classes, so a test calls readers[i] and never a name
        // directly.
        return Arrays.asList(new Object[][] {
                {"1608350950_4573634f28", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"1608351515_2ef8f82613", "getStatus", "isLoading", "isSavingOrExpanding"},
                {"1608351820_6aaffc6e43", "getStatus", "isBusyLoading", "isBusySaving"},
                {"1608351974_c707c0458e", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<?> type;
    private final String[] readers;
    private final String prefix;
    /**
     * Lines pile up here until run() returns them and clears the list.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS"), id = intent.getStringExtra(X + "PLAYLIST_ID");
            // Ten is the length of "broadcast.", so stripping the prefix plus ten leaves a name
            // such as PLAYLIST_LOADED. The status and id are then appended when present, for
            // example "PLAYLIST_LOADED pl".
            events.add(intent.getAction().substring(prefix.length() + 10)
                    + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
        }
    };
    private ServiceHost host;

    public PlaylistManagerTest(String id, String status, String loading, String saving) throws Exception {
        type = Class.forName("com.valratro.walkeer.onmiwaylily.Audioplayer_" + id + "_PlaylistManager");
        // isExpanding has the same name in every class, so it is added here instead of being
        // listed in managers().
        readers = new String[] {status, "isExpanding", loading, saving};
        // The prefix builds the action names and the preferences file name, so it must be read
        // before setUp runs.
        prefix = (String) call("getActionPrefix");
    }

    @Before
    public void setUp() throws Exception {
        // The cast makes null a single argument. Without it, varargs would take null as the whole
        // array and invoke the method with no arguments.
        call("setCurrentPlaylist", (Playlist) null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // The receiver is unregistered in tearDown, so receivers from earlier tests do not also
        // record broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Object call(String name, Object... args) throws Exception {
        // The first declared method with a matching name is invoked, whatever its parameters. The
        // null target means it must be static.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private Intent intent(String action, String filename) {
        // An explicit class makes startService reach this manager. The action is the prefix plus
        // "action." and a name.
        return new Intent(prefix + "action." + action).setClass(app, type).putExtra(X + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Every manager is given the first page's arrays. SAVE_AFTER_EXPANDING is what adds the
        // PLAYLIST_SAVED line in the expand test.
        return intent("EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.audioplayer_1608351515_2ef8f82613_files)
                .putExtra(X + "TITLES_RES_ID", R.array.audioplayer_1608351515_2ef8f82613_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1608351515_2ef8f82613_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audioplayer_1608351515_2ef8f82613_track_types);
    }

    /** Starts the intents, runs them and returns the broadcasts that followed. */
    private String run(Intent... intents) {
        for (Intent intent : intents) app.startService(intent);
        host.run();
        // The list prints as "[A, B]", so the expected strings spell out the broadcasts in the
        // order they came.
        String result = events.toString();
        events.clear();
        return result;
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrentAndTellsAudioService() throws Exception {
        Playlist saved = PlaylistTest.sample();
        new Playlist.PlaylistLoader(saved).save(app, "p.json");
        // The broadcast carries the id of the sample playlist, "pl".
        assertEquals("[PLAYLIST_LOADED pl]", run((Intent) call("createLoadIntent", app, "p.json")));
        assertEquals(PlaylistTest.dump(saved), PlaylistTest.dump(current()));
        // AudioService must hold the same instance, not an equal copy.
        assertSame(current(), AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, call(readers[0], app));
    }

    @Test
    public void loadOfAStaleMissingBrokenOrUnnamedFileLoadsNothing() throws Exception {
        new Playlist.PlaylistLoader(PlaylistTest.sample()).save(app, "p.json");
        // The file is made 120000 ms old, twice the 60000 ms MAX_AGE_MILLISECS given to the first
        // load, so that load gives STALE.
        app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 120000);
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes("UTF-8"));
        // Four starts give four lines in order. The missing file gives NOT_FOUND, the unreadable
        // one ERROR_LOADING, and the empty file name only an ERROR broadcast.
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, "
                        + "PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_LOADING]",
                run(intent("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L),
                        intent("LOAD", "none.json"), intent("LOAD", "broken.json"), intent("LOAD", "")));
        assertNull(current());
        assertNull(AudioService.getPlaylist());
    }

    @Test
    public void expandBuildsFromTheArraysThenSavesWhatALoadGivesBack() throws Exception {
        // The expanded playlist keeps the id of the current one, which shows up as pl in the
        // broadcast.
        call("setCurrentPlaylist", new Playlist("pl", "Walk"));
        assertEquals("[PLAYLIST_EXPANDED pl, PLAYLIST_SAVED]", run(expand("x.json")));
        Playlist expanded = current();
        assertSame(expanded, AudioService.getPlaylist());
        AudioItem first = expanded.items.get(0);
        assertEquals("3 http://localhost:8000/morning/sunrise.mp3 Sunrise Morning walk, track 1 audio/mpeg",
                expanded.items.size() + " " + first.location + " " + first.title + " " + first.description
                        + " " + first.trackType);
        // Loading the saved file back and comparing dumps shows that the save wrote exactly what
        // the expand built.
        assertEquals("[PLAYLIST_LOADED pl]", run((Intent) call("createLoadIntent", app, "x.json")));
        assertEquals(PlaylistTest.dump(expanded), PlaylistTest.dump(current()));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        // With no current playlist the save fails, and nothing is written for the later load to
        // find.
        assertEquals("[ERROR ERROR_SAVING]", run(intent("SAVE", "s.json")));
        Playlist playlist = PlaylistTest.sample();
        call("setCurrentPlaylist", playlist);
        assertEquals("[PLAYLIST_SAVED]", run(intent("SAVE", "s.json")));
        // A loader created empty is filled by load and then answers getPlaylist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "s.json");
        assertEquals(PlaylistTest.dump(playlist), PlaylistTest.dump(loader.getPlaylist(app)));
    }

    @Test
    public void cancelEndsALoadOrExpandUnderWay() throws Exception {
        Playlist template = new Playlist("pl", "Walk");
        call("setCurrentPlaylist", template);
        new Playlist.PlaylistLoader(PlaylistTest.sample()).save(app, "p.json");
        assertEquals("ERROR CANCELLED_LOADING", cancelWhileRunning(intent("LOAD", "p.json")));
        assertEquals("ERROR CANCELLED_EXPANDING pl", cancelWhileRunning(expand("x.json")));
        // Neither the cancelled load nor the cancelled expand replaced the current playlist.
        assertSame(template, current());
    }

    /**
     * The job's and CANCEL's start commands both reach a fresh service (a cancel sticks to its
     * instance) before its worker, held paused, takes up the job; returns the first broadcast.
     */
    private String cancelWhileRunning(Intent job) throws Exception {
        host = new ServiceHost();
        IntentService service = (IntentService) host.service(type.asSubclass(IntentService.class));
        // mServiceLooper is a private field of IntentService, read by reflection. Pausing it keeps
        // the queued messages from being handled.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(service)).pause();
        // Distinct start ids, 1 and 2, tell the two commands apart.
        service.onStartCommand(job, 0, 1);
        service.onStartCommand(intent("CANCEL", null), 0, 2);
        // The regex drops the leading bracket and everything from the first comma or closing
        // bracket on. For example, "[ERROR CANCELLED_LOADING, X]" becomes "ERROR
        // CANCELLED_LOADING".
        String first = run().replaceAll("^\\[|[,\\]].*", "");
        shadowOf((Looper) field.get(service)).unPause();
        return first;
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() throws Exception {
        // With nothing stored yet, the status reader answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(readers[0], app));
        SharedPreferences prefs = app.getSharedPreferences(
                prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit writes synchronously, so the readers see the new value on the very next call.
            prefs.edit().putString("STATUS", s.name()).commit();
            boolean expanding = s == PlaylistStatus.EXPANDING;
            // isExpanding is true only for EXPANDING. The loading reader is also true for LOADING,
            // and the saving reader also for SAVING. For example, SAVING gives [SAVING, false,
            // false, true].
            assertEquals(Arrays.asList(s, expanding, expanding || s == PlaylistStatus.LOADING,
                            expanding || s == PlaylistStatus.SAVING),
                    Arrays.asList(call(readers[0], app), call(readers[1], app), call(readers[2], app),
                            call(readers[3], app)));
        }
    }
}
