/*
 * Runs an Android service that tracks cached audio files in one current cache map and drives
 * helper services through process-local broadcasts. Requests arrive as start intents to
 * onStartCommand or as AudioCacheController calls on the bound service. download() starts
 * FileDownloader under a foreground notification, while loads and saves go to AudioCacheLoader and
 * AudioCacheSaver. Four inner receivers take the helpers' result events, update item status in
 * cacheMap, adjust downloadingUris and activeDownloads, and rebroadcast AudioCache events. Maps
 * are also kept in a static registry keyed by cache file name, and a save is skipped when no
 * status change is newer than the last confirmed save.
 */
package com.mivorio.dev628657.app617728;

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
 * Implements the controller by delegating most queries and updates to cacheMap. Once onDestroy has
 * set cacheMap to null, these methods return neutral values instead: an empty item, false, or an
 * empty string.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Set in onCreate. Every event this service sends and every receiver it registers goes through
     * this process-local manager, so only code in the same process sees them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file that cacheMap belongs to, empty until switchCache sets it. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no FILENAME extra is given. Each download is stamped
     * with it so FileDownloaderReceiver can tell whose result an event is.
     */
    String currentFile = "";

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy, so it is registered at most once per service lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the latest status change or completed load or merge. hasChanged compares
     * it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Start time of the last save that the saver confirmed with SAVED. It is zero until then, as
     * is lastUpdateTime, so a fresh service reports no change until something updates.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight, or empty when there is none. startSaving will not start a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveFile;
    /**
     * When the pending save started. SAVED makes it lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Static registry from cache file name to map, shared by all instances and reached through
     * getCacheMap and registerCacheMap. It is created lazily as a ConcurrentHashMap and stays null
     * until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional observer that statusListener calls after each STATUS_CHANGE broadcast. It is
     * skipped while null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the load in flight, or empty when there is none. loadCache will not start a second
     * load of the same name, and the loader receiver clears it when the load ends.
     */
    private String loadingFile;
    /**
     * A load held back until the pending save ends. Each saver outcome starts it through loadCache
     * and then clears it, and loadCache clears it whenever it starts the same name.
     */
    private String pendingLoadFile = "";
    /**
     * Number of downloads started under the foreground notification that have not yet been counted
     * off. The count is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in progress. Every removal path sets the field back to null when the
     * set becomes empty, so readers must check for null first, as isDownloading does.
     */
    private Set<String> downloadingUris;

    /**
     * Handed to every map this service adopts, so deletions a map performs on its own are reported
     * as DELETED, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. It starts as a fresh map built with defaultCacheSize(), is replaced
     * by switchCache and by the loader's merge path, and becomes null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel before a notification on it can show. The id matches
        // the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration keep
            // the ongoing progress notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Rebuilds the map if it is null or the shared EMPTY instance. It then attaches
        // statusListener so that every status change stamps lastUpdateTime and is broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Subscribes to the downloader's DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and
            // ERROR events, which FileDownloaderReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app617728.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            // Subscribes to the saver's outcomes. Resetting pendingSaveFile to empty means no save
            // is marked in flight, so the first startSaving call for any name goes ahead.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Subscribes to the loader's outcomes, including FILE_NOT_FOUND. Resetting loadingFile
            // to empty lets the first loadCache call for any name start.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Subscribes to the updater's outcomes for downloads that belong to a cache other than
            // the current one.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only keep the service started. Every
        // branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it unless start requests are still pending.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev628657.app617728.AudioCache.action.START")) {
            //nothing to do here
        } else if (action.equals("com.mivorio.dev628657.app617728.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFile. If both are empty,
            // saveCache passes an empty name and startSaving does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change or load is newer
            // than the start of the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev628657.app617728.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
            // Same fallback to currentFile as for SAVE_CACHE. loadCache then ignores an empty name
            // or a name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev628657.app617728.AudioCache.action.SET_ITEM")) {
            //nothing is done for this action
        } else if (action.equals("com.mivorio.dev628657.app617728.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY_INTENT extra travels with the download request and is sent back by a
            // receiver once the file has arrived and AUTOPLAY is true.
            download(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev628657.app617728.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
            deleteCachedFile(fromURI);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistering every receiver first stops further helper events from reaching this
        // instance while it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // pendingSaveFile was just reset to empty, so this final save cannot be dropped as a
        // duplicate. startSaving also puts the map in the static registry under currentFile, where
        // it stays reachable after cacheMap is cleared below.
        saveIfChanged();
        // Detaching both listeners keeps a map that is still held in the registry from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Null-safe: false when nothing is downloading or the URI is null.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Creates the set lazily. ArraySet keeps one entry per URI, so tracking a URI both in
     * download() and on its DOWNLOADING event leaves a single entry.
     */
    private void trackDownload(String fromURI) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromURI);
    }

    @Override
    public final boolean enqueueDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Saves the current map under currentFile only when hasChanged is true. An empty currentFile
     * makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Saves whether or not anything changed. A save already pending for the same name is not
     * started a second time.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Makes filename the current cache. When a map is already registered under that name, it is
     * adopted: this service's listeners are attached and, with mergeExisting,
     * existingMap.mergeInto receives the previous map first.
     */
    final void switchCache(String filename, boolean mergeExisting) {
        AudioCacheMap existingMap = getCacheMap(filename);
        // With no registered map, an empty map is created, registered and made current, and a load
        // is started. Its LOADED event later calls back here with mergeExisting true, by which
        // time currentFile equals filename.
        if (existingMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = statusListener;
            if (mergeExisting && cacheMap != null && existingMap != cacheMap) {
                existingMap.mergeInto(cacheMap);
            }
            cacheMap = existingMap;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the URI is already downloading, already cached, or a new download was
     * started. Returns false when there is no map, the URI is empty, or there is no network
     * connection.
     */
    @Override
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay,
                                  PendingIntent callbackIntent) {
        if (isDownloading(fromURI)) {
            //already downloading
            return true;
        }
        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                // Unless overwrite is set, an entry whose file still exists is marked READY and
                // reported as ALREADY_IN_CACHE instead of being downloaded again. An entry whose
                // file is gone falls through to a new download.
                if (!overwrite) {
                    if (cacheMap.hasEntry(fromURI)) {
                        String path = cacheMap.getFilePath(fromURI);
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromURI, path);
                            return true;
                        }
                    }
                }
                // Without a connection nothing is queued and the entry's status is left as it was.
                if (NetworkChecker.isConnected()) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
                    String cacheDir = cacheMap.getDirectory();
                    File folder = new File(cacheDir);
                    // Creates the cache directory on first use so that the downloader has a place
                    // to write.
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // The entry is pointed at a fresh temporary path before the downloader starts.
                    // TO_PATH is then read back from the map, so the request carries the path the
                    // map now holds.
                    String tempPath = cacheMap.createTempPath(fromURI);
                    cacheMap.setPath(fromURI, tempPath);
                    Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromURI);
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", cacheMap.getFilePath(fromURI));
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY", autoplay);
                    // The stamp is the cache name current at this moment. If the cache is switched
                    // before the download ends, the downloader's events no longer match
                    // currentFile and are routed elsewhere.
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.TIMESTAMP", System.currentTimeMillis());
                    if (callbackIntent != null) {
                        downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY_INTENT", callbackIntent);
                    }
                    // The caller's overwrite flag only decides whether the cache check above runs.
                    // The downloader always receives false.
                    downloaderIntent.putExtra("com.mivorio.dev628657.app617728.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.mivorio.dev628657.app617728.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Only a download that is started raises activeDownloads, through
                    // showForegroundNotification. The early returns above leave the count alone.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The notification goes up before startService, and the URI is tracked
                    // afterwards, so a repeat request for it returns early at isDownloading.
                    showForegroundNotification(notification);
                    startService(downloaderIntent);
                    trackDownload(fromURI);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forwards to the current map. Calls made after onDestroy are dropped, as they are for the
     * other setters below.
     */
    @Override
    public final void setProgress(String fromURI, int percentage) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, percentage);
        }
    }

    @Override
    public final void setProgressWithStatus(String fromURI, int percentage, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(fromURI, percentage, status);
        }
    }

    @Override
    public final void setStatus(String fromURI, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromURI) {
        // Returns false without an entry for the URI. Otherwise it returns true, even when the
        // path is empty and nothing changes. Deletion of an existing file runs
        // asynchronously, and its outcome is reported later by broadcast.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0 &&
                cacheMap.hasEntry(fromURI)) {
            // An entry with an empty path returns true without any change, as described above.
            final String path = cacheMap.getFilePath(fromURI);
            // The result may arrive after onDestroy has dropped cacheMap, so it goes to this map.
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone needs no deletion task. The entry is reset at once
                // to not persistent and READY, and no DELETED event is sent.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // On success the entry is reset the same way as for a missing file,
                            // and DELETED carries the deleted path. On failure an ERROR event
                            // names the URI.
                            if (success) {
                                map.setPersistent(fromURI, false);
                                map.setStatus(fromURI, CacheItem.Status.READY);
                                broadcastDeleted(fromURI, path);
                            } else {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setPersistent(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts the loader with a plain startService, unlike saves, and marks filename as loading so
     * a repeat call is ignored until the loader reports back to AudioCacheLoaderReceiver. When the
     * started name is the deferred pendingLoadFile, that deferral is cleared so it does not run
     * again.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public final void setPersistent(String fromUri, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(fromUri, persistent);
        }
    }

    /**
     * Keeps a playback position, in milliseconds, in the uri's entry.
     */
    final void setPosition(String fromUri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before any map has ever
     * been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Reads the flag that markNotFound sets, stored under the key notfound_ plus the name in the
     * private AudioCacheService preferences. It is false when the name was never marked. filename
     * must not be null, because length() is called on it directly.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the same notfound_ flag that wasNotFound reads. apply() writes it to disk
     * asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A non-null map is stored under the name, replacing any previous map for it. A null map
     * removes the name's entry. Null or empty names are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The value passed to every AudioCacheMap this service creates, both in the field initializer
     * and in onCreate and switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The builder is created once and reused, so each later notification keeps the title, download
     * icon and ongoing flag and changes only its content text and progress. The channel id must
     * match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more download and posts the shared notification in the foreground. Repeated calls
     * reuse the same id, so the notification is replaced rather than duplicated.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Like the other broadcast helpers, this builds an intent with CATEGORY_DEFAULT and sends it
     * through the local manager with the URI and path as extras.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with no ERROR_MESSAGE extra. It is used for downloader errors without a
     * message and for failed loads and saves.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The map is registered under filename first, because the saver intent carries only the name
     * and the map is left in the static registry under it. The save is then marked pending and
     * saveStartTime is stamped, which SAVED later turns into lastSaveTime. The saver runs as a
     * foreground service.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", filename);
            pendingSaveFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at 5000 after a save that started at 4000 gives 5000 > 4000, so the
     * result is true. A save that starts at 6000 and completes makes it false until the next
     * change.
     */
    private boolean hasChanged() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Attached to every map this service adopts. Each change stamps lastUpdateTime, which is what
     * hasChanged compares, then broadcasts STATUS_CHANGE with the status name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev628657.app617728.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev628657.app617728.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Applies a downloader event only if the event was stamped with currentFile or its URI is
     * tracked by the current map; other events are ignored. DOWNLOADED is the exception: when the
     * stamp does not match, it is also handed to the updater, even if it was applied here as well.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.AUDIO_CACHE_FILENAME");
            // True only when the event names the cache that is current now. A missing stamp never
            // matches.
            boolean matchesCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFile);
            if ("com.mivorio.dev628657.app617728.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFile ||
                        cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adds the URI to the in-progress set even if download() did not, so
                    // isDownloading reports it and a repeat download() returns early.
                    trackDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev628657.app617728.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFile ||
                        cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.TO_PATH");
                    // The entry is marked persistent and DOWNLOADED before the autoplay callback
                    // fires and before DOWNLOADED is rebroadcast.
                    cacheMap.setPersistent(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The callback fires only when the downloader echoes AUTOPLAY as true. A
                    // PendingIntent that has been cancelled is skipped.
                    if (intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY", false)) {
                        PendingIntent callbackIntent = intent.getParcelableExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY_INTENT");
                        if (callbackIntent != null) {
                            try {
                                callbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }
                    // This is decided before the URI is removed, since removal makes isDownloading
                    // false. Example: a URI tracked by the map but stamped for another cache and
                    // absent from downloadingUris changes status but leaves activeDownloads alone.
                    boolean handleDownloadCount = matchesCurrentFile || isDownloading(fromUri);
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // At zero the service saves if changed and leaves the foreground, removing the
                    // notification. The clamp keeps the count at zero when more completions arrive
                    // than starts.
                    if (handleDownloadCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                //a download that belongs to another cache file is handed to the updater
                if (!matchesCurrentFile) {
                    // The updater gets all of the downloader's extras plus the cache name, KEY and
                    // PATH. Nothing is sent if any of these three is missing or empty. The
                    // updater's outcome comes back to AudioCacheUpdaterReceiver.
                    String toPath = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.mivorio.dev628657.app617728.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.mivorio.dev628657.app617728.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev628657.app617728.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // PROGRESS only refreshes the notification. It changes neither item status nor
            // activeDownloads.
            if ("com.mivorio.dev628657.app617728.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFile ||
                        cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev628657.app617728.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev628657.app617728.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.TO_PATH");
                    String fileName = "";
                    // Shows the last path segment after '/' or, failing that, after '\'. For
                    // example, a/b/c.mp3 shows c.mp3. A null path shows empty text.
                    if (toPath != null) {
                        fileName = toPath;
                        int loc = toPath.lastIndexOf('/');
                        if (loc < 0) {
                            loc = toPath.lastIndexOf('\\');
                        }
                        if (loc >= 0) {
                            fileName = toPath.substring(loc + 1);
                        }
                    }
                    // Updates the same notification id that startForeground used, with the byte
                    // counts cast to int for the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Unlike DOWNLOADED, the URI leaves downloadingUris only when the event counts toward
            // activeDownloads.
            if ("com.mivorio.dev628657.app617728.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFile ||
                        cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean handleDownloadCount = matchesCurrentFile || isDownloading(fromUri);
                    if (handleDownloadCount) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev628657.app617728.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFile
                        || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // The message travels under ERROR_MESSAGE and the URI under FILE. With no
                    // message, broadcastError sends an empty FILE.
                    String message = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.ERROR");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("com.mivorio.dev628657.app617728.extra.ERROR_MESSAGE", message);
                        messageIntent.putExtra("com.mivorio.dev628657.app617728.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(messageIntent);
                    } else {
                        broadcastError();
                    }
                    // Same counting rule as for a cancellation: stamped for the current cache or
                    // still in the in-progress set.
                    boolean handleDownloadCount = matchesCurrentFile || isDownloading(fromUri);
                    if (handleDownloadCount) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE events concern a cache file other than the current
     * one, which is folded into the current map and then removed. All other events finish a load
     * started by loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean handled = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only a file other than the current one, with a map already registered
                        // under its name, is merged. Otherwise handled stays false and nothing is
                        // announced.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap existingMap = getCacheMap(filename);
                            if (existingMap != null) {
                                if (existingMap != null) {
                                    existingMap.deleteListener = deleteListener;
                                    existingMap.statusListener = statusListener;
                                    // mergeInto is called on the registered map with the current
                                    // one, then the registered map becomes current and is
                                    // registered under currentFile. This lets the old name's
                                    // registry entry be dropped below.
                                    if (existingMap != cacheMap && cacheMap != null) {
                                        existingMap.mergeInto(cacheMap);
                                    }
                                    cacheMap = existingMap;
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                // The source file in app-private storage is deleted in the
                                // background, and its name is marked so that wasNotFound reports
                                // it later.
                                File orphanFile = getFileStreamPath(filename);
                                String orphanPath = orphanFile.getAbsolutePath();
                                if (orphanFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            //the result is ignored
                                        }
                                    });
                                    task.execute(orphanPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                handled = true;
                            }
                        }
                        // Only a merge that actually happened stamps lastUpdateTime, so hasChanged
                        // lets the next save write the merged map.
                        if (handled) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for the current file adopts the map registered under its name,
                        // with mergeExisting true, then stamps lastUpdateTime, announces LOADED
                        // and clears the loading mark.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // The loader has registered the map under its name, where switchCache
                            // finds it; the name may be loaded again.
                            loadingFile = "";
                        }
                    }
                }
            }
            // A cancellation is reported only for the load this service is waiting on.
            if ("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                if (loadedFile != null && loadedFile.equals(loadingFile)) {
                    broadcastCancelled(loadedFile);
                    loadingFile = "";
                }
            }
            // For a merge source, a missing file is only remembered through markNotFound. For a
            // normal load, it is reported as a generic error and the loading mark is cleared so
            // the name can be loaded again.
            if ("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            // Errors on merge sources are not reported. For a normal load they clear the loading
            // mark as FILE_NOT_FOUND does.
            if ("com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.MERGE_AND_DELETE",
                        false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any name other than pendingSaveFile. Each outcome clears the pending
     * save and then starts a deferred load if one is waiting. Only SAVED advances lastSaveTime, so
     * after CANCELLED or ERROR hasChanged stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // The stamp is when the save started, so status changes made while the saver
                    // was running still count as changed.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev628657.app617728.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Clearing again after loadCache also drops a deferred load that loadCache
                        // skipped because the same name was already loading.
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcomes for downloads handed over by FileDownloaderReceiver. SAVED
     * always rebroadcasts DOWNLOADED with KEY and PATH. For all three outcomes, a key still in
     * downloadingUris is removed and counted off activeDownloads with the same zero handling as
     * the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.PATH");
                    // Fires the autoplay callback when the event carries AUTOPLAY as true. A
                    // cancelled PendingIntent is skipped.
                    if (intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY", false)) {
                        PendingIntent callbackIntent = intent.getParcelableExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY_INTENT");
                        if (callbackIntent != null) {
                            try {
                                callbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }
                    // isDownloading guards the count, so a key this service never tracked, or one
                    // already counted off when FileDownloaderReceiver applied its DOWNLOADED
                    // event, does not lower activeDownloads twice.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases the key and its count. No AudioCache event
                    // is sent.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update only releases the key and its count. No AudioCache error
                    // event is sent.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
