/*
 * Builds the shared player screen. On creation it starts and binds AudioCacheService, listens for
 * playlist and cache broadcasts, and asks the page's PlaylistManager to load its saved playlist.
 * When none is saved, it asks for one to be expanded from string resources instead. A tap starts a
 * TrackLoader with the page's listener, and startPlaying then hands the downloaded file to
 * AudioService. A long tap reads track info on a worker thread, guarded by a time-out on the main
 * thread. The status line shows the last load failure or else the playing title.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * What the player pages share: the playlist list and status line, the bound AudioCacheService,
 * playing a track and the track info dialogs. Each page supplies its PlaylistManager, its
 * resources, its callbacks and the fields they set.
 */
public abstract class Audioplayer extends Activity {

    /**
     * Extra keys read by the PlaylistManager services; they carry that prefix, not this class's.
     */
    static final String EXTRA_FILENAME = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.STATUS";

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Ten seconds pass before the page's time-out runnable fires.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    final Handler handler = new Handler();
    AudioCacheService cacheService;
    TextView status;
    RecyclerView tracks;
    /**
     * Created once with the page; showPlaylist swaps its items.
     */
    final TrackAdapter adapter = new TrackAdapter();
    String playingTitle;
    String infoText;
    /** The running track info look-up; a result from any other worker is ignored. */
    volatile Thread infoWorker;
    /**
     * Posted with TRACK_INFO_TIMEOUT_MILLIS and kept so endTrackInfo can cancel it.
     */
    Runnable infoTimeout;

    // What each page supplies.
    abstract String actionPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Class<?> playlistManager();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Files, titles, descriptions and track types string-arrays. */
    abstract int[] playlistArrays();

    abstract TrackLoader.TrackListener trackListener(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    abstract Runnable trackInfoTimeout(AudioItem item);

    abstract Runnable trackInfoFailure();

    /** The uri of the last track that could not be loaded, or null. */
    abstract String failure();

    abstract boolean isTrackInfoReady();

    abstract void clearTrackInfoReady();

    /**
     * Names the page's files: a page class Xyz uses Xyz.playlist and Xyz.cache.
     */
    String baseName() {
        return getClass().getSimpleName();
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder; anything else fails here with ClassCastException.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Every connection points the cache at this page's own file.
            cacheService.switchFile(baseName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checking suffixes is enough, because the filter only admits actions built from
            // actionPrefix.
            if (action.endsWith("broadcast.PLAYLIST_LOADED") || action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
                showPlaylist(getCurrentPlaylist());
            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // No playlist was saved, so an empty one titled after the page becomes current
                // before expanding.
                setCurrentPlaylist(new Playlist(baseName(), getTitle().toString()));
                int[] arrays = playlistArrays();
                // playlistArrays gives files, titles, descriptions and track types in that order,
                // matching the four extras below, and the manager is asked to save the result.
                Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, Audioplayer.this, playlistManager());
                expand.putExtra(EXTRA_FILES_RES_ID, arrays[0]);
                expand.putExtra(EXTRA_TITLES_RES_ID, arrays[1]);
                expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, arrays[2]);
                expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, arrays[3]);
                expand.putExtra(EXTRA_FILENAME, baseName() + ".playlist");
                expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (action.endsWith("broadcast.ERROR")) {
                // The error text arrives in the STATUS extra.
                status.setText(intent.getStringExtra(EXTRA_STATUS));
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Posted, so the status line is set after every receiver of this broadcast has run.
            handler.post(statusUpdater);
        }
    };

