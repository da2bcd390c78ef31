/*
 * Deletes files on AsyncTask's background thread, then hands one combined result to an optional
 * DeleteCallback on the main thread.
 */
package com.mivorio.dev628657.app617728;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure. A path with
            // no file makes File.delete() return false, which makes the result false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is simply dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
