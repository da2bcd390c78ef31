/*
 * Holds immutable values that StreamInfoTask.parse builds from the status page's seven fields.
 * none() stands in for a failed or unreadable fetch. Only the name is read through a getter; the
 * counts are package-visible final fields.
 */
package com.mivorio.dev628657.app617728;

/**
 * A station's status as its Shoutcast-style status page reports it. The name is the song title.
 */
class StreamMetadata {
    /**
     * Built once; none() returns this same object every time, so an identity check against none()
     * tells a failed fetch from a real reading.
     */
    private static final StreamMetadata NONE = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String name;
    final int status;
    final int currentListeners;
    final int totalListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    StreamMetadata(String name, int status, int currentListeners, int totalListeners,
                   int peakListeners, int maxListeners, int bitrate) {
        // A null name is stored as an empty string, so getName never returns null.
        this.name = (name != null) ? name : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The shared instance meaning no metadata; callers compare it by reference.
     */
    static StreamMetadata none() {
        return NONE;
    }

    String getName() {
        return name;
    }
}
