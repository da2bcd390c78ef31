/*
 * Records the playlist manager's local broadcasts, in order, and checks them against the audio
 * screen's list for several cases: a first start with no saved file, a recent saved file, a saved
 * file more than a day old, a menu refresh, a cancel before loading, and a load with an empty file
 * name. listen resets TestHost and registers the receiver before each test. start binds both audio
 * services, builds Audio151119 and runs the service intents it started, so the manager's work is
 * done when it returns. save writes a one-track playlist of a chosen age beforehand.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen loads its playlist through the manager, which expands and saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = Audio151119_PlaylistManager.getActionPrefix();
    /**
     * The saved playlist's file name, looked up in the app's files directory.
     */
    private static final String FILE = "Audio151119_playlist.json";
    /**
     * The track count of the fully expanded shipped playlist.
     */
    private static final int ALL_TRACKS = 5;

    /**
     * The manager's broadcasts, as "ACTION" or "ACTION:STATUS".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        TestHost.reset();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches only if the filter lists every category the intent carries, so this
        // also catches broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.STATUS");
                // 10 is the length of "broadcast.", so PREFIX + "broadcast.ERROR" carrying status
                // CANCELLED_LOADING is recorded as "ERROR:CANCELLED_LOADING".
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private Audio151119 start() {
        TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null, TestHost.app(),
                AudioService.class), AudioService.class);
        TestHost.bind(new Intent(TestHost.app(), AudioCacheService.class), AudioCacheService.class);
        Audio151119 activity = Robolectric.buildActivity(Audio151119.class).setup().get();
        TestHost.runStartedServices();
        return activity;
    }

    private static int trackCount(Audio151119 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Saves a playlist of one track, built ageMillis ago.
     */
    private static void save(long ageMillis) throws Exception {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "welcome.wav";
        Playlist.Builder builder = new Playlist.Builder(TestHost.app());
        builder.id = "Audio151119/playlist_0";
        builder.items = new ArrayList<>(Arrays.asList(item.build()));
        // The age is measured back from now, so save(0) gives a file that has only just been
        // written.
        builder.timestamp = System.currentTimeMillis() - ageMillis;
        // Writes into FILE, the name the screen loads from on start.
        new Playlist.Storage(builder.build()).save(TestHost.app(), FILE);
    }

    @Test
    public void firstStartExpandsAndSaves() {
        Audio151119 activity = start();

        // With no file the manager reports NOT_FOUND, expands the shipped list and then saves it,
        // in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL_TRACKS, trackCount(activity));
        assertEquals("Spoken words", Audio151119_PlaylistManager.getCurrentPlaylist().itemAt(2).title);
        assertTrue(new File(TestHost.app().getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio151119_PlaylistManager.readStatus(activity));
    }

    @Test
    public void nextStartLoadsSavedPlaylist() throws Exception {
        save(60 * 60 * 1000L);
        Audio151119 activity = start();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        // A file an hour old is loaded as it is and never expanded, so its single track replaces
        // all five.
        assertEquals(1, trackCount(activity));
    }

    @Test
    public void playlistSavedOverADayAgoIsExpandedAgain() throws Exception {
        // Twenty-five hours is past a day, so the file is rejected as STALE and expanded again.
        save(25 * 60 * 60 * 1000L);
        Audio151119 activity = start();

        assertEquals("PLAYLIST_NOT_LOADED:STALE", events.get(0));
        assertEquals(ALL_TRACKS, trackCount(activity));
    }

    @Test
    public void refreshExpandsAgainWithSpinner() throws Exception {
        save(60 * 60 * 1000L);
        Audio151119 activity = start();
        // Clearing here leaves only the refresh's own broadcasts to check.
        events.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item shows an action view as its spinner.
        assertNotNull(refresh.getActionView());
        // The refresh queues a service intent; until it runs, nothing is expanded.
        TestHost.runStartedServices();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNull(refresh.getActionView());
        assertEquals(ALL_TRACKS, trackCount(activity));
        // The running service is handed the expanded playlist too.
        assertEquals(ALL_TRACKS, TestHost.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void cancelStopsLoading() throws Exception {
        save(0);
        Audio151119_PlaylistManager manager = Robolectric.buildService(Audio151119_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before any load begins, and it must still stop
        // the next load.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // onHandleIntent is called directly, so the load runs on the test thread.
        manager.onHandleIntent(Audio151119_PlaylistManager.createLoadIntent(manager, FILE));
        // LocalBroadcastManager delivers on the main looper, so the events show up only after
        // idling.
        TestHost.idle();

        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
    }

    @Test
    public void loadWithoutFileNameEndsInError() {
        Audio151119_PlaylistManager manager = Robolectric.buildService(Audio151119_PlaylistManager.class).create().get();
        // An empty file name ends in ERROR_LOADING alone, with no NOT_LOADED status.
        manager.onHandleIntent(Audio151119_PlaylistManager.createLoadIntent(manager, ""));
        TestHost.idle();

        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), events);
    }
}
