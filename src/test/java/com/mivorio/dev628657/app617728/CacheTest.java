/*
 * Tests AudioCacheService against the loopback HTTP server from FileDownloaderTest, together with
 * the cache maps and files it keeps. Each test resets TestHost and makes AsyncTasks run on the
 * calling thread, so deletes and cache syncs finish inside the call. startCache binds the service
 * and switches it to "audio_cache.dat" the way the player screen does. The tests then check status
 * broadcasts, the saved file surviving a new service instance, results for another cache file, and
 * how the screen's track menu changes with the cache state.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Shared with FileDownloaderTest, so extras built here match the keys the downloader and the
     * cache read.
     */
    private static final String EXTRA = FileDownloaderTest.EXTRA;
    /**
     * Each cache intent's action is this prefix plus a suffix such as DOWNLOAD, DELETE or
     * LOAD_CACHE.
     */
    private static final String ACTION = "com.mivorio.dev628657.app617728.AudioCache.action.";
    private final Application app = TestHost.app();
    private HttpServer server;
    private String uri;

    @Before
    public void setUp() throws IOException {
        TestHost.reset();
        // AsyncTasks (file deletes, the cache sync) run on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        server = FileDownloaderTest.serve();
        // A fresh server means a fresh port, so the URI, which is also the cache key, differs
        // between tests.
        uri = FileDownloaderTest.url(server, "/a.wav");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The bound cache service with "audio_cache.dat" loaded, as the audio screen leaves it.
     */
    private static AudioCacheService startCache() {
        AudioCacheService service = TestHost.bind(new Intent(TestHost.app(), AudioCacheService.class), AudioCacheService.class);
        service.switchCache("audio_cache.dat", true);
        // Running the started services lets the cache load that switchCache may have queued finish
        // before the service is used.
        TestHost.runStartedServices();
        return service;
    }

    private Intent cacheIntent(String action) {
        // Every cache request in these tests targets the single /a.wav URI.
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadIsCachedSavedReloadedAndDeleted() throws IOException {
        List<String> statuses = FileDownloaderTest.listen("com.mivorio.dev628657.app617728.AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = startCache();
        app.startService(cacheIntent("DOWNLOAD"));
        TestHost.runStartedServices();
        // listen records each status broadcast as its action's last part plus STATUS, in arrival
        // order, so the download must go through queued, downloading and downloaded.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED"), statuses);
        assertTrue(service.getCacheItem(uri).persistent);
        String path = service.getFilePath(uri);
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(FileDownloaderTest.audio, Files.readAllBytes(new File(path).toPath()));

        // A new service instance finds the entry in the saved file.
        service.onDestroy();
        // The reset between instances means the new service can only know the entry from the file
        // saved on disk.
        TestHost.reset();
        service = startCache();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        // Asked again, the cached file is reported and the service does not enter the foreground.
        app.startService(cacheIntent("DOWNLOAD"));
        TestHost.runStartedServices();
        // A DOWNLOAD for a file already downloaded must finish without the service ever posting a
        // foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The delete's result arrives after the service is gone, and still reaches the entry.
        service.onStartCommand(cacheIntent("DELETE"), 0, 1);
        service.onDestroy();
        TestHost.idle();
        assertFalse(new File(path).exists());
        // The entry is read from the static registry, which still holds the map after the service
        // is gone.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").getItem(uri).persistent);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws IOException {
        AudioCacheService service = startCache();
        // The DOWNLOADED broadcast names "other.dat", a cache file the service has not loaded, so
        // it must be written to that file directly.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FileDownloaderTest.DOWNLOADER + "DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", "/x/a.tmp")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        TestHost.runStartedServices();
        CacheItem item = AudioCacheLoader.read(app, "other.dat").getItem(uri);
        assertTrue(item.persistent);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("/x/a.tmp", item.path);
        // The service's own map, for "audio_cache.dat", must gain no entry for the URI.
        assertFalse(service.hasEntry(uri));

        // Each request to load that file runs the loader, also after an earlier load of it.
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "other.dat");
        app.startService(load);
        // The same count must come back on the second request, showing that a load already done is
        // not skipped.
        assertEquals(2, TestHost.runStartedServices());
        app.startService(load);
        assertEquals(2, TestHost.runStartedServices());
        assertTrue(AudioCacheService.getCacheMap("other.dat").getItem(uri).persistent);
    }

    @Test
    public void screenSyncsTheCacheWithTheFilesOnStorage() throws IOException {
        // The map holds two entries. Welcome's file exists, while chime's path points at a file
        // that was never created but is marked persistent.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        File file = new File(map.getDirectory(), "welcome.tmp");
        assertTrue(file.createNewFile());
        map.setPath("welcome.wav", file.getPath());
        map.setStatus("welcome.wav", CacheItem.Status.DOWNLOADED);
        map.setPath("chime.wav", new File(map.getDirectory(), "gone.tmp").getPath());
        map.setStatus("chime.wav", CacheItem.Status.DOWNLOADED);
        map.setPersistent("chime.wav", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // The mounted external storage state is what the sync needs before it checks the files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null, app, AudioService.class), AudioService.class);
        startCache();
        ActivityController<Audio151119> controller = Robolectric.buildActivity(Audio151119.class).setup();
        TestHost.runStartedServices();

        // Opened anew, the screen syncs once its list has the playlist.
        assertTrue(map.getItem("welcome.wav").persistent);
        assertFalse(map.getItem("chime.wav").persistent);
        ContextMenu menu = new ContextMenuBuilder(app);
        // Position 1 is chime, and its menu now shows the groups a track not yet downloaded shows
        // in downloadAndPlayFromTrackMenu.
        controller.get().onTrackContextMenu(menu, 1);
        assertTrue(groups(menu).contains(14));
        assertFalse(groups(menu).contains(15));
        assertFalse(groups(menu).contains(19));

        // Back on screen, the screen binds the cache again and syncs it.
        map.setPersistent("welcome.wav", false);
        // stop then start brings the screen back on screen, which binds the cache again and runs a
        // sync.
        controller.stop().start();
        TestHost.runStartedServices();
        assertTrue(map.getItem("welcome.wav").persistent);
    }

    private static ContextMenu trackMenu(Audio151119 activity) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onTrackContextMenu(menu, 0);
        return menu;
    }

    /**
     * The ids are kept in menu order, so an id's index in this list is also its item's index in
     * the menu.
     */
    private static List<Integer> groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void downloadAndPlayFromTrackMenu() {
        // A 1000 ms decode length is enough for this test, which only checks what plays, not for
        // how long.
        TestHost.decoder(1000);
        AudioService audioService = TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null, app, AudioService.class), AudioService.class);
        AudioCacheService cacheService = TestHost.bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        Audio151119 activity = Robolectric.buildActivity(Audio151119.class).setup().get();
        TestHost.runStartedServices();
        // The screen is handed a playlist with one track on the test server.
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = "Chime";
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Audio151119/test";
        builder.items = new ArrayList<>(Arrays.asList(item.build()));
        // The playlist is set on the manager's static state first, then the PLAYLIST_LOADED
        // broadcast makes the screen read it.
        Audio151119_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        TestHost.runStartedServices();

        ContextMenu menu = trackMenu(activity);
        List<Integer> groups = groups(menu);
        assertTrue(groups.containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(groups.contains(19));
        // Group 11 is the entry whose selection leads to the downloaded file being played.
        activity.onContextItemSelected(menu.getItem(groups.indexOf(11)));
        TestHost.runStartedServices();

        // The player is a private field, read through reflection to inspect its data source.
        MediaPlayer player = ReflectionHelpers.getField(audioService, "player");
        // The data source is the cached file's path, not the HTTP URI, so playback uses the
        // download.
        assertEquals(DataSource.toDataSource(cacheService.getFilePath(uri)), shadowOf(player).getDataSource());
        // After the download, the same track's menu shows a different set of groups.
        assertTrue(groups(trackMenu(activity)).containsAll(Arrays.asList(15, 16, 17, 19)));
    }
}
