/*
 * Implemented by whoever starts a FileInfoTask; the task calls it from onPostExecute.
 */
package com.mivorio.dev628657.app617728;

/**
 * Receives the result of a track info lookup on the UI thread.
 */
interface InfoCallback {
    void onInfoReady(StreamMetadata metadata);
}
