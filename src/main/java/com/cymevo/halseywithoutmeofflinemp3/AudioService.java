/*
 * Keeps, in a static volatile field readable from any thread, the playlist that PlaylistManager
 * last reported as loaded or expanded. Both hooks simply replace it, and onBind returns null, so
 * the service offers no binding.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the app's player service, which is not part of this project: of it the playlist
 * manager calls only these two, and it keeps the playlist handed to it as the one it plays.
 */
public class AudioService extends Service {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
