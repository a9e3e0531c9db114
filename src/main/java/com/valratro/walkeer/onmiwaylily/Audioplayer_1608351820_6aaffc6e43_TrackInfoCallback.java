package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351820_6aaffc6e43_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1608351820_6aaffc6e43 activity;
    final AudioItem item;

    Audioplayer_1608351820_6aaffc6e43_TrackInfoCallback(final Audioplayer_1608351820_6aaffc6e43 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        this.activity.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1608351820_6aaffc6e43.endInfoLookup(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty instead of null.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.location;
        Audioplayer_1608351820_6aaffc6e43.composeInfoText(this.activity);
        // Every info field is set before infoReady and the track info dialog, so the dialog reads
        // complete values.
        this.activity.infoReady = true;
        Audioplayer_1608351820_6aaffc6e43.removeInfoDialog(this.activity);
        this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
