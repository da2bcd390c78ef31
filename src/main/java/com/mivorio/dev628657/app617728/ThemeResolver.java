/*
 * Both helpers are static and take only a context. resolveThemeId reads the theme from the package
 * manager's manifest data rather than from the live Theme object. getThemeName turns such an id
 * into a resource entry name, falling back to the application label.
 */
package com.mivorio.dev628657.app617728;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Finds the theme a screen runs with and a name to show for it.
 */
final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The activity's theme from the manifest, or the application's theme when the activity sets
     * none or the context is not an activity.
     */
    static int resolveThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the application's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The theme's resource name, e.g. "Mivorio"; the app's label when themeRes names no resource.
     */
    static String getThemeName(Context context, int themeRes) {
        // Ids 0 and -1 skip the resource lookup and go straight to the label.
        if (themeRes != 0 && themeRes != -1) {
            try {
                return context.getResources().getResourceEntryName(themeRes);
            } catch (Resources.NotFoundException e) {
                // Falls back to the label below.
            }
        }
        // loadLabel gives the application's manifest label; toString drops any styling from it.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
