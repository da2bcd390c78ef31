/*
 * Holds what an AudioCacheMap keeps for one uri: its download status and progress, the name and
 * full path of its cached file, and its playback position. The fields are package-private and
 * start as NONE, empty strings and zeros.
 */
package com.mivorio.dev628657.app617728;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download status of a uri, its cached file and the playback
 * position kept for it. A persistent entry has a downloaded file that is kept.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so entries serialized earlier still read back after a recompile that leaves the
     * fields unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Download states (NONE to ERROR) and playback marks (PLAYING to PAUSED) of an entry.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean persistent;
    Status status = Status.NONE;
    /**
     * Name of the cached file inside the cache directory, and its full path.
     */
    String fileName = "";
    String path = "";
    /**
     * Playback position in milliseconds and download progress in percent.
     */
    int position;
    int progress;

    /**
     * An entry with no file, status NONE, for uris the map does not hold.
     */
    static CacheItem empty() {
        // Makes a new instance on each call, so a caller that changes the returned entry never
        // changes another caller's entry.
        return new CacheItem();
    }
}
