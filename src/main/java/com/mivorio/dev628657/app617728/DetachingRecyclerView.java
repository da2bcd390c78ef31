/*
 * Drops the adapter whenever this RecyclerView leaves the window, so a detached list no longer
 * holds the adapter and its views.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // Passing true to swapAdapter removes and recycles the views still attached, instead of
        // keeping them for a new adapter.
        super.onDetachedFromWindow();
        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
