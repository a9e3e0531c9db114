/*
 * Holds one playlist track's fixed data. Audioplayer shows the title and description in its list,
 * loads the track from location, and uses location as the cache key for track info.
 */
package com.valratro.walkeer.onmiwaylily;

/**
 * One track of a Playlist.
 */
public class AudioItem {

    public final int id;
    public final int trackNo;
    public final String title;
    public final String description;
    /** The URL the track is downloaded from. */
    public final String location;
    public final String trackType;

    public AudioItem(int id, int trackNo, String title, String description, String location,
            String trackType) {
        this.id = id;
        this.trackNo = trackNo;
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType;
    }
}
