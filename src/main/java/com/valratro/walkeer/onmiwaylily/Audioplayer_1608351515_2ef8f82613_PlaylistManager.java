/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * to the rest of the app through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist
 * from string-array resources with a PlaylistExpander, and SAVE writes the current playlist to a
 * file. The static currentPlaylist outlives service instances and holds the last playlist loaded,
 * expanded or set; EXPAND and SAVE work on it, so a successful LOAD or a setCurrentPlaylist call
 * has to come first. Each status change is also written to private shared preferences, so other
 * components can read it through the static getStatus helpers while the service is not running.
 * CANCEL is handled on the main thread in onStartCommand by flagging the running loader or
 * expander.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608351515_2ef8f82613_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast below, so no broadcast may happen before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Prefix that the action and broadcast names used in this class begin with; the extra keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.";
    }

    /**
     * Static, so it survives the service being destroyed and recreated within the same process;
     * written on the worker thread and read through getCurrentPlaylist by other components.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audioplayer_1608351515_2ef8f82613_PlaylistManager() {
        super("Audioplayer_1608351515_2ef8f82613_PlaylistManager");
    }

    /**
     * The loader, expander, cancel flag and status are volatile because the worker thread writes
     * them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastError reads it for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left alone so a write in progress can complete; a
        // loader still loading is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a LOAD or EXPAND that is still running in onHandleIntent.
            if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // A loader that is only saving is left to finish, as in onDestroy.
                if (playlistLoader != null && status != PlaylistStatus.SAVING) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the same checks on the loader and
                // expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent keeps an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent passes
                // 0, which switches the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000L);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading through three signals: the service
                    // flag, the loader's own state and the expander's state.
                    if (!cancelled && (playlistLoader==null || !playlistLoader.isCancelled())
                            && (playlistExpander==null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            //Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(localIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached when nothing was cancelled but no playlist came back. The STATUS extra
                // carries the reason set in loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, also
                // when the loader failed without an exception.
                Intent localIntent = new Intent();
                localIntent.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
                //Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(localIntent);
            } else if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The reference is copied once, so a setCurrentPlaylist call during expansion does
                // not change which playlist is expanded or which id is reported.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that CANCEL and onDestroy
                            // can reach it; the metadata below is carried over from the playlist
                            // being expanded.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.coverImage = playlistToExpand.coverImage;
                            playlistExpander.creator = playlistToExpand.creator;
                            playlistExpander.location = playlistToExpand.location;
                            expandedPlaylist =
                                    playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                        }
                    }
                    // The expander stays null when getResources returned null; expandedPlaylist is
                    // then null as well, giving ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before
                            // currentPlaylist changes and before receivers are notified.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            //Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(localIntent);
                            // Saving runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion first; status then moves from EXPANDED through SAVING to
                            // SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before any check, so a null currentPlaylist or filename is
                // reported as ERROR_SAVING by savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME"));
            } else if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand(...)
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh, otherwise null, with the reason left in
     * status. Example: with a 24-hour limit and a timestamp 30 hours old, the age is 108,000,000
     * ms, above 86,400,000, so status becomes STALE and null is returned; a negative age, a
     * timestamp later than now, is also STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeBeforeReload) {
        Playlist playlist = null;
        // A new loader replaces the field first, so CANCEL and onDestroy act on this load.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Time is taken before loading, so the time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A loader cancelled without failing leaves status at LOADING; the caller then sees
            // isCancelled and reports CANCELLED_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                final long lastModifiedOrLoadedAge = (now - playlistLoader.timestamp);
                if (maxAgeBeforeReload <= 0L
                        || (lastModifiedOrLoadedAge >= 0L
                            && lastModifiedOrLoadedAge <= maxAgeBeforeReload)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only of fresh playlists; stale ones are dropped here.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING for null
     * input, an empty filename or an IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier LOAD; together with the SAVING status this makes
            // onDestroy and CANCEL leave the save running.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            boolean exception = false;
            try {
                playlistLoader.save(this, filename);
            } catch (IOException e) {
                exception = true;
                e.printStackTrace();
            }
            if (!exception) {
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus statusArg) {
        status = statusArg;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that setStatus stored and returns UNKNOWN when none has been stored yet, so
     * it works without a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName =
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1608351515_2ef8f82613_PlaylistManager.class);
        intent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
        //Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Puts the current status field in the STATUS extra, so each caller sets the status first; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351515_2ef8f82613.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        //Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }
}
