package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351820_6aaffc6e43_TrackInfoTimeout implements Runnable {
    final Audioplayer_1608351820_6aaffc6e43 activity;
    final AudioItem item;

    Audioplayer_1608351820_6aaffc6e43_TrackInfoTimeout(final Audioplayer_1608351820_6aaffc6e43 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null trackInfo in the track-info callback: only the title and path are
        // filled in, though removeInfoDialog runs here before the fields are set.
        this.activity.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1608351820_6aaffc6e43.endInfoLookup(this.activity);
        Audioplayer_1608351820_6aaffc6e43.removeInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.location;
        Audioplayer_1608351820_6aaffc6e43.composeInfoText(this.activity);
        // infoReady is set only after every info field is assigned.
        this.activity.infoReady = true;
        this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
