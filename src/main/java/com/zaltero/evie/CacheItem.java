package com.zaltero.evie;

/**
 * One source URI's entry in an AudioCacheMap: where its audio file goes, whether that file is
 * cached, and the state and progress of its download.
 */
public class CacheItem {
    public enum State { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * path starts as an empty string rather than null, and state starts READY, for items never
     * set.
     */
    public String path = "";
    public boolean cached;
    public State state = State.READY;
    public int progress;

    /**
     * A detached item, returned for URIs that have no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
