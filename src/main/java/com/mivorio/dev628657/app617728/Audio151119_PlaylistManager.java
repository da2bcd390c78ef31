/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. The intent action selects the work. Progress
 * is kept as a PlaylistStatus in both a field and shared preferences, so the static is* helpers
 * can read it from any ContextWrapper without a service instance. Cancel requests are caught in
 * onStartCommand on the main thread, before queuing; it sets the cancelled flag and the state of
 * the running Storage or Expander, and onHandleIntent and onDestroy check these. The static
 * currentPlaylist carries a loaded or expanded playlist between requests and to the static
 * accessors.
 */
package com.mivorio.dev628657.app617728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151119_PlaylistManager extends IntentService {

    /**
     * Shared prefix for request and broadcast actions; getActionPrefix hands it to receivers that
     * need to match broadcast actions.
     */
    private static final String ACTION_PREFIX				= "com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.";

    /**
     * Request actions. onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL only has an effect in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras use a prefix that differs from ACTION_PREFIX, so senders and receivers must use these
     * constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX				= "com.mivorio.dev628657.app617728.PlaylistManager.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file; PREF_STATUS stores the enum constant's name as a
     * string.
     */
    private static final String PREF_PLAYLIST_MANAGER	= "com.mivorio.dev628657.app617728.Audio151119.PlaylistManager";
    private static final String PREF_STATUS				= "STATUS";

    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile Playlist.Expander expander;

    private volatile Playlist.Storage storage;

    /**
     * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist
     * replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * broadcastError and the NOT_LOADED broadcast copy this into EXTRA_STATUS, so setStatus must
     * run before either one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates and returns an Intent preconfigured to load a Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit component, so the intent reaches this service regardless of other handlers for
        // the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, storage failure, staleness or an I/O error. Cancelled or
     * FAILED storage leaves the status the caller set (LOADING) unchanged. Example: maxAge is one
     * day, 86,400,000 ms, and the stored timestamp is 25 hours old; timeElapsed is then
     * 90,000,000, which is greater than maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist ret = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long start = System.currentTimeMillis();
                // this operation can be cancelled
                storage.load(this, filename);
                // if loading was cancelled or failed, do nothing
                if (storage.isCancelled() || storage.state == Playlist.Storage.State.FAILED) {
                    return ret;
                }
                // age of the stored playlist
                long timeElapsed = (start - storage.timestamp);
                // if the stored playlist is too old, do not use it
                if (maxAge > 0 && (timeElapsed < 0 || timeElapsed > maxAge)) {
                    // A negative elapsed time means the stored timestamp is later than start; that
                    // is treated as stale too.
                    setStatus(PlaylistStatus.STALE);
                    return ret;
                }
                // AudioService is told about the playlist here, before onHandleIntent stores it as
                // current and broadcasts PLAYLIST_LOADED.
                ret = new Playlist(storage, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
            }
            catch (FileNotFoundException e) {
                // if file wasn't found, just stop task
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // for a missing file to report NOT_FOUND and not ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Reads the current state from persistent storage
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returns UNKNOWN when nothing has been stored. Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an
        // error broadcast; nothing is written.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after SAVED is committed, so a receiver that calls readStatus sees
                    // SAVED.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            // handle error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted value in step; the static is* queries read only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast PlaylistManager.broadcast.PLAYLIST_SAVED event containing filename
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves provided key/status in shared preferences
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and blocks the worker thread, so the status is on
                // disk before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist ID are added only when non-null; load errors pass a filename and
     * expand errors pass an ID.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries reflect the last status committed to preferences, not a live check of a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Audio151119_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio151119_PlaylistManager");
    }

    @Override
    public void onDestroy() {

        // cancel Playlist operations that might be running
        if (status != PlaylistStatus.SAVING) {
            // Storage is left alone while SAVING, so a save in progress is not marked CANCELLED;
            // only IDLE or RUNNING storage is marked.
            if (storage != null && (storage.state == Playlist.Storage.State.IDLE || storage.state == Playlist.Storage.State.RUNNING)) {
                storage.state = Playlist.Storage.State.CANCELLED;
            }
        }
        // The expander is cancelled in any status, as long as it is IDLE or RUNNING.
        if (expander != null && (expander.state == Playlist.Expander.State.IDLE || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so loads, expands and saves never overlap; each branch
        // sets an in-progress status first.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day. createLoadIntent sends 0,
                // which turns off the age check entirely.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // handle cancellation
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the result, so a cancelled load is
                        // reported as an error broadcast with CANCELLED_LOADING rather than
                        // PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getCurrentPlaylist get
                            // this playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when storage ended in FAILED.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each ID defaults to 0, which is not a valid resource ID; getStringArray
                    // throws Resources.NotFoundException for an ID it cannot find, so callers must
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename leaves the flag as
                    // sent; if that flag is true, savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist ret = null;
                    // A cancel that arrived before this request began stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources res;
                        if ((res = getResources()) != null) {
                            expander = new Playlist.Expander(playlist.id, playlist.items);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // update expander with information from the currently loaded Playlist
                                expander.currentIndex = playlist.currentIndex();
                                expander.currentPosition = playlist.currentPosition;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                ret = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // handle cancellation
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (ret != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(ret);
                        if (ret != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = ret;
                            i.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // save playlist once it has been fully expanded
                        if (saveAfterExpanding) {
                            // Runs in the same request, so the status goes EXPANDED, then SAVING,
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(ret, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the save starts keeps onDestroy from cancelling the
                // storage during the save.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; a null playlist or missing filename
                // ends in ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel can
     * reach a load or expansion that is running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // cancel loading task
                    storage.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    // cancel playlist-handling task
                    expander.cancel();
                }
                // Asks the system to stop the service; when it stops, onDestroy runs its own
                // cancellation checks.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
