/*
 * Fetches a real track over the network from a URL given at run time, waits for the download to
 * end one way or another, then always prints every captured broadcast and the stored path.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The start: AudioCacheService, created as Android would create it, gets a DOWNLOAD intent for the
 * URL given with -Durl=...; each service that it starts runs in turn, then every AudioCache
 * broadcast is printed, and where the file landed. Its name keeps it out of the default test run.
 */
public class DownloadExample extends HostTest {
    @Test
    public void download() throws Exception {
        // Null when -Durl is not given.
        final String url = System.getProperty("url");
        final String[] actions = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED"};
        // Each short action name is prefixed so it matches the full broadcast action that listen
        // filters on.
        for (int i = 0; i < actions.length; i++) {
            actions[i] = CACHE_BROADCAST + actions[i];
        }
        final List<Intent> received = listen(actions);
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                new Intent(CACHE_ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).create().startCommand(0, 1).get();
        try {
            // Indexes 2, 3 and 4 are DOWNLOADED, ALREADY_IN_CACHE and ERROR, any of which ends the
            // wait.
            await(600, () -> has(received, actions[2]) || has(received, actions[3]) || has(received, actions[4]));
        } finally {
            // Runs in finally, so the broadcasts and the path are printed even when the wait
            // fails.
            for (final Intent intent : received) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
            System.out.println("file: " + service.getFilePath(url));
        }
    }
}
