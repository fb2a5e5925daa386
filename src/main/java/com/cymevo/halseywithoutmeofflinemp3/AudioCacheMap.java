/*
 * Records, per track uri, the file path, download state, availability and progress that the cache
 * services read and update. Setters create an entry on first use and count as an access. setState
 * reports to statusListener, and evictions report file deletions to deleteListener. write stores
 * the entries as a JSON array in a private file, and read rebuilds a map with the default capacity
 * from such a file.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracks of one cache file by uri, least recently used first. Past its capacity it drops the
 * least recently used entries and deletes their files. Its methods lock it, since the saver,
 * loader and updater use it off the main thread.
 */
public class AudioCacheMap {
    /**
     * Called on the main thread when the background delete of a dropped entry's file finishes;
     * deleted is false when File.delete failed.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Has capacity 0, so every entry put into it is dropped again at once and it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener.StatusCallback statusListener;
    public volatile FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access: get, and put of an existing key, move
        // that entry to the end, while containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion. With capacity 2, putting a third uri makes size 3,
                // so the eldest entry is dropped and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    // delete the file of a dropped item in the background and tell the delete listener
    private void deleteFile(final CacheItem item) {
        final String path = item.filePath;
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(final boolean deleted) {
                    final FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.uri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    // the item for a uri, created when missing
    private CacheItem item(final String uri) {
        // The get counts as an access, so every setter also marks the uri as most recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    // fold the other map's entries into this one; for the same uri the other's entry wins
    public synchronized void mergeFrom(final AudioCacheMap other) {
        // Locks this map, then other. The other map's entries are inserted at the most recent end
        // in its order and may push older entries past capacity. Both maps then share the same
        // CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * containsKey leaves the recency order untouched, unlike the other lookups.
     */
    public synchronized boolean isTracked(final String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.available;
    }

    /**
     * For an untracked uri a fresh empty item is returned but not stored, so changes made to it
     * are lost.
     */
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    // the one folder for downloaded tracks
    public String getDirectory() {
        // This only builds the folder's path; nothing in this class creates the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    // a path in the directory, named after the uri, that no file holds yet
    public String getTempPath(final String uri) {
        // getLastPathSegment decodes escapes. Then every character other than an ASCII letter,
        // digit, underscore, dot or hyphen becomes an underscore, so .../b%20c.mp3 gives b_c.mp3.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "track";
        }
        name = name.replaceAll("[^\\w.-]", "_");
        final String directory = getDirectory();
        File file = new File(directory, name);
        // Taken names get a counter prefix: b_c.mp3, then 1_b_c.mp3, 2_b_c.mp3. A name is free
        // only at the moment it is checked; nothing reserves it.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized String getFilePath(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(final String uri, final String path) {
        item(uri).filePath = path;
    }

    public String getFileName(final String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * The lock is released before the listener runs, so the callback runs on the caller's thread
     * without holding the map.
     */
    public void setState(final String uri, final CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        final CacheStatusListener.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setAvailable(final String uri, final boolean available) {
        item(uri).available = available;
    }

    public synchronized void setProgress(final String uri, final int progress) {
        item(uri).progress = progress;
    }

    /**
     * Progress is stored before the state, so the status listener fires only after the new
     * progress is in place.
     */
    public void setProgressState(final String uri, final int progress,
                                 final CacheItem.CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    // write the entries, least recently used first, to the app's private file of that name
    synchronized void write(final Context context, final String filename) throws IOException {
        // values() iterates least recently used first, and read re-inserts in file order, so the
        // recency order survives a round trip.
        final JSONArray array = new JSONArray();
        try {
            for (final CacheItem item : items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.filePath)
                        .put("state", item.state.name()).put("available", item.available)
                        .put("progress", item.progress));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    // read a map written by write; FileNotFoundException when there is no such file
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        // A missing file gives length 0 here; then openFileInput throws FileNotFoundException.
        final byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(bytes);
        }
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            final JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                final CacheItem item = map.item(entry.getString("uri"));
                item.filePath = entry.optString("path");
                // A missing state reads as READY. An unknown state name makes valueOf throw
                // IllegalArgumentException, which is rethrown as IOException, the same as
                // malformed JSON or a missing uri.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "READY"));
                item.available = entry.optBoolean("available");
                item.progress = entry.optInt("progress");
            }
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
