package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351820_6aaffc6e43$16 implements TrackLoader.TrackListener {
    final Audioplayer_1608351820_6aaffc6e43 activity;
    final AudioItem val$item;
    
    Audioplayer_1608351820_6aaffc6e43$16(final Audioplayer_1608351820_6aaffc6e43 this$0, final AudioItem val$item) {
        this.activity = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackLoaded(final TrackBundle trackBundle) {
        Audioplayer_1608351820_6aaffc6e43.access$2900(this.activity, this.val$item, trackBundle);
    }
    
    @Override
    public final void onStatusChanged(final String message, final int code) {
        // Only messages with codes -3 and -1 are kept; any other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.trackMessage = message;
        }
    }
}
