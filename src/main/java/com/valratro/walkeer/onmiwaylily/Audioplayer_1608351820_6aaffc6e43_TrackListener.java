/*
 * Reports loader events for one item to its player page. A loaded bundle goes to playLoadedTrack,
 * which clears failedTrackUri and starts playback. A failing status stores the uri that failure()
 * then returns.
 */
package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351820_6aaffc6e43_TrackListener implements TrackLoader.TrackListener {
    final Audioplayer_1608351820_6aaffc6e43 activity;
    final AudioItem item;
    
    Audioplayer_1608351820_6aaffc6e43_TrackListener(final Audioplayer_1608351820_6aaffc6e43 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final TrackBundle trackBundle) {
        Audioplayer_1608351820_6aaffc6e43.playLoadedTrack(this.activity, this.item, trackBundle);
    }
    
    @Override
    public final void onStatusChanged(final String uri, final int status) {
        // Only uris with statuses NOT_MOUNTED and ERROR are kept; any other status is ignored.
        if (status == TrackLoader.NOT_MOUNTED || status == TrackLoader.ERROR) {
            // A later failure overwrites an earlier uri, so the field holds only the most recent
            // one.
            this.activity.failedTrackUri = uri;
        }
    }
}
