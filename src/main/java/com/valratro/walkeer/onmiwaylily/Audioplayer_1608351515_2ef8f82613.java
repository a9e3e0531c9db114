/*
 * Binds the shared Audioplayer page to one playlist. The playlist hooks forward to the static
 * methods of Audioplayer_1608351515_2ef8f82613_PlaylistManager. The track and info hooks return a
 * listener, a callback or a runnable, each holding this page. Those objects write back into its
 * package-private fields: the track listener records failedTrackUri, while the info callback and
 * timeout fill the info strings, call composeInfoText, set trackInfoReady and show the info
 * dialog. The base class reads the outcome through failure() and isTrackInfoReady().
 */
package com.valratro.walkeer.onmiwaylily;

import android.content.Intent;

/**
 * A player page over the playlist of Audioplayer_1608351515_2ef8f82613_PlaylistManager.
 */
public class Audioplayer_1608351515_2ef8f82613 extends Audioplayer {

    /** Set by the track listener when a track cannot be loaded. */
    String failedTrackUri;
    /**
     * The info fields are passed to composeTrackInfo in declaration order, with infoLocation
     * holding the item's location.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set true by the info callback and timeout after the text is composed; clearTrackInfoReady
     * resets it.
     */
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1608351515_2ef8f82613_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608351515_2ef8f82613_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1608351515_2ef8f82613_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608351515_2ef8f82613_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608351515_2ef8f82613_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.audioplayer_1608351515_2ef8f82613_files, R.array.audioplayer_1608351515_2ef8f82613_titles,
                R.array.audioplayer_1608351515_2ef8f82613_descriptions, R.array.audioplayer_1608351515_2ef8f82613_track_types};
    }

    @Override
    TrackLoader.TrackListener trackListener(AudioItem item) {
        return new Audioplayer_1608351515_2ef8f82613_TrackListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1608351515_2ef8f82613_TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoTimeout(AudioItem item) {
        return new Audioplayer_1608351515_2ef8f82613_TrackInfoTimeout(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1608351515_2ef8f82613_TrackInfoFailure(this);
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

    static void playLoadedTrack(Audioplayer_1608351515_2ef8f82613 page, AudioItem item, TrackBundle track) {
        // Clearing the recorded failure first makes failure() return null once any track has
        // loaded, even after an earlier failed load.
        page.failedTrackUri = null;
        page.startPlaying(item, track);
    }

    static void composeInfoText(Audioplayer_1608351515_2ef8f82613 page) {
        page.composeTrackInfo(page.infoTitle, page.infoArtist, page.infoAlbum, page.infoGenre,
                page.infoComment, page.infoLocation);
    }

    static void endInfoLookup(Audioplayer_1608351515_2ef8f82613 page) {
        page.endTrackInfo();
    }

    @SuppressWarnings("deprecation")
    static void removeInfoDialog(Audioplayer_1608351515_2ef8f82613 page) {
        // Removing the managed dialog makes the next showDialog build it again with the new text
        // instead of reusing the old instance.
        page.removeDialog(DIALOG_TRACK_INFO);
    }
}
