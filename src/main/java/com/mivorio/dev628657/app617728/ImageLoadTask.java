/*
 * Loads one photo from the app's assets for an ImageView. The constructor captures a weak
 * reference to the view, its resources, the shared ImageLoader and the width to fit.
 * doInBackground reads the photo's size first, then decodes it again with a power-of-two sample
 * size. onPostExecute caches the result under path and width, and shows it if the view still wants
 * it.
 */
package com.mivorio.dev628657.app617728;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes one asset photo off the main thread, scaled down to the view's layout width, and puts
 * it in the ImageLoader cache. The view gets it only while its tag still holds this path, so a
 * recycled view that now waits for another photo is left alone.
 */
final class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * Weak, so a task that is still running does not keep the view of a closed screen alive.
     */
    private final WeakReference<ImageView> viewRef;
    private final String path;
    private final Resources resources;
    private final ImageLoader loader;
    /** Layout width in pixels; match_parent or wrap_content (0 or less) decodes at full size. */
    final int width;

    ImageLoadTask(ImageView view, String path) {
        viewRef = new WeakReference<>(view);
        this.path = path;
        // The resources and the loader are taken on the constructing thread, so doInBackground
        // never touches the view.
        resources = view.getResources();
        loader = ImageLoader.getInstance(view.getContext());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Read at construction. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back to full-size
        // decoding, as a missing params object does.
        width = (params != null) ? params.width : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight and returns no bitmap.
            options.inJustDecodeBounds = true;
            decode(options);
            // The largest power of two that keeps the photo at least as wide as the view.
            int sampleSize = 1;
            while (width > 0 && options.outWidth / (sampleSize * 2) >= width) sampleSize *= 2;
            // For a 4000-pixel photo and a 900-pixel view, 2000 and 1000 are still at least 900
            // but 500 is not. The sample size is therefore 4, and the decoded bitmap is 1000
            // pixels wide.
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            // decodeStream returns null for data it cannot decode, which skips both caching and
            // display.
            return (bitmap != null) ? new BitmapDrawable(resources, bitmap) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        // Each pass opens the asset again, because the bounds pass has already consumed its own
        // stream.
        InputStream in = resources.getAssets().open(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null) return;
        // Cached even when the view is gone, so the next request for this path and width is served
        // at once.
        loader.put(path, width, drawable);
        ImageView view = viewRef.get();
        // A recycled view whose tag now names another path keeps its current image.
        if (view != null && path.equals(view.getTag())) view.setImageDrawable(drawable);
    }
}
