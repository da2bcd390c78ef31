/*
 * Declares the download-cache operations open to clients, with every entry keyed by its source
 * uri. Clients can start or queue downloads, update an entry's progress, status and persistence,
 * and delete cached files. They can also look up an entry, whether it is tracked or present, its
 * file path and name, and the cache directory.
 */
package com.mivorio.dev628657.app617728;

import android.app.PendingIntent;

/**
 * What clients may ask of the download cache: downloads, entry status and the cached files.
 */
public interface AudioCacheController {

    boolean enqueueDownload(String fromURI);

    /**
     * Starts downloading fromURI into the cache; with autoplay, callbackIntent is sent once the
     * file is downloaded. Returns false when nothing could be started.
     */
    boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent callbackIntent);

    void setProgress(String fromURI, int percentage);

    void setProgressWithStatus(String fromURI, int percentage, CacheItem.Status status);

    void setStatus(String fromURI, CacheItem.Status status);

    boolean deleteCachedFile(String fromURI);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean hasEntry(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void setPersistent(String fromUri, boolean persistent);
}
