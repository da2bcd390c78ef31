/*
 * Runs a track-list screen that plays audio through a bound AudioService, tracks downloads through
 * a bound AudioCacheService, and loads, expands and saves its playlist through the
 * Audio151119_PlaylistManager service. onCreate either builds the playlist from four parallel
 * string-array resources or asks the manager to load or expand it. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it. The receivers and the
 * service connections feed state back into the playlist field, the transport controls and the
 * RecyclerView adapter. A background CacheSyncTask reconciles each track's cache entry with the
 * files on storage. Shuffle and repeat modes are stored in SharedPreferences, and those stored
 * values win over the playlist's or the service's own modes.
 */
package com.mivorio.dev628657.app617728;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and mode buttons, and its own selection
 * and context-menu listener for the track list, so every user action comes through onClick,
 * onTrackSelected or onTrackContextMenu.
 */
public class Audio151119 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * These four keys name the values that onSaveInstanceState writes and onCreate reads back when
     * the activity is recreated, so a key renamed in one place must be renamed in the other.
     */
    static final String STATUS_TEXT = "StatusText";
    static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * -1 means not resolved yet; onCreate resolves it once, and the share actions use it to name
     * the theme when no track text is available.
     */
    int themeRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * When true, the playlist comes from the playlist manager rather than from the resource
     * arrays, is saved in onStop and may be reloaded or re-expanded in onRestart; the value
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both a playlist and a connected service exist;
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Together with pendingTrackIndex this holds a ringtone request (1 ringtone, 2 notification, 3
     * alarm) and its row across permission dialogs and the system settings screen; -1 in either
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    /**
     * Text last put into the track title; setTrackTitle keeps it even when the view is missing, it
     * is saved across recreation, and several branches compare it with the no_track placeholder to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Tint for active controls; applyThemeColors recomputes it from the theme or the toolbar text
     * color, and inactiveColor starts from it there.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshSpinner and
     * stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is there; it is saved across recreation for the same
     * reason.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound turns true only in onServiceConnected; bindPending turns true when bindService
     * is called and stays true after the connection until onStop clears both, which stops onStart
     * and playTrackAt from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheController cacheController;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags decide which context-menu entries onTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private SeekBar progressBar;
    /**
     * Created while the activity is constructed, so it posts to the main thread; info-lookup
     * callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick; the blink runnable applies the current value and then inverts
     * it.
     */
    private boolean titleBlinkVisible = false;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The cache sync running for this screen; onStop cancels it, and a new one is created whenever
     * the cache service connects or refreshAdapter runs while the cache service is bound.
     */
    private Audio151119.CacheSyncTask syncTask;

    private TextView trackTitleView;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is played once a
     * connected service and playlist are available and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * isNewBadHtml treats a live-stream URI equal to this value as known and skips the network
     * lookup for it; the value is carried across recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo values back the track-info dialog (id 2); setStreamTrackInfo or the file and
     * asset callbacks fill them, onPrepareDialog displays them and they are saved across
     * recreation so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up; it is non-null while the progress dialog (id 3)
     * is up and is saved as "GettingTrackInfo" so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Handle of the running info lookup, kept so the progress dialog's cancel and onDestroy can
     * stop it.
     */
    InfoTaskHandle infoTask;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Turns the audio service's local broadcasts into UI updates for the title, transport buttons,
     * seek bar and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's must not touch its UI, so every
            // action is dropped unless the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev628657.app617728.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.State audioState;
                String state = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.STATE");
                // The state name must be one of AudioService.State; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                audioState = AudioService.State.valueOf(state);
                switch (audioState) {
                    // Preparing shows the pause button, restarts the blink and zeroes the
                    // position, so a track starting from the beginning never shows the previous
                    // track's time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped shows the play button and blanks the title, unless it already shows
                    // the no_track placeholder, which is left in place.
                    case Stopped:
                        resetProgressBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi so duration, position and title are
                    // read fresh and the one-second progress polling starts again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused resumes the blinker without restarting it, so the time display keeps
                    // blinking where it left off.
                    case Paused:
                        updatePlayPauseButtons(false);
                        resumeTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change because their look depends on the
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628657.app617728.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Missing extras count as position 0; the value uses the same units as the
                    // seek bar maximum, which refreshPlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev628657.app617728.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeCurrent(TimeUtil.format(position));
                }
            } else if ("com.mivorio.dev628657.app617728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the no_track placeholder; while the service
                // is stopped, real text is blanked if the title currently shows something other
                // than the placeholder, and shown only when the title shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev628657.app617728.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev628657.app617728.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628657.app617728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad,
     * expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: false with no service, true when
                // the service has no playlist or one matching the old playlist, and false when the
                // service plays some other playlist, which is then left alone.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio151119.this.playlist));
                // Preserve current Shuffle and Repeat modes
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Both modes are read before the field is replaced, so the loaded playlist takes
                // on the modes in force now rather than those stored in its file.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The manager hands the result over through a static slot; when it is null nothing
                // on this screen changes.
                Playlist playlist = Audio151119_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio151119.this.playlist = playlist;
                    Audio151119.this.playlist.repeatMode = repeatMode;
                    Audio151119.this.playlist.shuffleMode = shuffleMode;
                    // The service's current track is located in the new playlist before the
                    // adapter is refreshed, so rows bind with the right current index.
                    syncWithServicePlaylist(Audio151119.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Audio151119.this.playlist);
                        // As everywhere else the service receives a playlist from this screen,
                        // trackIndex is reset to 0.
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        resumeTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, without saving (the expand request
                // already asks the manager to save) and without resuming the blinker.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio151119.this.playlist));
                // Preserve current Shuffle and Repeat modes
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist playlist = Audio151119_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio151119.this.playlist = playlist;
                    Audio151119.this.playlist.repeatMode = repeatMode;
                    Audio151119.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio151119.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(Audio151119.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stopped even when the manager produced no playlist, so a finished expansion
                // never leaves the spinner running.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING stops the spinner, other statuses leave the UI unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread, clears or sets each cache entry's persistent flag
     * according to whether its file exists, moves stale play states to STOPPED, records the
     * current track's play state and enqueues queued downloads; it returns whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; both places that start the task assign it first.
         */
        Audio151119 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because the checks below only test
                // whether cached files exist.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                // Queued entries are only pushed to the download queue when NetworkChecker allows
                // automatic downloads.
                boolean canAutoDownload = NetworkChecker.canAutoDownload();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // Computed once for the whole pass; the service's current item only matters
                    // when the service plays this playlist.
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty stands in for the current item when another playlist is
                        // playing; every use of isCurrentTrack below is also guarded by
                        // isPlayingThisPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = false;
                            // URIs are compared after AudioItem.normalizeUri and ignoring case; a
                            // null URI on either side means the item is not the current track.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A persistent entry loses that flag when storage is unavailable
                                // or its file is gone from the cache directory.
                                if (cacheItem.persistent) {
                                    if (!(externalStorageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry that is not yet persistent becomes
                                    // persistent if its file exists and is reset to NONE
                                    // otherwise; both outcomes count as a change.
                                    if (externalStorageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // Queued entries are enqueued only for downloadable, non-live
                                // items; entries in any other status skip to the stale-playback
                                // check.
                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                if (canAutoDownload && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track in this playlist is set to STOPPED.
                                    if (cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING) {
                                        if (!(isPlayingThisPlaylist && isCurrentTrack)) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry gets STREAMING or PLAYING while the
                            // service plays and PAUSED while paused; in any other state the loop
                            // moves on without touching it, and this step runs even when the item
                            // had no cache entry.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the persistence and file checks run;
                    // no play state is written.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(externalStorageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed and arrives in onPostExecute as its result.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the task was not cancelled and
            // some entry changed.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection, the bound service takes this screen's playlist or lends its own, then any
     * pending auto-play request is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks further down cover a null result from serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service that is paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                resumeTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, adopts this screen's
                // playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set service playlist to mine
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Replace my playlist with service playlist if items are the same
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's own object means later mode and index changes
                        // made here act on the same Playlist the service plays.
                        playlist = servicePlaylist;
                        // Reset audio service to point to first track
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // Make sure adapter is using correct playlist
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the intent wins over autoPlayPending; both requests are
                // cleared once acted on, so reconnecting does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays in place.
            serviceBound = false;
        }
    };

    /**
     * On connection, makes the shared cache service use this screen's cache file, asks it to merge
     * this activity's own cache file, and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            final String cacheFilename = "audio_cache.dat";
            // Load the cache file
            if (cacheFilename.length() > 0) {
                // With no map loaded the file is simply switched to; with a map saved under
                // another non-empty name that map is registered and saved first; with a map that
                // has no file name the switch passes true; when the file is already current
                // nothing happens.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            AudioCacheService.registerCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the loaded cache
            final String downloadCacheFilename = "Audio151119_cache.dat";
            // The merge request is skipped when the service already recorded this file as not
            // found, or when it is the file currently loaded.
            if (downloadCacheFilename.length() > 0 &&
                    !AudioCacheService.wasNotFound(audioCacheService, downloadCacheFilename)) {
                if (!downloadCacheFilename.equals(audioCacheService.currentFile)) {
                    Intent localIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                    localIntent.putExtra("com.mivorio.dev628657.app617728.extra.FILENAME", downloadCacheFilename);
                    localIntent.putExtra("com.mivorio.dev628657.app617728.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(localIntent);
                }
            }

            // A fresh task is needed because an AsyncTask can be executed only once.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio151119.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioCacheService reference stays in place; only the bound flag and
            // cacheController are cleared.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Toggles the current-time view on each tick; with titleBlinkVisible starting false, the first
     * tick hides the view and the second shows it again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int currentProgress = audioService.getPosition();
                if (currentProgress != -1) {
                    progressBar.setProgress(currentProgress);
                    setTimeCurrent(TimeUtil.format(currentProgress));
                } else {
                    progressBar.setProgress(currentProgress);
                    setTimeCurrent("0:00");
                }
                // A position of -1 leaves the text at 0:00; the loop is posted on the seek bar
                // view, so it runs on the main thread.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1 * 1000);
                }
            }
        }
    };

    /**
     * Counts only a read-write mount, stricter than the cache sync, which also accepts a read-only
     * mount.
     */
    private static boolean isExternalStorageMounted() {
        String stateString = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(stateString);
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Both modes go through the resolve methods, so stored preferences win over the playlist and
     * the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * Checks, in this order, mounted storage, a playlist, a valid row, a non-live item and
     * telephony for the ringtone type, showing a toast at the first failure; otherwise
     * SetRingtoneService receives the item, the playlist's audio folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An out-of-range position leaves item null and ends in the could-not-get-item toast
        // rather than an exception.
        if (playlist.isValidIndex(position)) {
            item = playlist.itemAt(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            // A device without phone telephony refuses only the ringtone type; notification and
            // alarm sounds still go ahead.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent =
                    new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev628657.app617728.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev628657.app617728.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
            }
        }
        return true;
    }

    /**
     * A null URI returns false, so it never starts a network lookup; any URI different from
     * lastBadHtml returns true.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The file is looked up in the cache service's directory; a null or empty name, or no bound
     * cache service, gives false.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when both the service and a playlist exist and Playlist.matches accepts the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The pending request is stored first so onRequestPermissionsResult and the rationale dialog
     * can find the row; when storage write permission is already granted, the ringtone is set at
     * once and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, either a rationale dialog leads to the system request or the
        // request goes out directly; the result arrives in onRequestPermissionsResult under the
        // same request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves the OK and Cancel buttons, so any
                                // button other than OK clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio151119.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 select the ringtone, notification and alarm types; any other code sets
        // nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a rationale and, on OK, opens the system write-settings page for this app with request
     * code 50; onActivityResult then resumes with the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the app's write settings page
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS expects a package: URI
                                // naming the app whose permission is shown.
                                intent.setData(Uri.parse("package:com.mivorio.dev628657.app617728"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before playing, so the play action
                    // starts at the playlist's current index (0 without a playlist) in this
                    // screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent localIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    localIntent.putExtra("com.mivorio.dev628657.app617728.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    localIntent.putExtra("com.mivorio.dev628657.app617728.extra.PLAYER_TYPE", 0);
                    startService(localIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent localIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(localIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent localIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(localIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the local playlist's current index moves and the rows redraw to show it.
                Intent localIntent;
                if (isPlayingThisPlaylist()) {
                    localIntent =
                            new Intent(audioService.getPrevAction(),
                                    null, this, audioService.getClass());
                    startService(localIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                Intent localIntent;
                if (isPlayingThisPlaylist()) {
                    localIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(localIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // MANUAL marks the step as user-driven for Playlist.advance.
                    playlist.advance(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls' background alone, but the text color is still
        // applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared resolver with the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry every message between this screen and its services.
        this.broadcastManager = LocalBroadcastManager.getInstance(this); // Local broadcasts

        setToolbarTitle(R.string.Audio151119_activity_title);
        ImageButton prevButton;
        ImageButton nextButton;

        // The stub is replaced by the music_controls layout; setInflatedId with View.NO_ID lets
        // the inflated root keep the id given in its layout file.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields; updatePlayPauseButtons looks them up again if they are
        // still null.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Get recycler view from layout and set a layout manager
        recyclerView = findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so the size flag lets it skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value kept from an earlier run is not recomputed.
        if (themeRes == -1) {
            themeRes = ThemeResolver.resolveThemeId(this);
        }

        // True when a track-info lookup was in progress as the activity was destroyed.
        boolean restoredPendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The saved keys must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            restoredPendingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(Audio151119.STATUS_TEXT);
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(Audio151119.START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(Audio151119.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio151119.PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; only the flags
        // are recomputed on a fresh start, and the spinner shows if an expansion is running.
        if (!Audio151119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is loaded from its saved file, accepting a file up to one day
            // old; when a track-info lookup or dialog is being restored, 0 is passed instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!(restoredPendingInfo || showingTrackInfo)) {
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                } else {
                    startPlaylistLoad(0L);
                }
            } else {
                // Playlist Builder API
                Playlist.Builder builder = new Playlist.Builder(this);
                // The id must be the same one expandPlaylist uses, so both ways of building the
                // playlist produce the same id.
                builder.id = "Audio151119/playlist_0";
                builder.state = Playlist.Builder.State.IDLE;
                Resources resources = getResources();
                // The four arrays are parallel, one entry per track; items are built only when all
                // exist and have equal length, so 3 files, 3 titles, 2 descriptions and 3 types
                // leave items null.
                String[] trackFiles = resources.getStringArray(R.array.Audio151119_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio151119_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio151119_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio151119_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.IDLE;
                if (
                        trackFiles != null &&
                                trackTitles != null &&
                                trackDescriptions != null &&
                                trackTypes != null &&
                                trackFiles.length == trackTitles.length &&
                                trackFiles.length == trackDescriptions.length &&
                                trackFiles.length == trackTypes.length
                        ) {
                    builder.items = new ArrayList<>(trackFiles.length);
                    for (int i = 0, length = trackFiles.length; i < length; ++i) {
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            break;
                        }
                        String fileUri = trackFiles[i];
                        // Each type string must name an AudioItem.Type constant, or valueOf
                        // throws.
                        AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                        AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                        audioItemBuilder.uri = fileUri;
                        audioItemBuilder.title = trackTitles[i];
                        audioItemBuilder.description = trackDescriptions[i];
                        audioItemBuilder.type = trackType;
                        AudioItem item = audioItemBuilder.build();
                        builder.items.add(item);
                    }
                }
                // A cancelled build keeps neither timestamp nor finished state
                if (builder.state != Playlist.Builder.State.CANCELLED) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }

                builder.source = Playlist.Source.AUTOMATIC;
                // The new playlist takes the resolved modes, so stored preferences apply from the
                // start.
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter and may start a cache sync and the auto-play request.
                refreshAdapter();
            }
        } else {
            // A fresh start while the manager is busy only recomputes the flags; a recreated
            // activity keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio151119_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make sure music-related keys (e.g., Volume) control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad container.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Captures the current rotation of the default display.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means no toolbar text color is known, so the accent is taken as the contrast color of the
     * toolbar theme style when that attribute exists; any other value becomes the accent directly.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.contrastColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        // inactiveColor equals the accent unless the toolbar theme exists, in which case it is a
        // blend of that style and the accent.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getStyle(this, toolbarTheme), accentColor);
        }

        ImageView imageView;
        TextView textView;

        // Playback buttons, title and times take the accent; the shuffle and repeat indicators
        // start inactive and are recolored by their update methods when a mode is on.
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A delayed ad load fills the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running info lookup is cancelled and forgotten; onSaveInstanceState has already written
     * pendingItem when the activity is being recreated, so onCreate can read it back.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // The service reference is dropped so nothing later reaches the service through this
        // instance.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The first fully visible row is stored each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Writes the track-info and playlist flags read by onCreate; the pending item is written only
     * when a lookup is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing; otherwise the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(Audio151119.START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(Audio151119.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(Audio151119.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(Audio151119.STATUS_TEXT, statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
        // SAVED status a load accepting a file up to one day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdBannerLoader.refresh();
            PlaylistStatus status = Audio151119_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding sends the START action with player type 0; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent =
                    new Intent("com.mivorio.dev628657.app617728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628657.app617728.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so every start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev628657.app617728.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev628657.app617728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev628657.app617728.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev628657.app617728.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev628657.app617728.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628657.app617728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held, before the new binding
        // has connected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio151119_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync is cancelled before the cache service is unbound, so its loop stops reading a
        // released service.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so setTrackTitle and refreshPlaybackUi look them up again
        // on the next start.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load this screen's playlist file; a saved playlist older than
     * timeLimitInMillis is passed the limit for the manager to apply.
     */
    private void startPlaylistLoad(long timeLimitInMillis) {
        Intent intent = new Intent("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.action.LOAD",
                null, this, Audio151119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.FILENAME", "Audio151119_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitInMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * showing the refresh spinner while it works.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio151119_PlaylistManager.class);
        // Build a placeholder playlist for the manager
        Playlist.Builder builder = new Playlist.Builder(this);
        // The placeholder carries the id, source, modes and class name but no items; the manager
        // fills the items from the resource ids passed below.
        builder.id = "Audio151119/playlist_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.className = getClass().getName();
        // The placeholder is published before the service starts, so the manager finds it when the
        // EXPAND intent arrives.
        Audio151119_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151119_track_files);
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151119_track_titles);
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151119_track_descriptions);
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151119_track_types);
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.FILENAME", "Audio151119_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // onStop.
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row, restarts the cache sync
     * when the cache service is bound, and then consumes any auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (cacheBound) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
        // Auto-play requests are consumed only with a playlist and a service; for autoPlayTrack 2
        // the track plays if the service is preparing or is paused on another playlist, but if it
        // is stopped or playing the request is cleared without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSyncedWithService =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        audioService.isPaused() && !isSyncedWithService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSyncedWithService =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        audioService.isPaused() && !isSyncedWithService) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences file holding the stored shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628657.app617728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist's mode, then the service's, then OFF are used only when
     * savedRepeatMode returns null, which happens only when getPrefs gives null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL when absent; a stored value that is not a
            // constant name makes valueOf throw.
            String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads the per-activity preferences written by saveScrollPosition; with nothing stored,
        // the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION (no row fully visible) is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        // Along with the row, the playlist's player state and current index are stored when a
        // playlist exists; commit writes synchronously.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL and any other value reset the plain shuffle icon and the inactive tint;
            // SHUFFLE keeps the icon and takes the accent tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be the same object as the local one after onServiceConnected,
        // in which case the mode is simply set again.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasShuffle = false;
                if (playlist != null) {
                    if (playlist.shuffledItems != null) {
                        // The local shuffled order is copied when the service's playlist has no
                        // items or the same count, so both play in one order; for 10 local
                        // shuffled items against 12 service items the service shuffles on its own.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                            servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                            hasShuffle = true;
                        }
                    }
                }
                if (!hasShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The stored mode is what resolveShuffleMode returns from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK take the accent tint,
            // while OFF and any other value show the plain icon in the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, leaving the accent tint.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, stores it
     * and shows the message if one is given; the menu passes null, so menu changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String info) {
        if (info != null && info.length() > 0) {
            // One Toast is reused, so a new message replaces the shown text instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel; dismissing by back or outside touch goes to the
     * cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 resume the stored ringtone request for the matching type only when the
        // first result is a grant; an empty result array means the request was cancelled.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result or code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings page, a granted permission continues to the storage-permission
        // step with the stored request; a refusal drops it.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and captured only when a refresh action is wanted, and a
        // spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument onCreateOptionsMenu decides the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is remembered in startProgressWhenReady and carried
        // out by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the resolved shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, any other mode shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int modeId;
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS repeat_mode_all, and every other
                // mode repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // implemented decides whether the base class also handles the item; repeat entries count
        // as handled only when a playlist exists.
        int id = item.getItemId();
        boolean implemented = false;
        if (id == R.id.repeat_mode_off) {
            implemented = playlist != null;
            if (implemented) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            implemented = playlist != null;
            if (implemented) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            implemented = playlist != null;
            if (implemented) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries apply the mode but leave implemented false, so the base class
            // still receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            implemented = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            implemented = false;
        } else if (id == R.id.refresh) {
            // Saves the scroll row before rebuilding the playlist from the resource arrays.
            implemented = true;
            saveScrollPosition();
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            implemented = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            implemented = true;
            if (audioService != null) {
                Intent localIntent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(localIntent);
            }
        } else if (id == R.id.share) {
            // With a track in the service the text is the listening_to string around its title
            // (unless it is the placeholder) plus the URI when the item is shareable; without one
            // it comes from the playlist's current item; empty text falls back to the theme name.
            String messageText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (messageText.length() > 0) {
                        messageText = messageText + ' ';
                    }
                    messageText = messageText + currentItem.uri;
                }
            } else if (playlist != null) {
                // currentIndex of -1 means no current item, so the text stays empty and the
                // theme-name fallback applies.
                if (playlist.currentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.currentItem());
                }
            }
            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, ThemeResolver.getThemeName(this, themeRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            implemented = true;
        }
        return implemented || super.onOptionsItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem playingItem) {
        // For title "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)",
        // followed by a space and the URI when shareable; without a title the URI alone is used,
        // and the whole is wrapped in listening_to.
        String trackTitle = "";
        // Compose the information (track, artist, album, year, stream url) that may be available
        if (playingItem != null) {
            String title = playingItem.title;
            if (title != null && title.length() > 0) {
                String artist = playingItem.artist;
                String album = playingItem.album;
                String year = playingItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and commas appear only between present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ')';
                }
                trackTitle = playingItem.isShareable() ? title + " " + playingItem.uri : title;
            } else if (playingItem.uri != null && playingItem.uri.length() > 0) {
                trackTitle = playingItem.uri;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Metadata other than StreamMetadata.none puts the stream name under the title after a
        // blank line (when the name is non-empty) and builds the status, listener and bitrate
        // lines; otherwise only the item title is used.
        if (metadata != null && metadata != StreamMetadata.none()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getName().length() > 0) ?
                    item.title + separator + separator + metadata.getName()
                    : item.title;
            StringBuilder infoBuilder = new StringBuilder();
            // A nonzero status reads as online, zero as offline.
            infoBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            infoBuilder.append(separator);
            infoBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners));
            infoBuilder.append(separator);
            infoBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            infoBuilder.append(separator);
            infoBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            infoBuilder.append(separator);
            infoBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcastInfo = infoBuilder.toString();
        } else {
            // Artist, album and year are cleared below in both branches, so a stream never shows a
            // file's tags.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup has finished, so the task handle and pending item are cleared before the
        // dialogs change.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Dialog work is posted through the handler so it runs on the main thread: the
            // progress dialog is removed, the fields are filled, the scroll resets and the info
            // dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void savePlaylist() {
        // Saves the playlist file through the manager.
        Intent intent = new Intent("com.mivorio.dev628657.app617728.Audio151119.PlaylistManager.action.SAVE",
                null, this, Audio151119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app617728.PlaylistManager.extra.FILENAME", "Audio151119_playlist.json");
        // The playlist is published before the service starts, so the manager saves this object.
        Audio151119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call, because onStop drops the reference.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Only when the service plays this playlist does the bar become active; otherwise
            // everything resets to 0:00 with the placeholder title and blinking time.
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // the service reports.
                    progressBar.setMax(audioService.getDuration());
                    // Changed services. Update track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentProgress = audioService.getPosition();
                    if (currentProgress != -1) {
                        progressBar.setProgress(currentProgress);
                        setTimeCurrent(TimeUtil.format(currentProgress));
                    } else {
                        progressBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationString;
                    if (duration != -1) {
                        durationString = TimeUtil.format(duration);
                    } else {
                        durationString = "0:00";
                    }
                    setTimeTotal(durationString);
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1 * 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh; user drags seek the service
                // only while it plays this playlist, but the time text follows the drag anyway.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(p);
                            }
                            setTimeCurrent(TimeUtil.format(p));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // Rows are redrawn so they no longer show this playlist as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgressBar() {
        // The bar is looked up if onStop dropped it.
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void updatePlayPauseButtons(boolean audioPlaying) {
        // The pause button shows only when audio plays from this playlist; exactly one of the two
        // buttons is visible whenever both exist.
        boolean thisPlaylistPlaying = audioPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        // Nothing happens until setTimeCurrent has found the time view; the view is made visible
        // so blinking starts from a shown state.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it is still saved across
        // recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resumeTitleBlink() {
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            // Unlike start, this only posts the blink runnable after blinkDelay when the blinker
            // is not running, so a running blink is never doubled.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.blinkDelay);
                blinker.running = true;
            }
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // The local current index moves first, so the row highlight follows even when no service
        // is available.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item comes from the adapter; without an adapter or a row at that position nothing is
        // sent to the service.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // The service gets this playlist, then a play intent naming the chosen position.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent localIntent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            localIntent.putExtra("com.mivorio.dev628657.app617728.extra.TRACK_INDEX", position);
            startService(localIntent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // When not bound, the activity binds with the same play intent, unless a bind is
            // already pending, and leaves the UI refresh to onServiceConnected.
            if (!serviceBound) {
                // When not yet bound, the same play intent is used to bind, unless a bind is
                // already pending, and onServiceConnected refreshes the UI.
                if (!bindPending) {
                    bindPending = true;
                    bindService(localIntent, serviceConnection, BIND_AUTO_CREATE);
                }
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, which
        // onContextItemSelected decodes: 6 info, 1 to 3 ringtone types, 4 share, 11 download and
        // play, 12 download, 13 cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone telephony, the same rule setAsRingtone
            // applies.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are added only where their handler in onContextItemSelected acts.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            // Without a bound cache service an empty cache item stands in, so the cancel,
            // play-download and delete entries are offered only with real cache data.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(playlist.uriAt(position)) : CacheItem.empty();
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // With a service, a persistent (downloaded) entry offers the play-download label and
            // any other entry the plain play label.
            if (audioService != null) {
                // Groups 14 and 15 both play the track; 15 names a downloaded one.
                if (cacheItem.persistent) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_download);
                } else {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
            }
            // Pause and stop are offered only when the service plays this playlist and the row is
            // playable.
            boolean playable = isPlayingThisPlaylist() && playlist.isPlayable(position);
            if (playable) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind is offered with a service whenever the row is playable or a cache service can
            // reset its stored position.
            if (audioService != null && (playable || audioCacheService != null)) {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
            if (cacheItem.persistent) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // NO_POSITION is not a track position, so such items get the default handling.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Every group handled below returns true even when its checks stop it from acting; unknown
        // groups go to the base class.
        int groupId = item.getGroupId();
        if (groupId == 1) {
            if (ringtoneEnabled) {
                // The write-settings permission is checked first; the storage permission and the
                // ringtone itself follow through requestRingtonePermission.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
        } else if (groupId == 2) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
        } else if (groupId == 3) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
        } else if (groupId == 4) {
            if (shareEnabled) {
                // A share for a specific row builds its text from that row's item; a missing item
                // or playlist shows an error toast instead.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem playingItem = playlist.itemAt(position);
                    if (playingItem != null) {
                        String messageText = buildNowPlayingText(playingItem);
                        if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to, ThemeResolver.getThemeName(this, themeRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (groupId == 6) {
            // Storing the item before showDialog lets onPrepareDialog for dialog 3 start the
            // lookup for it.
            if (playlist != null) {
                AudioItem track = playlist.itemAt(position);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
        } else if (groupId == 11) {
            // Download, then play
            if (playlist != null) {
                AudioItem track = playlist.itemAt(position);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // The play intent is wrapped in an immutable PendingIntent that the cache
                    // service fires after the download; it carries the row, the playlist id, the
                    // manager's action prefix, the title and a nested PendingIntent that reloads
                    // the playlist file.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev628657.app617728.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev628657.app617728.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev628657.app617728.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev628657.app617728.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev628657.app617728.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio151119_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev628657.app617728.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio151119_PlaylistManager.createLoadIntent(this, "Audio151119_playlist.json");
                    playIntent.putExtra("com.mivorio.dev628657.app617728.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    // Each PendingIntent gets its own request code from RequestCodeGenerator,
                    // since the request code is part of PendingIntent identity and equal ones
                    // would be reused.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise the download intent
                        // starts the service with the same auto-play request.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev628657.app617728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == 12) {
            // Download
            if (playlist != null) {
                AudioItem track = playlist.itemAt(position);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Without a bound cache service the download request is sent as an intent;
                    // with one it is queued directly.
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev628657.app617728.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.enqueueDownload(track.uri);
                    }
                }
            }
        } else if (groupId == 13) {
            // Cancel a queued or running download
            if (playlist != null && audioCacheService != null) {
                // A cancel is sent only when the cache map still reports the URI as queued or
                // downloading, addressed to FileDownloader with the URI, the current time and the
                // cache file name.
                AudioItem track = playlist.itemAt(position);
                if (track != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String uri = track.uri;
                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.mivorio.dev628657.app617728.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.mivorio.dev628657.app617728.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.mivorio.dev628657.app617728.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
            }
        } else if (groupId == 14 || groupId == 15) {
            // Both play groups start playback the same way.
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        } else if (groupId == 16) {
            // Pause
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent localIntent =
                        new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(localIntent);
            }
        } else if (groupId == 17) {
            // Stop
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent localIntent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(localIntent);
            }
        } else if (groupId == 18) {
            // Rewind to the start
            if (audioService != null && playlist != null) {
                // When this playlist is playing, the service seeks to 0 and the stored cache
                // position is reset; otherwise only the cache position is reset; rows redraw only
                // after a change.
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.uriAt(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.uriAt(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == 19) {
            // Delete the cached file
            if (playlist != null) {
                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // carries the URI.
                AudioItem track = playlist.itemAt(position);
                if (track != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev628657.app617728.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCachedFile(track.uri);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider line and text together when its value is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view; it is restored only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams with a URI not equal to lastBadHtml get a network lookup; other
                // live streams show at once with empty metadata; non-live items read tags from an
                // asset or a file.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewBadHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public void onInfoReady(StreamMetadata metadata) {
                                    showTrackInfo(requestedItem, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                            return;
                        }
                        // StreamMetadata.none makes setStreamTrackInfo show only the item title
                        // and description.
                        showTrackInfo(requestedItem, StreamMetadata.none());
                        return;
                    }
                    pendingItem = requestedItem;
                    // The callback ignores the metadata for non-live items and copies the title,
                    // artist, album, year and description from the item itself.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onInfoReady(StreamMetadata metadata) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = requestedItem.title;
                                        trackInfoArtist = requestedItem.artist;
                                        trackInfoAlbum = requestedItem.album;
                                        trackInfoYear = requestedItem.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through AssetManager; any other item is read by
                    // FileInfoTask from its URI.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String localPath = requestedItem.uri;
                            // A lookup restored while the playlist is still loading takes the
                            // folder of this screen's playlist, "Audio151119/playlist_0".
                            String audioFolder = playlist != null ? playlist.audioFolder : "Audio151119";
                            // For audio folder "Audio151119" and URI "track.mp3" the asset path is
                            // "Audio151119/track.mp3"; a null or empty folder uses the URI alone.
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + localPath : localPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{requestedItem.uri});
                    return;
                }
                // With no pending item, for example after a restore without one, the progress
                // dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused; onPrepareDialog refreshes them before each
        // showing.
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // An indeterminate progress dialog shows while a track's details are looked up.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops and forgets the lookup and removes the dialog; with no lookup
                // running, the cancel changes nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; when the service has a playlist, the service's
        // current track is located in the new one, and the new playlist is then handed to the
        // service in every case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Compares the playlist field, which both callers have already set to newPlaylist,
                // with the service's playlist field by field; any difference, or a null field,
                // marks the service's copy as changed.
                boolean changed = (playlist != servicePlaylist) && (!(playlist instanceof Playlist)
                        || (!(ObjectUtils.equal(servicePlaylist.className, playlist.className)
                        && ObjectUtils.equal(servicePlaylist.id, playlist.id)
                        && ObjectUtils.equal(servicePlaylist.source, playlist.source)
                        && ObjectUtils.equal(servicePlaylist.audioFolder, playlist.audioFolder)
                        && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                        && ObjectUtils.equal(servicePlaylist.sortOrder, playlist.sortOrder)
                        && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                        && ObjectUtils.equal(servicePlaylist.startIndex, playlist.startIndex)
                        && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                        && ObjectUtils.equal(servicePlaylist.shuffledItems, playlist.shuffledItems))));
                if (changed) {
                    // A new playlist that no longer matches the service's leaves both untouched
                    // and returns early.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // this doesn't look like the service playlist anymore
                        return;
                    }
                    // The service's own current index is kept when it still points at the item
                    // being played; with index 3 naming the playing item, 3 is used.
                    int syncResult = servicePlaylist.currentIndex();
                    if (syncResult == -1 ||
                            !AudioItem.same(servicePlaylist.itemAt(syncResult), audioService.getCurrentItem())) {
                        syncResult = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Otherwise the playing item is searched for in the new playlist, first as
                        // an equal item and then by URI ignoring case; not finding it leaves -1.
                        if (currentItem != null) {
                            // First check for an equal item
                            if (newPlaylist.items != null) {
                                for (int i = 0, length = newPlaylist.items.size(); i < length; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        syncResult = i;
                                        break;
                                    }
                                }
                            }
                            // Next, check for an item with the same uri
                            if (syncResult == -1 && newPlaylist.items != null && currentItem.uri != null) {
                                for (int i = 0, length = newPlaylist.items.size(); i < length; ++i) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        syncResult = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // -1 or any other invalid index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(syncResult)) {
                        newPlaylist.setCurrentIndex(syncResult);
                    }
                }
                // The new playlist takes the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service plays from the new playlist from now on, with trackIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }
}
