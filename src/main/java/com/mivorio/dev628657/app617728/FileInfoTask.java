/*
 * Reads one local track's title with MediaMetadataRetriever on a background thread and passes the
 * result to the InfoCallback on the UI thread. Any failure to read the file yields
 * StreamMetadata.none() rather than an error.
 */
package com.mivorio.dev628657.app617728;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a local file track's title tag off the UI thread; the uri is a file:// uri or an absolute
 * path. The result is named after the tag, or is StreamMetadata.none() when there is none.
 */
class FileInfoTask extends AsyncTask<String, Void, StreamMetadata> implements InfoTaskHandle {
    private final InfoCallback callback;

    FileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(Uri.parse(uris[0]).getPath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Only the title is filled in; the other six values are zero.
            return (title != null) ? new StreamMetadata(title, 0, 0, 0, 0, 0, 0) : StreamMetadata.none();
        } catch (RuntimeException e) {
            return StreamMetadata.none();
        } finally {
            try {
                // Released on every path, failures included, to free the native retriever.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // AsyncTask skips this method after cancel(), so a cancelled lookup never reaches the
        // callback.
        callback.onInfoReady(metadata);
    }
}
