/*
 * Receives the entry's fromUri together with its new CacheItem.Status.
 */
package com.mivorio.dev628657.app617728;

/**
 * Told by an AudioCacheMap whenever the status of an entry is set.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
