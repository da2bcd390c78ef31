/*
 * Saves an in-memory cache map to disk on IntentService's worker thread. onCreate moves the
 * service to the foreground with the notification from buildNotification. Each request then looks
 * up the map registered under FILENAME, serializes it with write and reports the outcome by local
 * broadcast. AudioCacheUpdater shares the static write and buildNotification.
 */
package com.mivorio.dev628657.app617728;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is destroyed; a save not yet written is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // setOngoing keeps the notification in place while the service works.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's earlier content instead of appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            // The stream is closed even when serialization throws.
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any intent is handled, because a service started with
        // startForegroundService must reach the foreground promptly.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, which also covers a filename with no registered map.
        String action = "com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.ERROR";
        // Once onDestroy has run, nothing is written.
        if (cancelled) {
            action = "com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                action = "com.mivorio.dev628657.app617728.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // The failure is only logged, and the broadcast still reports ERROR.
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
