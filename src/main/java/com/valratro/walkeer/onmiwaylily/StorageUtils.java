package com.valratro.walkeer.onmiwaylily;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
