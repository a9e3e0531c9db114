/*
 * Adapts the generic Audioplayer page to the playlist kept by
 * Audioplayer_1608351974_c707c0458e_PlaylistManager. Each hook either forwards to that manager's
 * statics or builds an item-bound helper (track listener, info callback, timeout, failure
 * runnable) that holds this page. The helpers communicate through the package-private fields. A
 * failed load sets failedTrackUri, and an info result fills the track strings, composes them
 * through composeInfoText, sets trackInfoReady and then shows the info dialog.
 */
package com.valratro.walkeer.onmiwaylily;

import android.content.Intent;

/**
 * A player page over the playlist of Audioplayer_1608351974_c707c0458e_PlaylistManager.
 */
public class Audioplayer_1608351974_c707c0458e extends Audioplayer {

    /** Set by the track listener when a track cannot be loaded. */
    String failedTrackUri;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Receives the item's location, not a value from the track info, and is passed last to
     * composeTrackInfo.
     */
    String trackUrl;
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1608351974_c707c0458e_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608351974_c707c0458e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1608351974_c707c0458e_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608351974_c707c0458e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608351974_c707c0458e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        // Ids listed in the order files, titles, descriptions, track types.
        return new int[] {R.array.audioplayer_1608351974_c707c0458e_files, R.array.audioplayer_1608351974_c707c0458e_titles,
                R.array.audioplayer_1608351974_c707c0458e_descriptions, R.array.audioplayer_1608351974_c707c0458e_track_types};
    }

    @Override
    TrackLoader.TrackListener trackListener(AudioItem item) {
        return new Audioplayer_1608351974_c707c0458e_TrackListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1608351974_c707c0458e_TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoTimeout(AudioItem item) {
        return new Audioplayer_1608351974_c707c0458e_TrackInfoTimeout(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1608351974_c707c0458e_TrackInfoFailure(this);
    }

    @Override
    String failure() {
        return failedTrackUri;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    void clearTrackInfoReady() {
        trackInfoReady = false;
    }

    static void playLoadedTrack(Audioplayer_1608351974_c707c0458e page, AudioItem item, TrackBundle track) {
        // A successful load wipes any recorded failure before playback, so failure() returns null
        // afterwards.
        page.failedTrackUri = null;
        page.startPlaying(item, track);
    }

    static void composeInfoText(Audioplayer_1608351974_c707c0458e page) {
        page.composeTrackInfo(page.trackTitle, page.trackArtist, page.trackAlbum, page.trackGenre,
                page.trackComment, page.trackUrl);
    }

    static void endInfoLookup(Audioplayer_1608351974_c707c0458e page) {
        // Called by the callback and the timeout right after the progress dialog is removed and
        // before any info field is written.
        page.endTrackInfo();
    }

    @SuppressWarnings("deprecation")
    static void removeInfoDialog(Audioplayer_1608351974_c707c0458e page) {
        // The deprecation warning comes from the managed-dialog calls; removing the dialog makes
        // showDialog create it afresh with the new text.
        page.removeDialog(DIALOG_TRACK_INFO);
    }
}
