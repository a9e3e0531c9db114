package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * read from its file), saves that file and answers SAVED or ERROR with the extras it was given
 * (KEY, PATH among them). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String SET_DOWNLOADED = "com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.valratro.walkeer.onmiwaylily.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Neither AudioCacheService's nor AudioCacheSaver's id, so stopping this foreground leaves
     * their notifications alone.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.KEY);
        Intent result = new Intent();
        result.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException ex) {
                    // not saved yet: the file starts with this entry
                }
            }
            map.setMarked(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.write(this, filename);
            result.setAction(BROADCAST_SAVED);
        } catch (IOException | JSONException ex) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(AudioCacheService.ERROR_MESSAGE, ex.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // All queued updates are done.
        stopForeground(true);
        super.onDestroy();
    }

}
