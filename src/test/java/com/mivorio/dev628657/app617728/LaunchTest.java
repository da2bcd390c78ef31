/*
 * Checks how each screen looks at launch: the audio list once its services are bound and run, the
 * photo grid, and the pager, whose Up action returns to the grid. showsUp tests the support action
 * bar's display options for the Up arrow. listed counts the adapter items of the screen's
 * R.id.recycler list, which includes rows that are not laid out.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static boolean showsUp(MivorioActivity activity) {
        // DISPLAY_HOME_AS_UP is a single bit in the options mask, so any nonzero result means the
        // Up arrow is shown.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static int listed(MivorioActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void audioScreenListsTheShippedTracks() {
        TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null, TestHost.app(), AudioService.class), AudioService.class);
        TestHost.bind(new Intent(TestHost.app(), AudioCacheService.class), AudioCacheService.class);
        TestHost.decoder(1000);
        Audio151119 activity = Robolectric.buildActivity(Audio151119.class).setup().get();
        // The activity's start only queues its service intents; they run here, and idling then
        // delivers what the services post back.
        TestHost.runStartedServices();
        TestHost.idle();

        // Welcome, Chime, the two tracks of more_tracks.m3u and the live stream.
        assertEquals(5, listed(activity));
        // The audio and gallery screens are top-level, so they show no Up arrow.
        assertFalse(showsUp(activity));
    }

    @Test
    public void galleryGridShowsEveryPhoto() {
        Gallery91525 activity = Robolectric.buildActivity(Gallery91525.class).setup().get();

        // The grid lists one item for each entry of the index array, whatever the number of
        // entries.
        assertEquals(activity.getResources().getStringArray(R.array.Gallery91525_photo_index_files).length, listed(activity));
        assertFalse(showsUp(activity));
    }

    @Test
    public void pagerGoesUpToTheGrid() {
        Gallery91525_Content activity = Robolectric.buildActivity(Gallery91525_Content.class).setup().get();
        assertTrue(showsUp(activity));

        // Returning true means the activity handled Home itself.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery91525.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings the grid already on the back stack to the front instead of stacking a
        // second copy on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The pager finishes itself, so Back from the grid does not return to it.
        assertTrue(activity.isFinishing());
    }
}
