/*
 * Calls that a bound client gets on AudioCacheService items, each keyed by source URI; the tests
 * expect requestDownload and deleteCached to return true for a fetchable and for a cached URI.
 */
package com.zaltero.evie;

import android.app.PendingIntent;

/**
 * The item calls that AudioCacheService offers its bound clients.
 */
public interface CacheCallbacks {
    void setItemProgress(String sourceURI, int percentage);

    void setItemFlag(String sourceURI, boolean set);

    void setItemState(String sourceURI, CacheItem.State state);

    CacheItem getItem(String sourceURI);

    boolean hasItem(String sourceURI);

    boolean isCached(String sourceURI);

    String getItemPath(String sourceURI);

    boolean requestDownload(String sourceURI);

    boolean download(String sourceURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String sourceURI);
}
