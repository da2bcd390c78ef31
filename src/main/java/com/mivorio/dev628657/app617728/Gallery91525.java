/*
 * Shows a grid of image assets listed in a string-array resource and lets the user open, share or
 * set each one as wallpaper. onCreate sizes square cells from the display and gives that width to
 * PhotoAdapter. PhotoAdapter's holders send taps to openContent and build a context menu whose
 * group id picks the action and whose item id carries the adapter position. A wallpaper request
 * first checks WRITE_EXTERNAL_STORAGE, keeping the position in pendingItemId so
 * onRequestPermissionsResult can resume it. wallpaperPending is set before a direct setStream call
 * and cleared by WallpaperReceiver when the system broadcasts a wallpaper change.
 */
package com.mivorio.dev628657.app617728;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery91525 extends MivorioActivity
    implements PhotoClickListener {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * Read once when the class loads; holders and the context menu check it to decide whether the
     * wallpaper entry appears.
     */
    private static boolean wallpaperEnabled = !WallpaperAvailability.isDisabled();
    /**
     * While this is true, every holder registers a context menu, whatever wallpaperEnabled holds.
     */
    private static boolean shareEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentResolver parentNavigator = new MivorioActivity.ParentResolver();

    /**
     * Binds one thumbnail per entry of the index array, so the item count equals that array's
     * length. Each bound path is the fixed gallery folder followed by the entry.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        String[] photoFiles;
        Resources resources;
        /**
         * Side length in pixels of each square thumbnail, taken from the columnWidth that onCreate
         * computes.
         */
        private int thumbnailSize;
        int photoArrayId = R.array.Gallery91525_photo_index_files;
        private ImageLoader imageLoader = null;
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(v, thumbnailSize, clickListener);
        }

        public final int getItemCount() {
            return photoFiles.length;
        }


        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;
            public PhotoViewHolder(View itemView, int columnWidth, PhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when at least one menu action is
                // enabled, so a long press does nothing when both are off.
                if (wallpaperEnabled || shareEnabled) itemView.setOnCreateContextMenuListener(this);

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square cell of columnWidth by columnWidth; a layout without the
                    // thumbnail id keeps its own size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));
                }

            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at tap time rather than stored at bind time, so it
                    // follows the holder's current binding.
                    int position = getAdapterPosition();
                    // Open activity or fragment for this content ...
                    clickListener.openContent(position);
                }
            }

            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each menu item's id, and the group id (1 for wallpaper, 3
                // for share) tells onContextItemSelected which action was picked. A holder that is
                // not bound gives NO_POSITION, which onContextItemSelected passes to super.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                if (shareEnabled) menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder vh = (PhotoViewHolder)holder;
            // The cast runs before the check, so only a null holder or a layout without the
            // thumbnail view is skipped.
            if ((vh == null) || (vh.thumbnail == null)) return;

            String photoPath = "Gallery91525/gallery_1/" + photoFiles[position];

            ImageLoadTask task = new ImageLoadTask(vh.thumbnail, photoPath);
            // The tag records the path this view is waiting for. When getDrawable returns a
            // drawable at once, the tag is cleared because nothing is left pending for this view.
            vh.thumbnail.setTag(photoPath);

            BitmapDrawable thumb = imageLoader.getDrawable(photoPath, task);
            if (thumb != null) {
                vh.thumbnail.setImageDrawable(thumb);
                vh.thumbnail.setTag(null);
            }
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int themeId = -1;

    /**
     * Position saved from the context menu, so the wallpaper action can run after the permission
     * dialog or request returns.
     */
    private int pendingItemId;
    /**
     * Request code (2) for the storage permission request. WritePermissionListener also reads it,
     * and onRequestPermissionsResult matches on it.
     */
    int pendingRequestCode;
    private int lastIndex = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the delayed ad callback fires; onCreate also loads it.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }
    
    private Uri copyAssetToGallery(int contextIndex, boolean wallpaper) {
        // Set as ...
        String assetPath = getAssetPath(contextIndex);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot, e.g. ".png" for "a.png".
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (wallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }
                File saveDir = null;
                // Both branches name the same folder inside the public Pictures directory; the
                // older branch builds the path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Oprah Winfrey Speech");
                } else {
                    saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Oprah Winfrey Speech");
                }
                // If the folder can't be made, the copy below throws and the method returns null.
                if (!saveDir.exists()) saveDir.mkdirs();
                String absPath = saveDir.getAbsolutePath();
                String savePath = (absPath != null) ? uniqueFilePath(absPath, fileName, fileExt) : null;
                Uri saveUri = (savePath != null) ? Uri.parse(savePath) : null;
                File saveFile = (saveUri != null) ? new File(saveUri.getPath()) : null;
                if (saveFile != null) {
                    try {
                        copyStream(getResources().getAssets().openFd(assetPath), saveFile);
                        // Asks the media scanner to index the new file, which is the row
                        // findMediaUri looks up by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri));
                    } catch (IOException ex) {
                        // A failed copy is removed and not offered.
                        ex.printStackTrace();
                        saveFile.delete();
                        return null;
                    }
                }
                return saveUri;
            }
        }
        return null;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content Uri. If no row exists but the file is on disk, a new row is inserted:
     * through insertMediaCopy from Android 10 on, and by writing DATA directly below that. Returns
     * null when the file is missing.
     */
    private static Uri findMediaUri(Context context, File file) {

        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            // The cursor is closed before the early return; the no-match path closes it below.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) cursor.close();
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return insertMediaCopy(context, file);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }

    }

    /**
     * From Android 10 the MediaStore refuses a DATA value, so the row names the copy by its file
     * name and its folder under Pictures, and the copy's bytes are written through the new row.
     * Returns null when the resolver gives no row or the bytes can't be written.
     */
    static Uri insertMediaCopy(Context context, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + file.getParentFile().getName());
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                // FileUtils.copy needs API 29; findMediaUri calls this method only when SDK_INT is
                // at least Q.
                FileUtils.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return uri;
    }

    private static String uniqueFilePath(String directory, String fileName, String extension) {

        String candidateName = fileName + extension;
        File candidateFile = new File(directory, candidateName);
        int index = 0;
        while (candidateFile.exists()) {
            index++;
            candidateName = fileName + index + extension;
            candidateFile = new File(directory, candidateName);
        }

        return "file://" + directory + File.separator + candidateName;
    }

    /**
     * Copies the asset's bytes into dest in 8 KB chunks and rethrows any IOException after logging
     * it. This lets copyAssetToGallery delete the partial file and return null.
     */
    private static void copyStream(AssetFileDescriptor source, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a menu position to an asset path by indexing R.array.Gallery91525_photo_files and
     * prefixing the gallery folder. An empty array entry yields an empty string, which callers
     * treat as no asset, and a position outside the array throws.
     */
    private String getAssetPath(int contextIndex) {
        String photoId = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery91525_photo_files);
        if (!"".equals(photoFiles[contextIndex])) photoId = "Gallery91525/gallery_1/" + photoFiles[contextIndex];
        return photoId;
    }

    /**
     * True from a direct setStream call until WallpaperReceiver sees the change. The chooser path
     * never sets it, so wallpapers set through the chooser show no success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Below Gingerbread, unless WallpaperFallback prefers a chooser, the asset is streamed
     * straight into WallpaperManager; every other case goes through chooseSetWallpaper. A read
     * failure clears wallpaperPending and shows a toast.
     */
    private void setWallpaper(int contextIndex) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.preferChooser()) {
                String assetPath = getAssetPath(contextIndex);
                if (assetPath != "") {
                    // Set before setStream so that the WALLPAPER_CHANGED broadcast that follows
                    // finds it true.
                    wallpaperPending = true;
                    try (InputStream in = getResources().getAssets().open(assetPath)) {
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                chooseSetWallpaper(contextIndex);
            }
        }
    }

    /**
     * Copies the asset into Pictures, gets a MediaStore Uri for the copy and offers it through an
     * ACTION_ATTACH_DATA chooser with read and write grants. If no activity handles the chooser,
     * WallpaperFallback is launched when available; otherwise the asset is streamed into
     * WallpaperManager as in setWallpaper. A null MediaStore Uri ends the method without a
     * message.
     */
    private void chooseSetWallpaper(int contextIndex) {
        if (wallpaperEnabled) {
            String assetPath = getAssetPath(contextIndex);
            if (assetPath != "") {
                // wallpaperEnabled is always true inside this branch, so the copy is named
                // wallpaper plus the asset's extension.
                Uri saveUri = copyAssetToGallery(contextIndex, wallpaperEnabled);
                if (saveUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                File saveFile = new File(saveUri.getPath());
                Uri photoUri = findMediaUri(this, saveFile);
                if (photoUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(photoUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(this);
                            return;
                        }
                        try {
                            if (assetPath != "") {
                                wallpaperPending = true;
                                try (InputStream in = getResources().getAssets().open(assetPath)) {
                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                    wm.setStream(in);
                                    getActivityTitleForAnalytics();
                                } catch (IOException e) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
     * 2 is consumed with no action, and any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int contextIndex = item.getItemId(); // starts at 0
        // NO_POSITION is what getAdapterPosition returns for a holder that is not bound. Such
        // items are passed on to super.
        if (contextIndex == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
        case 1:
            // Wallpaper...
            if (wallpaperEnabled) {
                // Stored so that the permission callbacks know which request and which position to
                // resume.
                pendingRequestCode = 2;
                pendingItemId = contextIndex;

                // Handle situation where permissions need to be granted
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // When Android says a rationale is due, a dialog explains it and
                    // WritePermissionListener sends the request on OK. Otherwise the request goes
                    // out directly. Either way, its result arrives in onRequestPermissionsResult
                    // with code 2.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String message = getString(R.string.file_save_permission_request);
                        WritePermissionListener listener = new WritePermissionListener(this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                            .create()
                            .show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    }
                } else {
                    // The permission is already held, so the wallpaper is set at once.
                    setWallpaper(pendingItemId);
                }
            }
            return true;
        case 2:
            return true;
        case 3:
            // Share...
            if (shareEnabled) {
                // getShareIntent returns null for an empty asset path, in which case no chooser
                // starts.
                Intent shareIntent = getShareIntent(contextIndex);
                if (shareIntent != null) startActivity(shareIntent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * As an inner class it reads and clears the activity's wallpaperPending; a wallpaper change
     * seen while the flag is false is ignored.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Builds an ACTION_SEND chooser whose stream is a content Uri made from the app's asset
     * provider authority followed by the asset path, e.g. .../Gallery91525/gallery_1/<entry>. The
     * type is fixed to image/jpeg whatever the file's extension.
     */
    private Intent getShareIntent(int contextIndex) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String assetPath = getAssetPath(contextIndex);
            if (assetPath != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev628657.app617728.provider.FileAssetProvider/" + assetPath));
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only code 2, the storage request from the wallpaper menu, is handled here; pendingItemId
        // still holds the position chosen before the request.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pendingItemId);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so the broadcast from a direct setStream
        // reaches WallpaperReceiver.
        registerReceiver(wallpaperReceiver, filter);

        // Resolved only while still at its -1 default.
        if (themeId == -1) {
            themeId = ThemeResolver.resolveThemeId(this);
        }

        setToolbarTitle(R.string.Gallery91525_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The base width is a third of the smaller display side; columnCount rounds width
            // divided by base up, and the width is then split evenly. For example, 1080x1920 gives
            // base 360, count 3 and width 360. In landscape, 1920x1080 gives base 360, 1920/360 =
            // 5.33, so count 6 and width 320.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = (display.getWidth() / columnWidth);
            double widthFactor = (display.getWidth() / (double)columnWidth);
            if (columnCount < widthFactor) columnCount = columnCount + 1;
            columnWidth = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);
            // layoutType defaults to 1, giving the grid; 0 or any other value gives a
            // single-column list, which still uses square cells of columnWidth.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, columnWidth, this);
            if (layoutType == 1) {
                // Spacing is added only for the grid layout.
                SpacingItemDecoration itemDecoration = new SpacingItemDecoration(this, 4.0f);
                recyclerView.addItemDecoration(itemDecoration);
            }
            recyclerView.setAdapter(adapter);
        }
        
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the detail activity looked up by class name and passes the tapped position as
     * index_position. CLEAR_TOP clears any activities above an existing instance of it. If the
     * class can't be found, nothing happens.
     */
    @Override
    public final void openContent(int photoIndex) {
        try {
            Class contentClass = Class.forName("com.mivorio.dev628657.app617728.Gallery91525_Content");
            Intent openActivityIntent = new Intent(this, contentClass);
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openActivityIntent.putExtra("index_position", photoIndex);
            ActivityLauncher.launch(this, openActivityIntent);
        } catch (ClassNotFoundException e) {

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery91525_activity_title);
    }

    /**
     * Set in onCreate before the adapter is built; it is 0 until then.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    /**
     * 1 selects the grid layout and its spacing in onCreate; nothing in this class changes it.
     */
    private int layoutType = 1;

}
