/*
 * Keeps an index of downloaded audio tracks and coordinates the helper services that download,
 * save, load and update it, as an Android service that outlives its callers. Commands arrive
 * through onStartCommand or bound calls, each starting a helper service by intent
 * (AudioCacheSaver, AudioCacheLoader, FileDownloader or AudioCacheUpdater). Their results come
 * back as local broadcasts to four inner receivers, which update the active map and re-broadcast
 * AudioCache events to the app. State is shared through fields: the active cache and its filename,
 * the file being saved, loaded or queued, the set of downloading uris, the foreground download
 * count, and change and save timestamps. A static filename-to-map registry lets a map be found by
 * filename alone.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a ServiceBinder around this instance; setStatusCallback is the
 * CacheStatusListener method and installs the single external listener.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Obtained in onCreate, so the broadcast helpers below must not run before the service is
     * created.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Filename of the active cache index, set by selectCache. Save and load commands fall back to
     * it when they carry no filename, and each download intent is stamped with it so the
     * downloader receiver can tell whether a result belongs to the active cache.
     */
    String currentFile = "";

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. putCache
     * creates it lazily as a ConcurrentHashMap. The saver intent carries only a filename, so
     * startSaver registers the map here before starting the saver.
     */
    private static Map<String, AudioCacheMap> cachesByFile;
    /**
     * Created lazily by addDownloading and set back to null by the receivers whenever a removal
     * leaves it empty, so every reader checks for null first, as isDownloading does.
     */
    private Set<String> downloadingUris;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // keep track of whether the cache needs to be saved
    private long lastChangeTime;
    /**
     * Both hold System.currentTimeMillis values and start at 0, so no save is needed until the
     * first status change sets lastChangeTime.
     */
    private long lastSaveTime;

    // keep track of the saving and loading files
    private String savingFile;
    /**
     * Each holds "" when idle; onCreate and onDestroy reset them. A saver or loader result is
     * acted on only when its filename matches, so results from a superseded request are ignored.
     */
    private String loadingFile;

    // keep track of a queued file and a single listener
    private String queuedFile = "";

    /**
     * Only one external listener is kept; a later setStatusCallback replaces it, and null removes
     * it.
     */
    private StatusCallback externalListener;

    // state of the foreground download notification
    private NotificationCompat.Builder downloadNotification;
    /**
     * The download notification is posted under the same id as the foreground notification, so
     * progress updates replace it in place.
     */
    private NotificationManager notificationManager;
    /**
     * Number of showForeground calls not yet balanced. The service stays in the foreground while
     * it is above zero, and each decrement clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Handed to every map this service adopts. Reports a map-driven file deletion as a DELETED
     * broadcast, or as an ERROR broadcast carrying the formatted "unable to delete" message.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        public final void onFileDeleted(final String uri, final String path,
                                        final boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set here.
     * cacheStatusListener, declared further down, is still null at this point, which is why
     * onCreate attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), mapListener);

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder, or the download notification has no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // use the default cache map to start out
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // Attached here rather than in the field initializer because the listener field is
        // initialized after cache.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null check; onDestroy unregisters it
        // and sets it back to null, so registration and removal stay paired.
        if (downloaderReceiver == null) {
            // The filter matches only the FileDownloader actions listed here; a broadcast with any
            // other action is not delivered to this receiver.
            final IntentFilter filters = new IntentFilter("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filters);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilters = new IntentFilter(
                    "com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast.SAVED");
            saverFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast.ERROR");
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilters);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilters = new IntentFilter(
                    "com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilters);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilters = new IntentFilter("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilters);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action string selects one branch; an unrecognised action does nothing and just
        // returns START_NOT_STICKY.
        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running, which onCreate has already set
        // up.
        if (action.equals("com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.SAVE_CACHE")) {
            // run the saver
            String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to currentFile; if both are empty,
            // startSaver drops the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED the save runs only when a change came after the last save.
            // Example: lastChangeTime 2000 and lastSaveTime 1500 saves; lastChangeTime 1500 and
            // lastSaveTime 2000 skips.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoader ignores an empty name and a file that is already loading, so repeated
            // LOAD_CACHE commands for one file start one loader.
            startLoader(filename);
        } else if (action.equals("com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.cymevo.halseywithoutmeofflinemp3.extra.OVERWRITE", false);
            final boolean autoplay = intent
                    .getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY_INTENT");
            // The autoplay flag and PendingIntent travel with the download intent and are used by
            // the receivers when the download finishes.
            enqueueDownload(uri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
            deleteItem(uri);
        }
        // After the process is killed, the system does not recreate the service unless a new
        // command is delivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * The count goes up before startForeground. Every path that starts no download, and every
     * finished, cancelled or failed download, must take it back down, or the notification stays
     * up.
     */
    private void showForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // whether or not the current cache has changed since the last save
    private boolean isSaveNeeded() {
        // Strictly greater: if the change and save times are equal, no save is needed.
        return lastChangeTime > lastSaveTime;
    }

    // save the current cache if it changed since the last save
    private void saveCurrent() {
        // Saves under currentFile, so before selectCache has set a filename startSaver returns
        // without doing anything.
        if (isSaveNeeded()) {
            // if there isn't a save currently in progress, save the current cache
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves whether or not anything changed; only startSaver's guards apply.
     */
    final void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    // create a saver that saves the cache mapped to the provided filename
    private void startSaver(final String filename, final AudioCacheMap map) {
        // An empty filename or a null map starts nothing and leaves savingFile as it was.
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }

        // only start the saver if this file isn't already being saved
        if (!filename.equals(savingFile)) {
            // register the map under the filename before saving
            final Intent i = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename first, because the saver intent carries
            // only the filename.
            putCache(filename, map);
            i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME", filename);
            // A second request for the same file while a save is pending is dropped. A request for
            // a different file replaces savingFile, after which the first save's result no longer
            // matches and is ignored by the receiver.
            savingFile = filename;
            // Started as a foreground service through ContextCompat, which uses
            // startForegroundService on Android O and later and startService before that.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Starts a loader for the named index file unless the name is empty or that file is already
     * the one loading.
     */
    final void startLoader(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            // already loading the correct file
            return;
        }

        // load the cache with the requested id
        final Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME", filename);
        // Set before the result can arrive; the loader receiver compares incoming filenames
        // against it.
        loadingFile = filename;
        startService(i);

        // if this file was previously queued for loading, the queue is now empty
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    // keep a map tracking the caches associated with various filenames
    public static void putCache(final String filename, final AudioCacheMap map) {
        // Empty names are ignored, so nothing is ever registered under "".
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cachesByFile == null) {
            cachesByFile = new ConcurrentHashMap<>();
        }
        // Passing a null map removes the filename's entry, because ConcurrentHashMap does not
        // accept null values.
        if (map != null) {
            cachesByFile.put(filename, map);
        } else {
            cachesByFile.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or for an unknown filename;
     * callers use null to mean "not loaded yet".
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename == null || filename.length() <= 0 || cachesByFile == null) {
            return null;
        }
        return cachesByFile.get(filename);
    }

    // select a cache for the service to use, optionally merging the previous cache into it
    final void selectCache(final String filename, final boolean mergeExisting) {
        // Two paths. A registered map is adopted and can absorb the current cache. An unknown
        // filename gets a new empty map, which is registered and loaded.
        final AudioCacheMap map = getCache(filename);
        if (map == null) {
            // The new map is registered and its loader started; mergeExisting is not applied on
            // this path. When LOADED arrives for this filename, which is now currentFile, the
            // receiver calls selectCache again with merging on, and that call takes the other
            // branch because the filename is registered.
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            // Listeners are reattached, so status changes and deletions in the adopted map reach
            // this service's broadcasts and its change time.
            map.deleteListener = mapListener;
            map.statusListener = cacheStatusListener;
            // Merging is skipped when the registered map is already the active one, so a map is
            // never merged into itself.
            if (mergeExisting && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // currentFile is updated last, after the loader request has been made with the new
        // filename.
        currentFile = filename;
    }

    /**
     * Creates the set on first use; adding a uri that is already present changes nothing.
     */
    private void addDownloading(final String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Null-safe: a null key or a set that has been emptied and dropped both give false.
     */
    final boolean isDownloading(final String key) {
        if (downloadingUris != null && key != null) {
            return downloadingUris.contains(key);
        }
        return false;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(final String from) {
        return enqueueDownload(from, false, false, null);
    }

    /**
     * One builder is created and reused for the service's lifetime. Later calls change its text
     * and progress in place, so settings from an earlier call stay until overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return downloadNotification;
    }

    // add downloads to a queue and show a notification until the queue of active downloads is clear
    public final boolean enqueueDownload(final String from, final boolean overwrite,
                                         final boolean autoplay, final PendingIntent autoplayIntent) {
        // A uri that is already downloading returns true at once, without touching the foreground
        // count.
        if (isDownloading(from)) {
            return true;
        }

        // The notification goes up before the request is checked. Each exit below that starts no
        // download therefore lowers activeDownloads again.
        showForeground(getNotificationBuilder().setContentText("").build());

        // if online, add this song to the queue to download
        if (cache != null && from != null && from.length() > 0) {
            // A cached item whose file still exists is not downloaded again unless overwrite is
            // set. If the cached path's file is gone, the code falls through and downloads it
            // again.
            if (!overwrite && cache.isCached(from)) {
                final String path = cache.getFilePath(from);
                if (new File(path).exists()) {
                    cache.setState(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, path);
                    // no download starts, so the showForeground above is undone
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When offline, the queue step is skipped and the method falls through to the undo
            // below, returning false.
            if (NetworkChecker.isOnline()) {
                cache.setState(from, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed; its result is not checked, and an
                // existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                final String to = cache.getTempPath(from);
                // The temp path is stored on the item first, so the TO_PATH extra read back below
                // is that temp path.
                cache.setFilePath(from, to);

                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI", from);
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH", cache.getFilePath(from));
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY", autoplay);
                // Stamps the active cache's filename. If a different cache is active when the
                // result arrives, the receiver treats the download as belonging to another cache
                // and sends it to AudioCacheUpdater.
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // never let the downloader overwrite an existing file
                i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                // A response with MIME type text/html is listed as unacceptable for this download.
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.cymevo.halseywithoutmeofflinemp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(i);
                // Recorded after the downloader is started. The later DOWNLOADING broadcast adds
                // the same uri again, which the set ignores.
                addDownloading(from);
                return true;
            }
        }
        // no download starts here either, so the showForeground above is undone
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    // delete a local file
    public final boolean deleteItem(final String uri) {
        // Guards come first: no cache, an empty uri, or being offline each return false before any
        // file is checked.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        } else if (!NetworkChecker.isOnline()) {
            return false;
        } else if (cache.isCached(uri)) {
            final String filepath = cache.getFilePath(uri);
            if (filepath != null && filepath.length() > 0) {
                if (new File(filepath).exists()) {
                    // delete the file in the background
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // After a successful delete the item is marked unavailable and put
                                // back to READY, so it can be downloaded again.
                                cache.setAvailable(uri, false);
                                cache.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filepath);
                            } else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file,
                                        filepath));
                            }
                        }
                    }).execute(filepath);
                } else {
                    // no file to delete, so don't broadcast that a deletion occurred
                    cache.setAvailable(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This accessor and the ones below forward to the active map. When cache is null, which it is
     * after onDestroy, they return "", an empty item or false, or do nothing.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final CacheItem getItem(final String uri) {
        if (cache != null)
            return cache.getItem(uri);
        // Returns CacheItem.empty() rather than null, so callers can use the result without a null
        // check.
        return CacheItem.empty();
    }

    public final boolean isTracked(final String uri) {
        if (cache != null)
            return cache.isTracked(uri);
        return false;
    }

    public final boolean isCached(final String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    public final void setAvailable(final String uri, final boolean value) {
        if (cache != null)
            cache.setAvailable(uri, value);
    }

    public final void setProgress(final String uri, final int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public final void setState(final String uri, final CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(uri, state);
    }

    public final void setProgressState(final String uri, final int progress, final CacheItem.CacheState state) {
        // Progress and state are set in one call to the map.
        if (cache != null)
            cache.setProgressState(uri, progress, state);
    }

    public final String getFilePath(final String uri) {
        if (cache != null)
            return cache.getFilePath(uri);
        return "";
    }

    public final String getFileName(final String uri) {
        if (cache != null)
            return cache.getFileName(uri);
        return "";
    }

    // the single listener that status changes are handed on to
    @Override
    public final void setStatusCallback(final StatusCallback callback) {
        // Replaces any earlier callback; passing null stops forwarding.
        externalListener = callback;
    }

    // update the status for the cache when a status change is made
    private CacheStatusListener.StatusCallback cacheStatusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheState status) {
            // Every status change marks the cache as changed, which is what isSaveNeeded compares
            // with lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            final Intent i = new Intent();
            i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum constant name, so receivers compare it with
            // CacheState names.
            i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.STATUS", status.name());
            i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(i);
            // The external listener is called after the broadcast is sent, on the same thread as
            // the status change.
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles the saver's results. Only a result whose filename matches savingFile is acted on;
     * each such result clears savingFile and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // the saver finished writing the file, so remember when the cache was saved
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is when this broadcast arrives. Example: a change at 1000 and
                    // SAVED received at 1200 sets lastSaveTime to 1200, so isSaveNeeded is false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent i = new Intent();
                    i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFile = "";

                    // don't make a loader for ""
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The cancellation is passed on with its filename, and the queued load still
                    // starts.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The error broadcast carries no filename or message, only an empty FILE
                    // extra.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A normal load of currentFile is adopted through selectCache, a
     * load of some other requested file is only announced, and a merge-and-delete load is folded
     * into the active cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // the loader has finished; adopt the loaded cache and let listeners know
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                // A result with no filename is ignored.
                if (filename == null || filename.length() <= 0) {
                } else if (intent.getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.MERGE_AND_DELETE", false)) {
                    // Nothing is merged or deleted when the loaded file is the current file
                    // itself.
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
                    } else {
                        final AudioCacheMap map = getCache(filename);
                        if (map != null) {
                            // adopt the loaded map, merging the current cache into it
                            map.deleteListener = mapListener;
                            map.statusListener = cacheStatusListener;
                            if (map != cache && cache != null)
                                map.mergeFrom(cache);
                            cache = map;
                            putCache(currentFile, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // delete the merged cache file in the background
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean deleted) {
                                        // the result is ignored
                                    }
                                }).execute(path);
                            }
                            // save the fact that it has been deleted
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cachesByFile != null) {
                                cachesByFile.remove(filename);
                            }
                            // The merged cache is marked changed, so the next saveCurrent writes
                            // it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename.equals(currentFile)) {
                    // Adopts the loaded map and merges the previous cache into it, because
                    // mergeExisting is true.
                    selectCache(filename, true);

                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    // mark the cache as changed
                    lastChangeTime = System.currentTimeMillis();

                    // broadcast that the load has finished
                    broadcastLoaded(filename);

                    // the loading process is complete
                    loadingFile = "";
                } else if (filename.equals(loadingFile)) {
                    // a requested file other than the current one is loaded and registered
                    broadcastLoaded(filename);
                    // loadingFile is cleared so the same file can be loaded again later.
                    loadingFile = "";
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // when the loading is cancelled for a particular request
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                // Only a cancellation of the file that is loading is passed on; others are
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                // For a merge request the missing file is only recorded in preferences; nothing is
                // broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME");
                // Errors in merge requests are dropped without a broadcast, and loadingFile is
                // left as it is.
                if (intent.getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result updates the active map when its stamped cache
     * filename is currentFile or its uri is tracked by the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUDIO_CACHE_FILENAME");
            // A null or missing stamp counts as not current.
            final boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);

            if ("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                } else if (isCurrent || cache.isTracked(uri)) {
                    final String path = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH");
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The uri is added even if enqueueDownload did not add it; the set ignores
                    // duplicates.
                    addDownloading(uri);
                    broadcastDownloading(uri, path);
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Computed before the uri is removed from the set, because isDownloading must see
                // the set as it was before this result.
                boolean removeFromDownloading = false;
                final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                } else if (isCurrent || cache.isTracked(uri)) {
                    final String path = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH");
                    cache.setAvailable(uri, true);
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplay = intent.getParcelableExtra(
                                "com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // The autoplay PendingIntent fires only for results handled by the
                                // active cache; a CanceledException is caught and nothing else is
                                // done.
                                autoplay.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counter is lowered only for a download this service counted: one for the
                    // current cache, or one still in the set.
                    removeFromDownloading = isCurrent || isDownloading(uri);
                    if (downloadingUris != null) {
                        if (downloadingUris.remove(uri) && downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    // activeDownloads rises once per showForeground call and falls once per
                    // finished, cancelled or failed download (enqueueDownload lowers it for a
                    // request that starts none). At zero it is clamped so extra completions cannot
                    // push it negative, the cache is saved if it changed, and the notification is
                    // removed.
                    if (removeFromDownloading && --activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                // This check is separate from the one above. For a non-current cache whose uri is
                // also tracked in the active map, both the local update and the forwarding below
                // run.
                if (isCurrent) {
                } else {
                    // if a download occurs for a track in a cache other than the current one, update the cache with the downloaded file
                    final String path = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH");
                    // Forwarding needs a cache filename, a uri and a path; a result missing any of
                    // them is not forwarded.
                    if (cacheFile == null || cacheFile.isEmpty()) {
                    } else if (uri == null || uri.isEmpty()) {
                    } else if (path == null || path.isEmpty()) {
                    } else {
                        final Intent i = new Intent(
                                "com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras, including the autoplay ones, are copied,
                        // and then the updater's keys are added. If the uri was already removed
                        // from the set above, the updater's SAVED result will not lower the
                        // counter a second time.
                        i.putExtras(intent.getExtras());
                        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUDIO_CACHE_FILENAME", cacheFile);
                        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.KEY", uri);
                        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.PATH", path);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, i);
                    }
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                } else if (isCurrent || cache.isTracked(uri)) {
                    final long progressBytes = intent.getLongExtra(
                            "com.cymevo.halseywithoutmeofflinemp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                            "com.cymevo.halseywithoutmeofflinemp3.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // The filename shown is the text after the last '/' or, failing that, the
                        // last '\\'. Example: "/a/b/track.mp3" gives "track.mp3", and a path with
                        // neither separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = path.substring(index + 1);
                        } else {
                            filename = path;
                        }
                    }
                    // The byte counts are cast to int for setProgress, which takes ints.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false).build();
                    // Posting under the foreground notification's id updates that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                } else if (isCurrent || cache.isTracked(uri)) {
                    // Setting the state fires the status listener, which broadcasts STATUS_CHANGE;
                    // no separate cancellation broadcast is sent.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            if (downloadingUris.remove(uri) && downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // When the last counted download ends, a changed cache is saved and the
                        // foreground notification is removed.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                } else if (isCurrent || cache.isTracked(uri)) {
                    // Setting the state to ERROR also fires a STATUS_CHANGE broadcast, before the
                    // error broadcast below.
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    final String err = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.ERROR_MESSAGE");
                    // The downloader's message goes out in ERROR_MESSAGE and the uri in FILE.
                    if (err != null && err.length() > 0) {
                        broadcastErrorFor(uri, err);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            if (downloadingUris.remove(uri) && downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to a non-current cache. The
     * counter is lowered only for keys that are still in the downloading set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the updater stored a downloaded file into another cache
                final String key = intent
                        .getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else {
                    final String path = intent.getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.PATH");
                    final boolean autoplay = intent
                            .getBooleanExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY", false);
                    // Autoplay fires here for forwarded downloads, since the downloader receiver
                    // fires it only for the active cache's results; a CanceledException is caught
                    // and nothing else is done.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.cymevo.halseywithoutmeofflinemp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a key still in the set was left counted by the downloader receiver, so
                    // only that case lowers the counter.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            if (downloadingUris.remove(key)
                                    && downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // The DOWNLOADED broadcast goes out even when the key was no longer in the
                        // downloading set.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        if (downloadingUris.remove(key)
                                && downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.cymevo.halseywithoutmeofflinemp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent
                        .getStringExtra("com.cymevo.halseywithoutmeofflinemp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        if (downloadingUris.remove(key)
                                && downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no results are handled while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // attempt to save the current cache before shutdown
        saveCurrent();

        // The map stays reachable through the static registry. Removing its listeners keeps it
        // from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Tells the app that an index file has finished loading, or has been merged; the filename is
     * the one that was loaded.
     */
    final void broadcastLoaded(final String cacheFile) {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME", cacheFile);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for both saver and loader cancellations; the filename is the only way to tell which
     * file was cancelled.
     */
    final void broadcastCancelled(final String cacheFile) {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILENAME", cacheFile);
        localBroadcastManager.sendBroadcast(i);
    }

    /* Begin helper methods */
    final void broadcastDownloading(final String uri, final String path) {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI", uri);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(final String uri, final String path) {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI", uri);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when a requested uri is already cached and its file exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI", uri);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(final String uri, final String path) {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FROM_URI", uri);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * A general error: FILE is "" and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    // broadcast an error that may or may not match the current track
    final void broadcastErrorFor(final String uri, final String error) {
        // Uses the same action as broadcastError, so receivers tell the two apart by whether
        // ERROR_MESSAGE is present.
        final Intent i = new Intent();
        i.setAction("com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.ERROR_MESSAGE", error);
        i.putExtra("com.cymevo.halseywithoutmeofflinemp3.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Writes a notfound_ flag for the filename to the private "AudioCacheService" preferences.
     * apply() saves it asynchronously, and an empty filename writes nothing.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs == null ? null : prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Capacity given to every new AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }
}
