package com.valratro.walkeer.onmiwaylily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the LocalBinder from onBind and call its public final
 * methods directly, while started clients send one of the action constants below to
 * onStartCommand.
 */
public class AudioCacheService extends Service implements ItemStateCallbacks {

    /**
     * Extra keys used on the intents this service sends to its worker services and on the
     * broadcasts it sends and receives.
     */
    public static final String FROM_URI = "com.valratro.walkeer.onmiwaylily.extra.FROM_URI";
    public static final String TO_PATH = "com.valratro.walkeer.onmiwaylily.extra.TO_PATH";
    public static final String ERROR_MESSAGE = "com.valratro.walkeer.onmiwaylily.extra.ERROR_MESSAGE";
    public static final String FILE = "com.valratro.walkeer.onmiwaylily.extra.FILE";
    public static final String FILENAME = "com.valratro.walkeer.onmiwaylily.extra.FILENAME";
    public static final String ONLY_IF_CHANGED = "com.valratro.walkeer.onmiwaylily.extra.ONLY_IF_CHANGED";
    public static final String MERGE_AND_DELETE = "com.valratro.walkeer.onmiwaylily.extra.MERGE_AND_DELETE";
    public static final String KEY = "com.valratro.walkeer.onmiwaylily.extra.KEY";
    public static final String PATH = "com.valratro.walkeer.onmiwaylily.extra.PATH";
    public static final String ACCEPT_HEADER = "com.valratro.walkeer.onmiwaylily.extra.ACCEPT_HEADER";
    public static final String TIMESTAMP = "com.valratro.walkeer.onmiwaylily.extra.TIMESTAMP";
    public static final String OVERWRITE = "com.valratro.walkeer.onmiwaylily.extra.OVERWRITE";
    public static final String PROGRESS_BYTES = "com.valratro.walkeer.onmiwaylily.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "com.valratro.walkeer.onmiwaylily.extra.TOTAL_BYTES";
    public static final String UNACCEPTABLE_MIME_TYPES = "com.valratro.walkeer.onmiwaylily.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Actions handled in onStartCommand.
     */
    public static final String START = "com.valratro.walkeer.onmiwaylily.AudioCache.action.START";
    public static final String SAVE_CACHE = "com.valratro.walkeer.onmiwaylily.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE = "com.valratro.walkeer.onmiwaylily.AudioCache.action.LOAD_CACHE";
    public static final String SET_ITEM = "com.valratro.walkeer.onmiwaylily.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD = "com.valratro.walkeer.onmiwaylily.AudioCache.action.DOWNLOAD";
    public static final String DELETE  = "com.valratro.walkeer.onmiwaylily.AudioCache.action.DELETE";
    /**
     * Actions of the broadcasts this service sends through localBroadcastManager, each with
     * CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_SAVED = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.valratro.walkeer.onmiwaylily.AudioCache.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.valratro.walkeer.onmiwaylily.extra.STATUS";
    /**
     * Has the same key string as FILE, so a receiver reading either name gets the same extra;
     * error broadcasts put a URI or a message here.
     */
    public static final String OUT_FILE = "com.valratro.walkeer.onmiwaylily.extra.FILE";
    public static final String AUDIO_CACHE_FILENAME = "com.valratro.walkeer.onmiwaylily.extra.AUDIO_CACHE_FILENAME";
    public static final String AUTOPLAY = "com.valratro.walkeer.onmiwaylily.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT = "com.valratro.walkeer.onmiwaylily.extra.AUTOPLAY_INTENT";

    /**
     * SharedPreferences file that holds the "notfound_" flags written by markNotFound and read by
     * loadAndMerge.
     */
    private static final String sharedPreferencesFilename = "AudioCacheService";
    /**
     * The empty string stands for "no file": the filename fields are reset to it, and the checks
     * test for length zero rather than null.
     */
    private static final String DEFAULT_FILENAME = "";
    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE_MB = 1024;
    /**
     * Static, so it is shared by every instance and outlives the service; it stays null until the
     * first registerMap call, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the progress and text set by one call carry over into the next
     * notification built from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Save filename of the data held in currentMap; empty until switchFile or a LOADED broadcast
     * sets it.
     */
    private String currentFilename = DEFAULT_FILENAME;
    /**
     * Filename of the save now in flight; startSaver refuses a second save of the same name, and
     * AudioCacheSaverReceiver drops broadcasts for any other name.
     */
    private String savingFilename;
    private String queuedFilename = DEFAULT_FILENAME;
    /**
     * Filename of the normal (non-merge) load in flight; AudioCacheLoaderReceiver acts on
     * CANCELLED, FILE_NOT_FOUND and ERROR only when they name this file.
     */
    private String loadingFilename;

