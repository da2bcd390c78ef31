/*
 * Drives the photo pager Gallery91525_Content under Robolectric and checks three menu actions: the
 * caption toggle, sharing a copy of a photo, and setting a photo as wallpaper after a storage
 * permission grant. Each test starts from an activity built fresh in openPager. After each action,
 * idle moves the paused main looper's clock forward so that posted and delayed work has run before
 * any view is read. Pages are reached through the references the adapter keeps in fragmentRefs.
 * The wallpaper check reuses GalleryTest's permission and copy helper.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryContentTest {

    /**
     * Kept so that a test can recreate the activity; controller.get() returns the instance that is
     * current at the time of the call, which is a new object after recreate().
     */
    private ActivityController<Gallery91525_Content> controller;

    @Before
    public void openPager() {
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // menu and the first pages exist before any test begins.
        controller = Robolectric.buildActivity(Gallery91525_Content.class).setup();
        idle();
    }

    /**
     * The paused looper runs posted tasks only when told to, and idleFor also advances the clock
     * so that delayed tasks come due.
     */
    private static void idle() {
        // Long enough for the caption fade to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View page(int index) {
        // Looks up the fragment the adapter holds for that position and returns its root view; for
        // a page the adapter never made, this call throws instead of returning null.
        return controller.get().pagerAdapter.fragmentRefs.get(index).get().getView();
    }

    private int captionVisibility(int index) {
        return page(index).findViewById(R.id.photo_caption_layout).getVisibility();
    }

    @Test
    public void captionsTurnOffOnEveryPageAndStayOffAfterRecreation() {
        // One click must switch captions off on every page already made, so pages 0 and 1 are both
        // checked, not just the one on screen.
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        idle();
        assertEquals(View.GONE, captionVisibility(0));
        assertEquals(View.GONE, captionVisibility(1));

        // Swiping on makes the next page, which starts with captions off too.
        controller.get().pager.setCurrentItem(2, true);
        // A smooth scroll only settles, and makes page 2, once the looper has run.
        idle();
        assertEquals(View.GONE, captionVisibility(2));

        // Recreation goes through saved instance state, so both the pager position and the
        // captions-off setting have to survive it.
        controller.recreate();
        idle();
        assertEquals(2, controller.get().pager.getCurrentItem());
        assertEquals(View.GONE, captionVisibility(2));
        // A second click turns captions back on, and page 3 shows that the neighbour made after
        // recreation follows the setting too.
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        idle();
        assertEquals(View.VISIBLE, captionVisibility(2));
        assertEquals(View.VISIBLE, captionVisibility(3));
    }

    @Test
    public void shareOffersACopyOfThePhotoThroughTheFileProvider() throws IOException {
        // Jumping without animation makes photo 1 current at once, so the share needs no idle
        // first.
        controller.get().pager.setCurrentItem(1, false);
        shadowOf(controller.get()).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivorio.dev628657.app617728.provider", stream.getAuthority());
        // The shared URI is opened through the content resolver and must yield exactly the bytes
        // of asset 1.
        assertArrayEquals(GalleryTest.asset(1), GalleryTest.read(controller.get().getContentResolver().openInputStream(stream)));

        // Where the copy can't be written, no chooser is started.
        File files = controller.get().getFilesDir();
        // File.delete removes only empty directories, so the contents go first; the plain file
        // then left in the directory's place makes writing any copy fail.
        for (File file : files.listFiles()) {
            file.delete();
        }
        files.delete();
        files.createNewFile();
        shadowOf(controller.get()).clickMenuItem(R.id.share);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void wallpaperFromThePhotoMenuAsksForStorageThenOffersTheCopy() throws IOException {
        Gallery91525_Content activity = controller.get();
        // Photo 0 is current here, because openPager left the pager at its first page.
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        Uri first = GalleryTest.grantAndCheckAttachedCopy(activity, 0);
        activity.pager.setCurrentItem(2, false);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // The second copy must get a new MediaStore row, so its URI has to differ from the first
        // one's.
        assertNotEquals(first, GalleryTest.grantAndCheckAttachedCopy(activity, 2));
    }
}
