package com.valratro.walkeer.onmiwaylily;

/**
 * Marks a source of cache item state changes; {@link Listener} receives them.
 */
public interface ItemStateCallbacks {

    interface Listener {

        void onItemStateChanged(String key, CacheItem.State newState);

    }

}
