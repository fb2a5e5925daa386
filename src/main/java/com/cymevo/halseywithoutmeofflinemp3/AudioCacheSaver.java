/*
 * Foreground worker that writes the in-memory map registered for a filename to the private file of
 * the same name. It sends one broadcast ending in SAVED, CANCELLED or ERROR, carrying the
 * request's extras.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name.
 */
public class AudioCacheSaver extends CacheWorkerService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR also covers a filename with no registered map and a write that threw.
        String result = "ERROR";
        // Cancellation is checked once, before writing; a write that has already started runs to
        // the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        broadcast("com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast." + result, intent);
    }
}
