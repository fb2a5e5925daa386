/*
 * AudioCacheMap holds a StatusCallback in statusListener and calls it from setState with each
 * uri's new state.
 */
package com.cymevo.halseywithoutmeofflinemp3;

/**
 * Implemented by what reports the status changes of cache items to a single callback.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setStatusCallback(StatusCallback callback);
}
