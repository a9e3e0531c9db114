/*
 * Keeps the cache index for one file: for each uri, a download state and progress, a temp path,
 * and whether its downloaded file counts toward the cache, with its size and mark time. Every read
 * and change of the entries happens under the map's own monitor. Listener calls are made only
 * after that monitor is released. Marking a file enforces the byte limit by deleting the
 * earliest-marked other files from disk. write and read move the whole index to and from a JSON
 * app file under a lock shared by all maps, and read merges into the entries already held.
 */
package com.valratro.walkeer.onmiwaylily;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of one cache file: a CacheItem per uri. Thread-safe; the service and the saver and
 * updater workers share it. Listeners are called outside the lock.
 * <p>
 * File format (JSON):
 * {"items":[{"key":uri,"state":"DOWNLOADED","progress":0,"marked":true,"size":bytes,
 * "markTime":millis,"tempPath":path}, ...]}
 */
public class AudioCacheMap {

    public interface Listener {

        void onFileDeleted(String fromUri, String toPath, boolean success);

    }

    /**
     * A shared instance with a zero byte limit and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.valratro.walkeer.onmiwaylily/files/audio";
    /**
     * Serializes reads and writes of map files, so a file is never read or written half-way.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Volatile, so a listener set on one thread is seen by workers calling back on another.
     */
    public volatile Listener deleteListener;
    public volatile ItemStateCallbacks.Listener stateListener;

    private final long sizeLimit;
    /**
     * Insertion-ordered: entries keep the order they were first added in, which is also the order
     * written to file, and replacing a key keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * put raises this for loaded and merged entries too, so a new mark sorts after every mark
     * already in the map.
     */
    private long lastMarkTime;

    public AudioCacheMap(int sizeMb, Listener deleteListener) {
        // The size is widened to long before multiplying, so large sizes don't overflow int; 100
        // MB gives 104857600 bytes.
        this.sizeLimit = sizeMb * 1024L * 1024L;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        // A key with no entry reads as READY, the same state eviction leaves behind.
        return (item != null) ? item.state : CacheItem.State.READY;
    }

    /**
     * Creates a missing entry; tells stateListener when the entry is new or its state changes.
     */
    public void setState(String key, CacheItem.State newState) {
        boolean changed;
        synchronized (this) {
            changed = updateState(key, newState);
        }
        if (changed) notifyStateChanged(key, newState);
    }

