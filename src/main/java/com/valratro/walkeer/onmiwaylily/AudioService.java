/*
 * Plays local audio files with MediaPlayer, one at a time. Each PLAY intent replaces the current
 * player. The service runs in the foreground while playing and stops itself when the track ends or
 * fails to prepare. The playlist is kept in a static field that PlaylistManager sets and the pages
 * read; it is shared across threads and outlives any service instance.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one downloaded track at a time in the foreground, and keeps the playlist last loaded or
 * expanded by a PlaylistManager, whose title its notification shows.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    public static final String PLAY = "com.valratro.walkeer.onmiwaylily.AudioService.action.PLAY";
    public static final String PATH = "com.valratro.walkeer.onmiwaylily.extra.PATH";
    public static final String TITLE = "com.valratro.walkeer.onmiwaylily.extra.TITLE";

    private static final String AUDIO_PLAYER_NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * Static, so it exists without a running service; volatile, so an assignment made on a worker
     * thread is seen on the main thread.
     */
    private static volatile Playlist playlist;

    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(PATH), intent.getStringExtra(TITLE));
        }
        // Not sticky: if the process is killed, the service is not restarted to replay.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        // Releasing the old player first means a new PLAY cuts off the current track.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(path);
            // prepare runs synchronously on the main thread, where onStartCommand is called.
            mediaPlayer.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();
            // On failure nothing plays, the service stops, and no notification is posted.
            release();
            stopSelf();
            return;
        }
        mediaPlayer.start();
        // The service enters the foreground only once playback has started, showing the title that
        // was passed in.
        startForeground(R.id.audio_playing_notification, buildNotification(title));
    }

    private Notification buildNotification(String title) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    AUDIO_PLAYER_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist is read once; with no playlist the text is empty.
        Playlist current = playlist;
        return new NotificationCompat.Builder(this, AUDIO_PLAYER_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(current != null ? current.title : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        release();
        // true removes the ongoing notification as well.
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
