/*
 * Reads the title tag of an asset track on AsyncTask's background thread and hands the result to
 * the callback on the UI thread through onPostExecute. The task takes ownership of the descriptor
 * it is given and closes it whatever the outcome.
 */
package com.mivorio.dev628657.app617728;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads an asset track's title tag off the UI thread and closes its descriptor. The result is
 * named after the tag, or is StreamMetadata.none() when the track has none or cannot be read.
 */
class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, StreamMetadata> implements InfoTaskHandle {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the track's bytes inside a file that may also hold
            // other data.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Only the title is kept, and the six numeric fields are passed as 0.
            return (title != null) ? new StreamMetadata(title, 0, 0, 0, 0, 0, 0) : StreamMetadata.none();
        } catch (RuntimeException e) {
            return StreamMetadata.none();
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // This runs on the UI thread, so the callback may touch views.
        callback.onInfoReady(metadata);
    }
}
