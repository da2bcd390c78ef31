/*
 * Drives a single MediaPlayer for the current playlist. onStartCommand dispatches the control
 * actions. play picks a source in this order: a persistent cached copy, then an asset, an http
 * stream or a local path. It then prepares that source asynchronously. The player callbacks move
 * the State forward, and setState mirrors it into the playlist and broadcasts it. Playlists arrive
 * through the static hooks, which post the hand-over to the live instance on the main thread. A
 * PLAY for a playlist not yet held arms an auto-play, which takePlaylist completes.
 */
package com.mivorio.dev628657.app617728;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, PREV
 * and NEXT actions and bound by the player screen; every change is told through local broadcasts.
 * Asset tracks are read from the playlist's audioFolder, http tracks are streamed unless the
 * download cache holds a copy, and at the end of a track the playlist's repeat and shuffle modes
 * pick the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { Preparing, Stopped, Playing, Paused }

    /**
     * Actions, extras and broadcasts are these prefixes followed by a fixed suffix such as PLAY,
     * TRACK_INDEX or STATE_CHANGED.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev628657.app617728.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev628657.app617728.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev628657.app617728.broadcast.";

    /**
     * The running instance, which the playlist manager's static callbacks reach.
     */
    private static volatile AudioService instance;

    /**
     * Index played by a PLAY intent without TRACK_INDEX, and by a pending auto-play.
     */
    int trackIndex;
    private Playlist playlist;
    /**
     * Set while a PLAY intent waits for its playlist to be loaded; trackIndex is played once the
     * playlist with pendingPlaylistId is handed over.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private MediaPlayer player;
    /**
     * A new service counts as preparing until its first track is played or it is stopped.
     */
    private State state = State.Preparing;
    private AudioItem currentItem;
    /**
     * True only while the current track was set up from an http uri instead of the cache, an asset
     * or a file.
     */
    private boolean streaming;
    /**
     * Taken from each start intent that carries PLAYER_TYPE and kept otherwise. It is echoed in
     * every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Bound to the main looper, so hand-overs from worker threads run on the thread that uses
     * player and playlist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called from the manager's worker thread; the playlist reaches the service on the main
     * thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        // instance is read once, so the posted task targets that same service. With no running
        // service or a null playlist, the hand-over is dropped.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A playlist waited for by auto-play is played at trackIndex. A newer copy of the running
     * playlist replaces it, keeping the current track current.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A pending auto-play comes first: the first playlist with the awaited id becomes current,
        // and trackIndex starts playing.
        if (autoPlay && newPlaylist.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = newPlaylist;
            play(trackIndex);
        } else if (playlist != null && newPlaylist.id.equals(playlist.id)) {
            // Matching by normalized uri keeps the current index right when the newer copy
            // reorders tracks. If no item matches, the new copy keeps its own index.
            for (int i = 0; currentItem != null && i < newPlaylist.size(); i++) {
                if (AudioItem.same(newPlaylist.itemAt(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one, so instance is cleared only while
        // it still points here.
        if (instance == this) {
            instance = null;
        }
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A start intent without PLAYER_TYPE keeps the last value.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                onPlay(intent);
            } else if (getPauseAction().equals(action)) {
                // PAUSE does nothing while preparing, stopped or already paused.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                if (playlist != null) {
                    // play ignores an index that the playlist reports as not playable.
                    play(playlist.previous());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    // An index of -1 from advance stops playback and the service.
                    playOrStop(playlist.advance(Playlist.Trigger.MANUAL));
                }
            }
        }
        // Not sticky, so a killed process does not have this service restarted on its own.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist this service does not hold sends its load intent and plays once the
     * playlist arrives. PLAY for the paused or playing track resumes it; any other track starts.
     */
    private void onPlay(Intent intent) {
        // Without TRACK_INDEX, the last requested index is played again.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Playback is deferred only for a PLAYLIST_ID that differs from the held playlist's id, or
        // that arrives before any playlist. A PLAY without an id uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            trackIndex = index;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent, auto-play stays armed until takePlaylist receives a playlist
            // with that id.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent can never deliver the playlist, so the auto-play is
                    // dropped.
                    autoPlay = false;
                }
            }
        } else if ((state == State.Paused || state == State.Playing) && playlist != null
                && AudioItem.same(playlist.itemAt(index), currentItem)) {
            // Resuming skips preparing again. The item at index must be the loaded one, compared
            // by normalized uri.
            player.start();
            setState(State.Playing);
        } else {
            play(index);
        }
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    /**
     * Starts preparing the playlist's track at index; a track that is not playable is ignored.
     */
    private void play(int index) {
        // With no playlist yet, this does nothing.
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }
        // The index and currentItem change before the source is set, so an error reported below
        // names the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        streaming = false;
        // reset returns the player to idle from any state, which it must be in before a new data
        // source can be set.
        player.reset();
        try {
            // A persistent cached copy wins even for a remote uri, so a downloaded track plays
            // without streaming.
            String cachedPath = getCachedPath(currentItem.uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed at once.
                fd.close();
            } else if (currentItem.isRemote()) {
                streaming = true;
                player.setDataSource(currentItem.uri);
            } else {
                player.setDataSource(Uri.parse(currentItem.uri).getPath());
            }
        } catch (IOException e) {
            // This goes through the same handler as player errors, so the screen gets one ERROR
            // broadcast and the state becomes Stopped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem.title));
        // Preparing is broadcast before prepareAsync, and onPrepared or onError ends it.
        setState(State.Preparing);
        player.prepareAsync();
    }

    /**
     * The downloaded copy of uri in the download cache, or null when there is none on storage.
     */
    private static String getCachedPath(String uri) {
        // Only the map registered under this name is consulted, so until it is registered every
        // track plays from its source.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null) {
            CacheItem item = cacheMap.getItem(uri);
            // getItem returns an empty item for an unknown uri, so no null check is needed here.
            if (item.persistent) {
                String path = cacheMap.getFilePath(uri);
                // A path whose file has gone is ignored, and the track plays from its source
                // instead.
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * stopSelf ends the started service, but a bound screen keeps it alive until it unbinds.
     */
    private void stop() {
        player.reset();
        setState(State.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs on the main thread once prepareAsync finishes, and playback starts without a
        // further request.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The END_OF_TRACK trigger lets the playlist apply its repeat and shuffle modes, and -1
        // stops.
        playOrStop(playlist != null ? playlist.advance(Playlist.Trigger.END_OF_TRACK) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so onCompletion is not called after it.
        player.reset();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.audio_playback_error, currentItem.title)));
        return true;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so the playlist object carries the player's
            // last state.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay within this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching currentItem or playback.
        this.playlist = playlist;
    }

    /**
     * False drops a pending auto-play.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPreparing() {
        return state == State.Preparing;
    }

    boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a track is loaded, i.e. in any state but Stopped once a track was chosen.
     */
    boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in ms of the playing or paused track, -1 when there is none.
     */
    int getPosition() {
        // The player is asked only when Playing or Paused, the states in which it holds a prepared
        // track.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms of the playing or paused track, -1 when there is none.
     */
    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            // The requested position is broadcast right away, not when the seek completes.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is returned here and SEQUENTIAL by getShuffleMode.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode lives on the playlist object, so it is lost when another playlist is taken, and
        // it is ignored while none is held.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These five strings are the exact values onStartCommand compares the intent's action against.
     */
    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
