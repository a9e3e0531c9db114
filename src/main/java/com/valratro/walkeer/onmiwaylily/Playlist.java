package com.valratro.walkeer.onmiwaylily;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A titled list of tracks. PlaylistExpander builds one from string-array resources, and
 * PlaylistLoader keeps it in an app file as JSON.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String description;
    public String notes;
    public String creator;
    public String location;
    public String coverImage;
    /** Greater than 0: items sorted by title; less than 0: sorted by title, descending. */
    public int sortOrder;
    public boolean randomize;
    /** The first index of the source arrays that is expanded. */
    public int startIndex;
    /** The index after the last one expanded; 0 or less expands to the end. */
    public int endIndex;
    public int baseIncrementalTrackNo = 1;
    public int incrementForIncrementalTracks = 1;
    public int baseIncrementalId;
    /** The next unused item id. */
    public int freeId;
    /** The tracks, in playing order. */
    public final List<AudioItem> items = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from an app file, or saves one to it. The file holds one JSON object with
     * the playlist's fields and an "items" array of the tracks.
     */
    public static class PlaylistLoader {

        public enum State { STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** Setting it to CANCELLED from another thread stops a load in progress. */
        public volatile State state = State.STARTED;
        /** The last-modified time of the loaded file, in milliseconds. */
        public volatile long timestamp;

        private volatile Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app file. An absent file throws FileNotFoundException and a read error
         * IOException; a file that is not a playlist ends FAILED, and a cancel ends CANCELLED,
         * without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    timestamp = context.getFileStreamPath(filename).lastModified();
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[8192];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    closeQuietly(in);
                }
            } catch (IOException ex) {
                finish(State.FAILED);
                throw ex;
            }

            Playlist loaded;
            try {
                loaded = fromJson(new JSONObject(text.toString()));
            } catch (JSONException ex) {
                ex.printStackTrace();
                finish(State.FAILED);
                return;
            }
            if (isCancelled()) {
                return;
            }
            playlist = loaded;
            finish(State.DONE);
        }

        /** Writes the held playlist to the app file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            Playlist toSave = playlist;
            if (toSave == null) {
                throw new IOException("No playlist to save");
            }
            state = State.RUNNING;
            try {
                byte[] bytes;
                try {
                    bytes = toJson(toSave).toString().getBytes("UTF-8");
                } catch (JSONException ex) {
                    throw new IOException(ex);
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (IOException ex) {
                finish(State.FAILED);
                throw ex;
            }
            finish(State.DONE);
        }

        /** The loaded playlist, or the one given to the constructor; null if none. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Ends in the given state unless cancelled meanwhile. */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static void closeQuietly(InputStream in) {
            try {
                in.close();
            } catch (IOException ex) {
                // Nothing was lost: the file was only read.
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // A null string is left out.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("notes", playlist.notes);
            json.put("creator", playlist.creator);
            json.put("location", playlist.location);
            json.put("coverImage", playlist.coverImage);
            json.put("sortOrder", playlist.sortOrder);
            json.put("randomize", playlist.randomize);
            json.put("startIndex", playlist.startIndex);
            json.put("endIndex", playlist.endIndex);
            json.put("baseIncrementalTrackNo", playlist.baseIncrementalTrackNo);
            json.put("incrementForIncrementalTracks", playlist.incrementForIncrementalTracks);
            json.put("baseIncrementalId", playlist.baseIncrementalId);
            json.put("freeId", playlist.freeId);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("id", item.id);
                itemJson.put("trackNo", item.trackNo);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("location", item.location);
                itemJson.put("trackType", item.trackType);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        /** Only "id" is required; a missing field keeps the constructor's value. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            String id = string(json, "id");
            if (id == null) {
                throw new JSONException("No playlist id");
            }
            Playlist playlist = new Playlist(id, string(json, "title"));
            playlist.description = string(json, "description");
            playlist.notes = string(json, "notes");
            playlist.creator = string(json, "creator");
            playlist.location = string(json, "location");
            playlist.coverImage = string(json, "coverImage");
            playlist.sortOrder = json.optInt("sortOrder", playlist.sortOrder);
            playlist.randomize = json.optBoolean("randomize", playlist.randomize);
            playlist.startIndex = json.optInt("startIndex", playlist.startIndex);
            playlist.endIndex = json.optInt("endIndex", playlist.endIndex);
            playlist.baseIncrementalTrackNo =
                    json.optInt("baseIncrementalTrackNo", playlist.baseIncrementalTrackNo);
            playlist.incrementForIncrementalTracks =
                    json.optInt("incrementForIncrementalTracks", playlist.incrementForIncrementalTracks);
            playlist.baseIncrementalId = json.optInt("baseIncrementalId", playlist.baseIncrementalId);
            playlist.freeId = json.optInt("freeId", playlist.freeId);
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    playlist.items.add(new AudioItem(
                            itemJson.getInt("id"),
                            itemJson.getInt("trackNo"),
                            string(itemJson, "title"),
                            string(itemJson, "description"),
                            string(itemJson, "location"),
                            string(itemJson, "trackType")));
                }
            }
            return playlist;
        }

        /** Null when the field is missing or JSON null. */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from matching arrays of files, titles, descriptions and track types.
     * The public fields are the template that the new playlist gets.
     */
    public static class PlaylistExpander {

        public String description;
        public String notes;
        public String creator;
        public String location;
        public String coverImage;
        public int sortOrder;
        public boolean randomize;
        public int startIndex;
        public int endIndex;
        public int baseIncrementalTrackNo = 1;
        public int incrementForIncrementalTracks = 1;
        public int baseIncrementalId;
        public int freeId;

        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private PlaylistLoader.State state = PlaylistLoader.State.STARTED;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Takes the arrays, matched by index, that build() makes the items from. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The new playlist: one item per index in [startIndex, endIndex), sorted and shuffled as
         * the template says, numbered by its position in the result. Null when cancelled or when
         * the arrays are missing or differ in length.
         */
        public Playlist build() {
            if (!moveTo(PlaylistLoader.State.RUNNING)) {
                return null;
            }
            if ((files == null) || (titles == null) || (descriptions == null) || (trackTypes == null)
                    || (titles.length != files.length) || (descriptions.length != files.length)
                    || (trackTypes.length != files.length)) {
                moveTo(PlaylistLoader.State.FAILED);
                return null;
            }

            final String[] titles = this.titles;
            int start = Math.max(startIndex, 0);
            int end = (endIndex <= 0) ? files.length : Math.min(endIndex, files.length);
            List<Integer> indices = new ArrayList<Integer>();
            for (int index = start; index < end; index++) {
                indices.add(index);
            }
            if (sortOrder != 0) {
                final boolean ascending = sortOrder > 0;
                Collections.sort(indices, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        int result = compareTitles(titles[a], titles[b]);
                        return ascending ? result : -result;
                    }
                });
            }
            if (randomize) {
                Collections.shuffle(indices);
            }

            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.notes = notes;
            playlist.creator = creator;
            playlist.location = location;
            playlist.coverImage = coverImage;
            playlist.sortOrder = sortOrder;
            playlist.randomize = randomize;
            playlist.startIndex = startIndex;
            playlist.endIndex = endIndex;
            playlist.baseIncrementalTrackNo = baseIncrementalTrackNo;
            playlist.incrementForIncrementalTracks = incrementForIncrementalTracks;
            playlist.baseIncrementalId = baseIncrementalId;
            int firstId = Math.max(baseIncrementalId, freeId);
            for (int i = 0; i < indices.size(); i++) {
                if (isCancelled()) {
                    return null;
                }
                int index = indices.get(i);
                playlist.items.add(new AudioItem(
                        firstId + i,
                        baseIncrementalTrackNo + i * incrementForIncrementalTracks,
                        titles[index],
                        descriptions[index],
                        files[index],
                        trackTypes[index]));
            }
            playlist.freeId = firstId + indices.size();

            if (!moveTo(PlaylistLoader.State.DONE)) {
                return null;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public synchronized boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /** False, and no change, once cancelled. */
        private synchronized boolean moveTo(PlaylistLoader.State next) {
            if (state == PlaylistLoader.State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Ignores case; a null title comes first. */
        private static int compareTitles(String a, String b) {
            if (a == null) {
                return (b == null) ? 0 : -1;
            }
            if (b == null) {
                return 1;
            }
            return a.compareToIgnoreCase(b);
        }
    }
}
