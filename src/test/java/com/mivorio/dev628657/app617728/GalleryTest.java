package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.io.File;
import java.io.FileInputStream;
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static byte[] asset(int index) throws IOException {
        String name = TestHost.app().getResources().getStringArray(R.array.Gallery91525_photo_files)[index];
        return read(TestHost.app().getAssets().open("Gallery91525/gallery_1/" + name));
    }

    /**
     * Stands in for the device's media store, which has indexed every file written to shared
     * storage by the time it is queried (API 30 and up).
     */
    public static class MediaIndex extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (new File(selectionArgs[0]).exists()) cursor.addRow(new Object[] {7});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private RecyclerView recycler() {
        return (RecyclerView) grid.findViewById(R.id.recycler);
    }

    /** Selects the row's context menu item of the given group (1 wallpaper, 3 share). */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(grid);
        recycler().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) grid.onContextItemSelected(menu.getItem(i));
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h1920dp")
    public void gridShowsEveryThumbnailInColumnsFillingTheWidth() {
        // A third of 1000 px is 333, which fits 3.003 times: rounded up to 4 columns of 250 px.
        assertEquals(4, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        int photos = grid.getResources().getStringArray(R.array.Gallery91525_photo_index_files).length;
        assertEquals(photos, recycler().getChildCount());
        for (int i = 0; i < photos; i++) {
            ImageView thumbnail = (ImageView) recycler().getChildAt(i).findViewById(R.id.thumbnail);
            assertEquals(250, thumbnail.getLayoutParams().width);
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void loadedImageSkipsAViewNowWaitingForAnotherPhoto() {
        ImageView view = new ImageView(grid);
        view.setTag("Gallery91525/gallery_1/other.jpg");
        new ImageLoadTask(view, "Gallery91525/gallery_1/" + grid.getResources().getStringArray(R.array.Gallery91525_photo_files)[0]).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
    }

    @Test
    public void glideFindsTheAppModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(grid).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        Glide.get(grid);
    }

    @Test
    public void tappingAPhotoOpensThePagerAtIt() {
        recycler().getChildAt(2).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("index_position", -1));

        Gallery91525_Content pager = Robolectric.buildActivity(Gallery91525_Content.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.pager.getCurrentItem());
        View page = ((PhotoViewerFragment) pager.pagerAdapter.instantiateItem(pager.pager, 2)).getView();
        assertEquals(grid.getResources().getStringArray(R.array.Gallery91525_photo_titles)[2],
                ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(grid.getResources().getStringArray(R.array.Gallery91525_photo_captions)[2],
                ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
    }

    @Test
    public void sharingFromTheGridStreamsTheAssetThroughItsProvider() throws IOException {
        contextItem(1, 3);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(asset(1), read(grid.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void wallpaperFromTheGridAsksForStorageThenOffersTheCopy() throws IOException {
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        contextItem(3, 1);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(grid).getLastRequestedPermission().requestedPermissions);
        shadowOf(grid).clearNextStartedActivities();

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grid.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(grid).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), attach.getData());
        // The copy sits in the app's folder under Pictures.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
        assertArrayEquals(asset(3), read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
    }
}
