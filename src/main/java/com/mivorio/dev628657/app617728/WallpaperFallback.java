/*
 * Finds other routes to a wallpaper by asking the PackageManager whether any activity answers an
 * intent. One check looks for an ATTACH_DATA handler for images, and the other looks for the
 * system picker. A true result from isAvailable is what makes launch worth calling, because launch
 * starts the picker without checking.
 */
package com.mivorio.dev628657.app617728;

import android.app.Activity;
import android.content.Intent;

/**
 * The ways to a wallpaper besides writing it directly: an app that takes the photo through
 * ATTACH_DATA ("set as"), or the system wallpaper picker.
 */
final class WallpaperFallback {

    /**
     * True when an app can take a photo through ATTACH_DATA, so the chooser is preferred over
     * writing the wallpaper directly.
     */
    static boolean preferChooser() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * True when the system wallpaper picker can be opened.
     */
    static boolean isAvailable() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    static void launch(Activity activity) {
        // No resolve check is made here, so startActivity throws if no activity handles the
        // intent.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /**
     * resolveActivity gives null when nothing matches, so the check is only whether any handler
     * exists, not which one.
     */
    private static boolean resolves(Intent intent) {
        return intent.resolveActivity(MivorioApplication.getAppContext().getPackageManager()) != null;
    }
}
