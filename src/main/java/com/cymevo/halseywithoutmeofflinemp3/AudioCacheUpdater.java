/*
 * Handles only SET_DOWNLOADED. It prefers the live registered map so running code sees the change
 * at once, falls back to the stored file, and starts an empty map when neither exists. It writes
 * the result back unless cancelled, then broadcasts SAVED, CANCELLED or ERROR.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a downloaded track in a cache file other than the current one: the map registered under
 * AUDIO_CACHE_FILENAME, or else the one in that file, marks KEY downloaded at PATH and is written
 * back.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions end here without any broadcast.
        if (!"com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its status listener fires on setState and
            // its users see the new path immediately.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (final FileNotFoundException e) {
                    // When there is no file yet, the run starts from an empty map that has no
                    // listeners and is not registered.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.PATH"));
            map.setAvailable(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A cancelled run still leaves its changes in a registered map; only the disk write is
            // skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        broadcast("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast." + result, intent);
    }
}
