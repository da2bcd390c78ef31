package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryContentTest {

    private ActivityController<Gallery91525_Content> controller;

    @Before
    public void openPager() {
        controller = Robolectric.buildActivity(Gallery91525_Content.class).setup();
        idle();
    }

    private static void idle() {
        // Long enough for the caption fade to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View page(int index) {
        return controller.get().pagerAdapter.fragmentRefs.get(index).get().getView();
    }

    private int captionVisibility(int index) {
        return page(index).findViewById(R.id.photo_caption_layout).getVisibility();
    }

    @Test
    public void captionsTurnOffOnEveryPageAndStayOffAfterRecreation() {
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        idle();
        assertEquals(View.GONE, captionVisibility(0));
        assertEquals(View.GONE, captionVisibility(1));

        // Swiping on makes the next page, which starts with captions off too.
        controller.get().pager.setCurrentItem(2, true);
        idle();
        assertEquals(View.GONE, captionVisibility(2));

        controller.recreate();
        idle();
        assertEquals(2, controller.get().pager.getCurrentItem());
        assertEquals(View.GONE, captionVisibility(2));
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        idle();
        assertEquals(View.VISIBLE, captionVisibility(2));
        assertEquals(View.VISIBLE, captionVisibility(3));
    }

    @Test
    public void shareOffersACopyOfThePhotoThroughTheFileProvider() throws IOException {
        controller.get().pager.setCurrentItem(1, false);
        shadowOf(controller.get()).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivorio.dev628657.app617728.provider", stream.getAuthority());
        assertArrayEquals(GalleryTest.asset(1), GalleryTest.read(controller.get().getContentResolver().openInputStream(stream)));
    }

    @Test
    public void wallpaperFromThePhotoMenuAsksForStorageThenOffersTheCopy() throws IOException {
        Robolectric.setupContentProvider(GalleryTest.MediaIndex.class, "media");
        Gallery91525_Content activity = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        page(0).findViewById(R.id.photo).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), attach.getData());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
        assertArrayEquals(GalleryTest.asset(0), GalleryTest.read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
    }
}
