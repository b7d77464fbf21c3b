/*
 * Keeps a cache of downloaded audio files, keyed by source URI and held in an AudioCacheMap, and
 * drives four helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Requests come in as start intents or as direct calls through the binder. Each
 * request starts a helper with an explicit intent, and the helper's outcome returns as a local
 * broadcast to one of four receivers registered in onCreate. Those receivers update item states,
 * the download counter and the pending save or load name, then re-broadcast AudioCache events to
 * the rest of the app. A static registry of maps by cache name lets a map outlive the switch to
 * another cache and lets the saver find a map from its name. The service stays in the foreground
 * while its own downloads are counted, and it saves the current map when that count returns to
 * zero.
 */
package com.ixdelin.laguddydoresfullalbum;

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

import com.ixdelin.laguddydoresfullalbum.CacheItem.CacheItemState;
import com.ixdelin.laguddydoresfullalbum.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lives from onCreate to onDestroy. Clients reach it either through start intents handled in
 * onStartCommand or through the binder from onBind, which wraps this instance so callers can
 * invoke its public methods directly.
 */
public class AudioCacheService extends Service implements AudioLoadTask {

    /**
     * Obtained in onCreate and used to post progress updates under the same id as the foreground
     * notification, so each update replaces that notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the start notification and every
     * progress update change only the text and progress on one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until setCurrentCache or
     * switchToCache sets it. It is sent with each download so that downloader replies can be
     * matched to the current cache.
     */
    private String currentCacheKey = "";
    /**
     * Downloads this service started and has not yet seen finish. It is clamped at zero and never
     * goes negative. Reaching zero triggers a save and leaves the foreground.
     */
    private int activeDownloadCount;

    /**
     * Map of the current cache. It is package-visible, replaced on every cache switch or merge,
     * and set to null in onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * Millisecond timestamps used for dirty tracking; hasUnsavedChanges is true while
     * lastChangeTime is later than lastSaveTime. Example: a change at 1000, a save started at 1200
     * and another change at 1300 give lastSaveTime 1200 once SAVED arrives, so the map still
     * counts as changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save named by pendingSaveName. It is copied into lastSaveTime only when
     * that save reports SAVED.
     */
    private long pendingSaveTime;

    /**
     * Shared by every instance and by any class calling getRegisteredMap. Created lazily as a
     * ConcurrentHashMap on the first registerMap with a non-empty key.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose plain load is outstanding. startLoader refuses the same name
     * while it is set. Loader outcomes for other names are ignored by the CANCELLED,
     * FILE_NOT_FOUND and ERROR branches.
     */
    private String loadingFileName;
    /**
     * Load to start once the pending save ends. Each saver outcome starts it and clears it, and
     * startLoader clears it when it starts that same name.
     */
    private String queuedLoadName = "";
    /**
     * Name of the save in progress, or empty. startSaver drops a second request for the same name
     * instead of queuing it. Saver broadcasts for any other name are ignored.
     */
    private String pendingSaveName;

