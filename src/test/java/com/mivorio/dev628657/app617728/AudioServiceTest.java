/*
 * Tests AudioService on its own. Each test gives it a playlist through setPlaylist, or through a
 * saved file, then sends a PLAY intent with startService and runs it. The Before step binds the
 * service with a 3000 ms decode length, so idling the main looper for 3000 ms reaches a track's
 * end. Tracks are built from bare URIs that also serve as titles, which lets the assertions
 * compare titles with URIs.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * AudioService on its own, started with PLAY intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix that every extra key the service reads begins with.
     */
    private static final String EXTRA = "com.mivorio.dev628657.app617728.extra.";

    private AudioService service;

    @Before
    public void bind() {
        TestHost.decoder(3000);
        service = TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null,
                TestHost.app(), AudioService.class), AudioService.class);
    }

    /**
     * Each URI also becomes the track title, so getTrackTitle returns names such as "chime.wav".
     */
    private static Playlist playlist(String... uris) {
        Playlist.Builder builder = new Playlist.Builder(TestHost.app());
        builder.id = "Audio151119/test";
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.title = uri;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    /**
     * Index 0 is the first playlist item.
     */
    private static Intent play(int index) {
        return new Intent("com.mivorio.dev628657.app617728.audio.action.PLAY", null, TestHost.app(), AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index);
    }

    private void start(Intent intent) {
        // startService only queues the intent, and runStartedServices delivers it to the bound
        // service before any assertion.
        TestHost.app().startService(intent);
        TestHost.runStartedServices();
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Playlist saved = playlist("welcome.wav", "chime.wav");
        // The saved playlist's id differs from the in-memory one, which forces PLAY to load the
        // saved file before choosing a track.
        saved.id = "Audio151119/playlist_0";
        new Playlist.Storage(saved).save(TestHost.app(), "Audio151119_playlist.json");
        // The loaded playlist has a single item, so index 1 only exists in the saved playlist.
        service.setPlaylist(playlist("welcome.wav"));

        // The PendingIntent wraps the playlist manager's load intent for the saved file, and the
        // service fires it when the requested id is not its current playlist.
        start(play(1).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(TestHost.app(), 1,
                        Audio151119_PlaylistManager.createLoadIntent(TestHost.app(), "Audio151119_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE)));

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("chime.wav", service.getTrackTitle());
    }

    @Test
    public void downloadedCopyPlaysInsteadOfTheStream() throws Exception {
        String uri = "http://127.0.0.1:9/track.wav";
        // The copy is an empty temp file in the cache dir, so only its path matters to the lookup.
        File copy = File.createTempFile("track", ".wav", TestHost.app().getCacheDir());
        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        cacheMap.setPath(uri, copy.getPath());
        cacheMap.setPersistent(uri, true);
        // The registration is static and shared by later tests, so the finally block clears it
        // again by registering null.
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        try {
            service.setPlaylist(playlist(uri));
            start(play(0));

            assertEquals(AudioService.State.Playing, service.getState());
            // Playing from the registered copy rather than from the URI means the service does not
            // count as streaming.
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void lastTrackEndsInStopWithRepeatOff() {
        service.setPlaylist(playlist("welcome.wav", "chime.wav"));
        start(play(1));

        // The second, last track ends after 3000 ms, and with repeat off there is no next track,
        // so playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void missingAssetIsReportedAsError() {
        final ArrayList<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app617728.broadcast.ERROR");
        // The category must be in the filter, or the broadcast, which carries CATEGORY_DEFAULT,
        // would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        service.setPlaylist(playlist("missing.wav"));

        start(play(0));

        assertEquals(AudioService.State.Stopped, service.getState());
        // The error text is audio_playback_error formatted with the track title, which here is the
        // URI.
        assertEquals(TestHost.app().getString(R.string.audio_playback_error, "missing.wav"), errors.get(0));
    }
}
