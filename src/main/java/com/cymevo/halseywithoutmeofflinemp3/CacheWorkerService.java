/*
 * Subclasses pass a worker name and the foreground flag, do their work in onHandleIntent on the
 * IntentService worker thread, and check cancelled between steps. Each subclass finishes with one
 * broadcast whose action ends in its result.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do the cache's background work one intent at a time: onDestroy sets
 * cancelled to stop the work in progress, and each result is broadcast locally with every extra of
 * its request.
 */
abstract class CacheWorkerService extends IntentService {
    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    volatile boolean cancelled;
    private final boolean foreground;

    CacheWorkerService(final String name, final boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // a service started with startForegroundService must call startForeground
        if (foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so work still running on the worker thread sees it at its
        // next check.
        cancelled = true;
        super.onDestroy();
    }

    final void broadcast(final String action, final Intent request) {
        final Intent i = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of the
        // intent has to appear in the filter.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
