/*
 * Converts the spacing from dp to pixels once in the constructor and applies that same half on all
 * four sides of every item, so the list's outer edges get half a spacing.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts half the spacing on every side of each item, so neighbouring items end up one full
 * spacing apart.
 */
final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    SpacingItemDecoration(Context context, float dp) {
        // E.g. 8 dp at density 2.0 is 16 px, giving 8 px per side; a half that falls between
        // pixels rounds, so 5 px becomes 3.
        halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