    /**
     * needsSave compares these two: lastChangeTime moves on every item state change, load or
     * merge, and lastSaveTime moves only when a SAVED broadcast for savingFilename arrives.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Installed as deleteListener on each map that becomes current, turning a map's file-deletion
     * result into a DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {

        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) notifyDeleted(fromUri, toPath);
            else notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }

    };

    private ItemStateCallbacks.Listener itemListener;

    /**
     * Installed as stateListener on each map that becomes current; every state change of any item
     * passes through here.
     */
    private ItemStateCallbacks.Listener itemStateListener = new ItemStateCallbacks.Listener() {

        @Override
        public final void onItemStateChanged(String key, CacheItem.State newState) {
            // Marks the data as changed so that needsSave returns true and the next saveIfChanged
            // writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newState.name());
            intent.putExtra(FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (itemListener != null) itemListener.onItemStateChanged(key, newState);
        }

    };

    /**
     * Handles the FileDownloader broadcasts. A broadcast counts only if its AUDIO_CACHE_FILENAME
     * equals currentFilename or the current map already has an entry for the URI; a DOWNLOADED
     * result tagged with another file is also passed to AudioCacheUpdater so that file's saved
     * cache gets the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // enqueueDownload tags each download with the currentFilename at that moment, so after
            // switchFile the results of earlier downloads no longer count as current.
            boolean isCurrentFile =
                    filename != null && filename.equals(AudioCacheService.this.currentFilename);

            // The URI is added to the pending set here too; since it is a set, a URI already added
            // by enqueueDownload is kept once, and activeDownloads is not changed.
            if ("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.hasEntry(uri)) {
                        String filePath = intent.getStringExtra(TO_PATH);
                        currentMap.setState(uri, CacheItem.State.DOWNLOADING);
                        AudioCacheService.this.addPending(uri);
                        notifyDownloading(uri, filePath);
                    }
                }
            }
            if ("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.hasEntry(uri)) {
                        String filePath = intent.getStringExtra(TO_PATH);
                        // Marked true once the file is downloaded; deleteCache sets it back to
                        // false after removing the file.
                        currentMap.setMarked(uri, true);
                        currentMap.setState(uri, CacheItem.State.DOWNLOADED);
                        // The autoplay PendingIntent is sent before the bookkeeping below; if it
                        // was cancelled, the exception is swallowed and processing goes on.
                        if (intent.getBooleanExtra(AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (pendingIntent != null) try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // well, that's too bad
                            }
                        }
                        // Read before removePending, which would make isPending false. A result
                        // for the current file counts as pending even when the URI is not in the
                        // set, and releaseDownload keeps the count from going below zero.
                        boolean pending = isCurrentFile || isPending(uri);
                        AudioCacheService.this.removePending(uri);
                        notifyDownloaded(uri, filePath);
                        if (pending) {
                            releaseDownload();
                        }
                    }
                    // This runs even when the current map also had the entry. AudioCacheUpdater's
                    // SAVED broadcast then sends DOWNLOADED again, but since the URI was already
                    // removed from the pending set, no second release happens.
                    if (!isCurrentFile) {
                        // handle updating the save file
                        String filePath = intent.getStringExtra(TO_PATH);
                        updateDownloaded(filename, uri, filePath, intent);
                    }
                }
            }
            // Total and progress bytes are narrowed to int for setProgress; for example 5000000 of
            // 10000000 bytes draws a half-filled bar.
            if ("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.hasEntry(uri)) {
                        long progress = intent.getLongExtra(PROGRESS_BYTES, 0L);
                        long total = intent.getLongExtra(TOTAL_BYTES, 0L);
                        String filePath = intent.getStringExtra(TO_PATH);
                        // Only the last path part is shown, for example "/data/cache/a/track.mp3"
                        // gives "track.mp3".
                        String shownName = (filePath != null) ? fileNameOf(filePath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download leaves the entry in CANCELLED and frees its slot if the
            // download was pending.
            if ("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.hasEntry(uri)) {
                        currentMap.setState(uri, CacheItem.State.CANCELLED);
                        boolean pending = isCurrentFile || AudioCacheService.this.isPending(uri);
                        if (pending) {
                            AudioCacheService.this.removePending(uri);
                            releaseDownload();
                        }
                    } else if (AudioCacheService.this.isPending(uri)) {
                        // queued for a cache file switched away from: only the release is left
                        AudioCacheService.this.removePending(uri);
                        releaseDownload();
                    }
                }
            }
            // The entry goes to ERROR. The downloader's own message, if non-empty, is re-broadcast
            // under OUT_FILE; otherwise notifyError sends an ERROR broadcast with an empty
            // OUT_FILE.
            if ("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.hasEntry(uri)) {
                        currentMap.setState(uri, CacheItem.State.ERROR);
                        // get the downloader's error message
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(OUT_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else notifyError();

                        boolean pending = isCurrentFile || AudioCacheService.this.isPending(uri);
                        if (pending) {
                            AudioCacheService.this.removePending(uri);
                            releaseDownload();
                        }
                    } else if (AudioCacheService.this.isPending(uri)) {
                        // queued for a cache file switched away from: only the release is left
                        AudioCacheService.this.removePending(uri);
                        releaseDownload();
                    }
                }
            }
        }

    }

    /**
     * Each outcome of the save it is waiting on clears savingFilename so a later save of that file
     * can start, then loads queuedFilename if that is non-empty. Only SAVED moves lastSaveTime, so
     * after a cancel or an error needsSave stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts naming another file, or arriving after savingFilename was cleared, return
            // early so they cannot clear the guard of the save in flight.
            if ("com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                lastSaveTime = System.currentTimeMillis();
                notifySaved(filename);
                savingFilename = DEFAULT_FILENAME;
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = DEFAULT_FILENAME;
                }
            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                notifyCancelled(filename);
                savingFilename = DEFAULT_FILENAME;
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = DEFAULT_FILENAME;
                }

            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFilename = intent.getStringExtra(FILENAME);
                if (saveFilename == null || !saveFilename.equals(savingFilename)) {
                    return;
                }
                notifyError();
                savingFilename = DEFAULT_FILENAME;
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = DEFAULT_FILENAME;
                }
            }
        }

    }

    /**
     * Handles the AudioCacheLoader broadcasts for both normal loads and merge loads, which are
     * told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge load folds another file's entries into the current map and then
                    // drops that file. It leaves currentFilename and loadingFilename untouched.
                    // Any other load of the current file, or of the file this service is loading,
                    // switches that file in.
                    if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // When filename is the one being loaded, loadingFilename is only cleared
                        // afterwards, so if no map is registered under filename, the startLoader
                        // call inside switchCurrent sees the load as still running and starts no
                        // second one.
                        switchCurrent(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = DEFAULT_FILENAME;
                        }
                        // A load counts as a change, so the map just switched in is written out by
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFilename = DEFAULT_FILENAME;
                    }
                }
            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = DEFAULT_FILENAME;
                }
            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = DEFAULT_FILENAME;
                    }
                }
            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed merge load is dropped without any broadcast, and no notfound flag is
                // set, so loadAndMerge may try that file again.
                String filename = intent.getStringExtra(FILENAME);
                if (!intent.getBooleanExtra(MERGE_AND_DELETE, false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = DEFAULT_FILENAME;

                }
            }
        }

    }

    /**
     * Handles results of the AudioCacheUpdater jobs started by updateDownloaded. SAVED sends
     * DOWNLOADED and, if the URI is still pending, frees its download slot; CANCELLED and ERROR
     * only free the slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(KEY);
                if (key == null || key.length() == 0) return;
                String path = intent.getStringExtra(PATH);
                if (intent.getBooleanExtra(AUTOPLAY, false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                    if (pendingIntent != null) try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                    }
                }
                // Both branches send DOWNLOADED, and only a pending key also removes the URI and
                // calls releaseDownload, so each slot is released once.
                if (isPending(key)) {
                    removePending(key);
                    notifyDownloaded(key, path);
                    releaseDownload();
                } else {
                    notifyDownloaded(key, path);
                }
            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(KEY);
                if (key == null || key.length() == 0) return;
                if (isPending(key)) {
                    removePending(key);
                    releaseDownload();
                }
            } else if ("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(KEY);
                if (key == null || key.length() == 0) return;
                if (isPending(key)) {
                    removePending(key);
                    releaseDownload();
                }
            }
        }

    }

    /**
     * Writes "notfound_" plus the save filename as true; apply commits the change in memory at
     * once and writes it to disk in the background. A null or empty name writes nothing.
     */
    private static final void markNotFound(Context context, String saveFileName) {
        if (saveFileName == null || saveFileName.length() == 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesFilename, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + saveFileName, true);
        editor.apply();
    }

    /**
     * Folds the map loaded for another save file into the data in use and retires that file.
     * Returns false, changing nothing, for an empty name, for the current file, or when no map is
     * registered under filename. Otherwise the entries of the old current map are merged into the
     * loaded map, which then becomes currentMap under currentFilename; the caller then moves
     * lastChangeTime so the merged result is saved under currentFilename.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
            return false;
        AudioCacheMap map = getMap(filename);
        if (map == null) return false;
        map.deleteListener = mapListener;
        map.stateListener = itemStateListener;
        // Guards against merging a map into itself.
        if (map != currentMap && currentMap != null) {
            map.mergeFrom(currentMap);
        }
        currentMap = map;
        // re-register the current map
        registerMap(currentFilename, currentMap);
        // delete the file
        File file = getFileStreamPath(filename);
        String toDelete = file.getAbsolutePath();
        if (file.exists()) {
            // The delete result is ignored; the file is flagged as not found and dropped from the
            // registry whether or not deletion succeeds.
            new FileDeleteTask(new FileDeleteTask.Callback() {

                @Override
                public void onResult(boolean success) {
                }

            }).execute(toDelete);
        }
        markNotFound(AudioCacheService.this, filename);
        // remove it from file cache
        if (cacheMaps != null) cacheMaps.remove(filename);
        return true;
    }

    /**
     * Created lazily on the audio_cache channel as an ongoing, quiet, low-key download
     * notification that alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Each call takes one download slot; calling startForeground again with the same id only
     * replaces the shown notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Frees one download slot. For example two enqueued downloads raise the count to 2, the first
     * result drops it to 1 and the service stays in the foreground, and the second drops it to 0,
     * which saves changed data and removes the notification. Extra releases are clamped back to 0.
     */
    private void releaseDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE_MB;
    }