    /**
     * Source URIs of downloads in flight that this service started or saw reported as DOWNLOADING.
     * The set is replaced by null once empty, and isDownloading treats null as empty.
     */
    private Set<String> downloadingKeys;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy, so the null check there doubles as "not yet registered".
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onEntryDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map as its status listener. Each change marks the map dirty,
     * broadcasts STATUS_CHANGE with the state's enum name and the item key, and then informs
     * statusListener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemState newStatus) {
            // Makes hasUnsavedChanges true, so the next saveIfChanged or ONLY_IF_CHANGED request
            // writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.STATUS", newStatus.name());
            intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Optional second receiver of status changes. It is called after the broadcast and skipped
     * while null.
     */
    private CacheStatusListener statusListener;

    /**
     * Process-local broadcaster obtained in onCreate, so it is null before then. Every receiver
     * registration and every broadcast in this class goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Runs before onCreate. The map gets its delete listener here, but the status listener is
     * attached in onCreate.
     */
    public AudioCacheService() {
        currentCacheKey = "";
        cacheMap = new AudioCacheMap(deleteListener);
        queuedLoadName = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below and any broadcast made later
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so every AudioCacheMap resolves paths under the audio_cache folder of the
        // no-backup files directory.
        AudioCacheMap.directory = new File(ContextCompat.getNoBackupFilesDir(this), "audio_cache").getPath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one given to the builder, and low importance with no badge, lights or vibration
        // keeps repeated progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // A null map or the shared EMPTY instance is replaced, so the listener attached next never
        // lands on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // From here on every state change of the current map reaches cacheStatusListener.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes handled in FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,  intentFilter);
                // No save is pending right after registration, so the first startSaver call for
                // any name goes ahead.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            // Listens for the four AudioCacheLoader outcomes, covering both plain loads and merge
            // loads.
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared with registration, so no load name blocks startLoader after a restart.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Listens for the AudioCacheUpdater replies that follow a download finished for a
            // cache other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,  intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixdelin.laguddydoresfullalbum.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.ixdelin.laguddydoresfullalbum.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current cache key. If both are empty,
            // startSaver ignores the request.
            String cacheFile = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    cacheFile = currentCacheKey;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                requestSave(cacheFile);
            }
        } else if (action.equals("com.ixdelin.laguddydoresfullalbum.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving. startLoader then ignores an empty name and a name that
            // is already loading.
            String cacheFile = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    cacheFile = currentCacheKey;
                }
            }
            startLoader(cacheFile);
        } else if (action.equals("com.ixdelin.laguddydoresfullalbum.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DOWNLOAD")) {
            String sourceUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
            // OVERWRITE becomes force, which skips the "already cached and file present" shortcut
            // in startDownload.
            boolean force = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT");
            startDownload(sourceUri, force, autoPlay, autoPlayIntent);

        } else if (action.equals("com.ixdelin.laguddydoresfullalbum.AudioCache.action.DELETE")) {
            // The item is named by its source URI, the same key used for downloads.
            deleteCachedFile(intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the current key. It is called when the download count returns to
     * zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheKey, cacheMap);
        }
    }

    /**
     * Saves the current map regardless of change times; only startSaver's own checks can drop the
     * request.
     */
    private void requestSave(String key) {
        startSaver(key, this.cacheMap);
    }

    /**
     * The intent carries only the name, so the map is first put in the static registry under that
     * name, where getRegisteredMap can find it. The save start time is recorded for the SAVED
     * handler.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        // Rejects an empty key and a null map. It also rejects a key whose save is still pending,
        // so two SAVE_CACHE requests for "a" before SAVED arrives produce one save.
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(pendingSaveName)) {
            Intent savingIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(key, cacheMap);
            savingIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", key);
            pendingSaveName = key;
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, savingIntent);
        }
    }

    /**
     * Starts a plain load, without the merge flag, for a name not already loading. The result
     * returns to AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
     */
    void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", key);
            loadingFileName = key;
            startService(loadIntent);
            // A queued load for the same name is now running, so it is cleared and the saver
            // handlers do not start it a second time.
            if (key.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * A null map removes the entry for that key, and an empty or null key does nothing. A later
     * put for the same key replaces the earlier map.
     */
    public static void registerMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, for a registry that was never created, and for an unknown
     * key.
     */
    public static AudioCacheMap getRegisteredMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE, so that AudioCacheLoaderReceiver folds it
     * into the current map and deletes it. The key must not be null. Names recorded as not found
     * and the current key are skipped.
     */
    public final void requestMerge(String key) {
        if (key.length() > 0) {
            // skip cache files already known to be missing
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
            if (!notFound && !key.equals(currentCacheKey)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", key);
                loadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    private void switchToCache(String key, boolean mergeIfPossible) {
        // An unknown key gets a fresh map (or, when merging, keeps the current one) and its file
        // is loaded. A registered map gets this service's listeners again, because onDestroy
        // detaches them and a map registered elsewhere may never have had them.
        AudioCacheMap registeredMap = getRegisteredMap(key);
        if (registeredMap == null) {
            // When merging, the map in use becomes the new key's map, so items gathered before any
            // key was set are kept; otherwise a fresh map replaces it.
            if (!mergeIfPossible || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerMap(key, cacheMap);
            startLoader(key);
        } else {
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = cacheStatusListener;
            if (mergeIfPossible) {
                // The current map's items are merged into the registered map only when the two are
                // distinct objects, and then the registered map becomes current.
                if (cacheMap != null && registeredMap != cacheMap) {
                    registeredMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }
        // Set last. A later LOADED for this key passes the currentCacheKey check in the loader
        // receiver.
        currentCacheKey = key;
    }

    /**
     * The key must not be null, and an empty key is ignored. Example: with no current key the map
     * is kept and adopted by the new key. Switching from "a" to "b" registers and saves "a" first,
     * then moves to the registered map for "b" or to a fresh map that is loaded from "b".
     */
    public final void setCurrentCache(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                // if key is already current, return
                if (key.equals(currentCacheKey)) {
                    return;
                }

                // This is the first key set, so switchToCache merges and nothing is saved.
                if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                    // no cache was current yet, keep what was collected so far
                    switchToCache(key, true);
                    return;
                }
                // save the current cache before switching
                registerMap(currentCacheKey, cacheMap);
                requestSave(currentCacheKey);
            }
            // Also reached when cacheMap is null; then nothing is saved or merged.
            switchToCache(key, false);
        }
    }

    /**
     * Example: lastChangeTime 1300 and lastSaveTime 1200 give true. Equal values give false, as
     * they do at start-up when both are 0.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void markDownloading(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    /**
     * A null key or an empty set gives false.
     */
    final boolean isDownloading(String key) {
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * Plain download with no overwrite and no autoplay. It returns startDownload's result.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri,false,false, null);
    }

    /**
     * Uses the channel created in onCreate. Being ongoing and set to alert only once means
     * progress updates replace the notification without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file on disk, or
     * newly started. Returns false when there is no map, the URI is empty, or storage is
     * unavailable.
     */
    public final boolean startDownload(String fromUri, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A second request for a URI in flight sends no new intent, so the counter is not raised
        // twice for one download.
        if (isDownloading(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // The cached flag alone is not enough; the file must also exist. If the flag is
                // set but the file is gone, the code falls through and downloads the URI again.
                if (!force && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        // Setting READY goes through the status listener, so the map counts as
                        // changed even on this shortcut.
                        cacheMap.setState(fromUri, CacheItemState.READY);
                        // it's already downloaded
                        Intent intent = new Intent();
                        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                // Without storage nothing is queued and the method returns false.
                if (CacheSettings.isStorageAvailable()) {

                    // QUEUED lets cancelDownload act before the downloader reports DOWNLOADING.
                    cacheMap.setState(fromUri, CacheItemState.QUEUED);

                    File cacheDir = new File(cacheMap.getDirectory());
                    // Creates the cache directory if it is missing, so the downloader has a target
                    // folder.
                    cacheDir.mkdirs();
                    // The new name is stored on the entry first, so getPath below yields the full
                    // target path sent as TO_PATH.
                    String filename = cacheMap.createFileName(fromUri);
                    cacheMap.setFileName(fromUri, filename);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", autoPlay);
                    // Sending the current cache name lets the receiver tell whether a reply
                    // belongs to the current cache, even after a later switch.
                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    downloadIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.ixdelin.laguddydoresfullalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // The counter rises and the service enters the foreground only here, when the
                    // download really starts. Only the DOWNLOADED, CANCELLED and ERROR handlers
                    // lower the counter and leave the foreground.
                    activeDownloadCount++;
                    // Uses the same id that PROGRESS updates later post with notify, so those
                    // updates replace this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // Marked after the service starts. The DOWNLOADING reply also marks it, which
                    // changes nothing because the set ignores duplicates.
                    markDownloading(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The downloader's answer comes back as a
     * CANCELLED broadcast, and that handler lowers the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItemState stat = cacheMap.getState(fromUri);
                if (stat == CacheItemState.QUEUED || stat == CacheItemState.DOWNLOADING) {
                    Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the entry is cached, even though the file is removed later in
     * FileDeleteTask. The outcome then comes as DELETED or ERROR. If the file is already gone, the
     * entry is reset at once with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.isStorageAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String toPath = cacheMap.getPath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            File saved = new File(toPath);
                            if (saved.exists()) {
                                // The entry is reset only after deletion succeeds. On failure it
                                // stays cached and an error naming the path is broadcast.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteListener() {
                                    @Override
                                    public final void onDeleteResult(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItemState.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                });
                                deleteTask.execute(new String[] { toPath });
                            } else {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setState(fromUri, CacheItemState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles FileDownloader replies. Each branch acts only when the reply names the current cache
     * or the current map already holds the URI, so replies for unrelated caches leave this map
     * alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache name sent with the download in startDownload against the current
            // key.
            boolean isForCurrentCache = fileName != null && fileName.equals(currentCacheKey);

            // DOWNLOADING also marks the URI, which covers downloads started by another path. The
            // outcome is re-broadcast as an AudioCache DOWNLOADING event.
            if ("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.containsItem(fromUri)) {
                        String path = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItemState.DOWNLOADING);
                        markDownloading(fromUri);
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.containsItem(fromUri)) {
                        String path = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH");
                        // Cached is set before the state changes, so listeners that react to
                        // DOWNLOADED already see the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItemState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
                        PendingIntent playIntent = intent.getParcelableExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT");
                        // Autoplay fires only when both the flag and the PendingIntent are
                        // present. A cancelled PendingIntent is ignored.
                        if (autoPlay && playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Suppress
                            }
                        }
                        // Computed before the URI leaves the set, because isDownloading is false
                        // afterwards.
                        boolean ourDownload = isForCurrentCache || isDownloading(fromUri);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        // Example: two downloads make the count 2. The first to finish leaves 1
                        // and stays in the foreground. The second makes 0, which saves if changed
                        // and removes the notification.
                        if (ourDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // not for the current cache: let the updater record it in its own cache file
                    if (!isForCurrentCache) {
                        String path = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH");
                        // The updater runs only when the cache name, the URI and the path are all
                        // non-empty.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, the autoplay ones included, then
                                // overrides the cache name, key and path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ixdelin.laguddydoresfullalbum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixdelin.laguddydoresfullalbum.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String filePath = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH");
                        if (filePath != null) {
                            // Shows the last path segment, falling back to a backslash separator.
                            // For example "dir/audio_cache/a1" shows "a1"; a path with no
                            // separator is shown whole.
                            int slash = filePath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filePath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = filePath.substring(slash + 1);
                            } else {
                                name = filePath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.containsItem(fromUri)) {
                        // The item is marked CANCELLED whenever this cache is involved. The
                        // counter drops only for downloads that are current or tracked as this
                        // service's own.
                        cacheMap.setState(fromUri, CacheItemState.CANCELLED);
                        if (isForCurrentCache || isDownloading(fromUri)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromUri);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.containsItem(fromUri)) {
                        // A non-empty message is forwarded as the FILE extra of an AudioCache
                        // ERROR. Otherwise broadcastError sends an empty FILE.
                        cacheMap.setState(fromUri, CacheItemState.ERROR);
                        String msg = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILE", msg);
                            broadcastManager.sendBroadcast(errIntent);
                        } else {
                            broadcastError();
                        }

                        // Same ownership test and counter handling as for CANCELLED.
                        if (isForCurrentCache || isDownloading(fromUri)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromUri);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The read and write accessors below fall back when no map is set: false, an empty CacheItem,
     * an empty path, or no effect.
     */
    public final boolean isItemTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    public final boolean isItemInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final void setItemFlag(String key, boolean exists) {
        if (cacheMap != null) {
            cacheMap.setCached(key, exists);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so late helper broadcasts can no longer touch the map being
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending name here means startSaver's duplicate check cannot block the
            // final save below.
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under the current key before starting the saver, so the
        // saver can still reach it after cacheMap is nulled.
        saveIfChanged();

        if (cacheMap != null) {
            // Detached so the map left in the registry no longer calls into this destroyed
            // service. switchToCache and the merge path attach the listeners again.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent service) {
        // Each bind gets a new LocalBinder that wraps this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent service) {
        // true so that onRebind is called for later clients
        return true;
    }


    /**
     * The broadcast helpers below send local AudioCache events tagged with the default category.
     * The FROM_URI, TO_PATH, FILENAME and FILE extras identify the item or cache file.
     */
    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILE",  "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying both the item key in FILE and a readable message in ERROR_MESSAGE.
     */
    void broadcastErrorFor(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on outcomes for pendingSaveName. Every matching outcome clears the pending name
     * and starts a queued load. Only SAVED advances lastSaveTime, so after CANCELLED or ERROR the
     * changes still count as unsaved and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // The time the save started, so a change made while it ran is saved again.
                    lastSaveTime = pendingSaveTime;
                    Intent successIntent = new Intent();
                    successIntent.setAction("com.ixdelin.laguddydoresfullalbum.AudioCache.broadcast.SAVED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(successIntent);
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores a persistent "notfound_" flag for the name in the AudioCacheService preferences.
     * apply writes it in the background. Once set, requestMerge skips that name.
     */
    private final static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles both plain loads and the merge loads started by requestMerge. The MERGE_AND_DELETE
     * extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.MERGE_AND_DELETE", false);
                // Merge path: the map registered under the loaded name absorbs the current map's
                // items and becomes current under the current key. Its file is deleted, its name
                // is marked not found, and its registry entry is removed.
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentCacheKey)) {
                        AudioCacheMap old = getRegisteredMap(filename);
                        // Acts only when a map is registered under the loaded name; otherwise
                        // nothing is merged and no LOADED is broadcast.
                        if (old != null){

                            old.deleteListener = deleteListener;
                            old.statusListener = cacheStatusListener;
                            if (old != cacheMap && cacheMap != null) {
                                old.mergeFrom(cacheMap);
                            }
                            cacheMap = old;
                            registerMap(currentCacheKey, cacheMap);
                            // Resolves the name against the app's private files directory.
                            File oldFile = getFileStreamPath(filename);
                            String path = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new MergedCacheDeleteListener(AudioCacheService.this, path));
                                deleteTask.execute(new String[]{path});
                            }
                            // remember that this cache file is gone so it is not merged again
                            markFileNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Marks the merged map as changed so a later saveIfChanged writes it under
                        // the current key.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain LOADED is applied only to the current key. A load for a key that was
                    // switched away from is left alone here.
                    if (filename != null && filename.length() > 0 && filename.equals(currentCacheKey)) {
                        // If a map is registered under the name, it becomes current and takes in
                        // the items of the map in use. Otherwise the map in use stays and a load
                        // is started.
                        switchToCache(filename, true);

                        if (filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so that requestMerge does not try it again. A
                // missing plain load is reported as a generic error.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast. Plain-load errors are
                // reported only for the name being loaded.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. The key
     * comes in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.PATH");
                    // Autoplay works as in the DOWNLOADED branch, using the extras that were
                    // copied into the updater intent.
                    boolean autoPlay = intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY", false);
                    PendingIntent playIntent;
                    if (autoPlay) {
                        playIntent = intent.getParcelableExtra("com.ixdelin.laguddydoresfullalbum.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // suppress
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a tracked download also leaves the
                    // set and lowers the counter, with the same zero handling as the downloader
                    // receiver.
                    boolean ourDownload = isDownloading(fromUri);
                    if (ourDownload) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update only releases a tracked download and its count. No
                    // AudioCache event is sent.
                    boolean ourDownload = isDownloading(fromUri);
                    if (ourDownload) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An update error is handled like a cancel. The download is released and the
                    // count drops, with no broadcast.
                    boolean ourDownload = isDownloading(fromUri);
                    if (ourDownload) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
