package com.valratro.walkeer.onmiwaylily;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Artist, album and genre read from a track's metadata.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String genre;

    /**
     * Reads a local file, or an http(s) location, with MediaMetadataRetriever. Returns null when
     * the track has none of the three.
     */
    public static TrackInfo read(String source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.artist == null && info.album == null && info.genre == null) return null;
            return info;
        } finally {
            retriever.release();
        }
    }
}
