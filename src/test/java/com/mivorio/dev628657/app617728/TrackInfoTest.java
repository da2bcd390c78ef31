/*
 * Drives the Audio151119 screen under Robolectric and checks the info dialog built from a track's
 * context-menu entry. launch binds AudioService and AudioCacheService through TestHost before
 * setting up the activity, then runs the services it started. trackInfo and awaitInfo idle the
 * main looper and poll, because the lookup calls back asynchronously. Two tests open real sockets
 * to a StationStandIn, which stopStation closes after each test, and the last test checks
 * StreamInfoTask.parse alone.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * "Track info" from a track's context menu; the live stream entry is served by the
 * StationStandIn on port 8000.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private StationStandIn station;
    private InputStream listener;

    @After
    public void stopStation() throws Exception {
        // Both stay null in tests that start no station.
        if (listener != null) {
            listener.close();
        }
        if (station != null) {
            station.stop();
        }
    }

    private static ActivityController<Audio151119> launch() {
        // Registered before setup so that the activity's bind requests, where they match these
        // intents, receive the real binders.
        TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null,
                TestHost.app(), AudioService.class), AudioService.class);
        TestHost.bind(new Intent(TestHost.app(), AudioCacheService.class), AudioCacheService.class);
        ActivityController<Audio151119> controller = Robolectric.buildActivity(Audio151119.class).setup();
        // Runs the start commands queued during setup, together with any further starts they
        // trigger.
        TestHost.runStartedServices();
        return controller;
    }

    /**
     * Chooses "Track info" for the track; the progress dialog (3) shows until the lookup calls
     * back, then the info dialog (2) replaces it. Robolectric's
     * removeDialog only forgets a managed dialog, so the progress dialog is checked as removed.
     */
    private static Dialog trackInfo(Audio151119 activity, int position) throws InterruptedException {
        // The item id carries the track's position in the list.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The progress dialog must already be up directly after the selection, before any idling.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        Dialog info = awaitInfo(activity);
        // Checked only once the info dialog exists, so the progress dialog is removed no later
        // than the info dialog appears.
        assertEquals(null, shadowOf(activity).getDialogById(3));
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * The info dialog (2), once the lookup has called back (waited for up to 10 seconds).
     */
    private static Dialog awaitInfo(Audio151119 activity) throws InterruptedException {
        // 1000 rounds, each an idle and a 10 ms sleep, give the 10 seconds; the sleep lets work on
        // other threads progress between idles.
        for (int i = 0; i < 1000 && shadowOf(activity).getDialogById(2) == null; i++) {
            TestHost.idle();
            Thread.sleep(10);
        }
        // Null if the dialog never appeared, which makes trackInfo fail on its next use.
        return shadowOf(activity).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view, whether GONE or INVISIBLE, reads as null, so tests can assert absence
        // with assertEquals(null, ...).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsATracksInfoAndKeepsItOverRecreation() throws Exception {
        ActivityController<Audio151119> controller = launch();
        Dialog info = trackInfo(controller.get(), 1);

        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Two rising tones", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        // Null here means the station counts field is hidden for an ordinary track.
        assertEquals(null, text(info, R.id.shoutcast_text));

        // Robolectric does not restore managed dialogs; showDialog(2) does the platform's part
        // (create, then prepare) from what the new screen read back from the saved state.
        controller.recreate();
        // The recreated activity binds and starts again, so its commands are run before the dialog
        // is requested.
        TestHost.runStartedServices();
        controller.get().showDialog(2);
        assertEquals("Chime", text(shadowOf(controller.get()).getDialogById(2), R.id.title_text));
    }

    @Test
    public void aLookupRestoredWhileThePlaylistReloadsShowsTheTrack() throws Exception {
        ActivityController<Audio151119> controller = launch();
        // The lookup is still running when the screen is recreated, and the recreated screen's
        // playlist is still loading: the manager's services have not run.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        controller.recreate();
        // Tasks started from here on run inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        // The platform restores the managed progress dialog: create, then prepare.
        controller.get().showDialog(3);
        assertEquals("Welcome", text(awaitInfo(controller.get()), R.id.title_text));
    }

    @Test
    public void showsTheStationsOwnCounts() throws Exception {
        // Max listeners 32 and bitrate 64 reappear in the expected counts below.
        station = new StationStandIn(8000, 32, 64, "Tone").start();
        listener = new URL("http://127.0.0.1:8000/stream").openStream();
        // Reading one byte waits until the station has accepted this listener, so it is counted
        // before the lookup asks.
        listener.read();
        // A second listener from the same address counts once as unique.
        InputStream second = new URL("http://127.0.0.1:8000/stream").openStream();
        second.read();
        // Launched after both listeners connected, so the status page already reports 2 current
        // and 2 peak.
        Audio151119 activity = launch().get();

        Dialog info = trackInfo(activity, 4);

        String separator = System.getProperty("line.separator");
        // The title joins the entry's name and the station's song title with a blank line between
        // them.
        assertEquals("Local radio" + separator + separator + "Tone", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + separator
                + "Listeners: 2 (1 unique)" + separator
                + activity.getString(R.string.metadata_peak_listeners, 2) + separator
                + activity.getString(R.string.metadata_max_listeners, 32) + separator
                + activity.getString(R.string.metadata_bitrate, 64), text(info, R.id.shoutcast_text));
        second.close();
    }

    @Test
    public void anUnreachableStationGivesTheTitleAlone() throws Exception {
        // No station is started here, so the lookup on port 8000 finds nothing to connect to.
        Dialog info = trackInfo(launch().get(), 4);

        assertEquals("Local radio", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void aPageWithANonNumericCountGivesNone() {
        // The third field is x, so the count can't be parsed; assertSame checks that the shared
        // none() instance itself comes back.
        assertSame(StreamMetadata.none(), StreamInfoTask.parse("<html><body>1,1,x,32,1,64,Tone</body></html>"));
    }
}
