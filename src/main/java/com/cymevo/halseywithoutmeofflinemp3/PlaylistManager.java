/*
 * Background service for the current playlist, driven by LOAD, EXPAND, SAVE and CANCEL intents.
 * LOAD reads a PlaylistStore from a private file, applies the age limit and makes the result
 * current. EXPAND builds a new playlist from the current one's details plus four string-array
 * resources, makes it current and can save it; SAVE writes the current playlist. AudioService
 * receives every loaded or expanded playlist, and each step stores a PlaylistStatus and ends in a
 * local broadcast.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread. The fields below are volatile because both threads touch them.
 */
public class PlaylistManager extends IntentService {
    /**
     * Broadcast actions are this prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, so receivers build their filters from it. Extras
     * use EXTRA_PREFIX, which is a different string.
     */
    public static String getActionPrefix() {return "com.cymevo.halseywithoutmeofflinemp3.Audioplayer_1602069949_cac5b746f4.PlaylistManager.";}
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String EXTRA_PREFIX = "com.cymevo.halseywithoutmeofflinemp3.PlaylistManager.extra.";
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * every caller in the process.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {super(PlaylistManager.class.getSimpleName());}

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The store of the latest load or save, replaced each time; CANCEL and onDestroy mark it from
     * the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set only by EXPAND and kept afterwards. LOAD's cancellation check therefore also sees an
     * expander that an earlier EXPAND in this instance left cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The last status set, sent as the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Checked by LOAD and EXPAND; SAVE does not check it.
     */
    private volatile boolean cancelled;

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // The store is marked cancelled only while it loads or saves, and not while status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && store != null && (store.state == Playlist.PlaylistStore.StoreState.LOADING || store.state == Playlist.PlaylistStore.StoreState.SAVING)) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // A BUILT or already CANCELLED expander is left alone.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING || expander.state == Playlist.PlaylistExpander.ExpanderState.BUILDING)) {
            expander.cancel();
        }
        // IntentService stops its worker here. A running onHandleIntent continues and sees the
        // flags set above.
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here, on the main thread, so it reaches work already running. The
            // intent is still queued and later does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing resets this flag, so it stays set for the rest of this instance's life.
                cancelled = true;
                // Marks the store of whichever load or save is running, or the last one that
                // finished.
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with other requests queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check, so readers briefly see LOADING even when the
                // name is then rejected.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Absent extra means 86,400,000 ms. Zero or less turns the age check off.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // default max age is 24 hours
                // The error broadcast then carries no FILENAME extra for null, and an empty one
                // for "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Every outcome of loadPlaylist leads to exactly one of the three broadcasts
                    // below.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as cancelled and any loaded playlist is dropped.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent loadedPlaylistIntent = new Intent();
                        loadedPlaylistIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylistIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        loadedPlaylistIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(loadedPlaylistIntent);
                    } else {
                        // The status is already FRESH and AudioService already has the playlist,
                        // both set by loadPlaylist.
                        PlaylistManager.setCurrentPlaylist(playlist);
                        Intent loadedPlaylistIntent = new Intent();
                        loadedPlaylistIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylistIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        // The broadcast carries only FILENAME and the id; the playlist itself is
                        // held in currentPlaylist.
                        loadedPlaylistIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedPlaylistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Static, so a playlist set by an earlier instance counts; in a fresh process it
                // is null until something sets it.
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // This error carries neither FILENAME nor PLAYLIST_ID.
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts after the expansion.
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids are required. A missing extra leaves 0, which getStringArray
                    // rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filenameToSaveTo = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the empty check, so saving can be requested without a
                    // name. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    // The return skips both the expansion and any requested save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        // A null Resources skips the build, so the outcome is ERROR_EXPANDING.
                        if (resources != null) {
                            // Created before the arrays are read, so a CANCEL arriving during the
                            // reads reaches this expander. Only id and title come from the
                            // constructor; the other details are copied below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // Resources.NotFoundException is not caught in this method. It leaves
                            // onHandleIntent with no broadcast and the status still EXPANDING.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.artwork = playlist.artwork;
                            // build returns null when the expander was cancelled during addTracks.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation wins over a built result, as in LOAD.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, current and the save all get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        Intent expandedPlaylistIntent = new Intent();
                        expandedPlaylistIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedPlaylistIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        // The save replaces the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING. After such a request the stored status therefore describes
                        // the save.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSaveTo);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current. With no current playlist this ends in ERROR_SAVING
                // and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                // A missing FILENAME is reported as ERROR_SAVING by savePlaylist.
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // IntentService will automatically stopSelf when there are no more intents being processed
            }
        }
    }

    /**
     * Returns null when the load was cancelled, failed, stale, missing or hit an IO error. Status
     * records which one, except for cancelled or FAILED stores, which leave it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // Assigned before load so that a cancel from the main thread can reach it mid-read.
        store = new Playlist.PlaylistStore();
        try {
            // Taken before loading, so time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && store.state != Playlist.PlaylistStore.StoreState.FAILED) {
                long age = now - store.timestamp;
                // A timestamp in the future counts as stale. Example: maxAge 86,400,000 and a
                // store written 25 h ago gives age 90,000,000, which is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // A stale file is not loaded at all; LOAD then broadcasts PLAYLIST_NOT_LOADED
                    // with STATUS STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for a
                    // cancel, so a load cancelled after this point has still reached it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Shared by SAVE and the save after EXPAND. Each call makes a fresh store, so a cancellation
     * of an earlier store does not carry over.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all end here; FILENAME is sent
        // only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND path arrives with the status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel or onDestroy acts on this save's store.
            store = new Playlist.PlaylistStore(playlist);
            try {
                // SAVED follows whenever save returns without throwing; the store's own state is
                // not consulted.
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Kept both in the field and in preferences, so other components can read it through getStatus
     * without reaching this instance.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus("STATUS", value);
    }

    /**
     * Called only on the worker thread in this class, so the synchronous commit stays off the main
     * thread.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymevo.halseywithoutmeofflinemp3.Audioplayer_1602069949_cac5b746f4.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name, which getStatus parses back with valueOf.
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable once this returns.
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN until the service has written a status. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cymevo.halseywithoutmeofflinemp3.Audioplayer_1602069949_cac5b746f4.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    /**
     * These read the stored status, not the field, so they work from any component. Because
     * preferences persist, a status left behind by a stopped service still counts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        // An explicit intent for this service, with action LOAD and the FILENAME extra.
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, packageContext, PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // Max age 0 accepts a stored playlist of any age.
        loadPlaylistIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return loadPlaylistIntent;
    }

    /**
     * PLAYLIST_SAVED carries only FILENAME; the stored status is already SAVED when it is sent.
     */
    private void broadcastSaved(String filename) {
        Intent savedPlaylistIntent = new Intent();
        savedPlaylistIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedPlaylistIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(savedPlaylistIntent);
    }

    /**
     * Sends ERROR with the current status. EXPAND errors pass a playlist id, while LOAD and SAVE
     * errors pass a filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers which step failed or was cancelled.
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        // Null values are left out rather than sent, so receivers must allow for missing extras.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
