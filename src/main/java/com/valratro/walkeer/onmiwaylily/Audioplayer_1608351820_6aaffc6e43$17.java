package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351820_6aaffc6e43$17 implements TrackInfoCallback {
    final Audioplayer_1608351820_6aaffc6e43 activity;
    final AudioItem val$item;

    Audioplayer_1608351820_6aaffc6e43$17(final Audioplayer_1608351820_6aaffc6e43 this$0, final AudioItem val$item) {
        this.activity = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1608351820_6aaffc6e43.access$4500(this.activity);
        this.activity.infoTitle = this.val$item.title;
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
        this.activity.infoPath = this.val$item.location;
        Audioplayer_1608351820_6aaffc6e43.access$4300(this.activity);
        // Every info field is set before infoReady and showDialog(2), so the dialog reads complete
        // values.
        this.activity.infoReady = true;
        Audioplayer_1608351820_6aaffc6e43.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
