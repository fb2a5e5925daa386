/*
 * Background worker that reads one saved cache map from private storage and makes it the
 * registered map for that filename. It sends one local broadcast ending in LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCache) before broadcasting LOADED.
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        // Runs without startForeground, unlike the saver and updater.
        super(AudioCacheLoader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, filename);
            // A map that was read after onDestroy set cancelled is dropped and not registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast." + result, intent);
    }
}
