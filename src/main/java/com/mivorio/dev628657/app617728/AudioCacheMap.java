/*
 * Keeps per-uri cache entries in an access-ordered LinkedHashMap capped at maxSize. When an
 * insertion pushes the size over the cap, the least recently used entry is evicted and its file
 * deleted. Every setter goes through obtain and so creates the entry on first use, while readers
 * never add entries. deleteListener is called inside the lock during a put, and statusListener is
 * called after setStatus releases it. The map is stored as a plain LinkedHashMap through Java
 * object streams.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries keyed by uri. It holds at most maxSize entries: beyond that the
 * least recently used entry is dropped and its file deleted, which is reported to deleteListener.
 * Every status set is reported to statusListener. The methods are synchronized because the map is
 * used by the main thread, CacheSyncTask and the loader, saver and updater services.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a real map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file deleted by eviction, where success is File.delete's result. It runs on the
     * thread that inserted the entry, with this map's lock held.
     */
    interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * Either listener may be replaced from any thread, so each use copies it to a local before the
     * null check.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Keys are uris exactly as given, without normalization, and iteration runs from least to most
     * recently accessed.
     */
    private final LinkedHashMap<String, CacheItem> entries;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes the eldest entry the least recently used one.
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With maxSize 2, adding a third distinct uri makes the
                // size 3, and the entry touched longest ago is removed.
                if (size() <= maxSize) {
                    return false;
                }
                // An entry with an empty path, or whose file has already gone, is dropped without
                // a delete attempt or a listener call.
                String path = eldest.getValue().path;
                File file = new File(path);
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, success);
                    }
                }
                // The entry is removed even when its file could not be deleted, and the listener
                // learns of that through success being false.
                return true;
            }
        };
    }

    /**
     * The entry of uri, created with status NONE when missing.
     */
    private CacheItem obtain(String uri) {
        // obtain is not synchronized itself, and every caller holds this map's lock. The get
        // counts as an access, so the entry also becomes the most recently used.
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            // Adding a new entry here can evict the eldest one.
            entries.put(uri, item);
        }
        return item;
    }

    /**
     * The entry itself, or CacheItem.empty() for a uri without one.
     */
    synchronized CacheItem getItem(String uri) {
        // In an access-ordered map even a get reorders the entries, which is why this read is
        // synchronized too.
        CacheItem item = entries.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasEntry(String uri) {
        return entries.containsKey(uri);
    }

    /**
     * True while uri has a download queued or running in this map.
     */
    synchronized boolean isTracked(String uri) {
        // Looking up an unknown uri creates no entry, unlike the setters.
        CacheItem item = entries.get(uri);
        return item != null && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Full path of the cached file, "" when there is none.
     */
    synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    void setStatus(String uri, CacheItem.Status status) {
        // Only the write is locked, so the listener runs without this map's lock held.
        synchronized (this) {
            obtain(uri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgress(String uri, int percentage) {
        obtain(uri).progress = percentage;
    }

    void setProgressWithStatus(String uri, int percentage, CacheItem.Status status) {
        // The two steps are separate, so another thread may see the new progress alongside the old
        // status in between.
        setProgress(uri, percentage);
        setStatus(uri, status);
    }

    synchronized void setPersistent(String uri, boolean persistent) {
        obtain(uri).persistent = persistent;
    }

    synchronized void setPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.path = path;
        // fileName is the last path segment: "/x/audio_cache/ab_0.tmp" gives "ab_0.tmp".
        item.fileName = new File(path).getName();
    }

    /**
     * The "audio_cache" folder of the app's external files, or of its private files when there is
     * no external storage.
     */
    String getDirectory() {
        // This is not synchronized because it reads no map state.
        Context context = MivorioApplication.getAppContext();
        File directory = context.getExternalFilesDir("audio_cache");
        if (directory == null) {
            // getExternalFilesDir returns null when shared storage is unavailable.
            directory = new File(context.getFilesDir(), "audio_cache");
        }
        return directory.getAbsolutePath();
    }

    /**
     * A path in the cache directory, named after uri, where no file exists yet.
     */
    String createTempPath(String uri) {
        File file;
        int count = 0;
        do {
            // The name is the hex of uri.hashCode() followed by a counter that starts at 0. If the
            // hash gives 1a2b and "1a2b_0.tmp" exists, the next try is "1a2b_1.tmp".
            file = new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + count++ + ".tmp");
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Folds the entries of other into this map; where both hold a uri, other's entry wins.
     */
    void mergeInto(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // other is copied under its own lock, and that lock is released before this one is taken,
        // so the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            // putAll goes through put, so merged entries count as recently used and may evict this
            // map's older entries, deleting their files.
            entries.putAll(copy);
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        // A plain LinkedHashMap copy is written because the anonymous subclass refers to this
        // AudioCacheMap, which is not Serializable. CacheItem values are serialized along with it.
        stream.writeObject(new LinkedHashMap<>(entries));
        // The stream is flushed but not closed, so the caller keeps ownership of out and closes
        // it.
        stream.flush();
    }

    /**
     * Adds the entries written by writeTo.
     */
    @SuppressWarnings("unchecked")
    synchronized void readFrom(InputStream in) throws IOException {
        try {
            // Stored entries are added on top of any existing ones, and a stream of the wrong
            // shape becomes an IOException, so callers handle a single exception type.
            entries.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
