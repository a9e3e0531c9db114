package com.valratro.walkeer.onmiwaylily;

/**
 * A track that is ready to play: its uri and the path of its downloaded file.
 */
public class TrackBundle {

    public final String uri;
    public final String path;

    public TrackBundle(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
