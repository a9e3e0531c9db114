/*
 * Loads a saved cache index off the main thread. Each queued intent names a file, which is read
 * into a fresh AudioCacheMap. The map is registered with AudioCacheService only when the read
 * succeeds. The outcome goes out as a local broadcast that echoes the request's filename and merge
 * flag.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map, registers it under FILENAME and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.valratro.walkeer.onmiwaylily.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        Intent result = new Intent();
        try {
            // The fresh map has no delete listener, and a failed read leaves it unregistered and
            // dropped.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(this, filename);
            AudioCacheService.registerMap(filename, map);
            result.setAction(BROADCAST_LOADED);
        } catch (FileNotFoundException ex) {
            // This clause must come ahead of the IOException clause because FileNotFoundException
            // is a subclass of it; a missing file is reported without an error message.
            result.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException | JSONException ex) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(AudioCacheService.ERROR_MESSAGE, ex.toString());
        }
        // Receivers match only if their filters list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.FILENAME, filename);
        // When the request has no merge flag, it is echoed as false.
        result.putExtra(AudioCacheService.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

}