    public void setProgressState(String key, int progress, CacheItem.State newState) {
        boolean changed;
        synchronized (this) {
            changed = updateState(key, newState);
            // This lookup cannot be null, because updateState has just created any missing entry.
            items.get(key).progress = progress;
        }
        if (changed) notifyStateChanged(key, newState);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Marking records the file's size and the mark time. While the marked files then exceed the
     * cache size, the earliest-marked other file is deleted, unmarked, set READY and reported to
     * deleteListener.
     */
    public void setMarked(String key, boolean marked) {
        // The three lists are kept index-aligned: entry i of each describes the i-th evicted item,
        // so the listeners can be called after the lock is released.
        List<CacheItem> evicted = new ArrayList<>();
        List<Boolean> deleted = new ArrayList<>();
        List<Boolean> stateChanged = new ArrayList<>();
        synchronized (this) {
            CacheItem item = obtain(key);
            item.marked = marked;
            if (marked) {
                // A missing file reads as length 0, so it adds nothing toward the limit.
                item.size = new File(item.filePath).length();
                // Strictly increasing, so the earliest mark is never a tie.
                lastMarkTime = Math.max(System.currentTimeMillis(), lastMarkTime + 1);
                item.markTime = lastMarkTime;
                // Sums every marked size, this item included. For example, with a 10 MB limit, A
                // at 4 MB marked first and B at 5 MB marked second, marking C at 3 MB gives 12 MB.
                long total = 0;
                for (CacheItem each : items.values()) {
                    if (each.marked) total += each.size;
                }
                // Continuing the example: A is the earliest other mark, so it is deleted, leaving
                // 8 MB, and the loop stops with B kept.
                while (total > sizeLimit) {
                    CacheItem earliest = null;
                    for (CacheItem each : items.values()) {
                        if (each.marked && each != item
                                && (earliest == null || each.markTime < earliest.markTime))
                            earliest = each;
                    }
                    // Only the item just marked is left, so it stays even if it alone exceeds the
                    // limit.
                    if (earliest == null) break;
                    File file = new File(earliest.filePath);
                    // Counts as success when the file is gone either way, whether deleted now or
                    // never there.
                    deleted.add(file.delete() || !file.exists());
                    earliest.marked = false;
                    total -= earliest.size;
                    // A stateListener call is due only if the state really changes to READY.
                    stateChanged.add(earliest.state != CacheItem.State.READY);
                    earliest.state = CacheItem.State.READY;
                    evicted.add(earliest);
                }
            }
        }
        for (int i = 0; i < evicted.size(); i++) {
            CacheItem each = evicted.get(i);
            Listener listener = deleteListener;
            // deleteListener is read into a local for each item, so a concurrent change cannot
            // null it between the check and the call.
            if (listener != null) listener.onFileDeleted(each.key, each.filePath, deleted.get(i));
            if (stateChanged.get(i)) notifyStateChanged(each.key, CacheItem.State.READY);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.marked;
    }

    /**
     * The uri's file in getDirectory(), named from the uri's hash and its last path segment.
     */
    public String getFilePath(String key) {
        // Equal keys always give the same path. When fileNameOf gives an empty segment, the name
        // is only the hex hash code.
        String name = Integer.toHexString(key.hashCode());
        String segment = AudioCacheService.fileNameOf(Uri.parse(key).getEncodedPath());
        if (segment.length() > 0) name += "_" + segment;
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * Puts in a copy of every entry of other, replacing entries with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        // Copies are taken under other's lock and inserted under this one, and both locks are
        // never held at once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) copies.add(new CacheItem(item));
        }
        synchronized (this) {
            for (CacheItem item : copies) put(item);
        }
    }

    /**
     * Writes this map to the app file filename.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        // FILE_LOCK is taken before the map's lock. The map lock is held only while the text is
        // built, so map callers wait for serializing but not for disk I/O.
        synchronized (FILE_LOCK) {
            String text;
            synchronized (this) {
                text = toJson().toString();
            }
            // MODE_PRIVATE replaces any previous contents of the file.
            Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Reads the app file filename into this map, replacing entries with the same key. Throws
     * FileNotFoundException when there is no such file.
     */
    void read(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        synchronized (FILE_LOCK) {
            Reader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) text.append(buffer, 0, n);
            } finally {
                reader.close();
            }
        }
        // Parsing runs outside both locks; only applying the entries takes the map lock.
        JSONObject json = new JSONObject(text.toString());
        synchronized (this) {
            fromJson(json);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            entry.put("state", item.state.name());
            entry.put("progress", item.progress);
            entry.put("marked", item.marked);
            entry.put("size", item.size);
            entry.put("markTime", item.markTime);
            entry.put("tempPath", item.tempPath);
            array.put(entry);
        }
        return new JSONObject().put("items", array);
    }

    private void fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.key = entry.getString("key");
            // The file path is not stored; it is rebuilt from the key, so it follows getDirectory
            // at load time.
            item.filePath = getFilePath(item.key);
            item.state = CacheItem.State.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.marked = entry.getBoolean("marked");
            item.size = entry.getLong("size");
            item.markTime = entry.getLong("markTime");
            item.tempPath = entry.getString("tempPath");
            // Entries are put one at a time, so a malformed entry leaves the earlier entries of
            // the same read already in the map.
            put(item);
        }
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        lastMarkTime = Math.max(lastMarkTime, item.markTime);
    }

    /**
     * Creates and stores a missing entry holding its key and file path, with every other field at
     * CacheItem's defaults.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            item.filePath = getFilePath(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Returns true when the entry is new or its state changes.
     */
    private boolean updateState(String key, CacheItem.State newState) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = obtain(key);
        // A new entry counts as changed even when newState matches the state it was created with.
        boolean changed = isNew || item.state != newState;
        item.state = newState;
        return changed;
    }

    private void notifyStateChanged(String key, CacheItem.State newState) {
        // Reads the volatile field once, so a concurrent reset to null cannot slip between the
        // check and the call.
        ItemStateCallbacks.Listener listener = stateListener;
        if (listener != null) listener.onItemStateChanged(key, newState);
    }

}