    /**
     * Field initializers run in order, so mapListener, declared above, is already set here;
     * onCreate adds the state listener.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * URIs whose downloads hold a slot; null whenever empty, created on the first addPending.
     */
    private Set<String> pendingUrls;

    /**
     * Number of slots taken by showForegroundNotification and not yet freed by releaseDownload.
     */
    private int activeDownloads;

    /**
     * Creates the notification channel, makes sure there is a usable current map with the state
     * listener attached, and registers each of the four receivers once, guarded by its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on; without one, notifications on that
        // channel are not shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map so that state changes have somewhere to
        // go.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.stateListener = itemStateListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // No save or load is in flight when the receiver starts listening.
            savingFilename = DEFAULT_FILENAME;
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = DEFAULT_FILENAME;
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when the FILENAME extra is missing or
     * empty; if both are empty, startSaver and startLoader return without doing anything. START
     * and SET_ITEM only keep the service started. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(START)) {
            // nothing to do beyond starting the service
        } else if (SAVE_CACHE.equals(action)) {
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            String filename = intent.getStringExtra(FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only if a state change, load or merge happened
            // after the last successful save.
            if (onlyIfChanged) {
                if (needsSave()) saveCache(filename);
            } else {
                saveCache(filename);
            }
        } else if (LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (SET_ITEM.equals(action)) {
            // nothing to do
        } else if (DOWNLOAD.equals(action)) {
            // The extras are passed to enqueueDownload unchanged; AUTOPLAY becomes its
            // alreadyPlaying argument.
            String uriString = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
            enqueueDownload(uriString, overwrite, autoplay, pendingIntent);
        } else if (DELETE.equals(action)) {
            String uriString = intent.getStringExtra(FROM_URI);
            deleteCache(uriString);
        }
        return START_NOT_STICKY;
    }

    /**
     * Writes the current map under currentFilename; with an empty currentFilename, startSaver
     * returns early.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFilename, currentMap);
        }
    }

    private void saveCache(String saveFilename) {
        startSaver(saveFilename, currentMap);
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name first.
     * ContextCompat.startForegroundService starts the saver as a foreground service on Android 8.0
     * and later.
     */
    private void startSaver(String saveFilename, AudioCacheMap map) {
        // don't try to re-save the same file while already saving
        if ((saveFilename == null) || (saveFilename.length() == 0))
            return;
        if (map == null) return;
        if (saveFilename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(saveFilename, map);
        intent.putExtra(FILENAME, saveFilename);
        savingFilename = saveFilename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Only one normal load runs at a time per filename. Starting a different file replaces
     * loadingFilename, after which CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for the earlier
     * file are ignored.
     */
    final void startLoader(String filename) {
        if ((filename == null) || (filename.length() == 0))
            return;
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) queuedFilename = DEFAULT_FILENAME;
    }

    /**
     * A null map removes the entry for filename, and an empty name is ignored; the registry is
     * created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(filename) : null;
    }

    /**
     * Asks AudioCacheLoader to load another save file with MERGE_AND_DELETE, so that its LOADED
     * broadcast leads to mergeAndDelete. Files flagged by markNotFound and the current file are
     * skipped, and loadingFilename is left alone, so this can run next to a normal load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() == 0) return;
        boolean notFound = false;
        SharedPreferences sharedPreferences =
                getSharedPreferences(sharedPreferencesFilename, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
        if (notFound || filename.equals(currentFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * With a map already registered under filename, the listeners are moved to it, the old map's
     * entries are merged in when merge is true, and it becomes current. Without one, a new empty
     * map is registered under filename and a load is started to fill it. In both cases
     * currentFilename becomes filename.
     */
    private void switchCurrent(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.stateListener = itemStateListener;
            registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            map.deleteListener = mapListener;
            map.stateListener = itemStateListener;
            if (merge) {
                if (currentMap != null && map != currentMap) map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * If no file was chosen yet, the unsaved entries are carried into the new file by switching
     * with merge. Otherwise the old data is saved under its own name and the new file is switched
     * in without merging. The same name, or an empty one, changes nothing.
     */
    public final void switchFile(String filename) {
        if (filename.length() == 0)
            return;
        if (currentMap != null) {
            if (filename.equals(currentFilename)) return;
            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                registerMap(currentFilename, currentMap);
                // save the current cache before switching
                saveCache(currentFilename);
            } else {
                switchCurrent(filename, true);
                return;
            }
        }
        switchCurrent(filename, false);
    }

    /**
     * Both times start at zero, so this is false until the first change or load.
     */
    private boolean needsSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void addPending(String uri) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    final boolean isPending(String uri) {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }

    /**
     * Starts a download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true without a new download when the URI is already pending, or when a cached file
     * exists, after setting the entry to READY and sending ALREADY_IN_CACHE. Returns false with no
     * map, an empty URI or unmounted storage. Otherwise it takes a slot, queues the entry, records
     * a temp path and starts FileDownloader, asking for audio and refusing text/html.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite,
                                         boolean alreadyPlaying, PendingIntent autoPlayPendingIntent) {
        if (isPending(uri)) return true;
        if (currentMap == null || uri == null || uri.length() == 0) return false;
        // A cached entry whose file is gone falls through and is downloaded again.
        if (!overwrite) {
            if (currentMap.isCached(uri)) {
                String filePath = currentMap.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    currentMap.setState(uri, CacheItem.State.READY);
                    notifyAlreadyCached(uri, filePath);
                    return true;
                }
            }
        }
        if (!StorageUtils.isMounted()) return false;
        // if media available, start queuing downloads
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        currentMap.setState(uri, CacheItem.State.QUEUED);
        new File(currentMap.getDirectory()).mkdirs(); // just in case it is not there yet
        String tempPath = currentMap.createTempPath(uri);
        currentMap.setTempPath(uri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, currentMap.getFilePath(uri));
        intent.putExtra(ACCEPT_HEADER, "audio/*");
        intent.putExtra(AUTOPLAY, alreadyPlaying);
        // This tag lets FileDownloaderReceiver tell, after a switchFile, whether a result belongs
        // to the file now in use.
        intent.putExtra(AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(TIMESTAMP, System.currentTimeMillis());
        if (autoPlayPendingIntent != null)
            intent.putExtra(AUTOPLAY_INTENT, autoPlayPendingIntent);
        // The overwrite decision was already made by the cache check above, so the downloader is
        // told not to overwrite.
        intent.putExtra(OVERWRITE, false); // already handled above
        ArrayList<String> disallowedTypes = new ArrayList<>();
        disallowedTypes.add("text/html");
        intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, disallowedTypes);
        startService(intent);
        addPending(uri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The slot and pending entry are freed
     * later, when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (currentMap == null || uri == null || uri.length() == 0) return;
        CacheItem.State state = currentMap.getState(uri);
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent("com.valratro.walkeer.onmiwaylily.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(FROM_URI, uri);
            intent.putExtra(TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true as soon as a cached entry is found and storage is mounted, before deletion
     * finishes; the outcome arrives as a DELETED or ERROR broadcast. If the file is already gone,
     * the entry is reset at once and no broadcast is sent. An empty path returns true with nothing
     * changed.
     */
    public final boolean deleteCache(final String uri) {
        if (currentMap == null || uri == null || uri.length() == 0) return false;
        if (!StorageUtils.isMounted()) return false;
        if (!currentMap.isCached(uri)) {
            return false;
        }
        final String path = currentMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists())
                new FileDeleteTask(new FileDeleteTask.Callback() {

                    // Runs after the background delete ends; on success the entry loses its mark
                    // and goes back to READY.
                    public void onResult(boolean success) {
                        if (success) {
                            currentMap.setMarked(uri, false);
                            currentMap.setState(uri, CacheItem.State.READY);
                            notifyDeleted(uri, path);
                        } else {
                            notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                }).execute(path);
            else {
                currentMap.setMarked(uri, false);
                currentMap.setState(uri, CacheItem.State.READY);
            }
        }

        return true;
    }

    /**
     * This accessor and the ones below forward to currentMap and fall back to an empty string,
     * CacheItem.empty(), false or doing nothing when it is null, which is the case after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) return currentMap.getDirectory();
        return "";
    }

    public final CacheItem getItem(String key) {
        if (currentMap != null) return currentMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (currentMap != null) return currentMap.hasEntry(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (currentMap != null) return currentMap.isCached(key);
        return false;
    }

    public final void setMarked(String key, boolean marked) {
        if (currentMap != null) currentMap.setMarked(key, marked);
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }

    public final void setState(String key, CacheItem.State newState) {
        if (currentMap != null) currentMap.setState(key, newState);
    }

    public final void setProgressState(String key, int progress, CacheItem.State newState) {
        if (currentMap != null) currentMap.setProgressState(key, progress, newState);
    }

    public final String getFilePath(String key) {
        if (currentMap != null) return currentMap.getFilePath(key);
        return "";
    }

    public final String getTempPath(String key) {
        if (currentMap != null) return currentMap.getTempPath(key);
        return "";
    }

    /**
     * The receivers are unregistered first, so no broadcast can reach a map that is about to be
     * detached. Changed data is then saved while currentMap is still set, and the listeners are
     * removed from the map, which may stay in the static registry, so it no longer calls into this
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = DEFAULT_FILENAME;
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = DEFAULT_FILENAME;
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before currentMap is cleared, since saveIfChanged passes currentMap to
        // startSaver, which returns early for a null map.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.stateListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind gets a new LocalBinder that wraps this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Each notify helper below builds a local broadcast with CATEGORY_DEFAULT and the URI, path or
     * filename extras that its receivers read.
     */
    final void notifyDownloading(String uri, String saveFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, saveFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyCached(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifySaved(String saveFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, saveFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty OUT_FILE and no ERROR_MESSAGE; notifyErrorMessage instead puts the
     * URI under OUT_FILE and the text under ERROR_MESSAGE.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(OUT_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String saveFile, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE, message);
        intent.putExtra(OUT_FILE, saveFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is dropped when it empties, so isPending's null check answers false without a
     * lookup.
     */
    private void removePending(String uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
    }

    /**
     * Hands a finished download for another save file to AudioCacheUpdater. Does nothing unless
     * the filename, URI and path are all non-empty. All extras of the downloader's broadcast are
     * copied first, including AUTOPLAY and AUTOPLAY_INTENT, and then the filename, key and path
     * are set on top.
     */
    private void updateDownloaded(String filename, String uri, String filePath, Intent attrs) {
        if (filename == null || filename.isEmpty()) return;
        if (uri == null || uri.isEmpty()) return;
        if (filePath == null || filePath.isEmpty()) return;
        Intent updateIntent = new Intent("com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                this.getApplicationContext(), AudioCacheUpdater.class);
        if (attrs != null) {
            updateIntent.putExtras(attrs.getExtras());
        }
        updateIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
        updateIntent.putExtra(KEY, uri);
        updateIntent.putExtra(PATH, filePath);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Returns the text after the last '/', or after the last '\' if there is no '/'; for example
     * "C:\music\a.mp3" gives "a.mp3", "/a/b\c" gives "b\c", a name with no separator is returned
     * whole, and null gives "".
     */
    static final String fileNameOf(String filePath) {
        if (filePath == null) return "";
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) pos = filePath.lastIndexOf('\\');
        if (pos >= 0) {
            return filePath.substring(pos + 1);
        } else {
            return filePath;
        }
    }

}
