/*
 * Reports whether setting a wallpaper is blocked for the current user. Below API 24 it always
 * answers no. From API 24 on, it asks the UserManager for the wallpaper restriction through the
 * application context.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Tells whether the user may set a wallpaper on this device.
 */
final class WallpaperAvailability {

    /**
     * True when a device policy or user restriction forbids changing the wallpaper (API 24 and up).
     */
    static boolean isDisabled() {
        // DISALLOW_SET_WALLPAPER exists only from API 24 (N), so older devices are treated as
        // never restricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        UserManager um = (UserManager) MivorioApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }
}
