package com.valratro.walkeer.onmiwaylily;

/**
 * Receives the result of a track info look-up on the main thread.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
