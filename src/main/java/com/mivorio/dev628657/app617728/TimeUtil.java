/*
 * A single static helper turns a millisecond count into m:ss text using the fixed US locale.
 */
package com.mivorio.dev628657.app617728;

import java.util.Locale;

/**
 * Formats playback times for the player screen.
 */
final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds, e.g. 65000 gives "1:05".
     */
    static String format(int ms) {
        // Integer division drops leftover milliseconds, so 65999 also gives "1:05"; minutes never
        // roll over into hours, so 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
