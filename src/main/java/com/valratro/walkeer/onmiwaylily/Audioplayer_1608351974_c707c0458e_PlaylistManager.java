/*
 * Runs playlist loading, resource-based expansion and saving one request at a time on a background
 * worker thread, and reports each outcome as a local broadcast. The most recent loaded or expanded
 * playlist is kept in a static field that other classes read and replace through the package-level
 * accessors. Progress is tracked as a status that is held in memory and also committed to private
 * shared preferences, where the static helpers read it without a service instance. Cancellation
 * arrives on the main thread through onStartCommand and reaches the worker through volatile
 * fields: a flag, the current loader and the current expander. AudioService is told about each
 * playlist that is loaded or expanded.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread.
 * Receives Intents with actions:
 * PlaylistManager.action.LOAD             Load a playlist from a file.
 * PlaylistManager.action.EXPAND           Expand the current playlist from string array resources.
 * PlaylistManager.action.SAVE             Save the current playlist to a file.
 * PlaylistManager.action.CANCEL           Cancel loading or expanding.
 * Results are sent as local broadcasts with actions:
 * PlaylistManager.broadcast.PLAYLIST_LOADED
 * PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * PlaylistManager.broadcast.PLAYLIST_SAVED
 * PlaylistManager.broadcast.ERROR
 */
