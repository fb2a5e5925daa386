/*
 * Drives a bound AudioCacheService through direct calls and through onStartCommand intents, then
 * checks its broadcasts, its per-URI items and the files on disk. track and putDownloaded build a
 * real file and record it against a URI, which the delete and eviction tests need. Connectivity is
 * switched off and on through the Robolectric shadow to show that deletion depends on a network.
 * Caches are swapped with putCache and selectCache so that capacity, saving, loading and merging
 * run on small named caches.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends HostTest {

    /**
     * Writes three bytes so the file exists and is not empty; a name with a folder needs that
     * folder to exist first, as the mkdir before track("folder/inside.mp3") provides.
     */
    private File track(final String name) throws IOException {
        final File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * Sets path, availability and DOWNLOADED state on the service's current cache, enough for
     * isCached and deleteItem to treat the URI as a finished download.
     */
    private static void putDownloaded(final AudioCacheService service, final String uri, final File file) {
        service.cache.setFilePath(uri, file.getPath());
        service.setAvailable(uri, true);
        service.setState(uri, CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void boundClientReadsAndChangesItems() throws Exception {
        final AudioCacheService service = bindCacheService();
        final List<Intent> changes = listen(CACHE_BROADCAST + "STATUS_CHANGE");
        final List<String> callbacks = new ArrayList<>();
        service.setStatusCallback((uri, status) -> callbacks.add(uri + " " + status));

        // Only the two state changes raise a STATUS_CHANGE and a callback; setAvailable raises
        // neither, so two broadcasts are awaited and two callbacks expected.
        service.setProgressState("u1", 40, CacheItem.CacheState.DOWNLOADING);
        service.setAvailable("u1", true);
        service.setState("u1", CacheItem.CacheState.DOWNLOADED);
        await(() -> changes.size() == 2);

        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("u1", changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of("u1 DOWNLOADING", "u1 DOWNLOADED"), callbacks);
        assertTrue(service.isCached("u1"));
        assertEquals(40, service.getItem("u1").progress);
        // An untracked URI is not tracked, yet getItem still returns an item rather than null,
        // with an empty uri.
        assertFalse(service.isTracked("u2"));
        assertEquals("", service.getItem("u2").uri);
    }

    @Test
    public void deleteRemovesTheFileOnlyWhenOnline() throws Exception {
        final AudioCacheService service = bindCacheService();
        final List<Intent> deleted = listen(CACHE_BROADCAST + "DELETED");
        final File file = track("a.mp3");
        putDownloaded(service, "http://host/a.mp3", file);

        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored after the offline check.
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network deleteItem refuses, returns false and leaves the file on disk.
        assertFalse(service.deleteItem("http://host/a.mp3"));
        assertTrue(file.exists());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The same delete sent as an intent while online removes the file, reports its path in
        // TO_PATH and puts the item back to READY, no longer cached.
        service.onStartCommand(new Intent(CACHE_ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"), 0, 2);
        await(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.READY, service.getItem("http://host/a.mp3").state);
    }

    @Test
    public void cachePastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        final AudioCacheService service = bindCacheService();
        // A map with capacity 2, registered under a name and then selected, so the third tracked
        // URI forces an eviction.
        AudioCacheService.putCache("small.cache", new AudioCacheMap(2, null));
        service.selectCache("small.cache", false);
        final List<Intent> results = listen(CACHE_BROADCAST + "DELETED", CACHE_BROADCAST + "ERROR");
        final File file = track("old.mp3");
        putDownloaded(service, "old", file);
        // Trace: old and b fill both places; adding c makes three, so old, the least recently
        // used, is evicted and its file deleted with a DELETED broadcast.
        service.setState("b", CacheItem.CacheState.READY);
        service.setState("c", CacheItem.CacheState.READY);
        await(() -> results.size() == 1);
        assertEquals(CACHE_BROADCAST + "DELETED", results.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(service.isTracked("old"));
        assertTrue(service.isTracked("b"));

        // a file that cannot be deleted: a folder that holds a file
        final File folder = new File(app.getCacheDir(), "folder");
        folder.mkdir();
        track("folder/inside.mp3");
        putDownloaded(service, "stuck", folder);
        // b and c have no file, so they leave with no broadcast, as results.get(1) being the ERROR
        // shows: stuck pushes out b, d pushes out c, and e pushes out stuck, whose folder cannot
        // be deleted.
        service.setState("d", CacheItem.CacheState.READY);
        service.setState("e", CacheItem.CacheState.READY);
        await(() -> results.size() == 2);
        assertEquals(CACHE_BROADCAST + "ERROR", results.get(1).getAction());
        assertEquals("Unable to delete " + folder.getPath(), results.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("stuck", results.get(1).getStringExtra(EXTRA + "FILE"));
    }

    /**
     * Builds a SAVE_CACHE request; with ONLY_IF_CHANGED set, an unchanged cache is not written.
     */
    private static Intent save(final String filename, final boolean onlyIfChanged) {
        return new Intent(CACHE_ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void savedCacheLoadsBackInAFreshProcess() throws Exception {
        final AudioCacheService service = bindCacheService();
        final List<Intent> results = listen(CACHE_BROADCAST + "SAVED", CACHE_BROADCAST + "LOADED", CACHE_BROADCAST + "ERROR");
        service.onStartCommand(save("tracks.cache", true), 0, 1);
        // The save would run in a started service, so none being started shows the unchanged cache
        // was skipped.
        assertNull("nothing changed, so nothing is saved", shadowOf(app).peekNextStartedService());

        service.setAvailable("u1", true);
        service.setState("u1", CacheItem.CacheState.DOWNLOADED);
        // After a change the same request writes the cache into the app's files folder, where
        // getFileStreamPath finds it.
        service.onStartCommand(save("tracks.cache", true), 0, 2);
        await(() -> has(results, CACHE_BROADCAST + "SAVED"));
        assertTrue(app.getFileStreamPath("tracks.cache").exists());

        // Dropping the in-memory map makes the next selectCache read tracks.cache from disk, as a
        // new process would.
        AudioCacheService.putCache("tracks.cache", null);
        final AudioCacheService fresh = bindCacheService();
        fresh.selectCache("tracks.cache", false);
        // Set before LOADED arrives, yet still QUEUED after the load, so changes made while
        // loading survive it.
        fresh.setState("u2", CacheItem.CacheState.QUEUED);
        await(() -> has(results, CACHE_BROADCAST + "LOADED"));
        assertTrue(fresh.isCached("u1"));
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem("u2").state);

        // Selecting a file that does not exist broadcasts ERROR and leaves an empty cache, so u1
        // is gone.
        fresh.selectCache("missing.cache", false);
        await(() -> has(results, CACHE_BROADCAST + "ERROR"));
        assertFalse(fresh.isTracked("u1"));

        // a load of a file not in use is reported, and a later request for it loads it again
        final Intent load = new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "tracks.cache");
        fresh.onStartCommand(load, 0, 3);
        // SAVED, LOADED and ERROR make three results, so each LOAD_CACHE request adds exactly one
        // more: the fourth, then the fifth naming the file.
        await(() -> results.size() == 4);
        fresh.onStartCommand(load, 0, 4);
        await(() -> results.size() == 5);
        assertEquals("tracks.cache", results.get(4).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeLoadFoldsTheFileInAndDeletesIt() throws Exception {
        // Written straight to old.cache and never registered, so only the loader can bring m1 in.
        final AudioCacheMap old = new AudioCacheMap(8, null);
        old.setState("m1", CacheItem.CacheState.DOWNLOADED);
        old.write(app, "old.cache");
        final AudioCacheService service = bindCacheService();
        AudioCacheService.putCache("current.cache", new AudioCacheMap(8, null));
        service.selectCache("current.cache", false);
        service.setState("c1", CacheItem.CacheState.READY);
        final List<Intent> loaded = listen(CACHE_BROADCAST + "LOADED");

        // AudioCacheLoader is started directly; with MERGE_AND_DELETE it adds the file's items to
        // the selected cache and then deletes the file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await(() -> loaded.size() == 1 && !app.getFileStreamPath("old.cache").exists());
        assertTrue(service.isTracked("m1"));
        assertTrue(service.isTracked("c1"));
        // The merged file is not registered as a cache of its own, and == checks that the selected
        // map is still the same object, merged in place rather than replaced.
        assertNull(AudioCacheService.getCache("old.cache"));
        assertTrue(AudioCacheService.getCache("current.cache") == service.cache);
    }
}
