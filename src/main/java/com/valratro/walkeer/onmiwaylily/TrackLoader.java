/*
 * Starts one track's download through AudioCacheService and turns the service's local broadcasts
 * about that uri into TrackListener calls. load() checks external storage first, then registers
 * this receiver for the downloaded, already-in-cache and status-change actions before it sends the
 * DOWNLOAD intent, so no reply can arrive unheard. onReceive ignores other uris, maps the queued
 * and downloading states to status codes, and for an error, a cancel or a ready file unregisters
 * before telling the listener.
 */
package com.valratro.walkeer.onmiwaylily;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService for one track and follows its broadcasts for that uri until the file is
 * ready or the download ends otherwise.
 */
public class TrackLoader extends BroadcastReceiver {

    /**
     * Status codes passed to onStatusChanged.
     */
    public static final int QUEUED = 0;
    public static final int DOWNLOADING = 1;
    /**
     * Negative codes end a load. NOT_MOUNTED is sent before anything is registered; ERROR and
     * CANCELLED are sent after the receiver has unregistered.
     */
    public static final int ERROR = -1;
    public static final int CANCELLED = -2;
    public static final int NOT_MOUNTED = -3;

    public interface TrackListener {

        void onTrackLoaded(TrackBundle track);

        void onStatusChanged(String uri, int status);
    }

    private final Context context;
    private final TrackListener listener;
    /**
     * Set by each load() before registration, so onReceive always has a uri to compare against.
     */
    private String uri;

    public TrackLoader(Context context, TrackListener listener) {
        // Registration and unregistration both go through this one application context, not
        // through the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void load(String uri) {
        this.uri = uri;
        if (!StorageUtils.isMounted()) {
            listener.onStatusChanged(uri, NOT_MOUNTED);
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        Intent intent = new Intent(AudioCacheService.DOWNLOAD, null, context, AudioCacheService.class);
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
            // Status broadcasts name the track in FILE, while the finishing broadcasts checked
            // below name it in FROM_URI.
            if (!uri.equals(intent.getStringExtra(AudioCacheService.FILE))) return;
            String state = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            if (CacheItem.State.QUEUED.name().equals(state)) {
                listener.onStatusChanged(uri, QUEUED);
            } else if (CacheItem.State.DOWNLOADING.name().equals(state)) {
                listener.onStatusChanged(uri, DOWNLOADING);
            } else if (CacheItem.State.ERROR.name().equals(state)) {
                // Error and cancel end the download, so the receiver comes off first. QUEUED and
                // DOWNLOADING leave it registered for later updates.
                finish();
                listener.onStatusChanged(uri, ERROR);
            } else if (CacheItem.State.CANCELLED.name().equals(state)) {
                finish();
                listener.onStatusChanged(uri, CANCELLED);
            }
        } else if (uri.equals(intent.getStringExtra(AudioCacheService.FROM_URI))) {
            finish();
            listener.onTrackLoaded(new TrackBundle(uri, intent.getStringExtra(AudioCacheService.TO_PATH)));
        }
    }

    private void finish() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