public class Audioplayer_1608351974_c707c0458e_PlaylistManager extends IntentService {
    /**
     * Shared by the action names and the broadcast names; the extras use their own prefix below,
     * so senders and receivers must use these exact keys.
     */
    private static final String ACTION_PREFIX = "com.valratro.walkeer.onmiwaylily.Audioplayer_1608351974_c707c0458e.PlaylistManager.";
    private static final String ACTION_LOAD =    ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND =  ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE =    ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL =  ACTION_PREFIX+"action.CANCEL";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing here clears
     * it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelRequested;
    private final static String PREFS_NAME =                        "com.valratro.walkeer.onmiwaylily.Audioplayer_1608351974_c707c0458e.PlaylistManager";
    private final static String PREF_STATUS =                       "STATUS";
    private final static String RESPONSE_PREFIX =                   ACTION_PREFIX + "broadcast.";
    private final static String RESPONSE_ERROR =                    RESPONSE_PREFIX + "ERROR";
    private final static String RESPONSE_PLAYLIST_LOADED =          RESPONSE_PREFIX + "PLAYLIST_LOADED";
    private final static String RESPONSE_PLAYLIST_NOT_LOADED =      RESPONSE_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String RESPONSE_PLAYLIST_EXPANDED =        RESPONSE_PREFIX + "PLAYLIST_EXPANDED";
    private final static String RESPONSE_PLAYLIST_SAVED =           RESPONSE_PREFIX + "PLAYLIST_SAVED";
    private final static String EXTRA_PREFIX =                      "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.";
    private final static String EXTRA_STATUS =                      EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_FILENAME =                    EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_PLAYLIST_ID =                 EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_TITLES_RESOURCE_ID =          EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RESOURCE_ID =    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_FILES_RESOURCE_ID =           EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RESOURCE_ID =     EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECONDS =        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // One day
    private final static long DEFAULT_MAX_AGE_MILLISECONDS =        86400000L;
    /**
     * Used both for loading and, after savePlaylist replaces it, for saving. This is why the
     * cancel paths check for SAVING before they mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * the accessors below.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written by setStatus. The copy in preferences is what readStatus
     * returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static void setCurrentPlaylist(Playlist playlist_) { playlist = playlist_; }
    static Playlist getCurrentPlaylist() { return playlist; }
    public static String getActionPrefix() { return ACTION_PREFIX; }

   /**
    * The name is passed to IntentService, which uses it to name its worker thread.
    */
   public Audioplayer_1608351974_c707c0458e_PlaylistManager() {
        super("Audioplayer_1608351974_c707c0458e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Send info more locally.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Marking the loader's state is the only way to cancel it here. The worker sees this
            // later through loader.isCancelled().
            if (loader != null && (loader.isStarted() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles cancellation before the request is queued for onHandleIntent().
     *
     * @param intent    an Intent of the flavour expected by onHandleIntent()
     * @param flags
     * @param startId
     *
     * @return super.onStartCommand()
     */
    @Override
    public int onStartCommand (Intent intent,
                               int flags,
                               int startId)
    {
        // Runs on the main thread while the worker may be busy, so a CANCEL can take effect during
        // a long load or expand instead of waiting its turn in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // A loader that is only saving is left to finish, as in onDestroy.
                if (loader != null && status != PlaylistStatus.SAVING) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping leads to onDestroy, which cancels whatever is still started or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is handed on to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes a LOAD, EXPAND or SAVE request on the worker thread and broadcasts the outcome.
     *
     * @param intent an Intent with one of the ACTION_ actions above
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each call handles one request to the end before the next queued intent is taken, so only
        // one load, expand or save runs at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a limit of one day. createLoadIntent sends 0, which
                // accepts a playlist of any age.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMs);
                    // A load that finished is still reported as cancelled if any of three signals
                    // was raised while it ran: the flag, the loader's state or an expander
                    // cancelled earlier.
                    if (!cancelRequested
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(RESPONSE_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            playlist = loaded;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(responseIntent);
                        } else {
                            // LOAD ERROR
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(RESPONSE_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, also when the loader failed without throwing.
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                    } else {
                        // A cancelled load is reported as ERROR, not as NOT_LOADED, with status
                        // CANCELLED_LOADING in the extra.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist. The local variable below
                // shadows the static field, so the field is named in full where it is replaced.
                Playlist template = Audioplayer_1608351974_c707c0458e_PlaylistManager.playlist;
                Playlist playlist = null;
                final String playlistId = template != null ? template.id : null;
                if (template != null) {
                    // A missing extra gives 0.
                    final int titlesRID =       intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsRID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int filesRID =        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int trackTypesRID =   intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename =     intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename does not, but
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before it runs, so onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(template.id, template.title);
                            String[] files = resources.getStringArray(filesRID);
                            String[] titles = resources.getStringArray(titlesRID);
                            String[] descriptions = resources.getStringArray(descriptionsRID);
                            String[] trackTypes = resources.getStringArray(trackTypesRID);
                            // Share the template's numbering so preset and expanded tracks follow one base.
                            expander.baseIncrementalTrackNo = template.baseIncrementalTrackNo;
                            expander.incrementForIncrementalTracks = template.incrementForIncrementalTracks;
                            expander.baseIncrementalId = template.baseIncrementalId;
                            expander.freeId = template.freeId;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified with the expanded playlist, before the
                            // current playlist is replaced and the broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(RESPONSE_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been told, and before the
                            // broadcast goes out.
                            Audioplayer_1608351974_c707c0458e_PlaylistManager.playlist = playlist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(responseIntent);
                            // Saving happens after the EXPANDED broadcast, so listeners get a
                            // separate SAVED or ERROR broadcast later.
                            if (doSave) savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the loader is replaced, so a CANCEL that arrives during the
                // save leaves the loader alone.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }


    /**
     * Load a playlist from a file, unless it is older than the given age.
     *
     * @param filename Name of file from which to load the playlist
     * @param maxAgeMs Maximum age in milliseconds; 0 or less accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Replaces the field first, so a cancel aimed at the field reaches this load.
        loader = new Playlist.PlaylistLoader();
        Playlist pls = null;
        try {
            // The time is taken before loading, so the time the load itself takes does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader was cancelled without failing, no status is set here and LOADING
            // remains. onHandleIntent then reports the cancellation.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long timestamp = loader.timestamp;
                long age = now - timestamp;
                // Example: with the default limit of 86400000 ms, a file stamped two days ago has
                // an age of 172800000 ms and is STALE. A timestamp later than now gives a negative
                // age, which is also STALE. With a limit of 0, age is never checked.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    pls = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(pls);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            // Any I/O error other than a missing file ends as ERROR_LOADING, and null is returned.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pls;
    }

    private void savePlaylist(Playlist pls, String filename) {
        // A null playlist, a null filename or an empty filename all skip the save and end in
        // ERROR_SAVING.
        if (pls != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to be written and becomes the field that the
            // cancel code checks.
            loader = new Playlist.PlaylistLoader(pls);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the shared error code below from running after a successful
                // save.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // SAVE ERROR
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both copies, in memory first and then in preferences, so the static helpers see the
     * same status as this instance.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        saveStatus(PREF_STATUS, status_);
    }
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, value.name());
                // commit writes synchronously, which is fine on the worker thread and means the
                // status is stored before the next step.
                statusEditor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN if the status was never stored. Stored values come only from saveStatus as
     * enum names, so valueOf gets a name it knows.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Reads the stored status, so the result reflects the last setStatus even if no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /***********
     * Intents and broadcasts.
     ***********/

    /**
     * Create an Intent to load a playlist from a playlist file, whatever its age.
     *
     * @param context  The context to set (often 'this')
     * @param filename Name of file from which the playlist is to be loaded
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608351974_c707c0458e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 switches off the age check in loadPlaylist, because the check runs only for a limit
        // greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l);

        return intent;
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(RESPONSE_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String targetId) {
        Intent intent = new Intent();
        intent.setAction(RESPONSE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status is current, so every caller sets the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (targetId != null) intent.putExtra(EXTRA_PLAYLIST_ID, targetId);
        broadcaster.sendBroadcast(intent);
    }
}
