/*
 * A mutable record that AudioCacheMap creates per uri, updates through its setters and saves field
 * by field in its JSON file; only uri is fixed.
 */
package com.cymevo.halseywithoutmeofflinemp3;

/**
 * One track of the audio cache: where its file is, whether that file can be played and how far
 * its download has come.
 */
public class CacheItem {
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public final String uri;
    public String filePath = "";
    public CacheState state = CacheState.READY;
    public boolean available;
    public int progress;

    public CacheItem(final String uri) {
        this.uri = uri;
    }

    // the item returned for a uri the cache does not track
    public static CacheItem empty() {
        // Returns a new object on every call, with an empty uri, so writing to it changes no
        // tracked item.
        return new CacheItem("");
    }
}
