/*
 * Exercises the photo grid Gallery91525 and its helpers under Robolectric: column layout,
 * thumbnail loading, a stale image load, Glide module discovery, opening the pager at a tapped
 * photo, and the share and wallpaper context menu actions. openGrid routes AsyncTask work onto the
 * calling thread before building the activity, so decoding ends right away and only result
 * delivery waits for the main looper to idle. The static helpers read, asset and
 * grantAndCheckAttachedCopy are shared with GalleryContentTest; they check the app's output
 * against the photo assets.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private Gallery91525 grid;

    @Before
    public void openGrid() {
        // Image tasks decode on the calling thread; their results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        grid = Robolectric.buildActivity(Gallery91525.class).setup().get();
        // Idling delivers each image task's result on the main thread, which sets the thumbnail
        // drawables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, closes it, and returns every byte read; an
     * empty stream gives an empty array.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // n is the count of the latest read, and only that many bytes are written, since the last
        // chunk usually fills the buffer only in part.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Takes the file name at index from R.array.Gallery91525_photo_files and reads that asset
     * under Gallery91525/gallery_1/; an index past the array's end throws.
     */
    static byte[] asset(int index) throws IOException {
        String name = TestHost.app().getResources().getStringArray(R.array.Gallery91525_photo_files)[index];
        return read(TestHost.app().getAssets().open("Gallery91525/gallery_1/" + name));
    }

    /**
     * Answers the storage permission request, the only thing started so far, with a grant as the
     * host does, then checks that the "Set as" chooser hands a MediaStore image URI that opens to
     * the photo's asset, and returns that URI. The grant is revoked again afterwards.
     */
    static Uri grantAndCheckAttachedCopy(Activity activity, int index) throws IOException {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Robolectric records the permission request as a started activity, so that request is
        // what comes out of the queue first.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(storage, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Nothing else may have started yet: the chooser has to wait for the grant.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The grant is made before the result is delivered, so any permission check the activity
        // makes while handling the result already passes.
        shadowOf(TestHost.app()).grantPermissions(storage);
        // Delivers the reply the permission screen would send, naming the requested permission and
        // marking it granted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));

        // What gets started now is a chooser, with the attach intent wrapped in its EXTRA_INTENT.
        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        Uri uri = attach.getData();
        // The URI itself is the failure message; the pattern requires a numeric row id at the end
        // of the external images table path.
        assertTrue(uri.toString(), uri.toString().matches("content://media/external/images/media/\\d+"));
        assertArrayEquals(asset(index), read(activity.getContentResolver().openInputStream(uri)));
        // Revoking the grant means that the next wallpaper action in the same test starts a new
        // permission request.
        shadowOf(TestHost.app()).denyPermissions(storage);
        return uri;
    }

    private RecyclerView recycler() {
        return grid.findViewById(R.id.recycler);
    }

    /** Selects the row's context menu item of the given group (1 wallpaper, 3 share). */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(grid);
        // createContextMenu fills the menu the way a long press would, through the row's own menu
        // creation. The position is a child index, so it names the adapter row only while all rows
        // are attached in order.
        recycler().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item in the group is selected, so a group holding several items would fire
            // each of them.
            if (menu.getItem(i).getGroupId() == group) grid.onContextItemSelected(menu.getItem(i));
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h1920dp")
    public void gridShowsEveryThumbnailInColumnsFillingTheWidth() {
        // A third of 1000 px is 333, which fits 3.003 times: rounded up to 4 columns of 250 px.
        assertEquals(4, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        int photos = grid.getResources().getStringArray(R.array.Gallery91525_photo_index_files).length;
        // The child count matches the photo count only if every row is attached at once.
        assertEquals(photos, recycler().getChildCount());
        for (int i = 0; i < photos; i++) {
            ImageView thumbnail = (ImageView) recycler().getChildAt(i).findViewById(R.id.thumbnail);
            // 250 px is the 1000 px width split over the 4 columns.
            assertEquals(250, thumbnail.getLayoutParams().width);
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void loadedImageSkipsAViewNowWaitingForAnotherPhoto() {
        ImageView view = new ImageView(grid);
        // The tag names a different file than the one being loaded, just as when a recycled view
        // has been given another photo.
        view.setTag("Gallery91525/gallery_1/other.jpg");
        new ImageLoadTask(view, "Gallery91525/gallery_1/" + grid.getResources().getStringArray(R.array.Gallery91525_photo_files)[0]).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the result arrives, the task must leave a view alone when the view's tag no longer
        // matches the task's path, so no drawable is set.
        assertNull(view.getDrawable());
    }

    @Test
    public void glideFindsTheAppModuleInTheManifest() {
        // ManifestParser reads the GlideModule entries from the manifest's meta-data, so exactly
        // one entry is expected and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(grid).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Building the Glide singleton applies that module; an exception here fails the test.
        Glide.get(grid);
    }

    @Test
    public void tappingAPhotoOpensThePagerAtIt() {
        recycler().getChildAt(2).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        // The default of -1 makes a missing extra fail the check instead of reading as photo 0.
        assertEquals(2, open.getIntExtra("index_position", -1));

        // The pager is built from the very intent the grid started, so the index passes through
        // just as it would on a device.
        Gallery91525_Content pager = Robolectric.buildActivity(Gallery91525_Content.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.pager.getCurrentItem());
        // instantiateItem gives the fragment for page 2, from which the title, caption and photo
        // views are read.
        View page = ((PhotoViewerFragment) pager.pagerAdapter.instantiateItem(pager.pager, 2)).getView();
        assertEquals(grid.getResources().getStringArray(R.array.Gallery91525_photo_titles)[2],
                ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(grid.getResources().getStringArray(R.array.Gallery91525_photo_captions)[2],
                ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
    }

    @Test
    public void sharingFromTheGridStreamsTheAssetThroughItsProvider() throws IOException {
        // Row 1, group 3: the share action.
        contextItem(1, 3);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The stream URI sits inside the intent that the chooser wraps.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(asset(1), read(grid.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void wallpaperFromTheGridAsksForStorageThenOffersTheCopy() throws IOException {
        // Row 3, then row 1, both with group 1, the wallpaper action; the two copies must get
        // different URIs.
        contextItem(3, 1);
        Uri first = grantAndCheckAttachedCopy(grid, 3);
        contextItem(1, 1);
        assertNotEquals(first, grantAndCheckAttachedCopy(grid, 1));
    }
}
