/*
 * Starts an activity by passing the given intent to the given activity's startActivity.
 */
package com.mivorio.dev628657.app617728;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's own screens from another screen.
 */
final class ActivityLauncher {

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
