/*
 * Saves a registered cache index to its app file on a worker thread and reports the outcome by
 * local broadcast. On Android O and later, each start puts the service in the foreground with a
 * low-importance notification that foregroundNotification builds. The foreground ends when the
 * queue drains and the service is destroyed. AudioCacheUpdater reuses foregroundNotification for
 * its own foreground.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file FILENAME and answers SAVED or ERROR
 * with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.valratro.walkeer.onmiwaylily.AudioCacheSaver.broadcast.ERROR";
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Not AudioCacheService's id, so stopping this foreground leaves its notification alone.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. This runs on every start, before the intent is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        // Starts as ERROR, so an unregistered filename answers ERROR with no message.
        Intent result = new Intent(BROADCAST_ERROR);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map != null) {
            try {
                // write serializes against every map's reads and writes through FILE_LOCK.
                map.write(this, filename);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException | JSONException ex) {
                result.putExtra(AudioCacheService.ERROR_MESSAGE, ex.toString());
            }
        }
        // Receivers match only if their filters list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // All queued saves are done.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The small notification the cache workers show while in the foreground, on the
     * "audio_cache" channel, which is created if missing.
     */
    static Notification foregroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later calls find it and reuse it.
            if (notificationManager.getNotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID) == null)
                notificationManager.createNotificationChannel(new NotificationChannel(
                        AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
        }
        // Below O the channel id is ignored, and the notification carries only a download icon and
        // the service category.
        return new NotificationCompat.Builder(context, AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

}