    private final Runnable statusUpdater = new Runnable() {

        @Override
        public void run() {
            updateStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        status = (TextView) findViewById(R.id.status);
        tracks = (RecyclerView) findViewById(R.id.tracks);
        // A single-column grid, so one track per row.
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(actionPrefix() + "broadcast.ERROR");
        // Listed so that intents sent with CATEGORY_DEFAULT match.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        Intent cache = new Intent(AudioCacheService.START, null, this, AudioCacheService.class);
        // Started as well as bound, so the cache service keeps running after this page unbinds.
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
        // The answer arrives as one of the playlist broadcasts registered above.
        startService(createLoadIntent(baseName() + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        // Clearing infoWorker makes any result still in flight be ignored, and the time-out is
        // cancelled.
        endTrackInfo();
        super.onDestroy();
    }

    void showPlaylist(Playlist playlist) {
        // A null playlist shows an empty list.
        adapter.items = (playlist != null) ? playlist.items : Collections.<AudioItem>emptyList();
        adapter.notifyDataSetChanged();
    }

    void updateStatus() {
        String failure = failure();
        // A load failure outranks the playing title; with neither, the line is left as it is.
        if (failure != null) {
            status.setText(getString(R.string.unable_to_load, failure));
        } else if (playingTitle != null) {
            status.setText(getString(R.string.playing, playingTitle));
        }
    }

    void play(AudioItem item) {
        // The page's listener decides what happens when the download ends.
        new TrackLoader(this, trackListener(item)).load(item.location);
        // Unmounted storage fails at once, with no broadcast to refresh the status line.
        updateStatus();
    }

    /** Called by playLoadedTrack once the track is downloaded. */
    void startPlaying(AudioItem item, TrackBundle track) {
        Intent intent = new Intent(AudioService.PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.PATH, track.path);
        intent.putExtra(AudioService.TITLE, item.title);
        startService(intent);
        // Recorded before the status update, so the line names the new track.
        playingTitle = item.title;
        updateStatus();
    }

    @SuppressWarnings("deprecation")
    void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // Cancels any earlier time-out and drops any earlier worker, whose result is then ignored.
        endTrackInfo();
        infoTimeout = trackInfoTimeout(item);
        handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Reads the local file when the track is cached, else the remote location. Before the
        // service connects, cacheService is null and the location is used.
        final String source = (cacheService != null && cacheService.isCached(item.location))
                ? cacheService.getFilePath(item.location) : item.location;
        final TrackInfoCallback callback = trackInfoCallback(item);
        final Runnable failed = trackInfoFailure();
        // The look-up is checked on the main thread, where the time-out runs, so an answer that
        // comes after it is ignored.
        infoWorker = new Thread() {

            @Override
            public void run() {
                // The worker's own identity, compared with infoWorker on the main thread.
                final Thread worker = this;
                try {
                    final TrackInfo info = TrackInfo.read(source);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Unlike the failure path, success does not call endTrackInfo here.
                            if (infoWorker == worker) callback.onTrackInfo(info);
                        }
                    });
                } catch (Exception ex) {
                    // Any exception from reading counts as failure, and the failure is posted back
                    // to the main thread just like a result.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (infoWorker != worker) return;
                            // Ends the look-up before running the page's failure runnable, so the
                            // time-out cannot also fire.
                            endTrackInfo();
                            failed.run();
                        }
                    });
                }
            }
        };
        infoWorker.start();
    }

    /** Called by endInfoLookup: drops the time-out and forgets the worker. */
    void endTrackInfo() {
        // removeCallbacks drops the time-out only if it is still pending; one that already ran is
        // unaffected.
        if (infoTimeout != null) handler.removeCallbacks(infoTimeout);
        infoTimeout = null;
        infoWorker = null;
    }

    /** Called by composeInfoText. */
    void composeTrackInfo(String title, String artist, String album, String genre, String comment,
                          String location) {
        // Joins the non-empty fields with newlines in this order; for example, title A, artist
        // null, album empty and location u give A and u on two lines.
        StringBuilder text = new StringBuilder();
        appendLine(text, title);
        appendLine(text, artist);
        appendLine(text, album);
        appendLine(text, genre);
        appendLine(text, comment);
        appendLine(text, location);
        infoText = text.toString();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (line == null || line.length() == 0) return;
        // A separator goes only between lines, so the text has no leading or trailing newline.
        if (text.length() > 0) text.append('\n');
        text.append(line);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // An indeterminate spinner shown while TrackInfo reads.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // The info dialog is built only once the page reports the info ready; otherwise the
        // request goes to Activity.
        if (id == DIALOG_TRACK_INFO && isTrackInfoReady()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(android.content.DialogInterface dialogInterface) {
                    // Dismissing the dialog clears the ready flag for the next look-up.
                    clearTrackInfoReady();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        /**
         * Replaced as a whole by showPlaylist, never edited in place.
         */
        List<AudioItem> items = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Two-line row, with the title above the description.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem item) {
            // Stored so the click handlers act on the row's current track after rebinding.
            this.item = item;
            ((TextView) itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) itemView.findViewById(android.R.id.text2)).setText(item.description);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // true consumes the long press, so no click follows.
            return true;
        }
    }
}
