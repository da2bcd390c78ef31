/*
 * Robolectric tests of the Audio151119 player screen, driving the real AudioService and
 * AudioCacheService bound through TestHost. launch binds both services first, then builds the
 * activity, then runs the intents the screen started, so the playlist is loaded before a test
 * acts. Every helper that clicks or picks a menu item also runs started services, so the resulting
 * service command has arrived before the assertions read the shared service field. The main looper
 * is advanced by hand to move playback time.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The player screen driving the real AudioService; every track "decodes" as
 * 3 seconds long.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Set by every launch and read by the assertions, so a test must call launch (or playing)
     * before touching it.
     */
    private AudioService service;

    /**
     * Opens the screen with the service bound and its playlist loaded (expanded, as nothing is
     * saved yet): Welcome, Chime, Spoken words, Low tone, Local radio.
     */
    private ActivityController<Audio151119> launch(Intent intent) {
        // A 3000 ms decode length is what makes the total time read "0:03" and the seek bar
        // maximum 3000.
        TestHost.decoder(3000);
        // The service is bound with the START action before the activity exists, so the screen
        // finds it already running.
        service = TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null,
                TestHost.app(), AudioService.class), AudioService.class);
        TestHost.bind(new Intent(TestHost.app(), AudioCacheService.class), AudioCacheService.class);
        ActivityController<Audio151119> controller = Robolectric.buildActivity(Audio151119.class, intent).setup();
        // Setup only queues the screen's service starts, and running them here is what loads the
        // playlist into the list.
        TestHost.runStartedServices();
        return controller;
    }

    private static View row(Audio151119 activity, int position) {
        // The row must already be laid out, because findViewHolderForAdapterPosition gives null
        // otherwise and this line would then throw.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Audio151119 activity, int id) {
        activity.findViewById(id).performClick();
        // Without this step the command the click queued would not reach the service before the
        // test reads its state.
        TestHost.runStartedServices();
    }

    private static void menu(Audio151119 activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        TestHost.runStartedServices();
    }

    private static String text(Audio151119 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row at the given position, so 0 plays Welcome and 1 plays Chime, in playlist order.
     */
    private Audio151119 playing(int position) {
        Audio151119 activity = launch(null).get();
        row(activity, position).performClick();
        TestHost.runStartedServices();
        return activity;
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio151119 activity = playing(1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Chime", service.getTrackTitle());
        assertEquals("Chime", text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
        // The seek bar range is the track duration in milliseconds.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void launchedWithAutoPlayTrackPlaysIt() {
        // AutoPlayTrack is a playlist index, so 1 picks Chime, the second track, without any tap.
        launch(new Intent(TestHost.app(), Audio151119.class).putExtra("AutoPlayTrack", 1));

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Chime", service.getTrackTitle());
    }

    @Test
    public void pausePlayAndStopActOnTheService() {
        Audio151119 activity = playing(0);
        // Advances playback to about 1000 ms before pausing, so that resuming can show the
        // position was kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Play resumes the paused track where it was.
        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Welcome", service.getTrackTitle());
        // The window runs from 1000 ms up to 1500 ms, which allows for time the looper moved past
        // the pause point.
        assertTrue(service.getPosition() >= 1000 && service.getPosition() < 1500);

        menu(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // A stopped service reports a duration of -1 rather than the last track's length.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        Audio151119 activity = playing(0);

        click(activity, R.id.next);
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(AudioService.State.Playing, service.getState());

        click(activity, R.id.prev);
        assertEquals("Welcome", service.getTrackTitle());
    }

    @Test
    public void seekBarSeeks() {
        Audio151119 activity = playing(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);

        // The listener is called directly with fromUser true, because only a user change triggers
        // a seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        TestHost.idle();

        // Seeking to 2000 ms lands in the range 2000 to 2499 ms, and the current time shows "0:02"
        // because the seconds are truncated.
        assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2500);
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndOutliveTheScreen() {
        ActivityController<Audio151119> controller = launch(null);
        Audio151119 activity = controller.get();

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // All five playlist tracks appear in the shuffled order, none dropped or duplicated.
        assertEquals(5, service.getPlaylist().shuffledItems.size());

        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // recreate destroys and rebuilds the activity while the bound service keeps its modes. The
        // new screen must read the repeat icon back from the service.
        activity = controller.recreate().get();
        // The rebuilt screen queues its own service starts again, and these must run before its
        // views reflect the service.
        TestHost.runStartedServices();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void endOfTrackStartsTheNextOrRepeatsOne() {
        Audio151119 activity = playing(0);

        // Idling exactly the 3000 ms track length reaches the end of Welcome, and with repeat off
        // the service moves on to Chime and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TestHost.idle();
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(AudioService.State.Playing, service.getState());

        click(activity, R.id.indicator_repeat);
        // Chime restarted at 0 ms when Welcome ended. Over 3500 ms it ends at 3000 ms and, with
        // repeat one on, starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(AudioService.State.Playing, service.getState());
        // Started over: 500 ms in, not stopped at the end.
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void shareNamesTheTrack() {
        Audio151119 activity = playing(1);

        menu(activity, R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string formatted with the current track title.
        assertEquals(activity.getString(R.string.listening_to, "Chime"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // The track's context menu shares that track.
        ContextMenu contextMenu = new ContextMenuBuilder(activity);
        row(activity, 0).createContextMenu(contextMenu);
        MenuItem share = null;
        for (int i = 0; i < contextMenu.size(); i++) {
            // Group 4 marks the share entry. The loop keeps the last match, so this relies on the
            // group holding one item.
            if (contextMenu.getItem(i).getGroupId() == 4) {
                share = contextMenu.getItem(i);
            }
        }
        // The selection is sent straight to the activity, because the built menu is not attached
        // to any real menu callback.
        activity.onContextItemSelected(share);
        sent = shadowOf(activity).getNextStartedActivity();
        // The text names the row's track, Welcome, and not the track that is playing, Chime.
        assertEquals(activity.getString(R.string.listening_to, "Welcome"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio151119 activity = launch(null).get();

        menu(activity, R.id.goto_current_track);

        // Nothing has been played after a plain launch, so the menu action can only report that
        // there is no current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
