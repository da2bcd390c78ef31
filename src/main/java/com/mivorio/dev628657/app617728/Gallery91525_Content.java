/*
 * Shows the gallery's photos full screen in a swipeable pager and lets the user toggle captions,
 * share the current photo or set it as the wallpaper. Photos are asset paths built from a string
 * array resource. The pager adapter creates one viewer fragment per entry and keeps weak
 * references to them, so a caption toggle can reach the live fragments. Setting a wallpaper first
 * checks the storage write permission. It then either streams the asset straight into
 * WallpaperManager, or copies it to public Pictures storage, registers it with MediaStore and
 * offers a "set as" chooser. Sharing copies the asset into internal files and shares it through a
 * provider Uri. captionState is the one caption flag and is saved with instance state;
 * wallpaperPending links a direct wallpaper call to the change broadcast that shows the success
 * toast.
 */
package com.mivorio.dev628657.app617728;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the pager's page-change listener in onCreate, so caption visibility follows
 * scrolling and selection.
 */
public class Gallery91525_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * One static resolver serves every instance of this activity; isParentReachable queries it.
     */
    private static MivorioActivity.ParentResolver parentChecker = new MivorioActivity.ParentResolver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int pendingIndex = -1;
    // Whether to open at the index passed in the launch intent
    private boolean useIntentIndex = true;

    /**
     * Read once when the activity is constructed. When false, the wallpaper menu items are never
     * shown and both wallpaper methods do nothing.
     */
    private boolean wallpaperEnabled = !WallpaperAvailability.isDisabled();
    /**
     * When false, no share menu items are added and both share builders return null.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, which is why it
     * is a final field.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager call. It is cleared when that call fails or after
     * the success toast, so only one toast follows each call.
     */
    private boolean wallpaperPending = false;

    /**
     * Field initializers run in order, so captionsEnabled already holds its value here; onCreate
     * may overwrite this from saved state.
     */
    private boolean captionState = captionsEnabled;

    // Image loader shared with the viewer fragments
    private ImageLoader imageLoader = null;
    /**
     * Set to 2 in setWallpaperWithPermission and used when the request follows the rationale
     * dialog.
     */
    private int permissionRequestCode;

    private Uri exportPhoto(int index, boolean picker){
        String path = getPhotoPath(index);
        String filename = "";
        String fileext = "";
        File newImageFile = null;
        Uri newUri = null;

        if(path != "") {
            Uri uri = Uri.parse(path);

            if(uri != null) {
                filename = uri.getLastPathSegment();
                // The extension keeps its dot and comes from the last dot only, so "a.b.jpg" gives
                // ".jpg".
                fileext = filename.substring(filename.lastIndexOf("."));
            } else {
                return null;
            }
        } else {
            return null;
        }

        if(picker){
            if(filename != null && !"".equals(filename)){
                fileext = filename.substring(filename.lastIndexOf("."));
                filename = "wallpaper";
            } else {
                filename = "wallpaper";
                fileext = ".jpg";
            }
        } else {
            // Outside picker mode the asset's own name and extension are kept; "image.jpg" is used
            // only when the name is empty.
            if(filename != null && !"".equals(filename)){
            } else {
                filename = "image";
                fileext = ".jpg";
            }
        }

        File picturesFolder;
        // FROYO and later use the public Pictures directory API. Older builds assemble the same
        // kind of path from the external storage root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Oprah Winfrey Speech");
        } else {
            picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Oprah Winfrey Speech");
        }

        // If the folder cannot be created, the copy below throws, and the catch turns that into a
        // null return.
        if(!picturesFolder.exists()) picturesFolder.mkdirs();

        String destPath = picturesFolder.getAbsolutePath();
        if(destPath != null){
            destPath = uniqueFileUrl(destPath, filename, fileext);
        }
        
        if(destPath != null){
            newUri = Uri.parse(destPath);

            if(newUri != null) newImageFile = new File(newUri.getPath());
        }

        if(newImageFile != null) {
            try {
                // openFd opens the asset by its path relative to the assets root, which is the
                // same form getPhotoPath returns.
                copyAssetToFile(getResources().getAssets().openFd(path), newImageFile);

                // Asks the media scanner to index the new file so gallery apps can see it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
            } catch (IOException e) {
                // A failed copy is removed and not offered.
                e.printStackTrace();
                // Removes a partly written copy so that a broken file is not left under the
                // numbered name.
                newImageFile.delete();
                return null;
            }
        }

        return newUri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns a content Uri for it. If there is no row and the file exists, Android Q and later
     * insert a copy through Gallery91525.insertMediaCopy. Older versions insert a row holding only
     * the DATA path. It returns null when there is no row and the file is missing.
     */
    private static Uri findOrInsertMediaUri(Context ctx, File destinationFile) {
        String path = destinationFile.getAbsolutePath();

        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { path }, null);
        Uri uri = null;
        int id = -1;
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            id = cursor.getInt(idIndex);

            // Retrieves an image specified by the URI
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (destinationFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = Gallery91525.insertMediaCopy(ctx, destinationFile);
        } else if (destinationFile.exists()) {
            // Inserts an image with the image file path.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed only after both branches that may use it have finished.
        if (cursor != null) cursor.close();
        return uri;
    }

    private static String uniqueFileUrl(String dstFolder, String fileName, String fileExt){
        File test;
        int n = 0;

        test = new File(dstFolder, fileName + fileExt);

        while(test.exists()){
            n++;
            test = new File(dstFolder, fileName + n + fileExt);
        }
        // When n is 0 the plain name was free, so no number is appended.
        return "file://" + dstFolder + File.separator + fileName + ((n>0)? n:"") + fileExt;
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, the current page is set as wallpaper at once.
     * Otherwise it shows a rationale dialog when the system advises one, or requests the
     * permission directly. The result comes back in onRequestPermissionsResult with code 2, which
     * then calls setAsWallpaper.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        final String permWrite = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permWrite) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permWrite)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so only the positive button leads to
                        // a request; Cancel just dismisses the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery91525_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Applies caption visibility to the fragment at index. instantiateItem returns the fragment
     * the manager already holds for that position, or creates one through getItem. The range check
     * drops indexes such as position+1 past the last page.
     */
    private void updateFragment(int index, boolean visible, boolean animate){
        if(index >= 0 && index < pagerAdapter.getCount()){
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if(fragment != null) fragment.setCaptionVisibility(visible, animate);
        }
    }

    /*
    File handling utility methods
     */

    private static void copyAssetToFile(final AssetFileDescriptor assetDescriptor, final File dst) throws IOException {
        // Streams the asset into dst. An IOException is logged and rethrown so that exportPhoto
        // can delete the partial file. Both streams are closed in finally.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            final byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, and a chunk can be shorter than the 8 KB
            // buffer, so only len bytes are written each time.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if(out != null){
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the button id it receives.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
                .show();
    }

    /*
    Methods for setting and sharing wallpapers
     */

    private Intent createShareIntent(int index){
        // Builds an ACTION_SEND intent for the photo at index. It copies the asset into the app's
        // internal files directory, named by the current milliseconds plus the asset's extension
        // (for example "<millis>.png"). The copy is passed through FileProviderWrapper with
        // authority package name plus ".provider". It returns null for an empty path or any
        // exception during the copy, and returns null when sharing is off.
        Intent shareIntent = null;

        if(shareEnabled){
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            final String filepath = getPhotoPath(index);
            Uri uri = null;

            if(filepath != ""){
                String extension = filepath.substring(filepath.lastIndexOf("."));

                // A millisecond name gives each share its own file, so a repeated share does not
                // overwrite the copy an earlier receiver may still be reading.
                long ts = System.currentTimeMillis();
                String outFilename = ts + extension;

                File destDir = Gallery91525_Content.this.getFilesDir();
                File destFile = new File(destDir, outFilename);

                try {
                    InputStream in = getAssets().open(filepath);
                    byte[] buf = new byte[1024];
                    int len;
                    FileOutputStream out = new FileOutputStream(destFile);
                    // The loop stops when read returns -1 at end of stream.
                    while ((len = in.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, len);
                    }

                    out.close();
                    in.close();

                    uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", destFile);
                } catch (Exception ex) {
                    return null;
                }
            } else {
                return null;
            }

            // The read grant lets the receiving app open the content Uri without holding any
            // storage permission itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        return shareIntent;
    }

    /**
     * Returns null when sharing is off or the share intent could not be built, so every caller
     * checks before startActivity.
     */
    private Intent createShareChooser(int index){
        Intent chooser = null;

        if(shareEnabled){
            Intent shareIntent = createShareIntent(index);

            if(shareIntent != null){
                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return chooser;
    }

    /**
     * Maps a pager index to an asset path, so index 0 with entry "a.jpg" gives
     * "Gallery91525/gallery_1/a.jpg". It returns "" for an out-of-range index or an empty array
     * entry, and callers treat "" as no photo.
     */
    private String getPhotoPath(int index){
        Resources res = getResources();

        String[] photofiles = res.getStringArray(R.array.Gallery91525_photo_files);

        if(index >= 0 && index < photofiles.length){
            if(!"".equals(photofiles[index])){
                return "Gallery91525/gallery_1/" + photofiles[index];
            } else {
                return "";
            }
        }

        return "";
    }

    /**
     * Streams the asset directly into WallpaperManager only before GINGERBREAD and only when
     * WallpaperFallback.preferChooser() is false. In every other case it goes through
     * attachAsWallpaper's export and chooser.
     */
    private void setAsWallpaper(int index){
        if(wallpaperEnabled){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.preferChooser()) {
                final String filepath = getPhotoPath(index);

                if (filepath != "") {
                    // At the time of calling this method, we don't know if it will succeed or not,
                    // so we set the flag before to indicate that we're waiting for notification that
                    // the wallpaper was set and we can display a success Toast.
                    wallpaperPending = true;

                    // Success is not reported here; WallpaperChangeReceiver reports it when the
                    // change broadcast arrives.
                    try (InputStream in = getResources().getAssets().open(filepath)) {
                        WallpaperManager.getInstance(Gallery91525_Content.this).setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Clearing the flag on failure keeps a later, unrelated wallpaper change
                        // from showing a success toast.
                        wallpaperPending = false;
                        Toast.makeText(Gallery91525_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                attachAsWallpaper(index);
            }
        }
    }

    /**
     * Exports the photo to public storage, gets a MediaStore content Uri for it and launches a
     * chooser for ACTION_ATTACH_DATA. If no app handles that, it uses WallpaperFallback.launch
     * when available, or else sets the wallpaper straight from the asset stream. A failed export
     * shows the failure toast; a null MediaStore Uri ends without a message.
     */
    private void attachAsWallpaper(int index){
        if(wallpaperEnabled){
            final String filepath = getPhotoPath(index);
            Uri fileUri = null;

            if(filepath != ""){
                // wallpaperEnabled is always true inside this branch, so the export uses the
                // "wallpaper" file name.
                fileUri = exportPhoto(index, wallpaperEnabled);
                if (fileUri == null) {
                    Toast.makeText(Gallery91525_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }

                // fileUri has the file scheme, so getPath yields the filesystem path that
                // MediaStore matches against.
                File newImageFile = new File(fileUri.getPath());
                Uri resultUri = findOrInsertMediaUri(Gallery91525_Content.this, newImageFile);

                if(resultUri != null){
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(resultUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grants let the chosen app read, and write, the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in a separate task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(Gallery91525_Content.this);
                        } else {
                            try {
                                if (filepath != "") {
                                    // At the time of calling this method, we don't know if it will succeed or not,
                                    // so we set the flag before to indicate that we're waiting for notification that
                                    // the wallpaper was set and we can display a success Toast.
                                    wallpaperPending = true;

                                    // Same direct path as in setAsWallpaper: the flag is set first
                                    // and cleared on an IOException.
                                    try (InputStream in = getResources().getAssets().open(filepath)) {
                                        WallpaperManager.getInstance(Gallery91525_Content.this).setStream(in);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(Gallery91525_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    /*
    Handlers for ViewPager interface methods
     */

    @Override
    public final void onPageScrollStateChanged(int state){
    }

    /**
     * During a drag the page at position and the page to its right are both on screen, so each
     * gets the current caption state without animation.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
        // Update the current and next fragments based on the scroll position
        updateFragment(position, captionState, false);
        updateFragment(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position){
        pager.pendingAnimation = null;

        updateFragment(position, captionState, false);
    }

    /*
    Overridden methods to incorporate functionality from superclasses
     */

    @Override
    protected String getActivityTitleForAnalytics(){
        // The title string shared with the toolbar in onCreate.
        return getString(R.string.Gallery91525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId(){
        // Maps the two unpinned detail styles from the superclass to their pinned versions, so
        // UnpinnedNoImage becomes PinnedNoImage. Any other style passes through unchanged.
        int result = super.getDetailOverridesResId();

        if(result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if(result == R.style.DetailOverrides_UnpinnedNoImage) result = R.style.DetailOverrides_PinnedNoImage;

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        // Candidate parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return true;
    }

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared static resolver with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Group ids match those added in onCreateContextMenu: 1 means wallpaper and 3 means share.
        // Group 2 is consumed with no action, and any other group goes to super.
        int currentIndex = pager.getCurrentItem();

        if(currentIndex != -1){
            switch(item.getGroupId()){
                case 1:
                    // Goes through the permission check rather than straight to setAsWallpaper.
                    if(wallpaperEnabled) setWallpaperWithPermission();
                    break;
                case 2:
                    break;
                case 3:
                    if(shareEnabled){
                        final Intent share = createShareChooser(currentIndex);

                        if(share != null){
                            startActivity(share);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // captionState and imageLoader are set before the adapter exists, because getItem hands
        // both to every new fragment.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery91525_activity_title);

        // Set the initial caption visibility state
        captionState = (savedInstanceState == null) ? captionsEnabled : savedInstanceState.getBoolean("CaptionState", true);

        // Create the image loader handed to each viewer fragment
        imageLoader = ImageLoader.getInstance(this);

        // Set up a listener for changes to the system wallpaper
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperChangeReceiver, filter);

        // Assign an adapter to the ViewPager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // A 16 dp gap between pages converted to pixels, which is 32 px at density 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if(useIntentIndex){
            Bundle extras = getIntent().getExtras();
            int position = -1;

            if(extras != null){
                // The launch extra "index_position" selects the first page shown. A missing extra
                // or -1 leaves the pager on page 0.
                position = extras.getInt("index_position", -1);
            }

            if(position != -1){
                // false jumps straight to the page instead of scrolling to it.
                pager.setCurrentItem(position, false);
            }
        }

        // Loads a banner into the layout's ad container.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdBannerSize.ADCOMBO_BANNER);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // The group ids here are what onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(wallpaperEnabled) menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        if(shareEnabled) menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        final MenuInflater inflater = getMenuInflater();
        // Inflated items for disabled features are removed. Share is added in code with id
        // R.id.share and always shown in the action bar.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu != null) {
            if(!captionsEnabled) menu.removeItem(R.id.captions);
            if(!wallpaperEnabled) menu.removeItem(R.id.set_as_wallpaper);
        }

        if(shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        // Loads the banner again when the superclass signals a delayed ad load.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdBannerSize.ADCOMBO_BANNER);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The captions item flips captionState and animates the change on the current page. It
        // then applies the state without animation to every other fragment still reachable through
        // the adapter's weak references, skipping cleared or missing ones.
        switch(item.getItemId()){
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                // No chooser when the photo could not be copied for sharing.
                Intent share = createShareChooser(pager.getCurrentItem());
                if (share != null) startActivity(share);
                return true;
            case R.id.captions:
                // Update the caption visibility state
                captionState = !captionState;

                // Update the current visible fragment with state and animate
                int current = pager.getCurrentItem();
                updateFragment(current, captionState, true);

                // Now update the caption visibility state of any active fragments
                for(int i = 0; i < pagerAdapter.getCount(); i++){
                    Fragment cached = null;
                    // Keyed by page position; destroyed pages have cleared references, so get()
                    // returns null for them.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if(fragmentRef != null){
                        cached = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if(i != current && fragment != null){
                        fragment.setCaptionVisibility(captionState, false);
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        // Code 2 comes from setWallpaperWithPermission. A grant resumes with the current page, and
        // a denial or empty result does nothing. Other codes go to super.
        if (requestCode == 2) {
            // If request is cancelled, the results arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super so the value is already set when restore work in the superclass runs.
        if(savedInstanceState != null) captionState = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key that onCreate and onRestoreInstanceState read.
        if(savedInstanceState != null) savedInstanceState.putBoolean("CaptionState", captionState);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void setContentView(){
        // The layout must provide the R.id.pager and R.id.contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /*
    Supporting class and methods for the activity
     */

    // Shows a success message once a pending wallpaper change has been broadcast.
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        /**
         * Fires for every wallpaper change, including ones made outside this activity. The pending
         * flag keeps the toast to changes that follow a direct WallpaperManager call from here.
         */
        @Override
        public final void onReceive(Context context, Intent intent){
            if(wallpaperPending){
                // At this point we know that we set the wallpaper successfully (as the broadcast action
                // is only sent after a successful wallpaper change) so we can display the success Toast.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                // As we're done with handling the broadcast, we reset the flag to prevent showing
                // multiple success Toasts if the user decides to reset the wallpaper again.
                wallpaperPending = false;
            }
        }
    }

    /**
     * A FragmentStatePagerAdapter that builds viewer fragments from three parallel string arrays.
     * It records a weak reference per position, so the activity can reach live fragments without
     * keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Entries are replaced in instantiateItem and cleared, but never removed, in destroyItem.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object){
            // Perform the basic method call
            super.destroyItem(container, position, object);

            // Clear the reference for this position
            final WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if(fragmentRef != null) fragmentRef.clear();
        }

        @Override
        public final int getCount(){
            // Re-reads the array on every call, so the page count always equals the number of
            // photo file entries.
            return getResources().getStringArray(R.array.Gallery91525_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position){
            // Reads the three arrays in parallel, so position 2 uses files[2], titles[2] and
            // captions[2]. Titles and captions must therefore have at least as many entries as
            // files. Each new fragment gets the current captionState and the shared imageLoader.
            Fragment result = null;
            Resources res = getResources();

            if(res != null){
                // Retrieve the child image data from the resources
                final String[] photoFiles = res.getStringArray(R.array.Gallery91525_photo_files);
                final String[] photoTitles = res.getStringArray(R.array.Gallery91525_photo_titles);
                final String[] photoCaptions = res.getStringArray(R.array.Gallery91525_photo_captions);

                // Create the Fragment once we know we've got the required data
                if(photoFiles != null && photoTitles != null && photoCaptions != null){
                    result = PhotoViewerFragment.newInstance("Gallery91525/gallery_1/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, imageLoader);
                }
            }
            
            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position){
            // The previous reference for this position is cleared before the new one is stored, so
            // the map never points at a replaced fragment.
            final Object object = super.instantiateItem(container, position);

            if(object != null){
                // Update the fragment reference
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                final WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if(fragmentRef != null) fragmentRef.clear();

                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }

    }
}
