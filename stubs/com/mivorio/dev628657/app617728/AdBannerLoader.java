/*
 * Both loadBanner overloads and refresh have empty bodies.
 */
package com.mivorio.dev628657.app617728;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader. It loads no ads: the banner layout stays empty.
 */
final class AdBannerLoader {

    private AdBannerLoader() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdConfig.AdBannerSize.ADCOMBO_BANNER);
    }

    static void loadBanner(Activity activity, LinearLayout layout, AdConfig.AdBannerSize size) {
        // No ad network here: nothing is requested or shown.
    }

    static void refresh() {
        // No banners are loaded, so there is nothing to refresh.
    }
}
