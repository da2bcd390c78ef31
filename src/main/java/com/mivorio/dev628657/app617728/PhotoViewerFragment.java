/*
 * Shows one photo page. newInstance stores the path, title, caption and caption state in the
 * arguments, which survive recreation. The ImageLoader is held only in a field and looked up again
 * in onCreate when missing. onCreateView binds the texts, applies the caption state without
 * animation, and asks the loader for the photo, which comes back at once or is set later by the
 * ImageLoadTask. setCaptionVisibility works with or without a view and keeps the state for the
 * next one.
 */
package com.mivorio.dev628657.app617728;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo pager: the photo with its title and caption over its lower edge. The
 * title and caption are shown or hidden together.
 */
public class PhotoViewerFragment extends Fragment {

    private ImageLoader imageLoader;
    private View captionLayout;
    private boolean captionVisible;

    /**
     * The loader is kept outside the arguments, so it is lost when the system recreates the
     * fragment.
     */
    static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionVisible, ImageLoader loader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("title", title);
        args.putString("caption", caption);
        args.putBoolean("captionVisible", captionVisible);
        fragment.setArguments(args);
        fragment.imageLoader = loader;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the pager restores after recreation is made without newInstance, so it has no
        // loader yet.
        if (imageLoader == null) imageLoader = ImageLoader.getInstance(getActivity());
        // Taken from the arguments, so a recreated page starts with the caption state it was
        // created with.
        captionVisible = getArguments().getBoolean("captionVisible");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString("caption"));
        captionLayout = view.findViewById(R.id.photo_caption_layout);
        // Applied without animation on first show, so a hidden caption never flashes in.
        setCaptionVisibility(captionVisible, false);

        ImageView photo = view.findViewById(R.id.photo);
        // Long-pressing the photo opens the activity's context menu.
        registerForContextMenu(photo);
        String path = args.getString("path");
        // The tag must be set before the task is made, because ImageLoadTask only sets its result
        // on a view whose tag still equals the path.
        photo.setTag(path);
        // A new task every time, since an AsyncTask runs only once; on a cache hit it is never
        // started.
        BitmapDrawable drawable = imageLoader.getDrawable(path, new ImageLoadTask(photo, path));
        // On a miss the photo stays empty until the task's onPostExecute fills it.
        if (drawable != null) photo.setImageDrawable(drawable);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped along with the view, so calls made before the next onCreateView only record the
        // state.
        captionLayout = null;
    }

    /**
     * Without a view yet, the state is kept and applied when the view is made. Animated, the
     * caption fades in or out.
     */
    void setCaptionVisibility(final boolean visible, boolean animate) {
        captionVisible = visible;
        if (captionLayout == null) return;
        final View layout = captionLayout;
        // Cancelling a running fade also drops its end action, so an earlier fade cannot change
        // the visibility after this call.
        layout.animate().cancel();
        if (animate) {
            // Made visible before fading, so a fade-in from GONE can be seen; a fade-out starts
            // from the current alpha.
            layout.setVisibility(View.VISIBLE);
            layout.animate().alpha(visible ? 1f : 0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The layout becomes GONE only after the fade-out has finished.
                    layout.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Alpha is set too, so a later animated call starts from a known value.
            layout.setAlpha(visible ? 1f : 0f);
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
