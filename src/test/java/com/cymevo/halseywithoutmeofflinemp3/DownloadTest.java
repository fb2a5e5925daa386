/*
 * Runs a local HTTP server on a free loopback port: one route sends a 20000-byte track in two
 * halves with a latch between them, another sends a two-byte HTML page under an .mp3 name. Tests
 * start downloads on a bound AudioCacheService and check the foreground notification's progress,
 * the order of status broadcasts, the stored bytes, the saved cache file, the errors and the
 * offline and already-cached paths. Holding back the second half keeps a download mid-transfer
 * until the test releases it.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class DownloadTest extends HostTest {
    /**
     * Filled in serve with each byte set to its index cast to byte, so a wrong or shifted copy
     * fails the byte comparison.
     */
    private static final byte[] SONG = new byte[20000];
    /**
     * One count: song requests block until the test, or stop, counts it down.
     */
    private final CountDownLatch secondHalf = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // audio in two halves: the second is held back until the test lets it go
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces the full 20000 bytes, the length the notification later shows as its
            // progress maximum.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                // Blocks after the first 10000 bytes so the download stays in progress while the
                // test inspects the notification.
                secondHalf.await();
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 answer whose content type is text/html, which the download rejects with an
            // error naming that type.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("<p".getBytes());
            exchange.close();
        });
        server.start();
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    @After
    public void stop() {
        // Releases any handler still waiting on the latch before the server is stopped.
        secondHalf.countDown();
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCache() throws Exception {
        // Registered before selection so the download is recorded in dl.cache, which is later read
        // back from disk.
        AudioCacheService.putCache("dl.cache", new AudioCacheMap(16, null));
        final AudioCacheService service = bindCacheService();
        service.selectCache("dl.cache", false);
        final List<Intent> events = listen(CACHE_BROADCAST + "STATUS_CHANGE", CACHE_BROADCAST + "DOWNLOADED",
                CACHE_BROADCAST + "SAVED");
        // Passed with AUTOPLAY so that it is sent once the download completes; the test later
        // finds it as the first broadcast intent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        final String uri = url("/song.mp3");
        service.onStartCommand(new Intent(CACHE_ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // onStartCommand puts the service in the foreground before any data arrives.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // the first half arrived: the notification shows the progress
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero appears only once the first half has arrived, while the second is
        // still held.
        await(() -> {
            final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(service.getFileName(uri), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Releasing the second half lets the download finish; SAVED shows the cache was also
        // written afterwards.
        secondHalf.countDown();
        await(() -> has(events, CACHE_BROADCAST + "SAVED"));
        final List<String> states = new ArrayList<>();
        for (final Intent event : events) {
            if (event.getAction().endsWith("STATUS_CHANGE")) {
                states.add(event.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Exactly three status changes, in this order, for one successful download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals(service.getFilePath(uri), find(events, CACHE_BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isCached(uri));
        // The stored file matches the served bytes exactly, so both halves were joined in order.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Read from the file rather than from memory, so the download is persisted.
        assertTrue(AudioCacheMap.read(app, "dl.cache").isCached(uri));
        // When the download ends the foreground state is dropped and the progress notification
        // removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        final AudioCacheService service = bindCacheService();
        final List<Intent> errors = listen(CACHE_BROADCAST + "ERROR");
        // /missing.mp3 has no route, so the server answers 404; Map.of has no fixed order, so
        // errors are matched to messages through their FILE extra, not by index.
        final Map<String, String> messages = Map.of(url("/missing.mp3"), "404", url("/page.mp3"), "text/html");
        for (final String uri : messages.keySet()) {
            service.download(uri);
        }
        await(() -> errors.size() == 2);
        for (final Intent error : errors) {
            final String uri = error.getStringExtra(EXTRA + "FILE");
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(messages.get(uri)));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            // No partial file is left at the path the item would have used.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // Two distinct URIs reported, one error each, not the same failure twice.
        assertFalse(errors.get(0).getStringExtra(EXTRA + "FILE").equals(errors.get(1).getStringExtra(EXTRA + "FILE")));
    }

    @Test
    public void nothingIsFetchedForACachedTrackOrOffline() throws Exception {
        final AudioCacheService service = bindCacheService();
        final List<Intent> already = listen(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        final File file = new File(app.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), SONG);
        // Path and availability are set but not DOWNLOADED, yet download still treats the track as
        // present.
        service.cache.setFilePath(url("/song.mp3"), file.getPath());
        service.setAvailable(url("/song.mp3"), true);

        // Returns true without fetching: ALREADY_IN_CACHE carries the existing path, the item is
        // READY, no service is started and the foreground state is dropped.
        assertTrue(service.download(url("/song.mp3")));
        await(() -> already.size() == 1);
        assertEquals(file.getPath(), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url("/song.mp3")).state);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network download returns false, does not track the URI and starts
        // nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/other.mp3")));
        assertFalse(service.isTracked(url("/other.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService.putCache("a.cache", new AudioCacheMap(16, null));
        AudioCacheService.putCache("b.cache", new AudioCacheMap(16, null));
        final AudioCacheService service = bindCacheService();
        final List<Intent> downloaded = listen(CACHE_BROADCAST + "DOWNLOADED");
        service.selectCache("a.cache", false);
        final String uri = url("/song.mp3");
        service.download(uri);
        // Path taken while a.cache is still selected, before switching to b.cache mid-download.
        final String path = service.getFilePath(uri);
        service.selectCache("b.cache", false);
        // The download finishes only after the switch, so its result must go to the cache it began
        // in.
        secondHalf.countDown();

        await(() -> downloaded.size() == 1);
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheService.putCache("a.cache", null);
        // Read from disk: a.cache holds the URI as DOWNLOADED at the same path, while the selected
        // b.cache never tracked it.
        final AudioCacheMap recorded = AudioCacheMap.read(app, "a.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getItem(uri).state);
        assertEquals(path, recorded.getFilePath(uri));
        assertFalse(service.isTracked(uri));
    }
}
