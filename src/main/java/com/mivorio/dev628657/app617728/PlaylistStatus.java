/*
 * Groups the values by operation: UNKNOWN, then for loading, expanding and saving one in-progress
 * value followed by its possible outcomes.
 */
package com.mivorio.dev628657.app617728;

/**
 * Outcome of the playlist manager's last load, expand or save, stored by name in preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
