/*
 * Called by AudioCacheMap.setState after each item's new state is stored.
 */
package com.zaltero.evie;

public interface StateListener {
    void onItemStateChanged(String fromURI, CacheItem.State state);
}
