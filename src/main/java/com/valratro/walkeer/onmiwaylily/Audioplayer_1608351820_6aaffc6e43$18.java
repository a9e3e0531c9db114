package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351820_6aaffc6e43$18 implements Runnable {
    final Audioplayer_1608351820_6aaffc6e43 activity;
    final AudioItem val$item;

    Audioplayer_1608351820_6aaffc6e43$18(final Audioplayer_1608351820_6aaffc6e43 this$0, final AudioItem val$item) {
        this.activity = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Same result as a null trackInfo in the track-info callback: only the title and path are
        // filled in, though access$4700 runs here before the fields are set.
        this.activity.removeDialog(3);
        Audioplayer_1608351820_6aaffc6e43.access$4500(this.activity);
        Audioplayer_1608351820_6aaffc6e43.access$4700(this.activity);
        this.activity.infoTitle = this.val$item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.val$item.location;
        Audioplayer_1608351820_6aaffc6e43.access$4300(this.activity);
        // infoReady is set only after every info field is assigned.
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
