/*
 * Immutable playlist model with two helpers that produce it. PlaylistStore turns a playlist into a
 * JSON object with a saving timestamp and back again, tracking its progress in a state that a
 * cancel from another thread can freeze at CANCELLED. PlaylistExpander collects tracks from
 * parallel arrays and builds a playlist unless cancelled. PlaylistManager drives both.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore saves one to, and loads one from, a private file;
 * PlaylistExpander builds one from the app's track arrays.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String artwork;
    public final List<Track> tracks;

    Playlist(final String id, final String title, final String description, final String artist,
             final String album, final String artwork, final List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.artwork = artwork;
        // The list is copied and wrapped, so the caller's list, such as an expander's, can change
        // later without affecting this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    // the playlist of a loaded store
    public Playlist(final PlaylistStore store, final Context context) {
        // The context is not used. The store must hold a playlist, either from load or from the
        // saving constructor, or this throws NullPointerException.
        this(store.playlist.id, store.playlist.title, store.playlist.description, store.playlist.artist,
                store.playlist.album, store.playlist.artwork, store.playlist.tracks);
    }

    /**
     * Saves a playlist with the time of saving, or loads one back. Another thread may set state to
     * CANCELLED to stop the work.
     */
    public static class PlaylistStore {
        public enum StoreState {LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED}

        /**
         * volatile because PlaylistManager writes CANCELLED from the main thread while save or
         * load runs on its worker thread.
         */
        public volatile StoreState state;
        /**
         * Milliseconds since the epoch; set when saving and read back from the file on load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
            state = StoreState.LOADING;
        }

        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
            state = StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Once the state is CANCELLED it never moves on, so a cancel that lands mid-save or
         * mid-load stays visible.
         */
        private synchronized void finish(final StoreState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            // A store cancelled before saving writes nothing. A store cancelled later still writes
            // the file but keeps the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // put omits null values, so a null id produces a file that loads as FAILED, while
                // other null fields come back as empty strings.
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("tracks", tracks).toString();
            } catch (final JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            finish(StoreState.SAVED);
        }

        // FileNotFoundException when there is no such file; FAILED when it holds no playlist
        public void load(final Context context, final String filename) throws IOException {
            // A missing file gives length 0; then openFileInput throws FileNotFoundException and
            // the state stays LOADING.
            final byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                in.readFully(bytes);
            }
            try {
                final JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                // tracks, timestamp and id are required. Without any of them, or with bad JSON or
                // an empty file, the store ends FAILED; the other fields default to empty strings.
                final JSONArray array = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<>();
                // A cancel stops reading tracks. The remaining steps still run, but finish leaves
                // the state at CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title"),
                        json.optString("description"), json.optString("artist"),
                        json.optString("album"), json.optString("artwork"), tracks);
                finish(StoreState.LOADED);
            } catch (final JSONException e) {
                finish(StoreState.FAILED);
            }
        }
    }

    /**
     * Builds a playlist with the given details and the tracks added to it, unless cancelled first.
     */
    public static class PlaylistExpander {
        /**
         * EXPANDING while tracks are added; BUILDING and BUILT are set inside build.
         */
        public enum ExpanderState {EXPANDING, BUILDING, BUILT, CANCELLED}

        public volatile ExpanderState state = ExpanderState.EXPANDING;
        /**
         * These four are copied into the playlist by build and are null unless set beforehand.
         */
        public String description;
        public String artist;
        public String album;
        public String artwork;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        // one track for each file, the other arrays taken at the same index
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] trackTypes) {
            // files sets the count, and the other arrays need at least as many entries. With 3
            // files and 2 titles, index 2 throws ArrayIndexOutOfBoundsException; extra entries in
            // the other arrays are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Shares its lock with cancel, so a cancel arriving mid-build waits, then overwrites BUILT
         * with CANCELLED; the built playlist is still returned.
         */
        public synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.BUILDING;
            final Playlist playlist = new Playlist(id, title, description, artist, album, artwork, tracks);
            state = ExpanderState.BUILT;
            return playlist;
        }

        public synchronized void cancel() {
            // Unconditional, so even a BUILT expander reads as cancelled afterwards.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
