/*
 * Reads the player type from the default shared preferences under the key PLAYER_TYPE; the class
 * holds only static helpers and cannot be instantiated.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type name, STREAM when nothing is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so a stored value must match an enum name exactly.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
