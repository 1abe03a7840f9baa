/*
 * Plain holder of one track's cache state. Every field is public and mutable, and the copy
 * constructor duplicates all five, so a snapshot does not follow later changes to the original.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * One cached track, kept by {@link AudioCacheMap} under its key (the download URI). The map hands
 * out copies, so a CacheItem read from it does not change afterwards.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    /** Where the download is or will be stored; "" when none. */
    public String path = "";
    public Status status = Status.READY;
    public int progress;
    /** Whether the file at path holds the complete download. */
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Package-private, so only classes in this package take snapshots.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        path = other.path;
        status = other.status;
        progress = other.progress;
        downloaded = other.downloaded;
    }

    /**
     * The item for a key the cache does not hold: no key, no path, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
