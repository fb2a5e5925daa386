/*
 * Tests `PlaylistManager` by calling its `onStartCommand` directly and reading the local
 * broadcasts it answers with. Each case checks the resulting broadcast action or status extra, and
 * the shared state the manager leaves behind. That state is the static current playlist, the
 * instance `AudioService.playlist` refers to, the status from `getStatus`, and the files it
 * writes. Every test starts with no current playlist and a new manager, so static state from one
 * test does not carry into the next.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.util.List;

public class PlaylistManagerTest extends HostTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String PLAYLIST_EXTRA = PlaylistManager.EXTRA_PREFIX;
    private PlaylistManager manager;
    private List<Intent> results;

    @Before
    public void startManager() {
        // The current playlist is static and outlives the manager, so it is cleared before a new
        // manager is built.
        PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The listener is registered before any command is sent, so no answer can be missed.
        results = listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    // hand the manager an intent and wait for its first answer
    private Intent send(final Intent intent) throws Exception {
        // The list size before sending marks where this command's answer will land. Sending at
        // size 2 gives start id 3 and returns `results.get(2)`. Later broadcasts from the same
        // command stay in the list for `has` to find.
        final int count = results.size();
        manager.onStartCommand(intent, 0, count + 1);
        await(() -> results.size() > count);
        return results.get(count);
    }

    private static Intent action(final String name, final String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(PLAYLIST_EXTRA + "FILENAME", filename);
    }

    /**
     * A one-track playlist with id "p1" and title "Mix". The four arrays are parallel, one entry
     * per track: file, title, description and type.
     */
    private static Playlist mix() {
        return new Playlist.PlaylistExpander("p1", "Mix").addTracks(new String[]{"a.mp3"}, new String[]{"A"},
                new String[]{"first"}, new String[]{"audio/mpeg"}).build();
    }

    private String status(final Intent result) {
        return result.getStringExtra(PLAYLIST_EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        PlaylistManager.setCurrentPlaylist(mix());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send(action("SAVE", "mix.json")).getAction());
        // Clearing the in-memory playlist means the checks below can only pass if the load read
        // the file back.
        PlaylistManager.setCurrentPlaylist(null);

        final Intent loaded = send(PlaylistManager.createLoadIntent(app, "mix.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"));
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", current.title);
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertEquals("first", current.tracks.get(0).description);
        // Loading must hand the same instance to `AudioService`, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        assertEquals("NOT_FOUND", status(send(action("LOAD", "none.json"))));

        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A timestamp of 0 makes the file as old as possible, so the load is expected to
            // refuse it as stale.
            out.write("{\"timestamp\":0,\"id\":\"p0\",\"tracks\":[]}".getBytes());
        }
        final Intent stale = send(action("LOAD", "old.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        // For an unreadable file, the answer's status is expected to be "LOADING", and no playlist
        // may become current.
        assertEquals("LOADING", status(send(action("LOAD", "bad.json"))));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        PlaylistManager.setCurrentPlaylist(mix());
        final Intent expand = action("EXPAND", "expanded.json")
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Expansion is answered first, and the save follows afterwards. That is why
        // `PLAYLIST_SAVED` is waited for separately rather than taken as the first answer.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", send(expand).getAction());
        await(() -> has(results, PREFIX + "broadcast.PLAYLIST_SAVED"));

        final Playlist current = PlaylistManager.getCurrentPlaylist();
        final String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals("p1", current.id);
        // The track list must match the files array one to one and in order.
        assertEquals(files.length, current.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], current.tracks.get(i).file);
        }
        // Only the first two tracks' types are compared, and `assertArrayEquals` also checks
        // length, so the types array must have exactly two entries.
        assertArrayEquals(app.getResources().getStringArray(R.array.track_types),
                new String[]{current.tracks.get(0).type, current.tracks.get(1).type});
        assertSame(current, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWithoutPlaylistAndCancelledLoadReportErrors() throws Exception {
        // With no current playlist, a save answers with status "ERROR_SAVING".
        assertEquals("ERROR_SAVING", status(send(action("SAVE", "none.json"))));

        // The cancel is sent without waiting, since no answer is read for it. The load that
        // follows is then expected to answer with an error broadcast, and the status to persist as
        // `CANCELLED_LOADING`.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 10);
        final Intent cancelled = send(action("LOAD", "none.json"));
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", status(cancelled));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(app));
    }
}
