/*
 * Runs each request on IntentService's worker thread in a fixed order. It finds the map, updates
 * the KEY entry's path, persistence and status, and then writes the whole map back with
 * AudioCacheSaver.write. A map registered with AudioCacheService is edited in place, while one
 * read from disk or newly made is used only for this save. Like the saver, it enters the
 * foreground in onCreate with the shared notification.
 */
package com.mivorio.dev628657.app617728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not AudioCacheService's current one: action
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one
 * registered under that name, else the one in the file) and saves that file. SAVED, CANCELLED or
 * ERROR is broadcast with all extras of the request, so KEY, PATH and the autoplay extras go back.
 * It is started with startForegroundService, so it enters the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!"com.mivorio.dev628657.app617728.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.KEY");
        String action;
        try {
            // A registered map is changed in place, so anything holding it sees the update before
            // the file is saved.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The file is written for the first time.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath also sets fileName from the path's last segment.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev628657.app617728.extra.PATH"));
            map.setPersistent(key, true);
            // Status is set last, so a status listener, if the map has one, fires only after the
            // path and persistence are in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancelled request still updates the map in memory but skips the write.
            if (cancelled) {
                action = "com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, map);
                action = "com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            action = "com.mivorio.dev628657.app617728.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request onto the result.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
