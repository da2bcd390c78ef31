/*
 * Holds one enum constant and a private constructor.
 */
package com.mivorio.dev628657.app617728;

/**
 * Stand-in for the ad network's configuration: only the banner size the screens ask for.
 */
final class AdConfig {

    private AdConfig() {
    }

    enum AdBannerSize {
        ADCOMBO_BANNER
    }
}
