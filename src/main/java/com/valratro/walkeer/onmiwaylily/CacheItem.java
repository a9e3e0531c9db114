package com.valratro.walkeer.onmiwaylily;

/**
 * One cached uri: its file path, the temp path it downloads to, its state, progress and whether its
 * file is in the cache (marked).
 */
public class CacheItem {

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key = "";
    public String filePath = "";
    public String tempPath = "";
    public State state = State.READY;
    public int progress;
    public boolean marked;
    /**
     * Size in bytes of the file when it was marked; counted against the cache size.
     */
    long size;
    /**
     * When the file was marked; the earliest-marked file is deleted first.
     */
    long markTime;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        key = other.key;
        filePath = other.filePath;
        tempPath = other.tempPath;
        state = other.state;
        progress = other.progress;
        marked = other.marked;
        size = other.size;
        markTime = other.markTime;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }

}
