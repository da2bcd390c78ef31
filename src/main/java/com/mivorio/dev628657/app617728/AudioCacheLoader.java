/*
 * Handles one request at a time on IntentService's worker thread. read deserializes the named file
 * into a fresh map sized by defaultCacheSize, and onHandleIntent turns the outcome into one of
 * four local broadcast actions. A successful read is published through
 * AudioCacheService.registerCacheMap only if onDestroy has not set cancelled in the meantime.
 * AudioCacheUpdater also calls read directly.
 */
package com.mivorio.dev628657.app617728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR. FILENAME and MERGE_AND_DELETE are passed back with every result.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is destroyed; a load finishing after that is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map written by AudioCacheSaver; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // No delete listener is attached, so if the stored entries exceed defaultCacheSize,
        // readFrom evicts the oldest ones and deletes their files without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            map.readFrom(in);
        } finally {
            // The stream is closed even when readFrom throws.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // A read that finishes after onDestroy is reported as CANCELLED and is not registered,
            // so AudioCacheService is left unchanged.
            if (cancelled) {
                action = "com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                action = "com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.mivorio.dev628657.app617728.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", filename);
        // The flag is echoed unchanged, with false when it is absent, so the result carries it
        // back together with the filename.
        result.putExtra("com.mivorio.dev628657.app617728.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
