package com.mivorio.dev628657.app617728;

/**
 * Receives taps on the photo grid.
 */
interface PhotoClickListener {

    /**
     * Opens the photo at this position of the grid.
     */
    void openContent(int photoIndex);
}
